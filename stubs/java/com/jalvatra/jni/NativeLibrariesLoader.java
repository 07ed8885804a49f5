// Stand-in for com.jalvatra.jni.NativeLibrariesLoader, the loader of the PJSIP native libraries
// (not served). The PJSIPWrapper stand-in is plain Java, so there is nothing to load.
package com.jalvatra.jni;

import android.content.Context;

public final class NativeLibrariesLoader {

    private static boolean loaded;

    private NativeLibrariesLoader() {
    }

    public static synchronized boolean loadLibraries(Context context) {
        loaded = true;
        return loaded;
    }
}
