/*
 * Holds the AES key and IV that subclasses set in loadKey, and uses them to encrypt and decrypt
 * strings with AES/CBC/PKCS7 as Base64 text. Subclasses decide where the key material comes from:
 * ensureKey prepares any backing key, createEncryptedKey produces a blob to persist, and loadKey
 * turns that blob into key and iv. encrypt and decrypt read key and iv directly, so loadKey must
 * run first. Every plaintext carries checkPrefix, which lets decrypt tell a wrong key from a good
 * one.
 */
package com.talvovio.crypto;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CipherStore {

    /**
     * AES key bytes. They stay null until a subclass's loadKey assigns them.
     */
    protected byte[] key;

    /**
     * 16-byte CBC IV, assigned by loadKey together with key.
     */
    protected byte[] iv;

    /**
     * Keystore alias the RSA-backed subclasses use to create, read and delete their key pair.
     */
    protected String alias = "___oyster___"; // Generated RSA private/public key
    /**
     * Prepended before encryption and required after decryption. Its absence is taken to mean the
     * text was encrypted under another key.
     */
    protected String checkPrefix = "__(check)__";
    /**
     * Returned by decrypt in place of throwing, whatever the failure.
     */
    protected String invalidValue = "__(invalid)__";

    public abstract void loadKey(String encryptedKey) throws IOException,
            GeneralSecurityException;

    public abstract boolean ensureKey() throws IOException,
            InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException,
            CertificateException;

    public String encrypt(String input) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        // null is encrypted as the literal text "null", and decrypt maps that back to null, so a
        // genuine "null" string also decrypts to null.
        if (input == null) {
            input = "null";
        }

        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        SecretKeySpec newKey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);

        // Example: input "a" becomes the 11-character prefix plus "a", which is 12 UTF-8 bytes.
        // PKCS7 pads this to one 16-byte block, and the result is Base64 encoded with Android's
        // DEFAULT flags.
        return Base64
                .encodeToString(
                        cipher.doFinal((checkPrefix + input).getBytes("UTF-8")),
                        Base64.DEFAULT);
    }

    public abstract void deleteKey() throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException;

    public abstract String createEncryptedKey()
            throws UnsupportedEncodingException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableEntryException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException;

    /**
     * Never throws. A decoding or cipher exception is logged, and so is a plaintext lacking
     * checkPrefix; both end by returning invalidValue.
     */
    public String decrypt(String input) {
        try {
            SecretKeySpec newKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            byte[] input64 = Base64.decode(input, Base64.DEFAULT);
            cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);
            byte[] rawResult = cipher.doFinal(input64);
            String result = new String(rawResult, "UTF-8");
            if (result.startsWith(checkPrefix)) {
                String raw = result.substring(checkPrefix.length());
                return "null".equals(raw) ? null : raw;
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "Could not decrypt: " + e.getMessage());
        }
        Log.e(this.getClass().getName(), "Encrypted with different key");
        return invalidValue;
    }

}
