/*
 * Walks a photo through the editing screens under Robolectric: new photo, rotate, crop and
 * filters, then back through each screen to the gallery or photo screen. Each test checks the
 * state left in PhotosManager and the pictures that reach the views. The static helpers press the
 * button that leads to the next screen and wait until that screen has loaded its asynchronous
 * content, so a test can chain them. Media store scanning is replaced by the shadow below, which
 * records the file the camera is to write and returns a fixed content uri.
 */
package com.lornedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornedex.android.cropimagevew.CropImageView;
import com.lornedex.android.entities.Filter;
import com.lornedex.android.entities.FilterGroup;
import com.lornedex.android.entities.Photo;
import com.lornedex.android.entities.PhotosManager;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@Config(shadows = EditTest.MediaStoreOfTheHost.class)
public class EditTest extends ScreenTestCase {

    /** The media store is the host's part: it turns the camera's file into a content uri. */
    @Implements(MediaStore.class)
    public static class MediaStoreOfTheHost {
        /**
         * Null until the new photo screen asks to scan its camera file; being static, it holds the
         * last scan from any test.
         */
        static File scanned;

        @Implementation
        protected static Uri scanFile(ContentResolver resolver, File file) {
            scanned = file;
            // The test compares the camera intent's output with this same uri.
            return Uri.parse("content://media/external/images/media/1");
        }
    }

    static ActivityController<RotateActivity> rotate(ActivityController<?> from) throws Exception {
        final ActivityController<RotateActivity> rotate = next(from, RotateActivity.class);
        // The image is loaded off the UI thread, so the screen is returned only once its view
        // holds a bitmap.
        waitFor(() -> bitmap(rotate.get().findViewById(R.id.rotateImageView)) != null);
        return rotate;
    }

    static ActivityController<CropActivity> crop(ActivityController<RotateActivity> rotate) throws Exception {
        click(rotate.get(), R.id.rotateNextButton);
        final ActivityController<CropActivity> crop = next(rotate, CropActivity.class);
        // The tests read the crop rectangle from mCrop, so they wait for it.
        waitFor(() -> crop.get().mCrop != null);
        return crop;
    }

    static ActivityController<FiltersActivity> filters(ActivityController<CropActivity> crop) throws Exception {
        click(crop.get(), R.id.cropNextButton);
        final ActivityController<FiltersActivity> filters = next(crop, FiltersActivity.class);
        final ViewGroup groups = (ViewGroup) filters.get().findViewById(R.id.filtersView);
        // The filter list is ready when both groups are shown and the second group's grid holds
        // its three filters.
        waitFor(() -> groups.getChildCount() == 2 && grid(filters.get(), 1).getChildCount() == 3);
        return filters;
    }

    static GridView grid(Activity filters, int group) {
        // The group index counts the children of the filtersView layout, one child per group, each
        // with its own grid.
        return (GridView) ((LinearLayout) filters.findViewById(R.id.filtersView)).getChildAt(group).findViewById(R.id.groupFiltersGridView);
    }

    /** Taps a filter of the second group, applies it and walks the result back to the gallery. */
    void apply(ActivityController<FiltersActivity> filters, int filter, ActivityController<?>... screens) throws Exception {
        grid(filters.get(), 1).getChildAt(filter).performClick();
        click(filters.get(), R.id.filtersApplyButton);
        waitFor(() -> filters.get().isFinishing());
        ActivityController<?> child = filters;
        // Screens must be given nearest first, so each result passes back one level at a time and
        // ends at the last screen given.
        for (ActivityController<?> screen : screens) {
            back(child, screen);
            child = screen;
        }
    }

    static void drag(CropImageView view, float fromX, float fromY, float toX, float toY) {
        float[] points = {fromX, fromY, toX, toY};
        // Callers give bitmap pixels; mapping them through the image matrix gives the view pixels
        // that touch events carry.
        view.getImageMatrix().mapPoints(points);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
        // A single move carries the whole offset, because CropImageView measures each move from
        // the previous event.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, points[2], points[3], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, points[2], points[3], 0));
    }

    @Test
    public void newPhotoFromTheCameraIsRotatedCroppedFilteredAndReopened() throws Exception {
        signUp();
        openGallery();
        click(gallery.get(), R.id.pinatekaAddPhotoButton);
        ActivityController<NewPhotoActivity> newPhoto = next(gallery, NewPhotoActivity.class);
        click(newPhoto.get(), R.id.newPhotoCameraButton);
        Intent camera = shadowOf(newPhoto.get()).getNextStartedActivity();
        assertEquals("content://media/external/images/media/1", camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
        // Writes a 400 by 300 picture to the file recorded at scanning, where the camera was told
        // to save, before the result arrives.
        picture(MediaStoreOfTheHost.scanned, 0xFF0000, 400, 300);
        shadowOf(newPhoto.get()).receiveResult(camera, Activity.RESULT_OK, null);
        back(newPhoto, gallery);

        ActivityController<RotateActivity> rotate = rotate(gallery);
        // Right, left, right leaves one net turn to the right, saved as an angle of 90.
        click(rotate.get(), R.id.rotateRightButton);
        click(rotate.get(), R.id.rotateLeftButton);
        click(rotate.get(), R.id.rotateRightButton);
        assertEquals(90, PhotosManager.getCurrentPhoto().getAngle(), 0);

        ActivityController<CropActivity> crop = crop(rotate);
        CropImageView view = crop.get().cropImageView;
        // After the turn the picture is 300 wide and 400 tall; the test expects its height to fill
        // the view and its width to fit within it.
        RectF shown = new RectF(0, 0, 300, 400);
        view.getImageMatrix().mapRect(shown);
        assertTrue("fitted", Math.abs(shown.height() - view.getHeight()) < 1 && shown.width() <= view.getWidth());
        // The first frame covers the whole rotated picture.
        assertEquals(new Rect(0, 0, 300, 400), crop.get().mCrop.getCropRect());
        // Pressing on the left edge at x = 0 and moving 100 bitmap pixels right brings the left
        // edge to 100.
        drag(view, 0, 200, 100, 200);
        assertEquals(new Rect(100, 0, 300, 400), crop.get().mCrop.getCropRect());
        // Pressing inside moves the frame. The 500 pixel shift to the left stops at the image's
        // left side, so the 200 wide frame ends at 0 to 200.
        drag(view, 200, 200, -300, 200);
        assertEquals(new Rect(0, 0, 200, 400), crop.get().mCrop.getCropRect());

        // A last known network location is set before the filters screen opens, and the photo is
        // expected to carry its latitude.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(55.75);
        here.setLongitude(37.62);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        ActivityController<FiltersActivity> filters = filters(crop);
        assertEquals(new Rect(0, 0, 200, 400), PhotosManager.getCurrentPhoto().getCropRect());
        assertEquals(55.75, PhotosManager.getCurrentPhoto().getLocation().getLatitude(), 0.001);
        assertEquals("Colour", ((TextView) ((LinearLayout) filters.get().findViewById(R.id.filtersView)).getChildAt(1)
                .findViewById(R.id.groupFilterNameText)).getText().toString());
        // The third filter of the Colour group previews the 0xFF0000 picture as 0x00FFFF, the
        // colour the applied result must show too.
        assertColour(0x00FFFF, bitmap(grid(filters.get(), 1).getChildAt(2).findViewById(R.id.filterItemImageView)));

        apply(filters, 2, crop, rotate, gallery);
        // Once the results come back, the gallery is expected to start the photo screen with the
        // edited image.
        final PhotoActivity photo = next(gallery, PhotoActivity.class).get();
        waitFor(() -> bitmap(photo.findViewById(R.id.photoView)) != null);
        Bitmap image = bitmap(photo.findViewById(R.id.photoView));
        // The final image keeps the 200 by 400 size of the crop.
        assertEquals(200, image.getWidth());
        assertEquals(400, image.getHeight());
        assertColour(0x00FFFF, image);
    }

    @Test
    public void galleryPickMapsTheContentUriAndACancelledCameraOrAnUnknownPickStays() throws Exception {
        signUp();
        openGallery();
        click(gallery.get(), R.id.pinatekaAddPhotoButton);
        ActivityController<NewPhotoActivity> newPhoto = next(gallery, NewPhotoActivity.class);
        ShadowActivity shadow = shadowOf(newPhoto.get());
        click(newPhoto.get(), R.id.newPhotoCameraButton);
        // A cancelled camera result must leave the screen open with no progress dialog showing.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertFalse(newPhoto.get().isFinishing());
        assertFalse("progress hidden", ShadowAlertDialog.getLatestAlertDialog().isShowing());

        click(newPhoto.get(), R.id.newPhotoGalleryButton);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // This uri has no cursor set, so the test expects an error: the screen stays open and the
        // progress dialog closes.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.example/images/6")));
        assertFalse(newPhoto.get().isFinishing());
        assertFalse("progress hidden after the error", progress.isShowing());

        final File picked = picture(new File(newPhoto.get().getCacheDir(), "picked.jpg"), 0x00FF00, 400, 300);
        Uri content = Uri.parse("content://gallery.example/images/7");
        // The cursor answers only the DATA column, at index 0, with the path of the picked file,
        // which is how the content uri is turned into a file.
        shadowOf(newPhoto.get().getContentResolver()).setCursor(content, new BaseCursor() {
            @Override
            public int getColumnIndexOrThrow(String column) {
                return MediaStore.Images.Media.DATA.equals(column) ? 0 : -1;
            }

            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return picked.getPath();
            }

            @Override
            public void close() {
            }
        });
        click(newPhoto.get(), R.id.newPhotoGalleryButton);
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(content));
        // The result code tells the gallery that a photo was taken, and the gallery then opens the
        // rotate screen with the picked picture's colour.
        assertEquals(NewPhotoActivity.NEW_PHOTO_ACTIVITY_PHOTO_WAS_TAKEN, shadow.getResultCode());
        back(newPhoto, gallery);
        assertColour(0x00FF00, bitmap(rotate(gallery).get().findViewById(R.id.rotateImageView)));
    }

    @Test
    public void editingAStoredPhotoReopensItWithTheNewImage() throws Exception {
        signUp();
        addPhoto(0x00FF00);
        ActivityController<PhotoActivity> photo = openFirstPhoto();
        String id = PhotosManager.getCurrentPhoto().getId();
        // Stored filters load before editing: the second group has three filters, and the first
        // group's first preview shows the photo's own colour.
        ArrayList<FilterGroup> stored = await(c -> PhotosManager.loadFilters(PhotosManager.getCurrentPhoto(), photo.get(), c));
        assertEquals(3, stored.get(1).getFilters().size());
        assertColour(0x00FF00, stored.get(0).getFilters().get(0).getBitmap());

        click(photo.get(), R.id.photoEditButton);
        ActivityController<RotateActivity> rotate = rotate(photo);
        ActivityController<CropActivity> crop = crop(rotate);
        // The back button on the crop screen must return to the rotate screen only, not close the
        // whole chain.
        click(crop.get(), R.id.cutButtonBack);
        back(crop, rotate);
        assertFalse("back goes one step", rotate.get().isFinishing());
        crop = crop(rotate);
        // Filter 0 of the Colour group this time, and the way back ends at the photo screen that
        // started the editing.
        apply(filters(crop), 0, crop, rotate, photo);
        back(photo, gallery);

        final PhotoActivity again = next(gallery, PhotoActivity.class).get();
        // The same photo id is reopened, now showing 0x959595 in place of the 0x00FF00 it was
        // stored with.
        assertEquals(id, PhotosManager.getCurrentPhoto().getId());
        waitFor(() -> bitmap(again.findViewById(R.id.photoView)) != null);
        assertColour(0x959595, bitmap(again.findViewById(R.id.photoView)));
    }

    @Test
    public void pinatekaButtonsReturnStraightToTheGallery() throws Exception {
        signUp();
        addPhoto(0x0000FF);
        ActivityController<PhotoActivity> photo = openFirstPhoto();
        click(photo.get(), R.id.photoEditButton);
        ActivityController<RotateActivity> rotate = rotate(photo);
        ActivityController<CropActivity> crop = crop(rotate);
        ActivityController<FiltersActivity> filters = filters(crop);
        // The gallery button must send BACK_TO_PINATEKA_RESULT_CODE up through every screen, so
        // each back passes it on, the photo screen finishes with it, and the gallery stays open.
        click(filters.get(), R.id.filtersPinatekaButton);
        back(filters, crop);
        back(crop, rotate);
        back(rotate, photo);
        back(photo, gallery);
        assertEquals(BaseActivity.BACK_TO_PINATEKA_RESULT_CODE, shadowOf(photo.get()).getResultCode());
        assertFalse(gallery.get().isFinishing());

        click(gallery.get(), R.id.pinatekaAddPhotoButton);
        ActivityController<NewPhotoActivity> newPhoto = next(gallery, NewPhotoActivity.class);
        click(newPhoto.get(), R.id.newPhotoPinatekaButton);
        assertEquals(BaseActivity.BACK_TO_PINATEKA_RESULT_CODE, shadowOf(newPhoto.get()).getResultCode());
        back(newPhoto, gallery);
        click(gallery.get(), R.id.pinatekaAddPhotoButton);
        newPhoto = next(gallery, NewPhotoActivity.class);
        // The plain back button finishes with RESULT_CANCELED instead.
        click(newPhoto.get(), R.id.newPhotoBackButton);
        assertTrue(newPhoto.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(newPhoto.get()).getResultCode());
    }

    @Test
    public void aRefusedTransformShowsTheServicesMessageAndCanBeAppliedAgain() throws Exception {
        signUp();
        // The photo and one group with a single filter are set on PhotosManager by hand, so the
        // filters screen opens without loading either.
        Photo photo = new Photo();
        photo.setIsNew(true);
        photo.setOriginalImagePath("http://api.photos.example/images/none.png");
        photo.setCropRect(new Rect(0, 0, 150, 150));
        PhotosManager.setCurrentPhoto(photo);
        Filter none = new Filter();
        none.setFilterId("0");
        FilterGroup group = new FilterGroup();
        group.addFilter(none);
        ArrayList<FilterGroup> groups = new ArrayList<FilterGroup>();
        groups.add(group);
        PhotosManager.setFilters(groups);
        final FiltersActivity filters = Robolectric.buildActivity(FiltersActivity.class).setup().get();
        waitFor(() -> grid(filters, 0).getChildCount() == 1);
        click(filters, R.id.filtersApplyButton);
        // The refused transform must show the upload_error_imagesize text and leave the screen
        // open with apply enabled, so apply can be pressed again.
        waitForDialog(filters, R.string.upload_error_imagesize);
        assertFalse(filters.isFinishing());
        assertTrue(filters.findViewById(R.id.filtersApplyButton).isEnabled());
    }
}
