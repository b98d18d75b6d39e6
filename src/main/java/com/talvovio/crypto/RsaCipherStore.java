/*
 * Wraps a random AES key and IV with an RSA pair kept in the AndroidKeyStore under alias, using
 * KeyPairGeneratorSpec and PKCS1 padding throughout. ensureKey opens the keystore and creates the
 * pair when it is absent. createEncryptedKey returns a new wrapped AES key and IV as Base64 text
 * for the caller to persist. loadKey unwraps such text into the base class's key and iv.
 * rsaEncrypt and rsaDecrypt read keyStore, which only ensureKey and deleteKey assign, so one of
 * those must run first.
 */
package com.talvovio.crypto;

import android.annotation.TargetApi;
import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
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
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

@TargetApi(18)
public class RsaCipherStore extends CipherStore {

    /**
     * Passed to KeyPairGeneratorSpec.Builder when the pair is created.
     */
    final Context context;

    /**
     * The loaded AndroidKeyStore. It is null until ensureKey or deleteKey runs.
     */
    private KeyStore keyStore;

    public RsaCipherStore(Context context) {
        this.context = context;
    }

    @Override
    public void loadKey(String encryptedKey) throws IOException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableEntryException, NoSuchPaddingException {
        // rsaDecrypt throws SecurityException if the prefix check fails, so key and iv stay
        // unchanged in that case.
        String keyDecrypted = rsaDecrypt(encryptedKey);
        byte[] keyComplete = Base64.decode(keyDecrypted, Base64.DEFAULT);
        // The decoded blob is IV then key. For 48 bytes this gives a 16-byte iv and a 32-byte key.
        // A blob under 16 bytes makes the key length negative, and the allocation throws.
        iv = new byte[16];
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
        // Returns true only when a new pair was just generated, so no stored blob was wrapped with
        // it.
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
        // Once the pair is deleted, blobs wrapped with it cannot be unwrapped, even if ensureKey
        // later creates a replacement.
        keyStore.deleteEntry(alias);
    }

    @Override
    public String createEncryptedKey() throws UnsupportedEncodingException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableEntryException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        // A 256-bit key plus a 16-byte IV makes a 48-byte blob.
        keyGenerator.init(256);
        byte[] aesKey = keyGenerator.generateKey().getEncoded();

        SecureRandom secureRandom = new SecureRandom();
        byte[] ivBytes = new byte[16];
        // Seeding from generateSeed adds entropy to the generator rather than resetting it.
        secureRandom.setSeed(secureRandom.generateSeed(16));
        secureRandom.nextBytes(ivBytes);

        byte[] saveKey = new byte[aesKey.length + 16];

        System.arraycopy(ivBytes, 0, saveKey, 0, 16);
        System.arraycopy(aesKey, 0, saveKey, 16, aesKey.length);

        // The Base64 text, about 65 characters, plus the 11-character prefix fits within a single
        // 2048-bit PKCS1 block.
        return rsaEncrypt(Base64.encodeToString(saveKey, Base64.DEFAULT));
    }

    public String rsaEncrypt(String secret)
            throws UnsupportedEncodingException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableEntryException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Needs keyStore from ensureKey. The public key is read from the entry's certificate.
        final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore
                .getEntry(alias, null);
        final PublicKey publicKey = privateKeyEntry.getCertificate()
                .getPublicKey();

        // Encrypt the text
        final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        // Encrypting the prefix with the secret lets rsaDecrypt reject output from a different
        // pair.
        byte[] vals = cipher.doFinal((checkPrefix + secret).getBytes("UTF-8"));

        return Base64.encodeToString(vals, Base64.DEFAULT);

    }

    public void createRsaKeyPair()
            throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchProviderException {
        final Calendar validityBeginDate = Calendar.getInstance();
        final Calendar validityEndDate = Calendar.getInstance();
        // The self-signed certificate is valid from now until one year ahead.
        validityEndDate.add(Calendar.YEAR, 1);

        // The subject and serial number are fixed. The alias ties the pair to the name that
        // ensureKey and deleteKey check.
        final KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(
                context).setAlias(alias)
                .setSubject(new X500Principal("CN=Oyster, O=Example Agency"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(validityBeginDate.getTime())
                .setEndDate(validityEndDate.getTime()).build();

        final KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance(
                "RSA", "AndroidKeyStore");
        kpGenerator.initialize(spec);
        kpGenerator.generateKeyPair();
    }

    public String rsaDecrypt(String encrypted) throws IOException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableEntryException, NoSuchPaddingException {
        final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore
                .getEntry(alias, null);
        final PrivateKey privateKey = privateKeyEntry.getPrivateKey();

        final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        // Decrypts by reading the CipherInputStream one byte at a time into a list, then copying
        // the list into an array. The full plaintext is collected before the prefix is checked.
        final CipherInputStream cipherInputStream = new CipherInputStream(
                new ByteArrayInputStream(Base64.decode(encrypted,
                        Base64.DEFAULT)), cipher);
        final ArrayList<Byte> values = new ArrayList<Byte>();
        int nextByte;
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte) nextByte);
        }

        final byte[] bytes = new byte[values.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i).byteValue();
        }

        final String clearText = new String(bytes, 0, bytes.length, "UTF-8");

        // Decrypted text without the prefix throws SecurityException instead of being returned.
        if (!clearText.startsWith(checkPrefix)) {
            throw new SecurityException("Encoded with different key!");
        }

        // Returns the Base64 text that loadKey splits into iv and key.
        return clearText.substring(checkPrefix.length());
    }

}
