// Stand-in for MPAndroidChart's DataSet, written for this app: a labelled list of entries and its colours.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DataSet<T extends Entry> {
    private volatile List<T> values;
    private final String label;
    private List<Integer> colors = Collections.singletonList(Color.rgb(140, 234, 255));

    public DataSet(List<T> values, String label) {
        setValues(values);
        this.label = label;
    }

    /**
     * Keeps a copy of the list, so the caller may pass the same list again after changing it,
     * and a chart drawing on another thread always sees a list that no one changes.
     */
    public void setValues(List<T> values) {
        this.values = values == null ? new ArrayList<T>() : new ArrayList<T>(values);
    }

    /** The current entries. setValues replaces this list; it is never changed in place. */
    public List<T> getValues() {
        return values;
    }

    public String getLabel() {
        return label;
    }

    public void setColor(int color) {
        colors = Collections.singletonList(color);
    }

    public void setColors(List<Integer> colors) {
        if (colors != null && !colors.isEmpty()) this.colors = new ArrayList<>(colors);
    }

    /** Colour of the entry at index, cycling through the colours given. */
    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    public void setDrawIcons(boolean enabled) {
        // icons are never drawn by this stand-in
    }

    public void setDrawValues(boolean enabled) {
        // line and bar values are never drawn by this stand-in (the app turns them off)
    }
}
