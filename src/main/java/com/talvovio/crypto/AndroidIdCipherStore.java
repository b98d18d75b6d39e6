/*
 * Derives the AES key and IV from the device's ANDROID_ID each time loadKey runs, so nothing is
 * generated, stored or deleted, and the encryptedKey argument is never read.
 */
package com.talvovio.crypto;

import android.annotation.TargetApi;
import android.content.Context;
import android.provider.Settings;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@TargetApi(18)
public class AndroidIdCipherStore extends CipherStore {

    final Context context;

    public AndroidIdCipherStore(Context context) {
        this.context = context;
    }

    @Override
    public void loadKey(String encryptedKey) throws GeneralSecurityException {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Without an ANDROID_ID, a fixed fallback string is used, so derivation still yields 32
        // key bytes and 16 IV bytes.
        if (androidId == null) {
            androidId = "androidemu";
        }
        String keyInput = "{{{{" + androidId + "}}}}";
        String ivInput = "####" + androidId + "####";
        Mac hmac256 = Mac.getInstance("HmacSHA256");
        SecretKeySpec secretKey = new SecretKeySpec(keyInput.getBytes(), "HmacSHA256");
        hmac256.init(secretKey);
        key = new byte[32];
        byte[] salt = new byte[16];

        // With HmacSHA256 and one iteration, expand computes a single 32-byte MAC block, and all
        // 32 bytes fill key. For the IV below, the same block size is cut to 16 bytes.
        Hkdf.expand(hmac256, salt, 1, key, 32);

        hmac256 = Mac.getInstance("HmacSHA256");
        secretKey = new SecretKeySpec(ivInput.getBytes(), "HmacSHA256");
        hmac256.init(secretKey);
        iv = new byte[16];

        // The IV salt is the first 16 key bytes, so key must be derived before this copy.
        System.arraycopy(key, 0, salt, 0,  16);
        Hkdf.expand(hmac256, salt, 1, iv, 16);
    }

    @Override
    public boolean ensureKey() {
        return false;
    }

    @Override
    public void deleteKey() {
    }

    @Override
    public String createEncryptedKey() {
        // Returns a constant because loadKey here ignores its argument, so whatever the caller
        // stores is never read back.
        return "S2V5IG5vdCBwcmVzZW50Cg==";
    }
}
