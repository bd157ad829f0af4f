/*
 * Robolectric test of session bookmarks, driven through links that Act_Home's WebView follows.
 * link hands a URL to the WebView's client, open waits for a new dialog, and bookmark picks one
 * item from that list dialog. The test checks which picks schedule alarms and for which minute,
 * that a fired alarm notifies and opens Act_Splash, and that del-bookmark cancels only its own
 * session's alarm and map entry. It also checks that an unknown session shows the HTTP error.
 */
package com.valmerel.kse2017;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.valmerel.kse2017.util.BudUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private static void link(String url) {
        // Reads Act_Home's static field, so an Act_Home must be open first.
        WebView webView = Act_Home.webView;
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private Dialog open(String url) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        link(url);
        // Waits until the latest dialog is a different object, because the dialog appears only
        // after the request answers.
        Host.waitFor(url, () -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    private void bookmark(String sessionId, int choice) throws Exception {
        AlertDialog dialog = (AlertDialog) open("cfm://bookmark/" + sessionId);
        shadowOf(dialog.getListView()).performItemClick(choice);
        // Idling the main looper lets the work behind the pick finish before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day, hour, minute);
        // Calendar months are zero-based, hence month - 1. Seconds keep the current clock's value,
        // so both sides are compared in whole minutes.
        return calendar.getTimeInMillis() / 60000;
    }

    @Test
    public void bookmarksSetAlarmsThatNotifyAndDelBookmarkCancelsJustItsOwn() throws Exception {
        Host.server();
        Host.reset();
        BudUtil.setShareValue(Host.app(), "USER_ID", "kse2017");
        Act_Home home = Host.open(new Intent(Host.app(), Act_Home.class));
        AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);

        bookmark("101", 0);
        bookmark("102", 2);
        bookmark("001", 0);
        bookmark("102", 3);
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // Four picks leave two alarms. The later assertions show the 9:25 alarm belongs to 101 and
        // the 13:45 one to 102, whose notification names a 14:00 start.
        assertEquals(2, scheduled.size());
        assertEquals(at(2099, 5, 18, 9, 25), scheduled.get(0).getTriggerAtMs() / 60000);
        assertEquals(at(2099, 5, 19, 13, 45), scheduled.get(1).getTriggerAtMs() / 60000);
        // Distinct request codes keep the two PendingIntents apart instead of one replacing the
        // other.
        assertNotEquals(shadowOf(scheduled.get(0).operation).getRequestCode(), shadowOf(scheduled.get(1).operation).getRequestCode());

        // Fires the later alarm's PendingIntent by hand, as the alarm manager would.
        scheduled.get(1).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("[14:00] 소프트웨어 품질, 세미나실 A", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        assertEquals(Act_Splash.class.getName(), Host.next().getComponent().getClassName());

        link("cfm://del-bookmark/101");
        // 555 was never bookmarked, so deleting it must change nothing.
        link("cfm://del-bookmark/555");
        scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(at(2099, 5, 19, 13, 45), scheduled.get(0).getTriggerAtMs() / 60000);
        // Only 102's entry is left in the stored map after 101 is deleted.
        assertEquals("{\"102\":1}", BudUtil.getShareValue(home, "SessionAlaram"));

        Dialog error = open("cfm://bookmark/999");
        // The failed lookup's error text appears in a dialog.
        assertEquals("404 Not Found", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    }
}
