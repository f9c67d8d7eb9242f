/*
 * Shared setup and helpers that run the app's activities under Robolectric against a local photo
 * service program. Before the first test of a class, startPhotoService launches that program
 * unless something already answers on port 80. ResponderKeeper, applied to every test by the
 * class's @Config, keeps HTTP response handlers alive until the looper delivers their answers.
 * Tests make accounts and photos with signUp and addPhoto, move between screens with openGallery,
 * openFirstPhoto, next and back, and wait on the app's asynchronous work with waitFor and await,
 * all of which advance the main looper while they poll.
 */
package com.lornedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.lornedex.android.common.CallBack;
import com.lornedex.android.entities.Filter;
import com.lornedex.android.entities.Photo;
import com.lornedex.android.entities.PhotosManager;
import com.lornedex.android.entities.User;
import com.lornedex.android.entities.UserManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Runs the app's screens under Robolectric against the photo service stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestCase.ResponderKeeper.class)
public abstract class ScreenTestCase {

    /**
     * android-async-http 1.4.4 reaches a response handler only through a weak reference once its
     * request has ended. A device's main thread takes the answer at once; here it waits until the
     * test runs the looper, and a garbage collection in between would drop it. So each handler that
     * has an answer on its way is kept until the next test.
     */
    @Implements(Handler.class)
    public static class ResponderKeeper {
        /**
         * Strong references to the referents of handlers that had a message sent. They keep each
         * referent alive past its WeakReference until forgetResponders clears the list before the
         * next test. The list is static, so every Handler shadow shares it.
         */
        static final List<Object> kept = new ArrayList<>();
        /**
         * The real Handler behind this shadow, injected by Robolectric.
         */
        @RealObject Handler handler;

        @Implementation
        protected boolean sendMessageAtTime(Message message, long uptimeMillis) {
            // Only handlers whose class is a nested ResponderHandler are touched. Their private
            // mResponder field holds the WeakReference, and its current referent is added to the
            // list, or null if the referent is already gone.
            if (handler.getClass().getName().endsWith("$ResponderHandler")) {
                try {
                    Field responder = handler.getClass().getDeclaredField("mResponder");
                    responder.setAccessible(true);
                    kept.add(((WeakReference<?>) responder.get(handler)).get());
                } catch (ReflectiveOperationException e) {
                    // A missing field fails the test at once, so answers cannot silently vanish.
                    throw new AssertionError(e);
                }
            }
            // Calls Handler's own sendMessageAtTime through the reflector. Calling it on handler
            // directly would come back into this shadow and never end.
            return reflector(HandlerReflector.class, handler).sendMessageAtTime(message, uptimeMillis);
        }
    }

    @ForType(Handler.class)
    interface HandlerReflector {
        @Direct
        boolean sendMessageAtTime(Message message, long uptimeMillis);
    }

    @Before
    public void forgetResponders() {
        // Drops the referents kept during the previous test, so the list does not grow across the
        // whole run.
        ResponderKeeper.kept.clear();
    }

    @BeforeClass
    public static void startPhotoService() throws Exception {
        // A service that is already running, whether started by an earlier test class in the same
        // JVM or by hand, is used as it is.
        if (answers()) {
            return;
        }
        // Starts the service with the same Java as the tests, from the classes compiled into
        // target/stubs, and writes all its output to target/photoservice.log. These paths are
        // relative to the working directory.
        final Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", "target/stubs", "PhotoService").redirectErrorStream(true)
                .redirectOutput(new File("target/photoservice.log")).start();
        // The process ends when the test JVM shuts down, not after this class, so later classes
        // find it answering and reuse it.
        Runtime.getRuntime().addShutdownHook(new Thread(service::destroy));
        // Polls up to 200 times at 50 ms, about 10 seconds, and returns after that even if nothing
        // answers.
        for (int i = 0; i < 200 && !answers(); i++) {
            Thread.sleep(50);
        }
    }

    static boolean answers() {
        // True when a TCP connection to local port 80 opens; try-with-resources closes the socket
        // again at once.
        try (Socket socket = new Socket("127.0.0.1", 80)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper, as the device would, until done says so. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // The deadline is 20 seconds of real time. The condition is checked before the looper
        // runs, so a condition that is already true returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each turn advances the main looper's clock by 1 ms, running whatever is due. It then
            // sleeps 1 ms of real time so the app's background threads can get their answers in.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            Thread.sleep(1);
        }
    }

    /** Waits for the screen that the activity opens, checks its class and brings it up. */
    static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> type) throws Exception {
        final ShadowActivity shadow = shadowOf(from.get());
        // peek only looks at the queue. getNextStartedActivity then takes the intent off it, so
        // the next call of next sees a later start.
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the new activity through create, start and resume with the same intent. Only
        // then is the old one paused and stopped, as it would be once covered.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        from.pause().stop();
        return controller;
    }

    /** The child has closed: the parent comes back and gets its result, as on a device. */
    static void back(ActivityController<?> child, ActivityController<?> parent) {
        // The child must already have called finish; back does not close it.
        assertTrue(child.get().isFinishing());
        child.pause().stop().destroy();
        parent.restart();
        // The parent is restarted and then receives the child's result code, with request code 0
        // and no data, before it resumes. Code that reacts to the result therefore runs ahead of
        // onResume.
        shadowOf(parent.get()).callOnActivityResult(0, shadowOf(child.get()).getResultCode(), null);
        parent.resume();
    }

    /** Waits for a dialog that says the text of the string. */
    static AlertDialog waitForDialog(final Activity activity, final int message) throws Exception {
        // The message is passed through String.valueOf, so a dialog with no message compares as
        // the text "null" and the wait goes on.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && activity.getString(message).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Set by openGallery and kept for the whole test, so a test can return to the gallery with
     * back after next has stopped it.
     */
    ActivityController<PinatekaActivity> gallery;

    /** Opens the gallery and waits until it shows all of its photos. */
    ActivityController<PinatekaActivity> openGallery() throws Exception {
        gallery = Robolectric.buildActivity(PinatekaActivity.class).setup();
        final GridView grid = (GridView) gallery.get().findViewById(R.id.photosGridView);
        // Waits until the adapter is set and every item has a child view. An empty gallery passes
        // as soon as the adapter is there, with 0 views for 0 items.
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getCount());
        return gallery;
    }

    /** Opens the gallery, taps its first photo and waits until the photo screen shows the image. */
    ActivityController<PhotoActivity> openFirstPhoto() throws Exception {
        openGallery();
        ((GridView) gallery.get().findViewById(R.id.photosGridView)).getChildAt(0).findViewById(R.id.pinatekaPhotoView).performClick();
        final ActivityController<PhotoActivity> photo = next(gallery, PhotoActivity.class);
        // The photo screen fills its image view later; bitmap gives null until a BitmapDrawable is
        // there.
        waitFor(() -> bitmap(photo.get().findViewById(R.id.photoView)) != null);
        return photo;
    }

    /** Makes a call of the app's and waits for its callback; it must succeed. */
    @SuppressWarnings("unchecked")
    static <T> T await(Consumer<CallBack<T>> call) throws Exception {
        // outcome[0] holds the result and outcome[1] the status. A separate status is needed
        // because a successful call may pass null. An array is used because the anonymous class
        // can only change the contents of a captured final object.
        final Object[] outcome = new Object[2];
        call.accept(new CallBack<T>() {
            @Override
            public void onSuccess(T result) {
                outcome[0] = result;
                outcome[1] = "ok";
            }

            @Override
            public void onFail(String message) {
                outcome[1] = "failed: " + message;
            }
        });
        // A callback that never comes ends in waitFor's timeout. A failure ends in assertEquals,
        // with the service's message in the failure text.
        waitFor(() -> outcome[1] != null);
        assertEquals("ok", outcome[1]);
        return (T) outcome[0];
    }

    /** A new account on the photo service, made the current user as a login would. */
    static User signUp() throws Exception {
        final String login = "u" + (System.nanoTime() % 1000000000L);
        User user = await(c -> UserManager.register(login, "secret", login + "@mail.example", c));
        UserManager.setCurrentUser(user, RuntimeEnvironment.getApplication());
        return user;
    }

    /** A picture as a camera writes it: a JPEG of one colour. */
    static File picture(File file, int rgb, int width, int height) throws IOException {
        // TYPE_INT_RGB has no alpha channel, which the JPEG writer needs.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        // The folder is made first, as ImageIO.write does not create folders.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** Puts a photo of one colour into the current user's gallery through the service's own calls. */
    static void addPhoto(int rgb) throws Exception {
        Photo photo = new Photo();
        photo.setIsNew(true);
        // A 400×300 picture in a temporary file becomes the photo's new image, given as a file
        // Uri.
        photo.setUserNewImageUri(Uri.fromFile(picture(File.createTempFile("photo", ".jpg"), rgb, 400, 300)));
        // The returned photo is not used; the later steps pass on the same photo object.
        ScreenTestCase.<Photo>await(c -> PhotosManager.editPhoto(photo, c));
        // The crop covers the whole 400×300 picture, so nothing is cut away.
        photo.setCropRect(new Rect(0, 0, 400, 300));
        Filter none = new Filter();
        // Filter id 0 is the service's first filter, which copies colours unchanged, so the stored
        // photo keeps the colour given.
        none.setFilterId("0");
        // In the service the tests start, this transform call is what adds the photo to the
        // account, placing it first.
        ScreenTestCase.<Boolean>await(c -> PhotosManager.transformPhotoWithFilter(photo, none, c));
    }

    /** The bitmap that an image view shows, or null. */
    static Bitmap bitmap(View view) {
        Drawable drawable = ((ImageView) view).getDrawable();
        // Gives null both when there is no drawable and when the drawable is of another kind.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** The middle of the bitmap has the colour, give or take what JPEG changes. */
    static void assertColour(int rgb, Bitmap bitmap) {
        // Only the centre pixel is read; for a 400×300 bitmap that is pixel (200, 150).
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Shifts 0, 8 and 16 test blue, green and red; alpha, above bit 24, is never compared.
        // Each channel may be off by up to 39: an expected 0x00FF00 against a read 0x12EC05
        // passes, with differences of 18, 19 and 5.
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(pixel), Math.abs((pixel >> shift & 255) - (rgb >> shift & 255)) < 40);
        }
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        // performClick returns true only when a click listener ran, so a view without a listener
        // fails here instead of silently doing nothing.
        assertTrue(activity.findViewById(id).performClick());
    }
}
