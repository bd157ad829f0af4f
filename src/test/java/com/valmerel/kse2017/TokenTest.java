/*
 * Tests that Act_Home registers the push token once its page finishes and offers a newer release
 * through a dialog. setUp keeps the second getToken result as the expected token and sets the
 * static Act_Home.isFirstGcm so Home does its token work. openHome reports the page as loaded,
 * checks the saveToken script and stored USER_GCM, then polls the API server until it lists the
 * token for the event.
 */
package com.valmerel.kse2017;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valmerel.kse2017.util.BudUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TokenTest {

    private String token;

    @Before
    public void setUp() throws Exception {
        Host.server();
        Host.reset();
        FirebaseInstanceId.getInstance().getToken();
        token = FirebaseInstanceId.getInstance().getToken();
        Act_Home.isFirstGcm = true;
    }

    /** Opens Home for the event, reports its page loaded, and waits until the stand-in keeps the token. */
    private void openHome(String eventId) throws Exception {
        BudUtil.setShareValue(Host.app(), "USER_ID", eventId);
        Host.open(new Intent(Host.app(), Act_Home.class));
        WebView webView = Act_Home.webView;
        // Robolectric loads no page, so the finish is reported by hand to start the token step.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("saveToken('" + token + "');", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals(token, BudUtil.getShareValue(Host.app(), "USER_GCM"));
        Host.waitFor("the token kept", () -> {
            try (InputStream in = new URL("http://api.events.example:8002/event/" + eventId + "/token").openStream()) {
                // The "\\A" delimiter makes next() return the whole body; an empty body makes it
                // throw, which ends the wait as a failure.
                return new Scanner(in).useDelimiter("\\A").next().contains(token);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void homeRegistersItsTokenAndOffersTheNewerRelease() throws Exception {
        // Event kse-test is answered with a newer release, whose dialog's positive button opens
        // the download URL with ACTION_VIEW.
        openHome("kse-test");
        Host.waitFor("the version dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Drained so the intent read after the click is the download.
        while (Host.next() != null) {
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = Host.next();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://service.example:8002/release/kse-test.apk", download.getDataString());
    }

    @Test
    public void sameReleaseShowsNoDialog() throws Exception {
        openHome("kse2017");
        // Gives any version reply time to arrive before checking that no dialog is showing.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing());
    }
}
