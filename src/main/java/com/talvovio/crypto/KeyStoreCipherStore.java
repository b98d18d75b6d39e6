/*
 * Keeps a random AES key and IV wrapped by an RSA key pair held in the AndroidKeyStore under
 * alias. ensureKey loads the keystore and creates the pair if it is missing. createEncryptedKey
 * makes a fresh AES key plus IV and returns them RSA-encrypted as text for the caller to persist.
 * loadKey decrypts such text back into key and iv, which the base class's AES methods then use.
 * Only ensureKey and deleteKey assign keyStore, so one of them must run before rsaEncrypt or
 * rsaDecrypt.
 */
package com.talvovio.crypto;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

@TargetApi(23)
public class KeyStoreCipherStore extends CipherStore {

    /**
     * The loaded AndroidKeyStore. It is null until ensureKey or deleteKey runs.
     */
    private KeyStore keyStore;

    /**
     * Chooses the RSA padding: PKCS1 on API 26 and up, OAEP with SHA-256 below that. Key
     * generation and both RSA methods read this flag, so the padding fixed into the pair at
     * creation matches the cipher transformations.
     */
    private boolean pkcs1Padding = Build.VERSION.SDK_INT >= 26;

    /**
     * The context is accepted but not used.
     */
    public KeyStoreCipherStore(Context context) {
    }

    @Override
    public void loadKey(String encryptedKey) throws UnsupportedEncodingException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableEntryException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // The unwrapped text is Base64 of IV followed by key. With a 256-bit key the decoded blob
        // is 48 bytes: 16 go to iv and 32 to key.
        String keyDecrypted = rsaDecrypt(encryptedKey);
        byte[] keyComplete = Base64.decode(keyDecrypted, Base64.DEFAULT);
        iv = new byte[16];
        // A blob shorter than 16 bytes makes this length negative, and the array allocation
        // throws.
        key = new byte[keyComplete.length - 16];
        System.arraycopy(keyComplete, 0, iv, 0, 16);
        System.arraycopy(keyComplete, 16, key, 0, keyComplete.length - 16);
    }

    @Override
    public boolean ensureKey() throws IOException,
            InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException,
            CertificateException {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Returns true only when a new pair was just created under alias, so no earlier blob was
        // wrapped with it.
        if (!keyStore.containsAlias(alias)) {
            createRsaKeyPair();
            return true;
        }
        return false;
    }

    @Override
    public void deleteKey() throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Removes the RSA pair. Blobs wrapped with it can no longer be unwrapped, even after
        // ensureKey creates a new pair.
        keyStore.deleteEntry(alias);
    }

    @Override
    public String createEncryptedKey() throws UnsupportedEncodingException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableEntryException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        // A 256-bit key makes the saved blob 16 + 32 = 48 bytes.
        keyGenerator.init(256);
        byte[] aesKey = keyGenerator.generateKey().getEncoded();

        SecureRandom secureRandom = new SecureRandom();
        byte[] ivBytes = new byte[16];
        // setSeed on SecureRandom adds to the generator's seed material; it does not replace it.
        secureRandom.setSeed(secureRandom.generateSeed(16));
        secureRandom.nextBytes(ivBytes);

        byte[] saveKey = new byte[aesKey.length + 16];

        System.arraycopy(ivBytes, 0, saveKey, 0, 16);
        System.arraycopy(aesKey, 0, saveKey, 16, aesKey.length);

        // The 48 bytes become 64 Base64 characters plus a line break. With the prefix this is
        // about 76 bytes, which fits in one 2048-bit RSA block under either padding.
        return rsaEncrypt(Base64.encodeToString(saveKey, Base64.DEFAULT));
    }

    public String rsaEncrypt(String secret)
            throws UnsupportedEncodingException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableEntryException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Reads keyStore, so ensureKey must have run. The public key is taken from the entry's
        // certificate.
        final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore
                .getEntry(alias, null);
        final PublicKey publicKey = privateKeyEntry.getCertificate()
                .getPublicKey();

        // Encrypt the text
        final Cipher cipher = Cipher.getInstance(pkcs1Padding ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        // The prefix is encrypted with the secret, so rsaDecrypt can detect text produced by a
        // different pair.
        byte[] vals = cipher.doFinal((checkPrefix + secret).getBytes("UTF-8"));
        byte[] base64 = Base64.encode(vals, Base64.DEFAULT);

        return new String(base64, "UTF-8");

    }

    public void createRsaKeyPair()
            throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchProviderException {

        final KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance(
                "RSA", "AndroidKeyStore");

        // Allows SHA-256 and SHA-512 digests, which covers the SHA-256 OAEP transformation used
        // below API 26. The padding set here is the one the cipher calls must use.
        kpGenerator.initialize(new KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .setEncryptionPaddings(pkcs1Padding ? KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1 :
                                KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                        .setKeySize(2048)
                .build());
        kpGenerator.generateKeyPair();
    }

    public String rsaDecrypt(String encrypted) throws UnsupportedEncodingException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableEntryException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore
                .getEntry(alias, null);
        final PrivateKey privateKey = privateKeyEntry.getPrivateKey();

        final Cipher cipher = Cipher.getInstance(pkcs1Padding ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        // A wrong key or corrupted input usually fails here with BadPaddingException, which
        // propagates to the caller.
        byte[] vals = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));

        final String clearText = new String(vals, 0, vals.length, "UTF-8");

        // A decryption that succeeds but lacks the prefix throws SecurityException instead of
        // returning text.
        if (!clearText.startsWith(checkPrefix)) {
            throw new SecurityException("Encoded with different key!");
        }

        // Returns the Base64 text that loadKey decodes into iv and key.
        return clearText.substring(checkPrefix.length());
    }

}
