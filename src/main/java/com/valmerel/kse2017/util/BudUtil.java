/*
 * Wraps one private SharedPreferences file named "kse2017", holding plain strings and
 * string-to-integer maps stored as JSON text. The map helpers let genUniquNumber pick an integer
 * that a stored map does not use yet. showNotification posts on a single high-importance channel
 * with a PendingIntent whose request code equals the notification id. GcmCall sends the push token
 * and compares the server's release version with the installed version name. isServiceRunning and
 * GcmCall are instance methods, reached through the singleton.
 */
package com.valmerel.kse2017.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.valmerel.kse2017.GCM.CallVerCheck;
import com.valmerel.kse2017.GCM.Release_DAO;
import com.valmerel.kse2017.Imp_API;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The app's shared preferences, feature flags and small services.
 */
public class BudUtil {

    // 비콘 프로모션과 후원사 팝업 사용 여부
    public static boolean useBeacon = true;
    public static boolean sponsorPopup = true;

    private static final BudUtil instance = new BudUtil();

    public static BudUtil getInstance() {
        return instance;
    }

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences("kse2017", Context.MODE_PRIVATE);
    }

    public static void setShareValue(Context context, String key, String value) {
        // apply writes to disk in the background, but later reads in the same process see the new
        // value at once.
        getPref(context).edit().putString(key, value).apply();
    }

    /** A value never stored reads as "". */
    public static String getShareValue(Context context, String key) {
        return getPref(context).getString(key, "");
    }

    public static void removeShareValue(Context context, String key) {
        getPref(context).edit().remove(key).apply();
    }

    /** A map kept as a JSON object; an empty map when none is kept. */
    public static Map<String, Integer> getStringObjectPref(Context context, String key) {
        Map<String, Integer> map = new HashMap<>();
        try {
            // A missing key reads as "{}", which gives an empty map. Malformed text or a
            // non-integer value is logged, and whatever was parsed up to that point is returned.
            JSONObject json = new JSONObject(getPref(context).getString(key, "{}"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                map.put(name, json.getInt(name));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    public static void setStringObjectPref(Context context, String key, Map<String, Integer> map) {
        // Serialized as JSON text; for example, a map of "102" to 1 is stored as {"102":1}.
        setShareValue(context, key, new JSONObject(map).toString());
    }

    /** The smallest request code that the map kept under key does not use yet. */
    public static int genUniquNumber(Context context, String key) {
        Map<String, Integer> map = getStringObjectPref(context, key);
        int number = 0;
        // A linear search over the values: with values {0, 1, 3} it tries 0 and 1, then returns 2.
        // A value becomes free again once its entry is removed.
        while (map.containsValue(number)) {
            number++;
        }
        return number;
    }

    /** Shows msg under id; a tap opens the intent's activity (request code id). */
    public static void showNotification(Context context, int id, String msg, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android 8.0; creating an existing channel again does no
            // harm, so it runs on every call.
            manager.createNotificationChannel(new NotificationChannel("kse2017", "KSE 2017", NotificationManager.IMPORTANCE_HIGH));
        }
        // notify with an id already showing replaces that notification, and FLAG_UPDATE_CURRENT
        // with the same request code puts the new intent's extras into the existing PendingIntent.
        manager.notify(id, new NotificationCompat.Builder(context, "kse2017")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(msg)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }

    public boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Compares full class names, so callers must pass getName(), not the simple name.
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 토큰을 행사에 등록하고, 서버가 알려준 최신 릴리즈가 앱의 버전과 다르면 다운로드를 권한다.
     */
    public void GcmCall(Context context, String token, CallVerCheck verCheck, String eventId, Activity activity) {
        Imp_API.create().postToken(eventId, token, new Callback<Release_DAO>() {
            @Override
            public void success(Release_DAO release, Response response) {
                try {
                    String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    // Exact string comparison: any difference, including a server version older
                    // than the app, triggers the prompt.
                    if (!versionName.equals(release.version)) {
                        activity.runOnUiThread(() -> verCheck.callVerCheck(release.url));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed token post is only logged; no prompt appears.
                error.printStackTrace();
            }
        });
    }
}
