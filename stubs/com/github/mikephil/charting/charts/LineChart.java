// Stand-in for MPAndroidChart's LineChart, written for this app: draws each data set as a (optionally cubic) line.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends BarLineChartBase<LineData> {
    private final Path path = new Path();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHighlightDistance(float distance) {
        // line values are not highlighted by this stand-in
    }

    /** Reveals the lines from left to right and grows them from 0 at the same time. */
    public void animateXY(int durationX, int durationY) {
        animatePhases(durationX, durationY, null);
    }

    @Override
    protected float xPadding() {
        return 0f;
    }

    /**
     * Only each set's line is drawn, in its first colour: unlike MPAndroidChart's defaults, no
     * circle marks the points and no value text is printed.
     */
    @Override
    protected void drawData(Canvas c) {
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> v = set.getValues();
            int n = Math.min(v.size(), (int) Math.ceil(phaseX * v.size()));
            if (n == 0) continue;
            float k = set.getCubicIntensity();
            boolean cubic = set.getMode() == LineDataSet.Mode.CUBIC_BEZIER;
            path.reset();
            path.moveTo(x(v, 0), y(v, 0));
            for (int i = 1; i < n; i++) {
                if (cubic) {
                    int before = Math.max(i - 2, 0), after = Math.min(i + 1, v.size() - 1);
                    path.cubicTo(x(v, i - 1) + (x(v, i) - x(v, before)) * k, y(v, i - 1) + (y(v, i) - y(v, before)) * k,
                            x(v, i) - (x(v, after) - x(v, i - 1)) * k, y(v, i) - (y(v, after) - y(v, i - 1)) * k,
                            x(v, i), y(v, i));
                } else {
                    path.lineTo(x(v, i), y(v, i));
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(set.getLineWidth()));
            paint.setColor(set.getColor(0));
            c.drawPath(path, paint);
        }
    }

    private float x(List<Entry> v, int i) {
        return px(v.get(i).getX());
    }

    private float y(List<Entry> v, int i) {
        return py(v.get(i).getY() * phaseY);
    }
}
