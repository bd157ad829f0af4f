/*
 * Tests push handling by starting the app's messaging service with an intent whose extras carry
 * the message data. Each push either starts an activity directly or posts a notification, whose
 * content intent is sent to reach the screen it opens. setUp clears the static
 * FcmListenerService.isHomeOpen, which decides between the two in the promotion test; tearDown
 * destroys the services run during the test.
 */
package com.valmerel.kse2017;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valmerel.kse2017.Beacon.UI.Act_PromotionDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() throws Exception {
        Host.server();
        Host.reset();
        FcmListenerService.isHomeOpen = false;
    }

    @After
    public void tearDown() {
        Host.stopServices();
    }

    /** Delivers a push as the host does, and returns the activity that it opens or the notification's tap. */
    private static Intent push(String... data) throws Exception {
        // An implicit action limited to this package, which runServices resolves through the
        // manifest to the listener service.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(Host.app().getPackageName());
        // Arguments are key/value pairs; an odd count makes data[i + 1] throw.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        Host.app().startService(intent);
        Host.runServices();
        // A direct start wins; otherwise a notification is expected.
        Intent opened = Host.next();
        if (opened != null) {
            return opened;
        }
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // data[3] is the value of the second pair, so callers must put the "msg" pair second.
        assertEquals(data[3], shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        return Host.next();
    }

    @Test
    public void drawResultsOpenTheirOwnScreen() throws Exception {
        // A winning draw shows the message and the win image, and its close button asks for
        // confirmation before finishing.
        Act_drawing win = Host.open(push("isWinner", "true", "msg", "1등 당첨"));
        assertEquals("1등 당첨", ((TextView) win.findViewById(R.id.tv_msg)).getText().toString());
        assertEquals(R.mipmap.win, shadowOf(((ImageView) win.findViewById(R.id.iv_isWinner)).getDrawable()).getCreatedFromResId());
        win.findViewById(R.id.bt_close).performClick();
        assertFalse(win.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(win.isFinishing());

        // A losing draw shows the lose image, and its close button finishes at once without a
        // dialog.
        Act_drawing lose = Host.open(push("isWinner", "false", "msg", "다음 기회에"));
        assertEquals(R.mipmap.lose, shadowOf(((ImageView) lose.findViewById(R.id.iv_isWinner)).getDrawable()).getCreatedFromResId());
        assertEquals("닫기", ((Button) lose.findViewById(R.id.bt_close)).getText().toString());
        lose.findViewById(R.id.bt_close).performClick();
        assertTrue(lose.isFinishing());
    }

    @Test
    public void promotionPushLeadsThroughSplashAndHomeToItsDetails() throws Exception {
        FirebaseInstanceId.getInstance().getToken();
        // Granted so the splash goes on to Home without a prompt.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With Home not open, the push becomes a notification whose tap opens Act_Splash.
        Intent tap = push("id", "p2", "msg", "경품 응모가 시작되었습니다");
        assertEquals(Act_Splash.class.getName(), tap.getComponent().getClassName());
        Host.open(tap);
        Intent[] home = new Intent[1];
        Host.waitFor("Home", () -> (home[0] = Host.next()) != null);
        // Opening Home sets isHomeOpen and starts the details screen for p2; Host.next(type) skips
        // other starts, and the title arrives asynchronously.
        Host.open(home[0]);
        assertTrue(FcmListenerService.isHomeOpen);
        Act_PromotionDetails details = Host.open(Host.next(Act_PromotionDetails.class));
        TextView title = (TextView) details.findViewById(R.id.tv_title);
        Host.waitFor("the promotion", () -> title.getText().toString().equals("경품 응모"));

        while (Host.next() != null) {
        }
        // With Home open, the next push starts Act_PromotionDetails directly with its id extra and
        // posts no notification.
        Intent direct = push("id", "p1", "msg", "커피 쿠폰을 받으세요");
        assertEquals(Act_PromotionDetails.class.getName(), direct.getComponent().getClassName());
        assertEquals("p1", direct.getStringExtra("id"));
    }
}
