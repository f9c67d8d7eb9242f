/*
 * Drives the photo screen, its share screen and the gallery behind them through whole user paths,
 * against the photo service that ScreenTestCase starts. Each test first makes a fresh account with
 * signUp and usually adds one photo of a known colour with addPhoto, so every image check can be
 * told apart by colour. Screens are then opened through ScreenTestCase's next and back, which pass
 * intents and results between ActivityControllers as a device would. Dialog buttons go through
 * press, and the share screen's web sign-in is played by authorize, which feeds the app's WebView
 * client the page events and page text it waits for.
 */
package com.lornedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lornedex.android.entities.Photo;
import com.lornedex.android.entities.PhotosManager;
import com.lornedex.android.entities.User;
import com.lornedex.android.entities.UserManager;
import com.lornedex.android.xml.XmlPhoto;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

public class PhotoScreenTest extends ScreenTestCase {

    /** The media scanner is the host's part: here it scans at once and calls back. */
    @Implements(MediaScannerConnection.class)
    public static class ScannerThatCallsBack {
        /**
         * No scan happens here. Only the first path is reported, with a null Uri, and the callback
         * runs before scanFile returns, so whatever the app does on completion has run by then.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            callback.onScanCompleted(paths[0], null);
        }
    }

    /**
     * Asserts that the button had a listener to run, then runs the main looper until it is idle.
     * Work the click posts, such as the dialog's own dismissal, has then happened before the test
     * looks again.
     */
    static void press(AlertDialog dialog, int button) {
        assertTrue(dialog.getButton(button).performClick());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void viewShowsThe600ImageAndTheGrayCaption() throws Exception {
        signUp();
        addPhoto(0xFF0000);
        PhotoActivity photo = openFirstPhoto().get();
        Bitmap image = bitmap(photo.findViewById(R.id.photoView));
        // addPhoto uploads a 400×300 picture, and the service the tests start only ever scales
        // images down, so the 600 image is 400 pixels wide.
        assertEquals(400, image.getWidth());
        assertColour(0xFF0000, image);
        TextView comment = (TextView) photo.findViewById(R.id.photoCommentTextView);
        // With no comment stored, the caption shows the placeholder string in the gray colour
        // resource; both are read from the same resources the app uses.
        assertEquals(photo.getString(R.string.photo_no_comment_caption), comment.getText().toString());
        assertEquals(photo.getResources().getColor(R.color.color_gray), comment.getCurrentTextColor());
    }

    @Test
    public void commentShowsAndSurvivesAReload() throws Exception {
        signUp();
        addPhoto(0xFF0000);
        ActivityController<PhotoActivity> photo = openFirstPhoto();
        click(photo.get(), R.id.photoCommentTextView);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.photoCommentEditText)).setText("a day at the sea + sun");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        final TextView comment = (TextView) photo.get().findViewById(R.id.photoCommentTextView);
        assertEquals("a day at the sea + sun", comment.getText().toString());

        // Waits until a dialog newer than the comment one has been made and has closed again, so
        // the saving step is over before the screen is left.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The pinateka button finishes the photo screen. back then brings the gallery up with that
        // result, and the test waits for the grid to be refilled before it taps the first photo
        // again.
        click(photo.get(), R.id.photoPinatekaButton);
        back(photo, gallery);
        GridView grid = (GridView) gallery.get().findViewById(R.id.photosGridView);
        waitFor(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).findViewById(R.id.pinatekaPhotoView).performClick();
        // This is a new PhotoActivity, so the comment it shows comes from what the gallery loaded,
        // not from the old screen's view.
        PhotoActivity again = next(gallery, PhotoActivity.class).get();
        assertEquals("a day at the sea + sun", ((TextView) again.findViewById(R.id.photoCommentTextView)).getText().toString());
    }

    @Test
    @Config(shadows = ScannerThatCallsBack.class)
    public void downloadSavesTheImage() throws Exception {
        signUp();
        addPhoto(0x00FF00);
        PhotoActivity photo = openFirstPhoto().get();
        click(photo, R.id.photoDownloadButton);
        // The success dialog is the sign that the file has been written. The file is named from
        // the current photo's id plus .png, in a lornedex folder on external storage.
        waitForDialog(photo, R.string.photo_was_downloaded);
        File saved = new File(Environment.getExternalStorageDirectory(), "lornedex/" + PhotosManager.getCurrentPhoto().getId() + ".png");
        Bitmap image = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(400, image.getWidth());
        assertColour(0x00FF00, image);

        // the 600 px image when the 2400 px one can't be had
        Photo shown = PhotosManager.getCurrentPhoto();
        // Same 150 and 600 images as the shown photo, but its large image path names a file that
        // the service has never stored, which the service's image handler answers with 404.
        Photo broken = new Photo(new XmlPhoto("broken", shown.getImage150Path(), shown.getImage600Path(),
                "http://api.photos.example/images/missing.png", ""));
        // downloadPhoto must still report true. The file it writes, named from the id "broken",
        // lands beside the first one and has the 600 image's colour.
        assertTrue(ScreenTestCase.<Boolean>await(c -> PhotosManager.downloadPhoto(photo, broken, c)));
        assertColour(0x00FF00, BitmapFactory.decodeFile(saved.getParent() + "/broken.png"));
    }

    @Test
    public void deleteAsksFirstThenRemovesThePhoto() throws Exception {
        signUp();
        addPhoto(0x0000FF);
        ActivityController<PhotoActivity> photo = openFirstPhoto();
        click(photo.get(), R.id.photoDeleteButton);
        // The negative button must leave the photo screen open, so the second press of the delete
        // button still has a photo to act on.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(photo.get().isFinishing());

        click(photo.get(), R.id.photoDeleteButton);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming deletes the photo through the service before the screen finishes, which takes
        // some looper turns; hence waitFor instead of an immediate check.
        waitFor(() -> photo.get().isFinishing());
        back(photo, gallery);
        GridView grid = (GridView) gallery.get().findViewById(R.id.photosGridView);
        // The gallery reloads after the result. Once its grid is visible again, its adapter must
        // hold no photos, since the account had only this one.
        waitFor(() -> grid.getVisibility() == View.VISIBLE);
        assertEquals(0, grid.getAdapter().getCount());
    }

    /** Plays the browser and the network's sign-in page: the session page, then the network's token page. */
    static void authorize(ShareActivity share, int box, String tokenHost, String page) throws Exception {
        // Ticking the box must load the session page for the current user's uid into the share
        // screen's webView.
        share.findViewById(box).performClick();
        WebView web = share.webView;
        String session = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://photoapp.example/Publish/PublishSessionPage.aspx?uid=" + UserManager.getCurrentUser().getUid(), session);
        // Robolectric's WebView loads nothing by itself, so the end of each page is reported by
        // calling the app's WebViewClient by hand. After the session page, the app must turn to
        // the network's token page.
        shadowOf(web).getWebViewClient().onPageFinished(web, session);
        String token = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://" + tokenHost + "/AccessTokenActionPage.aspx", token);
        shadowOf(web).getWebViewClient().onPageFinished(web, token);
        // After the token page, the app asks for the page's HTML through a javascript: URL aimed
        // at its HTMLOUT interface. The test skips the script and calls that interface's
        // processHTML with the given page directly.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:HTMLOUT.processHTML"));
        Object htmlOut = shadowOf(web).getJavascriptInterface("HTMLOUT");
        Method processHtml = htmlOut.getClass().getMethod("processHTML", String.class);
        // The interface object's class need not be public, so the method is made accessible before
        // it is invoked through reflection.
        processHtml.setAccessible(true);
        processHtml.invoke(htmlOut, page);
        // Runs what the page handling posted to the main thread, so the box's state is settled
        // when authorize returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void shareSendsTheTickedNetworks() throws Exception {
        User user = signUp();
        addPhoto(0xFF0000);
        ActivityController<PhotoActivity> photo = openFirstPhoto();
        click(photo.get(), R.id.photoShareButton);
        ActivityController<ShareActivity> share = next(photo, ShareActivity.class);
        click(share.get(), R.id.shareShareButton);
        assertFalse("nothing ticked, nothing sent", share.get().isFinishing());

        // The first network's page reports 'true' and the second's 'false'. The two boxes must end
        // up ticked and unticked to match.
        authorize(share.get(), R.id.shareCheckFacebook, "facebookphoto.photoapp.example",
                "<html><script>FacebookPhotoAuthorize_Action('true')</script></html>");
        authorize(share.get(), R.id.shareCheckTwitter, "twitterphoto.photoapp.example",
                "<html><script>TwitterPhotoAuthorize_Action('false')</script></html>");
        assertTrue(((CheckBox) share.get().findViewById(R.id.shareCheckFacebook)).isChecked());
        assertFalse(((CheckBox) share.get().findViewById(R.id.shareCheckTwitter)).isChecked());
        click(share.get(), R.id.shareShareButton);
        waitFor(() -> share.get().isFinishing());

        // Logging in again with the password that signUp used fetches the user as the service now
        // holds it. The boxes of a fresh ShareActivity therefore show what the share sent and the
        // service stored.
        User again = await(c -> UserManager.login(user.getName(), "secret", c));
        UserManager.setCurrentUser(again, RuntimeEnvironment.getApplication());
        ShareActivity next = Robolectric.buildActivity(ShareActivity.class).setup().get();
        assertTrue(((CheckBox) next.findViewById(R.id.shareCheckFacebook)).isChecked());
        assertFalse(((CheckBox) next.findViewById(R.id.shareCheckTwitter)).isChecked());
    }

    @Test
    public void aFailedOrDismissedSignInLeavesTheBoxesWorking() throws Exception {
        signUp();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        share.findViewById(R.id.shareCheckFacebook).performClick();
        WebView failed = share.webView;
        // -2 is WebViewClient's ERROR_HOST_LOOKUP. After such an error, the next tick must open a
        // new sign-in in a new webView instead of reusing the failed one.
        shadowOf(failed).getWebViewClient().onReceivedError(failed, -2, "offline", shadowOf(failed).getLastLoadedUrl());
        share.findViewById(R.id.shareCheckTwitter).performClick();
        assertNotSame("a new sign-in after an error", failed, share.webView);

        WebView dismissed = share.webView;
        // Finishing the network's own login page must show the shareDialog. Closing it with the
        // back key, and then running the looper so the dismissal is handled, must leave the next
        // tick free to start a fresh sign-in.
        shadowOf(dismissed).getWebViewClient().onPageFinished(dismissed, "https://twitter.com/login");
        assertTrue(share.shareDialog.isShowing());
        share.shareDialog.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        share.findViewById(R.id.shareCheckFlick).performClick();
        assertNotSame("a new sign-in after the back key", dismissed, share.webView);
    }

    @Test
    public void pinatekaReturnsToTheGalleryAndBackGoesOneStep() throws Exception {
        signUp();
        addPhoto(0xFF0000);
        ActivityController<PhotoActivity> photo = openFirstPhoto();
        click(photo.get(), R.id.photoShareButton);
        ActivityController<ShareActivity> share = next(photo, ShareActivity.class);
        // The share screen's back button finishes it without the pinateka code. The photo screen,
        // given that result by back, stays open.
        click(share.get(), R.id.shareBackButton);
        back(share, photo);
        assertFalse(photo.get().isFinishing());

        click(photo.get(), R.id.photoShareButton);
        share = next(photo, ShareActivity.class);
        // The pinateka button finishes the share screen with BACK_TO_PINATEKA_RESULT_CODE. The
        // photo screen must finish with the same code in turn, so the chain unwinds to the gallery
        // in one step.
        click(share.get(), R.id.sharePinatekaButton);
        back(share, photo);
        assertTrue(photo.get().isFinishing());
        assertEquals(BaseActivity.BACK_TO_PINATEKA_RESULT_CODE, shadowOf(photo.get()).getResultCode());
    }
}
