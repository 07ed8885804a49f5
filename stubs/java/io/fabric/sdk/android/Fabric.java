// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, retired and not served; the app's obfuscated
// d.a.a.a.Fabric). Plain stand-in: with() only records the kits, so the app runs without the crash
// reporting service.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;
    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
        }
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }
}
