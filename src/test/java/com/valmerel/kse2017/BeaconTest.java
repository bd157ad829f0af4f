/*
 * Robolectric tests of the beacon promotion flow. Each test starts after Host.server() and
 * Host.reset(), with USER_ID set to kse2017 and an Act_Home set up, and stops started services
 * afterwards. frame builds an advertisement, and scan feeds it to the LE scan callback the service
 * registered. Because the service loads promotions asynchronously, dialogFor and the notification
 * test keep rescanning until the expected reaction appears. The tests cover the foreground dialog,
 * the background notification and the promotion list.
 */
package com.valmerel.kse2017;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.valmerel.kse2017.Beacon.UI.Act_Promotion;
import com.valmerel.kse2017.Beacon.UI.Act_PromotionDetails;
import com.valmerel.kse2017.util.BudUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    private ActivityController<Act_Home> home;

    @Before
    public void setUp() throws Exception {
        Host.server();
        Host.reset();
        BudUtil.setShareValue(Host.app(), "USER_ID", "kse2017");
        home = Robolectric.buildActivity(Act_Home.class).setup();
    }

    @After
    public void tearDown() {
        Host.stopServices();
    }

    /** Starts the beacon service as Home does once location is granted. */
    private void startService() throws Exception {
        // Grants coarse location through Home's permission callback with request code 9;
        // Host.runServices then runs what was started.
        home.get().onRequestPermissionsResult(9, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Host.runServices();
    }

    /** An advertisement holding an iBeacon frame with that major and minor. */
    private static byte[] frame(int major, int minor) {
        // Flags structure 2,1,6, then a 26-byte manufacturer structure: 0xff, Apple's id 0x4c
        // 0x00, type 2, length 0x15, a zeroed 16-byte UUID, big-endian major and minor, and -59 as
        // measured power. That makes 3 + 1 + 26 = 30 bytes.
        return ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15})
                .put(new byte[16]).putShort((short) major).putShort((short) minor).put((byte) -59).array();
    }

    private static void scan(int major, int minor) {
        // The device argument is null because onScan reads only the record.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(null, -60, frame(major, minor));
    }

    /** Sends the frame until the service, once it has the promotions, opens the promotion's dialog. */
    private static DialogActivity dialogFor(int major, int minor) throws Exception {
        // A one-slot array carries the found intent out of the lambda.
        Intent[] dialog = new Intent[1];
        Host.waitFor("the dialog", () -> {
            scan(major, minor);
            return (dialog[0] = Host.next(DialogActivity.class)) != null;
        });
        return Host.open(dialog[0]);
    }

    @Test
    public void nearBeaconOffersItsPromotionWhileHomeIsShown() throws Exception {
        startService();
        // Submit on the (100, 1) dialog must lead to Act_PromotionDetails, which then shows that
        // promotion's title.
        dialogFor(100, 1).findViewById(R.id.submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Act_PromotionDetails details = Host.open(Host.next(Act_PromotionDetails.class));
        TextView title = (TextView) details.findViewById(R.id.tv_title);
        Host.waitFor("the promotion", () -> title.getText().toString().equals("커피 쿠폰"));

        // dialogFor(100, 2) can only succeed once _showVisit is false again, since AppService
        // itself never clears it.
        home.pause().resume();
        dialogFor(100, 2).findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // (7, 7) matches no promotion, so no dialog follows. The cancelled offer and this scan
        // must leave no notification.
        scan(7, 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Host.next(DialogActivity.class));
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void nearBeaconNotifiesWhileHomeIsStopped() throws Exception {
        // With Home stopped, the test expects near's background branch: a notification under the
        // fixed id 32324.
        home.pause().stop();
        startService();
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitFor("the notification", () -> {
            scan(100, 2);
            return shadowOf(notifications).getNotification(32324) != null;
        });
        Notification notification = shadowOf(notifications).getNotification(32324);
        assertEquals("경품 응모", shadowOf(notification).getContentText());
        // The notification leads to Act_Splash with noti set and promotion p2, the one that
        // matches (100, 2).
        notification.contentIntent.send();
        Intent splash = Host.next(Act_Splash.class);
        assertTrue(splash.getBooleanExtra("noti", false));
        assertEquals("p2", splash.getStringExtra("id"));
    }

    @Test
    public void promotionListOpensTheChosenOne() throws Exception {
        Act_Promotion list = Host.open(new Intent(Host.app(), Act_Promotion.class));
        ListView listView = (ListView) list.findViewById(R.id.lv_promotion);
        Host.waitFor("the list", () -> listView.getAdapter() != null);
        // Two promotions arrive. Row 1 shows p2's title through toString, and tapping it passes
        // p2's id.
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("경품 응모", listView.getAdapter().getItem(1).toString());
        shadowOf(listView).performItemClick(1);
        assertEquals("p2", Host.next(Act_PromotionDetails.class).getStringExtra("id"));
    }
}
