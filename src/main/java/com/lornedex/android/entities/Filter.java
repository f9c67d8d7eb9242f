/*
 * Plain data for one filter: its id, display name, group name and a bitmap, all null until set.
 * EditTest reads the bitmap to check the colour a filter shows.
 */
package com.lornedex.android.entities;

import android.graphics.Bitmap;

public class Filter {
    private String filterId;
    private String name;
    private String groupName;
    private Bitmap bitmap;

    public String getFilterId() {
        return filterId;
    }

    public void setFilterId(String filterId) {
        this.filterId = filterId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
