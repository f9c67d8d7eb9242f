/*
 * Binds filters to grid cells showing each filter's bitmap and name and keeps one cell
 * highlighted. A click makes the cell opaque, hands the filter to the caller's listener and dims
 * the previously selected cell; the first cell is clicked automatically while nothing is selected.
 * The selection lives in a static field, so every adapter instance shares it.
 */
package com.lornedex.android.common;

import android.app.Activity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornedex.android.R;
import com.lornedex.android.entities.Filter;

import java.util.ArrayList;

public class FiltersAdapter extends BaseAdapter {
    public static final int FILTER_ITEM_DEFAULT_SIZE = 150;
    public static final int MIN_COLUMNS_COUNT = 3;
    public static final int FILTER_ITEM_PADDING = 5;
    private static final int FILTER_ICON_TRANSPARENT_VALUE = 170;

    Activity activity;
    ArrayList<Filter> filters;
    View.OnClickListener clickListener;

    static class ViewHolder {
        ImageView filterItemImageView;
        TextView filterItemTextView;
        boolean selected;
    }

    /**
     * Shared by all instances and kept until another cell is clicked; null until the first
     * selection.
     */
    public static ViewHolder currentSelectedFilter = null;

    public FiltersAdapter(Activity activity, ArrayList<Filter> filters, View.OnClickListener clickListener) {
        this.activity = activity;
        this.filters = filters;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return filters.size();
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
        final Filter filter = filters.get(position);
        final ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.filter_item, parent, false);

            holder = new ViewHolder();
            holder.filterItemImageView = (ImageView) convertView.findViewById(R.id.filterItemImageView);
            Display display = activity.getWindowManager().getDefaultDisplay();
            // Integer division truncates before Math.ceil sees the value. Example: width 480 gives
            // 480 / 155 = 3 columns and the height is left alone; width 320 gives 2, raised to 3,
            // and itemSize = 320 / 3 - 5 = 101.
            int colCount = (int) Math.ceil(display.getWidth() / (FILTER_ITEM_DEFAULT_SIZE + FILTER_ITEM_PADDING));
            if (colCount < MIN_COLUMNS_COUNT) {
                colCount = MIN_COLUMNS_COUNT;
                int itemSize = (int) Math.ceil(display.getWidth() / colCount - FILTER_ITEM_PADDING);
                ViewGroup.LayoutParams params = holder.filterItemImageView.getLayoutParams();
                params.height = itemSize;
                holder.filterItemImageView.setLayoutParams(params);
            }
            holder.filterItemTextView = (TextView) convertView.findViewById(R.id.filterItemTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Each bind dims the image (alpha range 0 to 255), even on the selected cell's holder; the
        // check at the end restores full opacity for it.
        holder.filterItemImageView.setAlpha(FILTER_ICON_TRANSPARENT_VALUE);
        holder.filterItemImageView.setImageBitmap(filter.getBitmap());
        holder.filterItemTextView.setText(filter.getName());

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the already selected cell does nothing, so the listener is not called
                // twice for it.
                if (currentSelectedFilter != holder) {
                    holder.selected = true;
                    holder.filterItemImageView.setAlpha(255);
                    // The listener receives the filter as tag; the holder tag is restored afterwards
                    v.setTag(filter);
                    if (clickListener != null) {
                        clickListener.onClick(v);
                    }
                    // getView casts a recycled view's tag back to ViewHolder, which would fail if
                    // the filter stayed there.
                    v.setTag(holder);

                    if (currentSelectedFilter != null) {
                        currentSelectedFilter.filterItemImageView.setAlpha(FILTER_ICON_TRANSPARENT_VALUE);
                        currentSelectedFilter.selected = false;
                    }
                    currentSelectedFilter = holder;
                }
            }
        });

        // Selects the first filter on first display, which also reports it to the listener;
        // selection is tracked by holder, not by filter or position.
        if (currentSelectedFilter == null && position == 0) {
            convertView.performClick();
        }
        if (currentSelectedFilter != null) {
            currentSelectedFilter.filterItemImageView.setAlpha(255);
        }
        return convertView;
    }
}
