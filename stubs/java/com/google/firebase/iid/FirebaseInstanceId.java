// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID, not served on Maven Central).
// No Google servers: the instance id and push token are made locally on first use and kept in the
// app's shared preferences. When the token is first made, it is handed to the app's messaging
// service (FirebaseMessagingService.onNewToken), as the real SDK does.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "com.google.firebase.iid.stand-in";
    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(FirebaseMessagingService.currentApplication());
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String id;
        final String token;
        boolean made = false;
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String storedId = prefs.getString("id", null);
            String storedToken = prefs.getString("token", null);
            if (storedToken == null) {
                storedId = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
                storedToken = storedId + ":APA91b" + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("id", storedId).putString("token", storedToken).commit();
                made = true;
            }
            id = storedId;
            token = storedToken;
        }
        if (made) {
            FirebaseMessagingService.deliverNewToken(context, token);
        }
        return Task.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
