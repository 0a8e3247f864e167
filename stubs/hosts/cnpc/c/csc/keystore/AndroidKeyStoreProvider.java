/*
 * Stand-in for the device's secure key store (the "AndroidKeyStore" JCA provider), which Robolectric lacks:
 * AES keys kept per alias, used through AES/GCM/NoPadding ciphers backed by the JVM's own AES, never exported,
 * and invalidated by a new biometric enrolment when their spec asks for it. Tests install it.
 */
package cnpc.c.csc.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    private static final Map<String, StoreKey> _keys = new ConcurrentHashMap<>();
    private static volatile int _enrollment;

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "device key store");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", StoreSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new StoreSpi();
            }
        });
        // Only AES key generation is offered here, whereas Android's key store also generates HMAC
        // keys and RSA or EC key pairs.
        putService(new Service(this, "KeyGenerator", "AES", GeneratorSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new GeneratorSpi();
            }
        });
        putService(new Service(this, "Cipher", "AES/GCM/NoPadding", GcmSpi.class.getName(), null,
                Collections.singletonMap("SupportedKeyClasses", StoreKey.class.getName())) {
            @Override
            public Object newInstance(Object param) {
                return new GcmSpi();
            }
        });
    }

    public static void install() {
        _keys.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.insertProviderAt(new AndroidKeyStoreProvider(), 1);
    }

    public static void enrollBiometric() {
        _enrollment++;
    }

    static final class StoreKey implements SecretKey {
        final String _alias;
        final SecretKeySpec _material;
        final int _enrollment;
        final Date _created = new Date();

        StoreKey(String alias, SecretKeySpec material, int enrollment) {
            _alias = alias;
            _material = material;
            _enrollment = enrollment;
        }

        public String getAlgorithm() {
            return "AES";
        }

        public String getFormat() {
            return null;
        }

        public byte[] getEncoded() {
            return null;
        }
    }

    static final class StoreSpi extends KeyStoreSpi {
        public Key engineGetKey(String alias, char[] password) {
            return _keys.get(alias);
        }

        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        public Date engineGetCreationDate(String alias) {
            StoreKey key = _keys.get(alias);
            return key == null ? null : key._created;
        }

        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // Every key import is refused here, including a SecretKeyEntry passed to
            // KeyStore.setEntry. Android's key store imports such keys when they are given a
            // KeyProtection.
            throw new KeyStoreException("keys are made by KeyGenerator only");
        }

        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are made by KeyGenerator only");
        }

        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // Certificate entries are refused here, while Android's key store accepts trusted
            // certificate entries.
            throw new KeyStoreException("no certificates here");
        }

        public void engineDeleteEntry(String alias) {
            _keys.remove(alias);
        }

        public Enumeration<String> engineAliases() {
            return Collections.enumeration(_keys.keySet());
        }

        public boolean engineContainsAlias(String alias) {
            return _keys.containsKey(alias);
        }

        public int engineSize() {
            return _keys.size();
        }

        public boolean engineIsKeyEntry(String alias) {
            return _keys.containsKey(alias);
        }

        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the device key store cannot be exported");
        }

        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    static final class GeneratorSpi extends KeyGeneratorSpi {
        private KeyGenParameterSpec _spec;

        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec is required");
        }

        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
            }
            _spec = (KeyGenParameterSpec) params;
        }

        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec is required");
        }

        protected SecretKey engineGenerateKey() {
            if (_spec == null) {
                throw new IllegalStateException("not initialized");
            }
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                // An unset key size gives a 256-bit key in this stub, unlike Android, which makes
                // 128-bit AES keys by default.
                generator.init(_spec.getKeySize() > 0 ? _spec.getKeySize() : 256);
                SecretKeySpec material = new SecretKeySpec(generator.generateKey().getEncoded(), "AES");
                StoreKey key = new StoreKey(_spec.getKeystoreAlias(), material,
                        _spec.isInvalidatedByBiometricEnrollment() && _spec.isUserAuthenticationRequired() ? _enrollment : -1);
                _keys.put(key._alias, key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static final class GcmSpi extends CipherSpi {
        private Cipher _cipher;

        /**
         * Only store membership and the enrolment counter are checked here; the spec's purposes,
         * block modes and user-authentication requirement are never enforced. Android refuses a
         * key used outside its purposes or modes, and keeps a key that requires user
         * authentication unusable until the user has authenticated.
         */
        private void Begin(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (!(key instanceof StoreKey)) {
                throw new InvalidKeyException("not a key of this store");
            }
            StoreKey storeKey = (StoreKey) key;
            if (_keys.get(storeKey._alias) != storeKey) {
                throw new InvalidKeyException("key " + storeKey._alias + " is no longer in the store");
            }
            if (storeKey._enrollment >= 0 && storeKey._enrollment != _enrollment) {
                throw new KeyPermanentlyInvalidatedException();
            }
            try {
                _cipher = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            if (spec == null) {
                _cipher.init(opmode, storeKey._material, random);
            } else {
                // A caller-supplied IV is accepted for encryption here. Android rejects one unless
                // the key was generated with randomized encryption not required.
                _cipher.init(opmode, storeKey._material, spec, random);
            }
        }

        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!"GCM".equalsIgnoreCase(mode)) throw new NoSuchAlgorithmException(mode);
        }

        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"NoPadding".equalsIgnoreCase(padding)) throw new NoSuchPaddingException(padding);
        }

        protected int engineGetBlockSize() {
            return 16;
        }

        protected int engineGetOutputSize(int inputLen) {
            return _cipher.getOutputSize(inputLen);
        }

        protected byte[] engineGetIV() {
            return _cipher == null ? null : _cipher.getIV();
        }

        protected AlgorithmParameters engineGetParameters() {
            return _cipher == null ? null : _cipher.getParameters();
        }

        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            try {
                Begin(opmode, key, null, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e);
            }
        }

        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            Begin(opmode, key, params, random);
        }

        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            try {
                Begin(opmode, key, params == null ? null : params.getParameterSpec(javax.crypto.spec.GCMParameterSpec.class), random);
            } catch (java.security.spec.InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }

        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return _cipher.update(input, offset, len);
        }

        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) throws ShortBufferException {
            return _cipher.update(input, offset, len, output, outputOffset);
        }

        protected void engineUpdateAAD(byte[] src, int offset, int len) {
            _cipher.updateAAD(src, offset, len);
        }

        protected void engineUpdateAAD(ByteBuffer src) {
            _cipher.updateAAD(src);
        }

        protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
            return _cipher.doFinal(input, offset, len);
        }

        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return _cipher.doFinal(input, offset, len, output, outputOffset);
        }
    }
}
