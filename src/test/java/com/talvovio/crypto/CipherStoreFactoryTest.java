/*
 * Pins the factory's choice of store to the SDK level by setting Build.VERSION.SDK_INT through
 * reflection, asking CipherStoreFactory for a store and checking its class on both sides of each
 * boundary.
 */
package com.talvovio.crypto;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CipherStoreFactoryTest {

    /**
     * The level the runner started with, kept so that restoreSdk can put it back and a faked value
     * does not carry into later tests.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private Class<?> storeAt(int sdkInt) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
        Context context = RuntimeEnvironment.getApplication();
        return CipherStoreFactory.create(context).getClass();
    }

    @Test
    public void picksTheStoreForTheDevice() {
        // Expected ranges: 23 and above gives KeyStoreCipherStore, 18 to 22 gives RsaCipherStore,
        // and 17 gives AndroidIdCipherStore.
        assertEquals(KeyStoreCipherStore.class, storeAt(35));
        assertEquals(KeyStoreCipherStore.class, storeAt(23));
        assertEquals(RsaCipherStore.class, storeAt(22));
        assertEquals(RsaCipherStore.class, storeAt(18));
        assertEquals(AndroidIdCipherStore.class, storeAt(17));
    }
}
