/*
 * Picks a CipherStore by API level: 23 and up gets KeyStoreCipherStore, 18 to 22 gets
 * RsaCipherStore, and anything older gets AndroidIdCipherStore.
 */
package com.talvovio.crypto;

import android.content.Context;
import android.os.Build;

public class CipherStoreFactory {

    public static CipherStore create(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            return new KeyStoreCipherStore(context);
        }
        if (Build.VERSION.SDK_INT >= 18) {
            return new RsaCipherStore(context);
        }
        return new AndroidIdCipherStore(context);
    }
}
