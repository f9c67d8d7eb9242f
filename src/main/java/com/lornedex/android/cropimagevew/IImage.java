/*
 * Declares one call that returns a bitmap limited by a side length and a pixel count.
 */
package com.lornedex.android.cropimagevew;

import android.graphics.Bitmap;

/**
 * An image that can give its full size bitmap, limited to a number of pixels.
 */
public interface IImage {
    Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels);
}
