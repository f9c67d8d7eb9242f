/*
 * Fills a grid with photo thumbnails, sizing cells from the screen width and loading bitmaps
 * asynchronously. Each image view carries its photo as tag, which the shared click listener reads
 * to know the photo and the load callback compares to drop stale images on recycled views.
 */
package com.lornedex.android.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lornedex.android.R;
import com.lornedex.android.entities.Photo;

import java.util.ArrayList;

public class PinatekaAdapter  extends BaseAdapter {

    public static final int PHOTO_ITEM_DEFAULT_SIZE = 150;
    public static final int MIN_COLUMNS_COUNT = 3;
    public static final int PHOTO_ITEM_PADDING = 5;

    Activity activity;
    GridView gridView;
    ArrayList<Photo> photos;
    View.OnClickListener clickListener;

    static class ViewHolder {
        ImageView pinatekaPhotoView;
    }

    public PinatekaAdapter(Activity activity, GridView gridView, ArrayList<Photo> photos, View.OnClickListener clickListener) {
        this.activity = activity;
        this.gridView = gridView;
        this.photos = photos;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int index) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Photo photo = photos.get(position);
        final ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.pinateka_photo_item, parent, false);

            holder = new ViewHolder();
            holder.pinatekaPhotoView = (ImageView) convertView.findViewById(R.id.pinatekaPhotoView);

            Display display = activity.getWindowManager().getDefaultDisplay();
            // Integer division truncates before Math.ceil. Example: width 720 gives 720 / 155 = 4
            // columns, so the cell is fixed at 150 by 150; width 400 gives 2, raised to 3, and
            // only the height is set, to 400 / 3 - 5 = 128.
            int colCount = (int) Math.ceil(display.getWidth() / (PHOTO_ITEM_DEFAULT_SIZE + PHOTO_ITEM_PADDING));
            if (colCount < MIN_COLUMNS_COUNT) {
                colCount = MIN_COLUMNS_COUNT;
                int itemSize = (int) Math.ceil(display.getWidth() / colCount - PHOTO_ITEM_PADDING);
                ViewGroup.LayoutParams params = holder.pinatekaPhotoView.getLayoutParams();
                params.height = itemSize;
                holder.pinatekaPhotoView.setLayoutParams(params);
            } else {
                ViewGroup.LayoutParams params = holder.pinatekaPhotoView.getLayoutParams();
                params.width = PHOTO_ITEM_DEFAULT_SIZE;
                params.height = PHOTO_ITEM_DEFAULT_SIZE;
                holder.pinatekaPhotoView.setLayoutParams(params);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set on every bind because a recycled view still carries the tag of its previous photo.
        holder.pinatekaPhotoView.setOnClickListener(clickListener);
        holder.pinatekaPhotoView.setTag(photo);

        // Cleared first so a recycled view does not show the previous photo while the new one
        // loads.
        holder.pinatekaPhotoView.setImageBitmap(null);
        // Only success is handled, so on failure the cell stays empty; the bitmap is set on the UI
        // thread.
        photo.load150Bitmap(activity, new CallBack<Bitmap>() {
            @Override
            public void onSuccess(final Bitmap bitmap) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A view that was handed on to another photo meanwhile keeps that photo's image
                        if (holder.pinatekaPhotoView.getTag() == photo) {
                            holder.pinatekaPhotoView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });

        return convertView;
    }
}
