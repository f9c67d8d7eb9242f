/*
 * A named group of filters with an id; its list starts empty and keeps filters in the order they
 * are added.
 */
package com.lornedex.android.entities;

import java.util.ArrayList;

public class FilterGroup {
    private String groupId;
    private String name;
    private ArrayList<Filter> filters = new ArrayList<Filter>();

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The live list is returned, not a copy.
     */
    public ArrayList<Filter> getFilters() {
        return filters;
    }

    public void addFilter(Filter filter) {
        filters.add(filter);
    }
}
