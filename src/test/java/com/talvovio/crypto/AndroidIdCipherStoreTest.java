/*
 * Checks that an AndroidIdCipherStore set up under one ANDROID_ID round-trips plain, non-ASCII and
 * null strings, and that ciphertext read by a store set up under another ANDROID_ID, or text that
 * was never ciphertext, decrypts to the marker "__(invalid)__" instead of throwing.
 */
package com.talvovio.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidIdCipherStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The ID is written into Robolectric's secure settings before the store is constructed, and
     * the store loads the key it has just created before it is returned.
     */
    private AndroidIdCipherStore storeOn(String androidId) throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        AndroidIdCipherStore store = new AndroidIdCipherStore(context);
        store.loadKey(store.createEncryptedKey());
        return store;
    }

    @Test
    public void roundTripsOnItsOwnDeviceOnly() throws Exception {
        AndroidIdCipherStore store = storeOn("9774d56d682e549c");
        // The test checks only that iv is not sixteen zero bytes, not how it is made.
        assertFalse("IV derived from ANDROID_ID", Arrays.equals(new byte[16], store.iv));
        String plain = store.encrypt("secret");
        assertEquals("secret", store.decrypt(plain));
        assertEquals("Grüße, 東京", store.decrypt(store.encrypt("Grüße, 東京")));
        assertNull(store.decrypt(store.encrypt(null)));

        // Building this store rewrites ANDROID_ID, yet the first store is used again afterwards
        // with the key and iv it had already loaded.
        assertEquals("__(invalid)__", storeOn("0123456789abcdef").decrypt(plain));
        assertEquals("__(invalid)__", store.decrypt("no ciphertext"));
    }
}
