/*
 * Receives each new messaging token, saves it under USER_GCM, and broadcasts it locally with the
 * action "tokenReceiver" and extra "token". Act_Splash waits for that broadcast when it starts
 * without a token.
 */
package com.valmerel.kse2017;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.valmerel.kse2017.util.BudUtil;

public class FcmInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        BudUtil.setShareValue(getApplicationContext(), "USER_GCM", refreshedToken);
        Log.d("FcmInstanceIDListenerSe", "token refreshed");

        // The action and extra names must match those that tokenReceiver in Act_Splash registers
        // for and reads.
        Intent intent = new Intent("tokenReceiver");
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        intent.putExtra("token", refreshedToken);
        broadcastManager.sendBroadcast(intent);

    }

}
