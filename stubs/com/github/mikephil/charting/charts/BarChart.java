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
    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    // A tap always highlights all bars of the slot, and bar shadows and values are never drawn
    // by this stand-in.
    public void setHighlightFullBarEnabled(boolean enabled) {
    }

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
        // Here each set gets an equal share of the bar width, so the sets sit side by side in each
        // x slot. MPAndroidChart instead draws every set at the full bar width on its x value, and
        // places sets side by side only after groupBars.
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
                if (highlighted != null && highlighted.getX() == e.getX()) {
                    paint.setColor(Color.argb(120, 0, 0, 0));
                    c.drawRect(left, Math.min(top, base), right, Math.max(top, base), paint);
                }
            }
        }
    }

    /** Selects the bar nearest to the tap along x. */
    @Override
    protected void onTap(float x, float y) {
        if (content.width() <= 0) {
            select(null, null);
            return;
        }
        float value = xLo + (x - content.left) / content.width() * (xHi - xLo);
        BarEntry best = null;
        for (BarDataSet set : data.getDataSets())
            for (BarEntry e : set.getValues())
                if (best == null || Math.abs(e.getX() - value) < Math.abs(best.getX() - value)) best = e;
        select(best, best == null ? null : new Highlight(best.getX()));
    }
}
