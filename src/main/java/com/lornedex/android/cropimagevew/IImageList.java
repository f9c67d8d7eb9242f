/*
 * Declares a parcelable collection of images that is opened and closed against a content resolver,
 * queried by index or Uri, asked for an image's position, and shrunk by removing an image or a
 * position.
 */
package com.lornedex.android.cropimagevew;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;

/**
 * An interface representing a collection of images
 */
public interface IImageList extends Parcelable {

    // Database management functions
    void open(ContentResolver cr);

    void close();

    // Query the collection for images or metadata
    int getCount();

    boolean isEmpty();

    IImage getImageAt(int i);

    IImage getImageForUri(Uri uri);

    int getImageIndex(IImage image);

    // Modify the collection's contents
    boolean removeImage(IImage image);

    boolean removeImageAt(int pos);

    HashMap<String,String> getBucketIds();


    // Other
    void deactivate();

    void checkThumbnail(int index) throws IOException;
}
