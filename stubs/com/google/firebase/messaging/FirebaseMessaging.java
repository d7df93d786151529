/*
 * Stand-in for Firebase Cloud Messaging's client, which needs Google Play services and the push
 * servers. It keeps this install's token and topic subscriptions on the device: the token is made
 * once, at random, and kept in the app's "fcm" preferences.
 */
package com.google.firebase.messaging;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final SharedPreferences store;

    private FirebaseMessaging(Context context) {
        store = context.getSharedPreferences("fcm", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            try {
                Application app = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                instance = new FirebaseMessaging(app);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no application to keep the push state in", e);
            }
        }
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        store.edit().putBoolean("topic." + topic, true).apply();
        return Tasks.forResult(null);
    }

    public Task<String> getToken() {
        String token = store.getString("token", null);
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            store.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
