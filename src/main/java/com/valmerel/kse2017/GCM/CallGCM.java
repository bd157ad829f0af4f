package com.valmerel.kse2017.GCM;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Hands the device's current token, when there is one, to getGCM on the activity's UI thread.
 */
public class CallGCM {

    public void GcmCall(Context context, CallGCM_IMP callGCM, Activity activity) {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            activity.runOnUiThread(() -> callGCM.getGCM(token));
        }
    }
}
