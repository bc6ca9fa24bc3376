// Stand-in for MPAndroidChart's ChartTouchListener, written for this app: holds the gesture kinds (charts handle touch themselves).
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {
    public enum ChartGesture { NONE, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, DRAG, FLING }
}
