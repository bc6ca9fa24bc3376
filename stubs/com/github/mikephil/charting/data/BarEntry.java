// Stand-in for MPAndroidChart's BarEntry, written for this app: one bar, x being its slot (the day index).
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) {
        super(x, y);
    }
}
