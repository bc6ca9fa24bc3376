// Stand-in for the MultiSlider library's io.apptik.widget.MultiSlider, written for this app: a
// horizontal range slider with two thumbs (index 0 and 1, thumb 0 never above thumb 1) holding
// int values in [min, max]. Dragging a thumb fires OnThumbValueChangeListener; Thumb.setValue
// from code does not. Drawn as a grey track, the range between the thumbs and two circles.
package io.apptik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public class MultiSlider extends View {

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    public class Thumb {
        private int value;

        Thumb(int value) {
            this.value = value;
        }

        public void setValue(int value) {
            this.value = clamp(value);
            invalidate();
        }
    }

    private int min = 0, max = 100;
    private final Thumb[] thumbs = {new Thumb(0), new Thumb(100)};
    private OnThumbValueChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int active = -1;       // thumb being dragged, -1 none
    private boolean undecided;     // both thumbs under the finger: pick by the first move
    private float downX;

    public MultiSlider(Context context) {
        this(context, null);
    }

    /**
     * The attributes go only to View here, while the MultiSlider library also reads its own slider
     * attributes, such as the scale limits, from them.
     */
    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    public void setMin(int min) {
        this.min = min;
        if (max < min) max = min;
        reclamp();
    }

    public void setMax(int max) {
        this.max = max;
        if (min > max) min = max;
        reclamp();
    }

    public Thumb getThumb(int index) {
        return thumbs[index];
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {
        this.listener = listener;
    }

    private int clamp(int v) {
        return Math.max(min, Math.min(max, v));
    }

    private void reclamp() {
        for (Thumb t : thumbs) t.value = clamp(t.value);
        invalidate();
    }

    private float radius() {
        return 8 * density;
    }

    private float xOf(int value) {
        float left = getPaddingLeft() + radius();
        float width = getWidth() - getPaddingRight() - radius() - left;
        return max == min ? left : left + width * (value - min) / (max - min);
    }

    private int valueAt(float x) {
        float left = getPaddingLeft() + radius();
        float width = getWidth() - getPaddingRight() - radius() - left;
        if (width <= 0) return min;
        return clamp(min + Math.round((x - left) / width * (max - min)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = (int) (32 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float x0 = xOf(thumbs[0].value), x1 = xOf(thumbs[1].value);
        paint.setStrokeWidth(2 * density);
        paint.setColor(0xFFBDBDBD);
        canvas.drawLine(xOf(min), cy, xOf(max), cy, paint);
        paint.setColor(0xFF3F51B5);
        canvas.drawLine(x0, cy, x1, cy, paint);
        canvas.drawCircle(x0, cy, radius(), paint);
        canvas.drawCircle(x1, cy, radius(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) return false;
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float d0 = Math.abs(x - xOf(thumbs[0].value)), d1 = Math.abs(x - xOf(thumbs[1].value));
                if (Math.min(d0, d1) > 3 * radius()) return false; // not on a thumb: let parents scroll
                active = d0 < d1 ? 0 : 1;
                undecided = Math.abs(d0 - d1) < 1;
                downX = x;
                ViewParent parent = getParent();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (active < 0) return false;
                if (undecided) {
                    if (x == downX) return true;
                    active = x < downX ? 0 : 1;
                    undecided = false;
                }
                int v = valueAt(x);
                v = active == 0 ? Math.min(v, thumbs[1].value) : Math.max(v, thumbs[0].value);
                if (v != thumbs[active].value) {
                    thumbs[active].value = v;
                    invalidate();
                    if (listener != null) listener.onValueChanged(this, thumbs[active], active, v);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                active = -1;
                return true;
        }
        return active >= 0;
    }
}
