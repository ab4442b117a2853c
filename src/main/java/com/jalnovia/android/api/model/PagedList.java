/*
 * Wraps one page of items; no code here assigns items, so getItems gives null unless the list is
 * filled from outside.
 */
package com.jalnovia.android.api.model;

import java.util.ArrayList;

public class PagedList<T> {
    private ArrayList<T> items;

    public ArrayList<T> getItems() {
        return items;
    }
}
