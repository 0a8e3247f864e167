/*
 * Pairs AES-GCM ciphertext with the IV needed to decrypt it.
 */
package cnpc.c.csc.biometric

class CiphertextWrapper(val ciphertext: ByteArray, val initializationVector: ByteArray)
