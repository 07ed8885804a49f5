// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics kit of the retired Fabric SDK, not
// served). Plain stand-in: the user identity is kept in memory and nothing is sent.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static String userIdentifier;
    private static String userName;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserName(String name) {
        userName = name;
    }
}
