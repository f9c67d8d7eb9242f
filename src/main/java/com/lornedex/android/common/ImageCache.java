/*
 * Reads and writes those files through one shared instance, made on first use and holding no state
 * of its own. put and get meet only through the file name built from the url, so a url never
 * stored, or one whose write failed, gives null from get.
 */
package com.lornedex.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Keeps downloaded bitmaps as PNG files in the app's cache folder, one file for each url.
 */
public class ImageCache {
    private static ImageCache instance = null;

    public static synchronized ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    private File fileFor(String url, Context context) {
        // Uri.encode escapes slashes and other reserved characters, so a whole url becomes a
        // single file name directly inside the cache folder.
        return new File(context.getCacheDir(), Uri.encode(url) + ".png");
    }

    public Bitmap get(String url, Context context) {
        File file = fileFor(url, context);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public void put(Bitmap bitmap, String url, Context context) {
        try {
            // Written beside its place and then moved there whole, so that a reader on another
            // thread never decodes half a file.
            File file = fileFor(url, context);
            File part = File.createTempFile("part", null, file.getParentFile());
            FileOutputStream fos = new FileOutputStream(part);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                // Closed in finally, so the file handle is released even when compress throws.
                fos.close();
            }
            part.renameTo(file);
        } catch (Exception e) {
            // A bitmap that can't be stored is loaded again next time.
        }
    }
}
