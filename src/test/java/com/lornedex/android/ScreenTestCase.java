package com.lornedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs the app's screens under Robolectric against the photo service stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestCase {

    @BeforeClass
    public static void startPhotoService() throws Exception {
        if (answers()) {
            return;
        }
        final Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", "target/stubs", "PhotoService").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(service::destroy));
        for (int i = 0; i < 200 && !answers(); i++) {
            Thread.sleep(50);
        }
    }

    static boolean answers() {
        try (Socket socket = new Socket("127.0.0.1", 80)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper, as the device would, until done says so. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits for the screen that the activity opens, checks its class and brings it up. */
    static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> type) throws Exception {
        final ShadowActivity shadow = shadowOf(from.get());
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        from.pause().stop();
        return controller;
    }

    /** The child has closed: the parent comes back and gets its result, as on a device. */
    static void back(ActivityController<?> child, ActivityController<?> parent) {
        assertTrue(child.get().isFinishing());
        child.pause().stop().destroy();
        parent.restart();
        shadowOf(parent.get()).callOnActivityResult(0, shadowOf(child.get()).getResultCode(), null);
        parent.resume();
    }

    /** Waits for a dialog that says the text of the string. */
    static AlertDialog waitForDialog(final Activity activity, final int message) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && activity.getString(message).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }
}
