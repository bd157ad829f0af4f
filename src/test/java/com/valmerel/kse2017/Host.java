package com.valmerel.kse2017;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, as Android does it: the event API's stand-in, starting the
 * services and activities that the app starts, and answering permission prompts.
 */
final class Host {

    private static Process server;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());

    private Host() {
    }

    /** Starts the API stand-in (stubs/api_server.py) unless one already answers on port 8002. */
    static synchronized void server() throws Exception {
        if (listening()) {
            return;
        }
        server = new ProcessBuilder("python3", "stubs/api_server.py").redirectErrorStream(true)
                .redirectOutput(new File("target/api_server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 100 && !listening(); i++) {
            Thread.sleep(50);
        }
    }

    static synchronized void stopServer() throws Exception {
        if (server == null) {
            throw new IllegalStateException("the stand-in on port 8002 was not started by the tests");
        }
        server.destroy();
        server.waitFor();
        server = null;
    }

    private static boolean listening() {
        try (Socket ignored = new Socket("127.0.0.1", 8002)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Forgets what an earlier test left in the support library's statics, as a new process would. */
    static void reset() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main thread's queue until done holds, for at most ten seconds. */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Starts each service that the app asked for, resolving an action through the manifest. */
    static void runServices() throws Exception {
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : app().getPackageManager().resolveService(intent, 0).serviceInfo.name;
            Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    static void stopServices() {
        services.values().forEach(ServiceController::destroy);
        services.clear();
    }

    /** The next activity that the app started, or null; the permission prompts are answerPermission's. */
    static Intent next() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()) ? next() : intent;
    }

    /** The started activity of that class, passing over (and dropping) the others; or null. */
    static Intent next(Class<? extends Activity> type) {
        for (Intent intent; (intent = next()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Creates, starts and resumes the app's activity that the intent names. */
    static <T extends Activity> T open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        @SuppressWarnings("unchecked")
        T activity = (T) Robolectric.buildActivity(type, intent).setup().get();
        return activity;
    }

    /** Answers the activity's last permission prompt as the user would; false when none waits. */
    static boolean answerPermission(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || !answered.add(request)) {
            return false;
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }
}
