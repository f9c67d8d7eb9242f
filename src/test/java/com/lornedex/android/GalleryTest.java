/*
 * Checks the gallery screen under Robolectric: the order and size of the thumbnails, opening a
 * photo, and the exit button. It also covers thumbnails that arrive after their view was reused,
 * and loading an image again after the photo was removed. Photos are added through ScreenTestCase
 * helpers, and PhotosManager results are read through await.
 */
package com.lornedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.lornedex.android.common.PinatekaAdapter;
import com.lornedex.android.entities.Photo;
import com.lornedex.android.entities.PhotosManager;
import com.lornedex.android.entities.UserManager;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class GalleryTest extends ScreenTestCase {

    @Test
    public void galleryShowsThePhotosNewestFirstAndOpensOne() throws Exception {
        signUp();
        addPhoto(0xFF0000);
        addPhoto(0x0000FF);
        ActivityController<PinatekaActivity> gallery = Robolectric.buildActivity(PinatekaActivity.class).setup();
        final GridView grid = (GridView) gallery.get().findViewById(R.id.photosGridView);
        // Thumbnails load asynchronously, so the test waits until both cells hold a bitmap.
        waitFor(() -> grid.getChildCount() == 2
                && bitmap(grid.getChildAt(0).findViewById(R.id.pinatekaPhotoView)) != null
                && bitmap(grid.getChildAt(1).findViewById(R.id.pinatekaPhotoView)) != null);
        // Cell 0 holds the photo added last, so the grid runs newest first, and its thumbnail is
        // 150 pixels wide.
        ImageView newest = (ImageView) grid.getChildAt(0).findViewById(R.id.pinatekaPhotoView);
        Bitmap thumbnail = bitmap(newest);
        assertEquals(150, thumbnail.getWidth());
        assertColour(0x0000FF, thumbnail);

        newest.performClick();
        next(gallery, PhotoActivity.class);
        // Each cell's view carries its Photo as a tag, and opening the cell makes that photo
        // current.
        assertEquals(((Photo) newest.getTag()).getId(), PhotosManager.getCurrentPhoto().getId());
    }

    @Test
    public void aLateThumbnailLeavesAViewThatShowsAnotherPhoto() throws Exception {
        signUp();
        addPhoto(0xFF0000);
        addPhoto(0x0000FF);
        ArrayList<Photo> photos = await(c -> PhotosManager.loadUserPhotos(UserManager.getCurrentUser(), c));
        Bitmap ready = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        // Photo 1 already has its thumbnail, while photo 0's thumbnail still has to be loaded.
        photos.get(1).setImage150Bitmap(ready);
        PinatekaActivity gallery = Robolectric.buildActivity(PinatekaActivity.class).setup().get();
        GridView grid = (GridView) gallery.findViewById(R.id.photosGridView);
        PinatekaAdapter adapter = new PinatekaAdapter(gallery, grid, photos, null);
        View view = adapter.getView(0, null, grid);
        // Passing the first view back in for position 1 reuses it, as a scrolling grid would,
        // while photo 0's load is still running.
        assertSame(view, adapter.getView(1, view, grid));
        waitFor(() -> photos.get(0).getImage150Bitmap() != null);
        // The pause and the idle main looper let any late update for photo 0 run; the view must
        // still show photo 1's bitmap.
        Thread.sleep(100);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertSame(ready, bitmap(view.findViewById(R.id.pinatekaPhotoView)));
    }

    @Test
    public void exitGoesBack() throws Exception {
        signUp();
        PinatekaActivity gallery = Robolectric.buildActivity(PinatekaActivity.class).setup().get();
        click(gallery, R.id.pinatekaExitButton);
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void aCachedImageNeedsNoRequest() throws Exception {
        signUp();
        addPhoto(0x00FF00);
        ArrayList<Photo> photos = await(c -> PhotosManager.loadUserPhotos(UserManager.getCurrentUser(), c));
        Photo photo = photos.get(0);
        Bitmap first = await(c -> PhotosManager.loadPhotoBitmap(photo.getImage150Path(), RuntimeEnvironment.getApplication(), c));
        // The photo is removed between the two loads, yet the second load must give the same
        // picture, so it has to come from the copy the first load left.
        ScreenTestCase.<Boolean>await(c -> PhotosManager.removePhoto(photo, c));
        Bitmap again = await(c -> PhotosManager.loadPhotoBitmap(photo.getImage150Path(), RuntimeEnvironment.getApplication(), c));
        assertNotNull(again);
        assertColour(0x00FF00, again);
        assertEquals(first.getWidth(), again.getWidth());
    }
}
