/*
 * Runs the app from its launcher intent and performs the system's side until Act_Home opens. On
 * each step it runs the main queue, starts requested services, grants any pending permission
 * prompt and opens activities started in the app's package. It prints the actions of other intents
 * instead of opening them. Once Home is up, it reports the page as finished and takes one more
 * step so the app's follow-up work runs.
 */
package com.valmerel.kse2017;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn test -Dtest=Launch), not a test: launches the manifest's launcher
 * activity and does only the host's part, printing each screen that opens, until Act_Home shows the
 * event page.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * Every activity opened so far, in order; step scans them all for prompts and start checks
     * them for Act_Home.
     */
    private final List<Activity> screens = new ArrayList<>();

    @Test
    public void start() throws Exception {
        Host.server();
        Intent intent = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        open(intent);
        // At most 1000 rounds of a 20 ms sleep plus a step, roughly twenty seconds before the
        // assertion fails.
        for (int i = 0; i < 1000 && screens.stream().noneMatch(a -> a instanceof Act_Home); i++) {
            Thread.sleep(20);
            step();
        }
        assertTrue("Act_Home did not open", screens.stream().anyMatch(a -> a instanceof Act_Home));

        // The page is the host's: it reports it loaded.
        WebView webView = Act_Home.webView;
        String url = shadowOf(webView).getLastLoadedUrl();
        // Robolectric's WebView loads nothing, so onPageFinished is called by hand; the following
        // step handles what it starts.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        step();
        System.out.println("Act_Home shows " + url);
    }

    private void open(Intent intent) throws Exception {
        System.out.println("screen: " + intent.getComponent().getShortClassName());
        screens.add(Host.open(intent));
    }

    private void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Host.runServices();
        for (Activity screen : new ArrayList<>(screens)) {
            // Host remembers answered requests, so each prompt is granted and printed once.
            if (Host.answerPermission(screen, true)) {
                System.out.println("host: permission granted to " + screen.getLocalClassName());
            }
        }
        for (Intent next; (next = Host.next()) != null; ) {
            // Only intents naming a component in this package are opened; implicit ones such as
            // dial or view intents are just printed.
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(Host.app().getPackageName())) {
                open(next);
            } else {
                System.out.println("host screen: " + next.getAction());
            }
        }
    }
}
