/*
 * Holds app-wide settings, most of them static and fixed when the class loads. These include the
 * ICE servers for WebRTC calls, device facts read from Build, and shared timestamp formats. Static
 * blocks fill the server list and set the device flags. The one instance exists only after init()
 * has run, and only that instance carries the dialing prefixes.
 */
package app.util3;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.webrtc.PeerConnection;

import common.util.log.Logger;
import unique.packagename.VippieApplication;
import unique.packagename.util.imageloader.AppImageLoader;

public class AppConfig {

    public static final String   primaryName   = null;
    public static final String secondaryName = null;
    public static       AppConfig instance;

    /**
     * Holds one STUN entry and one TURN entry, both on the same host and port; only the TURN entry
     * carries a username and password.
     */
    public static final List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    static {
        String host = "voip.example";
        int port = 3478;
        String username = "test";
        String credential = "<TURN_PASSWORD>";
        // With the values above this gives "stun:voip.example:3478", and the TURN URL differs only
        // in its scheme.
        String stunUrl = String.format("stun:%s:%d", host, port);
        String turnUrl = String.format("turn:%s:%d", host, port);
        iceServers.add(new PeerConnection.IceServer(stunUrl));
        iceServers.add(PeerConnection.IceServer.builder(turnUrl).setUsername(username).setPassword(credential).createIceServer());
    }

    public static final int apiLevel = Build.VERSION.SDK_INT;

    public static final String[] dialCodes = new String[] {"88881", "950msg", "750"};

    public String[] prefixes;

    /**
     * Until this runs, instance stays null. The context argument is not used.
     */
    public static void init(Context appContext) {
        instance = new AppConfig();
        instance.initPrefixes();
    }

    /**
     * Reads the version from the application's own context, not from a caller's. If the package
     * lookup throws, the error is logged and "" is returned.
     */
    public static String getAppVersionName() {
        String versionName = "";
        try {
            Context context = VippieApplication.appContext;
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.ErrorLogger.error(e);
        }
        return versionName;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Lowercases the model name so the match ignores case. It relies on isSamsung, which the last
     * static block sets.
     */
    public static boolean isNexusOrSamsung() {
        return
            isSamsung
         || Build.MODEL.toLowerCase().contains("nexus s")
         || Build.MODEL.toLowerCase().contains("nexus s 4g");
    }

    /**
     * Adds each candidate prefix only if it is non-empty, so an empty candidate never reaches the
     * array.
     */
    public final void initPrefixes() {
        List<String> prefixList = new ArrayList<String>();

        if (!TextUtils.isEmpty("00")) {
            prefixList.add("00");
        }
        if (!TextUtils.isEmpty("")) {
            prefixList.add("");
        }

        prefixes = prefixList.toArray(new String[]{});
    }

    /**
     * Additional application parameters
     */
    public static final int[] levels = new int[]{0,1,2,3};

    public static final AppImageLoader.TypePhoto photoType = AppImageLoader.TypePhoto.CIRCLE;

    /**
     * The local and UTC formats use the same pattern. The local one keeps the device's default
     * zone; only the UTC one is given a zone below.
     */
    public static final SimpleDateFormat
            localTimestampFormat = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss", Locale.US),
            utcTimestampFormat = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss", Locale.US),
            logTimestampFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss", Locale.US);
    static {
        String logTitle = String.format("[%s] Dialer - Sys Log", "ExampleVoice");
        utcTimestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static int sdkVersion;
    public static boolean isSamsung;
    static {
        // Parses the older string form of the SDK level, which gives the same number as apiLevel.
        sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        isSamsung = Build.MANUFACTURER.toLowerCase().equals("samsung");
    }
}
