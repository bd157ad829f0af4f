package com.valmerel.kse2017;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valmerel.kse2017.util.BudUtil;

/**
 * A session's alarm: shows its "msg" in a notification that opens the app.
 */
public class AlarmReceive extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = String.valueOf(intent.getStringExtra("sessionId")).hashCode();
        Intent open = new Intent(context, Act_Splash.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BudUtil.showNotification(context, id, intent.getStringExtra("msg"), open);
    }
}
