// Stand-in for MPAndroidChart's Chart, written for this app: the View base of all charts (data, legend, taps, animation).
package com.github.mikephil.charting.charts;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class Chart<D extends ChartData<?>> extends View {
    protected D data;
    protected Highlight highlighted;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final ViewPortHandler viewPortHandler = new ViewPortHandler();
    /** Animation progress along x and y, 1 when not animating. */
    protected float phaseX = 1f, phaseY = 1f;
    protected OnChartGestureListener gestureListener;
    private OnChartValueSelectedListener selectionListener;
    /**
     * Never drawn, enabled or not: MPAndroidChart draws its description text in the bottom-right
     * corner unless it is disabled, but this stub has no such step.
     */
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private boolean touchEnabled = true, highlightPerTap = true;
    private GestureDetector detector;
    private ChartGesture lastGesture = ChartGesture.NONE;
    private ValueAnimator animatorX, animatorY;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Null until setData. */
    public D getData() {
        return data;
    }

    public void setData(D data) {
        this.data = data;
        highlighted = null;
    }

    public void notifyDataSetChanged() {
        // nothing is cached: value ranges are computed from the entries at every draw
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** A single tap at (x, y), in view pixels: subclasses find the value there and call select. */
    protected void onTap(float x, float y) {
    }

    /** A drag by (-dx, -dy) ending at e. */
    protected void onDrag(MotionEvent e, float dx, float dy) {
    }

    /** Highlights h (null: nothing) and tells the listener about e, or that nothing was hit. */
    protected void select(Entry e, Highlight h) {
        highlighted = e == null ? null : h;
        invalidate();
        if (selectionListener == null) return;
        if (e == null) selectionListener.onNothingSelected();
        else selectionListener.onValueSelected(e, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!touchEnabled || data == null) return false;
        if (detector == null) detector = new GestureDetector(getContext(), gestures);
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            lastGesture = ChartGesture.NONE;
            if (gestureListener != null) gestureListener.onChartGestureStart(e, lastGesture);
        }
        detector.onTouchEvent(e);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && gestureListener != null)
            gestureListener.onChartGestureEnd(e, lastGesture);
        return true;
    }

    private final GestureDetector.SimpleOnGestureListener gestures = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            lastGesture = ChartGesture.SINGLE_TAP;
            if (gestureListener != null) gestureListener.onChartSingleTapped(e);
            if (highlightPerTap) onTap(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            lastGesture = ChartGesture.DOUBLE_TAP;
            if (gestureListener != null) gestureListener.onChartDoubleTapped(e);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            lastGesture = ChartGesture.LONG_PRESS;
            if (gestureListener != null) gestureListener.onChartLongPressed(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            lastGesture = ChartGesture.DRAG;
            onDrag(e2, dx, dy);
            if (gestureListener != null) gestureListener.onChartTranslate(e2, -dx, -dy);
            return true;
        }

        // A fling is only reported: by default MPAndroidChart keeps a pie turning after a fling
        // (drag deceleration), which this stub never does.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            lastGesture = ChartGesture.FLING;
            if (gestureListener != null) gestureListener.onChartFling(e1, e2, vx, vy);
            return true;
        }
    };

    /** Runs phaseX and/or phaseY from 0 to 1 (a duration of 0 leaves that phase alone). */
    protected void animatePhases(int durationX, int durationY, TimeInterpolator easing) {
        // Android's ValueAnimator throws when started on a thread without a Looper, so
        // MPAndroidChart's animate calls would fail there, while this stub just redraws and leaves
        // the phases as they are.
        if (Looper.myLooper() == null) { // no animation without a looper: just draw the end state
            invalidate();
            return;
        }
        if (durationX > 0) {
            if (animatorX != null) animatorX.cancel();
            animatorX = phaseAnimator(true, durationX, easing);
        }
        if (durationY > 0) {
            if (animatorY != null) animatorY.cancel();
            animatorY = phaseAnimator(false, durationY, easing);
        }
    }

    private ValueAnimator phaseAnimator(final boolean x, int duration, TimeInterpolator easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(easing != null ? easing : new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                if (x) phaseX = (Float) a.getAnimatedValue();
                else phaseY = (Float) a.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
        return animator;
    }
}
