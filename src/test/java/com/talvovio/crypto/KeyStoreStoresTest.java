/*
 * Runs both keystore-backed stores through create, load, use, delete and recreate, picking each
 * one by faking SDK_INT for CipherStoreFactory. The stub provider keeps its key pairs in a static
 * map for the whole process, so each test first deletes the key of the store the factory gives at
 * the unchanged level, and the real level is restored afterwards.
 */
package com.talvovio.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.security.Security;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.AndroidKeyStoreProvider;

/** The stores that keep their RSA pair in the device's AndroidKeyStore (here, its stand-in). */
@RunWith(RobolectricTestRunner.class)
public class KeyStoreStoresTest {

    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void installKeyStore() throws Exception {
        // Security.addProvider returns -1 and adds nothing when a provider of the same name is
        // already installed, so repeating it before every test does no harm.
        Security.addProvider(new AndroidKeyStoreProvider());
        CipherStoreFactory.create(RuntimeEnvironment.getApplication()).deleteKey();
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private CipherStore storeAt(int sdkInt) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
        return CipherStoreFactory.create(RuntimeEnvironment.getApplication());
    }

    /**
     * The asserts require ensureKey to return true when it creates a key and false when one
     * already exists, so the first call relies on the deletion done before the test.
     */
    private static void assertFlow(CipherStore store) throws Exception {
        assertTrue(store.ensureKey());
        assertFalse(store.ensureKey());
        String encryptedKey = store.createEncryptedKey();
        store.loadKey(encryptedKey);
        assertEquals("secret", store.decrypt(store.encrypt("secret")));
        assertEquals("Grüße, 東京", store.decrypt(store.encrypt("Grüße, 東京")));
        assertNull(store.decrypt(store.encrypt(null)));

        // After the pair is deleted and made again, the encrypted key written under the old pair
        // must fail to load with some exception.
        store.deleteKey();
        assertTrue(store.ensureKey());
        assertThrows(Exception.class, () -> store.loadKey(encryptedKey));
    }

    @Test
    public void keyStoreCipherStoreKeepsItsKeyInTheKeyStore() throws Exception {
        assertFlow(storeAt(35));
    }

    @Test
    public void rsaCipherStoreKeepsItsKeyInTheKeyStore() throws Exception {
        // Level 21 lies in the 18 to 22 range in which the factory returns RsaCipherStore.
        assertFlow(storeAt(21));
    }

    @Test
    public void keyStoreCipherStoreWrapsWithOaepBeforeApi26() throws Exception {
        // Level 23 is the lowest level that gives KeyStoreCipherStore. Only a round trip is
        // checked here, not how the key is wrapped.
        CipherStore store = storeAt(23);
        store.ensureKey();
        store.loadKey(store.createEncryptedKey());
        assertEquals("secret", store.decrypt(store.encrypt("secret")));
    }
}
