// Stand-in for MPAndroidChart's Highlight, written for this app: which value is selected.
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float x;

    public Highlight(float x) {
        this.x = x;
    }

    /** The entry's x (a bar's slot), or a pie slice's index. */
    public float getX() {
        return x;
    }
}
