/*
 * Encrypts and decrypts strings with an AES-256-GCM key that lives in the Android Keystore and
 * needs user authentication, and keeps results in SharedPreferences as JSON. A caller first gets a
 * cipher for a key name and has the user authenticate it. It then calls encryptData or
 * decryptData. The IV produced by encryption is stored with the ciphertext and must be passed back
 * to getInitializedCipherForDecryption.
 */
package cnpc.c.csc.biometric

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class CryptographyManager {
    private val keyStoreName = "AndroidKeyStore"
    private val transformation = "AES/GCM/NoPadding"

    fun getInitializedCipherForEncryption(keyName: String): Cipher {
        val cipher = Cipher.getInstance(transformation)
        try {
            // Enrolling a new biometric permanently invalidates the key. The entry is deleted and
            // the method calls itself again, which generates a fresh key.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey(keyName))
        } catch (e: KeyPermanentlyInvalidatedException) {
            removeKeyStore(keyName)
            return getInitializedCipherForEncryption(keyName)
        }
        return cipher
    }

    fun getInitializedCipherForDecryption(keyName: String, initializationVector: ByteArray): Cipher {
        val cipher = Cipher.getInstance(transformation)
        // The GCM tag is 128 bits, so doFinal throws when the ciphertext, IV or key do not match.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(keyName), GCMParameterSpec(128, initializationVector))
        return cipher
    }

    fun encryptData(plaintext: String, cipher: Cipher): CiphertextWrapper =
        CiphertextWrapper(cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8)), cipher.iv)

    fun decryptData(ciphertext: ByteArray, cipher: Cipher): String =
        String(cipher.doFinal(ciphertext), Charsets.UTF_8)

    fun removeKeyStore(keyName: String) {
        val keyStore = KeyStore.getInstance(keyStoreName)
        // Loading with null opens the Android Keystore provider, which needs no stream or
        // password.
        keyStore.load(null)
        if (keyStore.containsAlias(keyName)) keyStore.deleteEntry(keyName)
    }

    fun persistCiphertextWrapperToSharedPrefs(
        ciphertextWrapper: CiphertextWrapper, context: Context, filename: String, mode: Int, prefKey: String
    ) {
        // NO_WRAP keeps each Base64 value on a single line inside the JSON.
        val json = JSONObject()
            .put("ciphertext", Base64.encodeToString(ciphertextWrapper.ciphertext, Base64.NO_WRAP))
            .put("initializationVector", Base64.encodeToString(ciphertextWrapper.initializationVector, Base64.NO_WRAP))
        context.getSharedPreferences(filename, mode).edit().putString(prefKey, json.toString()).apply()
    }

    fun getCiphertextWrapperFromSharedPrefs(
        context: Context, filename: String, mode: Int, prefKey: String
    ): CiphertextWrapper? {
        // A missing entry gives null; a stored string that is not this JSON shape makes JSONObject
        // throw.
        val json = context.getSharedPreferences(filename, mode).getString(prefKey, null) ?: return null
        val obj = JSONObject(json)
        return CiphertextWrapper(
            Base64.decode(obj.getString("ciphertext"), Base64.NO_WRAP),
            Base64.decode(obj.getString("initializationVector"), Base64.NO_WRAP)
        )
    }

    fun removeCiphertextWrapperFromSharedPrefs(context: Context, filename: String, mode: Int, prefKey: String) {
        context.getSharedPreferences(filename, mode).edit().remove(prefKey).apply()
    }

    private fun getOrCreateSecretKey(keyName: String): SecretKey {
        val keyStore = KeyStore.getInstance(keyStoreName)
        keyStore.load(null)
        (keyStore.getKey(keyName, null) as SecretKey?)?.let { return it }
        // An existing key is reused above, so only a missing alias gets here. User authentication
        // is required with no validity period set, so each cipher must be authenticated before
        // use, and the enrollment flag makes a newly added biometric invalidate the key.
        val spec = KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .build()
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, keyStoreName)
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }
}
