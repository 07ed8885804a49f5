// Stand-in for com.crashlytics.android.ndk.CrashlyticsNdk (native crash kit of the retired Fabric
// SDK, not served). Plain stand-in with no behaviour.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
