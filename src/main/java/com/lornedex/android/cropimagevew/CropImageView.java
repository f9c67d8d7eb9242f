/*
 * Keeps one image matrix that maps bitmap pixels to view pixels and copies it into every
 * HighlightView, so frames stored in bitmap pixels are drawn and hit-tested where the picture
 * really is. center rebuilds that matrix whenever a bitmap is set or the layout changes. Touches
 * go to the first highlight that a down event hits, and each later move hands it the offset since
 * the previous event.
 */
package com.lornedex.android.cropimagevew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows a bitmap fitted to the view and centred, with the crop highlights drawn over it. A touch
 * inside a highlight drags it; a touch on one of its edges resizes it.
 */
public class CropImageView extends ImageView {
    public ArrayList<HighlightView> mHighlightViews = new ArrayList<HighlightView>();

    private Bitmap mBitmap;
    private HighlightView mMotionHighlightView;
    private int mMotionEdge;
    private float mLastX;
    private float mLastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
        mBitmap = bitmap;
        setImageBitmap(bitmap);
        // center reads mBitmap, so the field must be set before this call.
        center(true, true);
    }

    /** The zoom over the fitted size: this view does not zoom, so it is always 1. */
    public float getScale() {
        return 1F;
    }

    /** Fits the bitmap into the view, keeping its proportions, and centres it. */
    public void center(boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        // Before the first layout the size is zero, so the identity matrix is used and onLayout
        // fits the bitmap later. For example, a 300 by 400 bitmap in a 480 by 800 view gets scale
        // min(1.6, 2) = 1.6, is drawn 480 by 640, and is moved down (800 - 640) / 2 = 80.
        if (mBitmap != null && getWidth() > 0 && getHeight() > 0) {
            float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
            matrix.setScale(scale, scale);
            matrix.postTranslate(horizontal ? (getWidth() - mBitmap.getWidth() * scale) / 2 : 0,
                    vertical ? (getHeight() - mBitmap.getHeight() * scale) / 2 : 0);
        }
        setImageMatrix(matrix);
        for (HighlightView hv : mHighlightViews) {
            hv.mMatrix.set(matrix);
        }
        invalidate();
    }

    public void add(HighlightView hv) {
        // Takes the current image matrix, so a highlight added after layout is drawn in place at
        // once.
        hv.mMatrix.set(getImageMatrix());
        mHighlightViews.add(hv);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        center(true, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (HighlightView hv : mHighlightViews) {
            hv.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                for (HighlightView hv : mHighlightViews) {
                    int edge = hv.getHit(event.getX(), event.getY());
                    if (edge != HighlightView.GROW_NONE) {
                        mMotionEdge = edge;
                        mMotionHighlightView = hv;
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMotionHighlightView != null) {
                    mMotionHighlightView.handleMotion(mMotionEdge, event.getX() - mLastX, event.getY() - mLastY);
                    invalidate();
                }
                break;
            // Up, cancel and any other action end the drag.
            default:
                mMotionHighlightView = null;
                break;
        }
        // Saved after every event, so each move gives the distance from the last event rather than
        // from the down.
        mLastX = event.getX();
        mLastY = event.getY();
        return true;
    }
}
