// Stand-in for Firebase's instance id (firebase-iid), which is not served in a usable form.
// A token is issued on the first request and kept in the app's own preferences; the app hears of
// it as it does from Firebase: the service declared for com.google.firebase.INSTANCE_ID_EVENT is
// started, and its onTokenRefresh reads the token.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The token, or null while none is issued yet; the first call issues one. */
    public synchronized String getToken() {
        Context context = application();
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            prefs.edit().putString("token", UUID.randomUUID().toString()).apply();
            context.startService(new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context.getPackageName()));
        }
        return token;
    }

    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
