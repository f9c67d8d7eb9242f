/*
 * setup must run first, because every other method reads the rectangles it creates. draw paints
 * the mapped frame, getHit turns a view touch into edge flags or MOVE, and handleMotion turns a
 * view offset into bitmap pixels, changes the frame and redraws the owning view. CropImageView
 * keeps mMatrix equal to its image matrix.
 */
package com.lornedex.android.cropimagevew;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lornedex.android.R;

/**
 * The crop frame over a CropImageView. It keeps its rectangle in the bitmap's pixels and maps it
 * into the view with the view's image matrix.
 */
public class HighlightView {
    /**
     * Edge flags are single bits, so a corner touch can hold two, such as GROW_LEFT | GROW_TOP =
     * 5; getHit never combines MOVE with them.
     */
    public static final int GROW_NONE = 0;
    public static final int GROW_LEFT = 1;
    public static final int GROW_RIGHT = 2;
    public static final int GROW_TOP = 4;
    public static final int GROW_BOTTOM = 8;
    public static final int MOVE = 16;

    // How near an edge, in view pixels, a touch takes that edge
    private static final float EDGE_SLOP = 20F;
    // The smallest side of the frame, in bitmap pixels
    private static final float MIN_SIZE = 20F;

    View mContext;
    Matrix mMatrix = new Matrix();
    private RectF mCropRect;
    private Rect mImageRect;
    private boolean mCircle;
    private boolean mFocus;
    private final Drawable mResizeWidth;
    private final Drawable mResizeHeight;
    private final Paint mOutsidePaint = new Paint();
    private final Paint mOutlinePaint = new Paint();

    public HighlightView(View context) {
        mContext = context;
        mResizeWidth = context.getResources().getDrawable(R.drawable.camera_crop_width);
        mResizeHeight = context.getResources().getDrawable(R.drawable.camera_crop_height);
        mOutsidePaint.setColor(0x99000000);
        mOutlinePaint.setColor(Color.WHITE);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setStrokeWidth(3F);
    }

    /** CropActivity never asks for a fixed aspect ratio, so maintainAspectRatio is not kept. */
    public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle, boolean maintainAspectRatio) {
        mMatrix = new Matrix(m);
        mImageRect = new Rect(imageRect);
        mCropRect = new RectF(cropRect);
        mCircle = circle;
    }

    public void setFocus(boolean focus) {
        mFocus = focus;
        mContext.invalidate();
    }

    /** The frame in the bitmap's pixels. */
    public Rect getCropRect() {
        return new Rect(Math.round(mCropRect.left), Math.round(mCropRect.top),
                Math.round(mCropRect.right), Math.round(mCropRect.bottom));
    }

    private RectF getDrawRect() {
        RectF r = new RectF(mCropRect);
        mMatrix.mapRect(r);
        return r;
    }

    void draw(Canvas canvas) {
        RectF r = getDrawRect();
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // Four bands darken the outside: full width above and below the frame, then the parts left
        // and right of it between its top and bottom, so no area is painted twice.
        canvas.drawRect(0, 0, w, r.top, mOutsidePaint);
        canvas.drawRect(0, r.bottom, w, h, mOutsidePaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, mOutsidePaint);
        canvas.drawRect(r.right, r.top, w, r.bottom, mOutsidePaint);
        if (mCircle) {
            canvas.drawOval(r, mOutlinePaint);
        } else {
            canvas.drawRect(r, mOutlinePaint);
        }
        if (mFocus) {
            // Handles are centred on the side midpoints, spreading half the drawable's size each
            // way, and are drawn only while the frame has focus.
            drawHandle(canvas, mResizeWidth, r.left, r.centerY());
            drawHandle(canvas, mResizeWidth, r.right, r.centerY());
            drawHandle(canvas, mResizeHeight, r.centerX(), r.top);
            drawHandle(canvas, mResizeHeight, r.centerX(), r.bottom);
        }
    }

    private void drawHandle(Canvas canvas, Drawable handle, float x, float y) {
        int hw = handle.getIntrinsicWidth() / 2;
        int hh = handle.getIntrinsicHeight() / 2;
        handle.setBounds((int) x - hw, (int) y - hh, (int) x + hw, (int) y + hh);
        handle.draw(canvas);
    }

    /** Which edges a touch at (x, y) in the view takes, MOVE inside the frame, or GROW_NONE. */
    int getHit(float x, float y) {
        RectF r = getDrawRect();
        // An edge counts only when the touch also lies within the slop of the frame's span, so a
        // point level with the left side but far above the frame takes nothing.
        boolean inRows = y > r.top - EDGE_SLOP && y < r.bottom + EDGE_SLOP;
        boolean inColumns = x > r.left - EDGE_SLOP && x < r.right + EDGE_SLOP;
        int edge = GROW_NONE;
        // For a frame drawn at (100, 100, 300, 300), a touch at (110, 200) gives GROW_LEFT, one at
        // (105, 95) gives GROW_LEFT | GROW_TOP, and one at (200, 200) gives MOVE because no edge
        // is within 20.
        if (inRows && Math.abs(x - r.left) < EDGE_SLOP) {
            edge |= GROW_LEFT;
        }
        if (inRows && Math.abs(x - r.right) < EDGE_SLOP) {
            edge |= GROW_RIGHT;
        }
        if (inColumns && Math.abs(y - r.top) < EDGE_SLOP) {
            edge |= GROW_TOP;
        }
        if (inColumns && Math.abs(y - r.bottom) < EDGE_SLOP) {
            edge |= GROW_BOTTOM;
        }
        if (edge == GROW_NONE && r.contains(x, y)) {
            edge = MOVE;
        }
        return edge;
    }

    /** Moves the frame, or the taken edges, by (dx, dy) view pixels, keeping it inside the image. */
    void handleMotion(int edge, float dx, float dy) {
        RectF r = getDrawRect();
        // Scales the view offset into bitmap pixels by the ratio of frame width to drawn width;
        // with the image drawn at twice its size, a 50 pixel move becomes 25.
        dx *= mCropRect.width() / r.width();
        dy *= mCropRect.height() / r.height();
        if (edge == MOVE) {
            // Limits the shift so the whole frame stays in mImageRect. With the frame at left 100
            // and right 300 in a 0 to 300 image, dx = -500 gives max(-100, min(0, -500)) = -100,
            // leaving left 0 and right 200.
            dx = Math.max(mImageRect.left - mCropRect.left, Math.min(mImageRect.right - mCropRect.right, dx));
            dy = Math.max(mImageRect.top - mCropRect.top, Math.min(mImageRect.bottom - mCropRect.bottom, dy));
            mCropRect.offset(dx, dy);
        } else {
            if ((edge & GROW_LEFT) != 0) {
                // Each edge stays inside the image and at least MIN_SIZE from the opposite edge.
                // Dragging the left edge of a 0 to 300 frame by 100 gives max(0, min(280, 100)) =
                // 100.
                mCropRect.left = Math.max(mImageRect.left, Math.min(mCropRect.right - MIN_SIZE, mCropRect.left + dx));
            }
            if ((edge & GROW_RIGHT) != 0) {
                mCropRect.right = Math.min(mImageRect.right, Math.max(mCropRect.left + MIN_SIZE, mCropRect.right + dx));
            }
            if ((edge & GROW_TOP) != 0) {
                mCropRect.top = Math.max(mImageRect.top, Math.min(mCropRect.bottom - MIN_SIZE, mCropRect.top + dy));
            }
            if ((edge & GROW_BOTTOM) != 0) {
                mCropRect.bottom = Math.min(mImageRect.bottom, Math.max(mCropRect.top + MIN_SIZE, mCropRect.bottom + dy));
            }
        }
        mContext.invalidate();
    }
}
