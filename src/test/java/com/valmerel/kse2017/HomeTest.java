/*
 * Exercises the home screen's WebView bridge under Robolectric. Before each test, setUp makes sure
 * the API server answers, clears the support library's broadcast singleton, stores a user id and
 * push token, and opens Act_Home. The tests then act as the page would: they hand URLs to the
 * WebView client, call the registered JavaScript interfaces and press keys. Results are read back
 * as the intents the app started, via Host.next, or as the script it last evaluated. The other
 * screens that Home links to are opened directly from intents.
 */
package com.valmerel.kse2017;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.valmerel.kse2017.Beacon.UI.Act_Promotion;
import com.valmerel.kse2017.util.BudUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The Act_Home opened in setUp, used for key events and isFinishing checks; the WebView itself
     * is read from the static Act_Home.webView.
     */
    private Act_Home home;

    @Before
    public void setUp() throws Exception {
        Host.server();
        Host.reset();
        // USER_ID picks the event, which is why the loaded page at the first test ends in kse2017;
        // USER_GCM comes back as the device_token cookie.
        BudUtil.setShareValue(Host.app(), "USER_ID", "kse2017");
        BudUtil.setShareValue(Host.app(), "USER_GCM", "token-1");
        home = Host.open(new Intent(Host.app(), Act_Home.class));
    }

    /**
     * Drains earlier starts so the returned intent can only come from this url. It asserts that
     * the client claims the url (true), so the WebView never loads it itself. It returns the first
     * activity started, or null when the link only changes state.
     */
    private Intent link(String url) {
        while (Host.next() != null) {
        }
        WebView webView = Act_Home.webView;
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        return Host.next();
    }

    /**
     * Runs tasks posted to the main thread; the assertions that follow it expect script evaluation
     * or a dialog's result only after the queue has run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeShowsTheEventPageWithItsBridgesTokenLoginAndExitDialog() throws Exception {
        WebView webView = Act_Home.webView;
        assertEquals("http://app.events.example/#/event/kse2017", shadowOf(webView).getLastLoadedUrl());
        for (String name : new String[]{"android", "android_back", "android_home", "android_info"}) {
            assertTrue(name, shadowOf(webView).getJavascriptInterface(name) != null);
        }
        assertTrue(CookieManager.getInstance().getCookie("http://app.events.example/#/event/").contains("device_token=token-1"));

        // The payload is URL-encoded JSON and opens no screen; Home keeps the decoded JSON so that
        // userInfo() can hand it back to the page.
        assertNull(link("cfm://loginOk/%7B%22name%22%3A%22Kim%20%27J%27%22%7D"));
        ((Act_Home.AndroidGetUserInfo) shadowOf(webView).getJavascriptInterface("android_info")).userInfo();
        idle();
        // The JSON reaches getUserInfo as one escaped, double-quoted string, so the single quotes
        // inside it pass through unchanged.
        assertEquals("javascript:getUserInfo(\"{\\\"name\\\":\\\"Kim 'J'\\\"}\")", shadowOf(webView).getLastEvaluatedJavascript());

        // With the login pop-up marked as shown, the first back press only runs hideLogin() and
        // keeps the activity.
        link("cfm://loginPopShow");
        home.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("javascript:hideLogin()", shadowOf(webView).getLastEvaluatedJavascript());
        assertFalse(home.isFinishing());

        // A second back press, with no pop-up shown, raises the exit AlertDialog; its positive
        // button finishes Home.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void linksOpenTheirScreensWithTheirExtras() {
        // Granted up front so the PDF link starts Act_PdfView without waiting on a prompt.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent pdf = link("cfm://m/event/kse/abstract/keynote.pdf");
        assertEquals(Act_PdfView.class.getName(), pdf.getComponent().getClassName());
        assertEquals("keynote.pdf", pdf.getStringExtra("pdfName"));
        assertEquals("abstract", pdf.getStringExtra("type"));
        assertEquals("resource", link("cfm://m/event/kse/resource/program.pdf").getStringExtra("type"));

        // The popover fields are split on "||" as title, color and image name; the two-field link
        // at the next check starts nothing.
        Intent photo = link("cfm://showPopover/Floor||#1e88e5||floor.png");
        assertEquals(Act_PhotoView.class.getName(), photo.getComponent().getClassName());
        assertEquals("Floor", photo.getStringExtra("title"));
        assertEquals("#1e88e5", photo.getStringExtra("color"));
        assertEquals("floor.png", photo.getStringExtra("imageName"));
        assertNull(link("cfm://showPopover/Floor||#1e88e5"));

        Intent map = link("https://maps.google.com/?q=COEX");
        assertEquals(Act_MapView.class.getName(), map.getComponent().getClassName());
        assertEquals("https://maps.google.com/?q=COEX", map.getStringExtra("map"));
        assertEquals(Act_Promotion.class.getName(), link("cfm://promotion").getComponent().getClassName());
        // tel: links start ACTION_CALL, while mailto: links go out through a chooser.
        assertEquals(Intent.ACTION_CALL, link("tel:0212345678").getAction());
        assertEquals(Intent.ACTION_CHOOSER, link("mailto:info@events.example").getAction());
        Intent outside = link("cfm://link/https://www.events.example/");
        assertEquals("https://www.events.example/", outside.getDataString());
        assertEquals("https://www.events.example/", link("unsafe:cfm://link/https://www.events.example/").getDataString());
        assertEquals("http://www.other.example/", link("http://www.other.example/").getDataString());
        // None of these links navigated the WebView in place: the last loaded URL is still the
        // event page.
        assertEquals("http://app.events.example/#/event/kse2017", shadowOf(Act_Home.webView).getLastLoadedUrl());

        // testEvent swaps Home for the code screen, and exit clears USER_ID to an empty string.
        assertEquals(Act_CodeCertification.class.getName(), link("cfm://testEvent").getComponent().getClassName());
        assertTrue(home.isFinishing());
        link("cfm://exit");
        assertEquals("", BudUtil.getShareValue(home, "USER_ID"));
    }

    @Test
    public void pdfViewSavesEachDocumentAndHandsItToTheViewer() throws Exception {
        // For each type, the PDF screen saves the served file under the app's external Downloads
        // folder and then fires ACTION_VIEW through a content URI.
        for (String[] doc : new String[][]{{"resource", "program.pdf"}, {"abstract", "keynote.pdf"}}) {
            Act_PdfView view = Host.open(new Intent(home, Act_PdfView.class).putExtra("type", doc[0]).putExtra("pdfName", doc[1]));
            // A one-element array lets the lambda keep the intent it found.
            Intent[] viewer = new Intent[1];
            Host.waitFor(doc[1], () -> (viewer[0] = Host.next()) != null && Intent.ACTION_VIEW.equals(viewer[0].getAction()));
            assertEquals("application/pdf", viewer[0].getType());
            assertEquals("com.valmerel.kse2017.files", viewer[0].getData().getAuthority());
            File saved = new File(view.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), doc[1]);
            // The saved bytes must match the file under stubs/data/kse2017/<type>/<name>, the tree
            // the server serves from.
            assertArrayEquals(Files.readAllBytes(new File("stubs/data/kse2017/" + doc[0] + "/" + doc[1]).toPath()), Files.readAllBytes(saved.toPath()));
            assertTrue(view.isFinishing());
        }

        Act_PdfView missing = Host.open(new Intent(home, Act_PdfView.class).putExtra("type", "resource").putExtra("pdfName", "none.pdf"));
        Host.waitFor("the error", missing::isFinishing);
        // For a name the server lacks, its status text is shown as a toast and the screen
        // finishes.
        assertEquals("404 Not Found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoAndMapViewsShowWhatTheyFetch() throws Exception {
        // The third field of each entry is the pixel width of the image the server returns.
        for (String[] image : new String[][]{{"floor.png", "#1e88e5", "120"}, {"booth.png", "#43a047", "64"}}) {
            Act_PhotoView view = Host.open(new Intent(home, Act_PhotoView.class)
                    .putExtra("title", image[0]).putExtra("color", image[1]).putExtra("imageName", image[0]));
            assertEquals(image[0], view.getSupportActionBar().getTitle());
            ImageView photo = (ImageView) view.findViewById(R.id.iv_photo);
            // The image is set asynchronously, so the test polls until the ImageView has a
            // drawable.
            Host.waitFor(image[0], () -> photo.getDrawable() != null);
            assertEquals(Integer.parseInt(image[2]), ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        }

        Act_MapView map = Host.open(new Intent(home, Act_MapView.class).putExtra("map", "https://maps.google.com/?q=COEX"));
        // The map screen loads the "map" extra straight into its own WebView.
        assertEquals("https://maps.google.com/?q=COEX", shadowOf((WebView) map.findViewById(R.id.wb_map)).getLastLoadedUrl());
    }

    @Test
    public void codeCertificationOpensHomeOnlyForAKnownEvent() throws Exception {
        Act_CodeCertification screen = Host.open(new Intent(home, Act_CodeCertification.class));
        EditText code = (EditText) screen.findViewById(R.id.et_code);
        // Drained so that the Host.next after a successful code returns the Home started by it.
        while (Host.next() != null) {
        }

        // An empty code only gives the msg_code_empty toast; an unknown code brings an error
        // dialog and keeps the screen; a known code stores it as USER_ID, starts Home and
        // finishes.
        screen.findViewById(R.id.bt_ok).performClick();
        assertEquals(screen.getString(R.string.msg_code_empty), ShadowToast.getTextOfLatestToast());

        code.setText("nope");
        screen.findViewById(R.id.bt_ok).performClick();
        Host.waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());

        code.setText("kse-test");
        screen.findViewById(R.id.bt_ok).performClick();
        Host.waitFor("Home", screen::isFinishing);
        assertEquals(Act_Home.class.getName(), Host.next().getComponent().getClassName());
        assertEquals("kse-test", BudUtil.getShareValue(screen, "USER_ID"));
    }
}
