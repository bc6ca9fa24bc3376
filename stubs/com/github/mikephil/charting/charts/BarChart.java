// Stand-in for MPAndroidChart's BarChart, written for this app: the data sets' bars side by side in each x slot; taps select a bar.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import java.util.List;

public class BarChart extends BarLineChartBase<BarData> {
    private boolean highlightFullBar;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    /** Whether a tap highlights all bars of the slot rather than only the one under the finger. */
    public void setHighlightFullBarEnabled(boolean enabled) {
        highlightFullBar = enabled;
    }

    // Bar shadows and values are never drawn by this stand-in.
    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawValueAboveBar(boolean enabled) {
    }

    public void setMaxVisibleValueCount(int count) {
    }

    /** Grows the bars from the bottom. */
    public void animateY(int duration) {
        animatePhases(0, duration, null);
    }

    @Override
    protected float xPadding() {
        return 0.5f;
    }

    @Override
    protected void drawData(Canvas c) {
        List<BarDataSet> sets = data.getDataSets();
        float width = data.getBarWidth() / sets.size();
        float base = py(Math.max(yLo, Math.min(0f, yHi)));
        paint.setStyle(Paint.Style.FILL);
        for (int k = 0; k < sets.size(); k++) {
            List<BarEntry> values = sets.get(k).getValues();
            for (int i = 0; i < values.size(); i++) {
                BarEntry e = values.get(i);
                float left = px(e.getX() - data.getBarWidth() / 2f + k * width), right = px(e.getX() - data.getBarWidth() / 2f + (k + 1) * width);
                float top = py(e.getY() * phaseY);
                paint.setColor(sets.get(k).getColor(i));
                c.drawRect(left, Math.min(top, base), right, Math.max(top, base), paint);
                if (highlighted != null && highlighted.getX() == e.getX() && (highlightFullBar || highlighted.getDataSetIndex() == k)) {
                    paint.setColor(Color.argb(120, 0, 0, 0));
                    c.drawRect(left, Math.min(top, base), right, Math.max(top, base), paint);
                }
            }
        }
    }

    /** Selects the bar nearest to the tap along x (the data set by which half of the slot was hit). */
    @Override
    protected void onTap(float x, float y) {
        List<BarDataSet> sets = data.getDataSets();
        if (content.width() <= 0 || sets.isEmpty()) {
            select(null, null);
            return;
        }
        float value = xLo + (x - content.left) / content.width() * (xHi - xLo);
        float offset = value - Math.round(value) + data.getBarWidth() / 2f;
        int k = Math.max(0, Math.min(sets.size() - 1, (int) Math.floor(offset / (data.getBarWidth() / sets.size()))));
        BarEntry best = null;
        int bestSet = k;
        for (int j = 0; j < sets.size() && best == null; j++) {
            bestSet = (k + j) % sets.size(); // the hit data set, or the next one that has entries
            for (BarEntry e : sets.get(bestSet).getValues())
                if (best == null || Math.abs(e.getX() - value) < Math.abs(best.getX() - value)) best = e;
        }
        select(best, best == null ? null : new Highlight(best.getX(), bestSet));
    }
}
