package com.valmerel.kse2017;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valmerel.kse2017.Beacon.UI.Act_PromotionDetails;
import com.valmerel.kse2017.util.BudUtil;

import java.util.Map;

/**
 * Receives pushes: a draw result opens Act_drawing; any other message becomes a notification that
 * leads to the promotion it names.
 */
public class FcmListenerService extends FirebaseMessagingService {

    // Act_Home이 열려 있는 동안 true
    public static boolean isHomeOpen = false;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        if (data.containsKey("isWinner")) {
            startActivity(new Intent(this, Act_drawing.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("isWinner", data.get("isWinner"))
                    .putExtra("msg", data.get("msg")));
            return;
        }

        String id = data.get("id");
        // 홈이 열려 있으면 바로 상세로, 아니면 스플래시를 거쳐 홈에서 상세로 간다.
        Intent intent = isHomeOpen ? new Intent(this, Act_PromotionDetails.class)
                : new Intent(this, Act_Splash.class).putExtra("noti", true);
        intent.putExtra("id", id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int requestCode = String.valueOf(id).hashCode();
        BudUtil.showNotification(this, requestCode, data.get("msg"), intent);
    }
}
