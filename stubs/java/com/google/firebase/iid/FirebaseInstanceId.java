// Stand-in for Firebase's instance id service (com.google.firebase.iid.FirebaseInstanceId): one random id per install.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.Context;

import java.util.UUID;

/**
 * The id is made on first use and kept in the app's private preferences, so it lasts as long as the install.
 */
public class FirebaseInstanceId {

    private static final String PREFERENCES = "com.google.firebase.iid.standin";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /**
     * The instance for the running app (Firebase finds the app without being given it).
     */
    public static synchronized FirebaseInstanceId getInstance() {
        Application application = ActivityThread.currentApplication();
        if (instance == null || instance.context != application) {
            instance = new FirebaseInstanceId(application);
        }
        return instance;
    }

    public synchronized String getToken() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            // A random 32-hex-character id made on the device, never null; the library's token
            // comes from Firebase servers and can be null until registration ends.
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
