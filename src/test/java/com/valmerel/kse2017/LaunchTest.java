/*
 * Tests the splash screen's first and later launches and its failure path. Each test ensures the
 * API server answers and clears the broadcast singleton first. Afterwards it destroys the services
 * started through Host.runServices, whose controllers Host keeps in a static map.
 */
package com.valmerel.kse2017;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.valmerel.kse2017.Beacon.AppService;
import com.valmerel.kse2017.util.BudUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        Host.server();
        Host.reset();
    }

    @After
    public void tearDown() {
        Host.stopServices();
    }

    @Test
    public void firstLaunchWaitsForTokenThenPermissionThenOpensHome() throws Exception {
        // The noti and id extras must reach Home unchanged, as checked after Home starts.
        Act_Splash splash = Host.open(new Intent(Host.app(), Act_Splash.class).putExtra("noti", true).putExtra("id", "p1"));
        // No token yet: it is stored in USER_GCM only once the services the splash asked for are
        // run.
        assertEquals("", BudUtil.getShareValue(splash, "USER_GCM"));

        Host.runServices();
        String token = BudUtil.getShareValue(splash, "USER_GCM");
        assertFalse(token.isEmpty());

        // answerPermission is false until a prompt is pending, so waitFor keeps idling until it
        // can grant one.
        Host.waitFor("the permission prompt", () -> Host.answerPermission(splash, true));
        Intent[] home = new Intent[1];
        Host.waitFor("Home", () -> (home[0] = Host.next()) != null);
        assertEquals(Act_Home.class.getName(), home[0].getComponent().getClassName());
        assertTrue(home[0].getBooleanExtra("noti", false));
        assertEquals("p1", home[0].getStringExtra("id"));
        // The splash also stores the event id and copies the token under "UserInfo", then starts
        // AppService.
        assertEquals("kse2017", BudUtil.getShareValue(splash, "USER_ID"));
        assertEquals(token, BudUtil.getShareValue(splash, "UserInfo"));
        assertEquals(AppService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // With a token already stored, a second launch starts no service and still opens Home.
        Host.open(new Intent(Host.app(), Act_Splash.class));
        assertNull(shadowOf(Host.app()).getNextStartedService());
        Host.waitFor("Home again", () -> (home[0] = Host.next()) != null);
        assertEquals(Act_Home.class.getName(), home[0].getComponent().getClassName());
    }

    @Test
    public void failedEventRequestShowsErrorWhoseOkClosesTheApp() throws Exception {
        // Stopped so the event request fails; the finally block starts it again for later tests.
        // stopServer throws when the server on port 8002 was not started by the tests.
        Host.stopServer();
        try {
            // A rationale due: a toast, then on without asking.
            shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            Act_Splash splash = Host.open(new Intent(Host.app(), Act_Splash.class));
            Host.runServices();
            Host.waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() != null);
            assertEquals(splash.getString(R.string.permission_storage), ShadowToast.getTextOfLatestToast());

            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The error dialog's OK finishes the splash, and no Home is started.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(splash.isFinishing());
            assertNull(Host.next());
        } finally {
            Host.server();
        }
    }
}
