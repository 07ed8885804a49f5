// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging, not
// served on Maven Central). No Google servers: a run or a test hands a push to deliverMessage, which
// finds the service the manifest registers for com.google.firebase.MESSAGING_EVENT and calls its
// onMessageReceived on a background thread, as the real SDK does. New tokens (made by the
// FirebaseInstanceId stand-in) reach onNewToken the same way.
package com.google.firebase.messaging;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FirebaseMessagingService extends Service {
    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String TAG = "FirebaseMessagingStandIn";
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Delivers a data push from the given sender to the app's messaging service, on the messaging
     * thread. The returned future completes when onMessageReceived has returned.
     */
    public static Future<?> deliverMessage(Map<String, String> data, String from) {
        final Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        bundle.putString("from", from);
        bundle.putString("google.priority", "high");
        final Context context = currentApplication();
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                FirebaseMessagingService service = createService(context);
                if (service != null) {
                    service.onMessageReceived(new RemoteMessage(bundle));
                }
            }
        });
    }

    /** Hands a newly made token to the app's messaging service, on the messaging thread. */
    public static Future<?> deliverNewToken(final Context context, final String token) {
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                FirebaseMessagingService service = createService(context);
                if (service != null) {
                    service.onNewToken(token);
                }
            }
        });
    }

    /** The running app, which the real SDK gets from its init provider. */
    public static Context currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no running application", e);
        }
    }

    private static FirebaseMessagingService createService(Context context) {
        Intent intent = new Intent(MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            Log.w(TAG, "no service registered for " + MESSAGING_EVENT);
            return null;
        }
        try {
            FirebaseMessagingService service = (FirebaseMessagingService) Class
                    .forName(services.get(0).serviceInfo.name).newInstance();
            service.attachBaseContext(context.getApplicationContext());
            service.onCreate();
            return service;
        } catch (Exception e) {
            Log.e(TAG, "cannot start " + services.get(0).serviceInfo.name, e);
            return null;
        }
    }
}
