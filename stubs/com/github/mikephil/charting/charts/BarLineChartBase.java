// Stand-in for MPAndroidChart's BarLineChartBase, written for this app: axes and plot area shared by LineChart and BarChart.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.List;

public abstract class BarLineChartBase<D extends ChartData<? extends DataSet<? extends Entry>>> extends Chart<D> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private float[] offsets; // left, top, right, bottom in px; null: fit the labels
    /** Plot area and shown value ranges of the last draw, mapping values to pixels and back. */
    protected final RectF content = new RectF();
    protected float xLo, xHi, yLo, yHi;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /** Kept so the app can switch it off; the right axis is never drawn. */
    public YAxis getAxisRight() {
        return axisRight;
    }

    /** Fixed plot area insets, in px. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offsets = new float[]{left, top, right, bottom};
    }

    // The plot always shows all values (no zoom, no scrolling), and no grid background is drawn.
    public void setPinchZoom(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    protected float px(float x) {
        return content.left + (x - xLo) / (xHi - xLo) * content.width();
    }

    protected float py(float y) {
        return content.bottom - (y - yLo) / (yHi - yLo) * content.height();
    }

    /** Room left on the x range either side of the first and last entry, in x units. */
    protected abstract float xPadding();

    /** Draws the data sets, clipped to content, using px and py. */
    protected abstract void drawData(Canvas c);

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        int w = getWidth(), h = getHeight();
        if (data == null || w <= 0 || h <= 0) return;
        float x0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y0 = Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        List<Integer> colors = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            colors.add(set.getColor(0));
            labels.add(set.getLabel());
            for (Entry e : set.getValues()) {
                x0 = Math.min(x0, e.getX());
                x1 = Math.max(x1, e.getX());
                y0 = Math.min(y0, e.getY());
                y1 = Math.max(y1, e.getY());
            }
        }
        if (x0 > x1) return; // no entries at all

        xLo = x0 - xPadding();
        xHi = x1 + xPadding();
        if (!(xHi > xLo)) {
            xLo -= 0.5f;
            xHi += 0.5f;
        }
        boolean fixedMin = axisLeft.hasAxisMinimum();
        yLo = fixedMin ? axisLeft.getAxisMinimum() : y0;
        float range = y1 - yLo;
        // With a flat range the range becomes the value itself. For example, when every value is 5
        // and there is no fixed minimum, range is 5 and yHi is 5 + 5·spaceTop/100. MPAndroidChart
        // instead widens a zero range by 1 on each side before adding the space percentages.
        if (!(range > 0)) range = Math.abs(y1) > 0 ? Math.abs(y1) : 1f;
        yHi = Math.max(y1, yLo) + range * axisLeft.getSpaceTop() / 100f;
        if (!fixedMin) yLo -= range * axisLeft.getSpaceBottom() / 100f;
        if (!(yHi > yLo)) yHi = yLo + 1f;

        float pad = dp(6);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(dp(axisLeft.getTextSize()));
        float yTextH = paint.getFontSpacing();
        float[] yValues = axisLeft.isEnabled() ? axisLeft.computeLabels(yLo, yHi) : new float[0];
        boolean yText = axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled();
        String[] yLabels = new String[yValues.length];
        float yTextW = 0f;
        for (int i = 0; yText && i < yValues.length; i++) {
            yLabels[i] = axisLeft.format(yValues[i]);
            yTextW = Math.max(yTextW, paint.measureText(yLabels[i]));
        }
        paint.setTextSize(dp(xAxis.getTextSize()));
        float xTextH = paint.getFontSpacing();
        boolean xText = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled();
        boolean xBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        Legend legend = getLegend();
        float legendH = legend.isDrawInsideEnabled() ? 0f : legend.height(paint, dp(1), labels.size());

        if (offsets != null) {
            content.set(offsets[0], offsets[1], w - offsets[2], h - offsets[3]);
        } else {
            content.set(pad, pad, w - pad, h - pad);
            if (yText && axisLeft.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART)
                content.left += yTextW + pad;
            if (xText && xBottom) content.bottom -= xTextH + pad;
            else if (xText) content.top += xTextH + pad;
            if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) content.top += legendH;
            else content.bottom -= legendH;
        }
        if (content.width() <= 0 || content.height() <= 0) return;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
            // Grid lines are always light gray here. MPAndroidChart's axes default to gray and
            // take their color from setGridColor.
            paint.setColor(Color.LTGRAY);
            for (float v : yValues) c.drawLine(content.left, py(v), content.right, py(v), paint);
        }
        if (xAxis.isEnabled()) {
            float[] xValues = xAxis.computeLabels(xLo, xHi);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                for (float v : xValues) c.drawLine(px(v), content.top, px(v), content.bottom, paint);
            }
            float lineY = xBottom ? content.bottom : content.top;
            paint.setColor(xAxis.getAxisLineColor());
            c.drawLine(content.left, lineY, content.right, lineY, paint);
            if (xText) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(xAxis.getTextColor());
                Paint.FontMetrics fm = paint.getFontMetrics();
                float baseline = xBottom ? content.bottom + pad / 2f - fm.ascent : content.top - pad / 2f - fm.descent;
                for (float v : xValues) c.drawText(xAxis.format(v), px(v), baseline, paint);
                paint.setStyle(Paint.Style.STROKE);
            }
        }
        if (axisLeft.isEnabled()) {
            paint.setColor(axisLeft.getAxisLineColor());
            c.drawLine(content.left, content.top, content.left, content.bottom, paint);
        }

        c.save();
        c.clipRect(content);
        drawData(c);
        c.restore();

        if (yText) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(dp(axisLeft.getTextSize()));
            paint.setColor(axisLeft.getTextColor());
            boolean inside = axisLeft.getLabelPosition() == YAxis.YAxisLabelPosition.INSIDE_CHART;
            paint.setTextAlign(inside ? Paint.Align.LEFT : Paint.Align.RIGHT);
            float x = inside ? content.left + pad / 2f : content.left - pad / 2f;
            for (int i = 0; i < yValues.length; i++) {
                float baseline = py(yValues[i]) + yTextH / 3f;
                if (inside) baseline = Math.max(content.top + yTextH * 0.8f, Math.min(content.bottom - dp(2), baseline));
                c.drawText(yLabels[i], x, baseline, paint);
            }
        }
        legend.draw(c, paint, dp(1), legend.isDrawInsideEnabled() ? content : new RectF(0, 0, w, h), colors, labels);
    }
}
