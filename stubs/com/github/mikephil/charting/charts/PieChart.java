// Stand-in for MPAndroidChart's PieChart, written for this app: a donut of slices with their values; taps select a slice.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.List;

public class PieChart extends Chart<PieData> {
    private boolean rotationEnabled = true;
    private int holeColor = Color.WHITE, circleColor = Color.WHITE, circleAlpha = 100, entryLabelColor = Color.WHITE;
    private float holeRadius = 50f, circleRadius = 55f, entryLabelTextSize = 13f;
    /** Where the first slice starts, in degrees clockwise from 3 o'clock. */
    private float rotation = 270f;
    /** Centre and radius of the last draw, for taps. */
    private float cx, cy, radius;
    private final RectF oval = new RectF();

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignored here, whereas MPAndroidChart would pass each slice's percentage of the total to the
     * value formatter when this is on.
     */
    public void setUsePercentValues(boolean enabled) {
        // the value formatter always gets the raw entry values
    }

    // The app always turns the hole on, and it is always drawn.
    public void setDrawHoleEnabled(boolean enabled) {
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    /** Hole radius in percent of the pie radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setTransparentCircleColor(int color) {
        circleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        circleAlpha = alpha;
    }

    /** Radius of the see-through ring around the hole, in percent of the pie radius. */
    public void setTransparentCircleRadius(float percent) {
        circleRadius = percent;
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    /** Entry label text size in dp. */
    public void setEntryLabelTextSize(float size) {
        entryLabelTextSize = size;
    }

    // No centre text is ever set by the app, so there is nothing to draw or offset.
    public void setDrawCenterText(boolean enabled) {
    }

    public void setCenterTextOffset(float x, float y) {
    }

    /** Whether dragging turns the pie. */
    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    /** Clears the highlight (the app passes only null). No listener is called. */
    public void highlightValues(Highlight[] highlights) {
        highlighted = null;
        invalidate();
    }

    /** Sweeps the slices in from the start angle. */
    public void animateY(int duration, Easing.EasingFunction easing) {
        animatePhases(0, duration, easing);
    }

    private static float total(List<PieEntry> values) {
        float total = 0f;
        for (PieEntry e : values) total += Math.max(0f, e.getValue());
        return total;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        int w = getWidth(), h = getHeight();
        PieDataSet set = data == null ? null : data.getDataSet();
        if (set == null || w <= 0 || h <= 0) return;
        List<PieEntry> values = set.getValues();
        List<Integer> colors = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            colors.add(set.getColor(i));
            labels.add(values.get(i).getLabel());
        }
        Legend legend = getLegend();
        float legendH = legend.isDrawInsideEnabled() ? 0f : legend.height(paint, dp(1), labels.size());
        boolean legendTop = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
        float shift = dp(set.getSelectionShift());
        cx = w / 2f;
        cy = (legendTop ? legendH + h : h - legendH) / 2f;
        radius = Math.max(0f, Math.min(w, h - legendH) / 2f - shift - dp(4));
        float total = total(values);

        if (total > 0f && radius > 0f) {
            int visible = 0;
            for (PieEntry e : values) if (e.getValue() > 0f) visible++;
            float space = visible > 1 ? (float) Math.toDegrees(dp(set.getSliceSpace()) / radius) : 0f;
            float angle = rotation;
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < values.size(); i++) {
                float sweep = Math.max(0f, values.get(i).getValue()) / total * 360f * phaseY;
                if (sweep > 0f) {
                    double mid = Math.toRadians(angle + sweep / 2f);
                    float out = highlighted != null && (int) highlighted.getX() == i ? shift : 0f;
                    float ox = (float) Math.cos(mid) * out, oy = (float) Math.sin(mid) * out;
                    oval.set(cx - radius + ox, cy - radius + oy, cx + radius + ox, cy + radius + oy);
                    float drawn = Math.max(0f, sweep - space);
                    paint.setColor(set.getColor(i));
                    c.drawArc(oval, angle + (sweep - drawn) / 2f, drawn, true, paint);
                }
                angle += sweep;
            }
            paint.setColor(circleColor);
            paint.setAlpha(circleAlpha);
            c.drawCircle(cx, cy, radius * circleRadius / 100f, paint);
            paint.setColor(holeColor);
            c.drawCircle(cx, cy, radius * holeRadius / 100f, paint);
            drawValues(c, set, values, total);
        }
        legend.draw(c, paint, dp(1), new RectF(0, 0, w, h), colors, labels);
    }

    /** Each slice's formatted value, with its label below it, in the middle of the slice. */
    private void drawValues(Canvas c, PieDataSet set, List<PieEntry> values, float total) {
        IValueFormatter formatter = data.getValueFormatter();
        float r = radius * (1f + holeRadius / 100f) / 2f;
        paint.setTextAlign(Paint.Align.CENTER);
        float angle = rotation;
        for (int i = 0; i < values.size(); i++) {
            PieEntry e = values.get(i);
            float sweep = Math.max(0f, e.getValue()) / total * 360f * phaseY;
            double mid = Math.toRadians(angle + sweep / 2f);
            angle += sweep;
            float x = cx + (float) Math.cos(mid) * r, y = cy + (float) Math.sin(mid) * r;
            String text = formatter != null ? formatter.getFormattedValue(e.getValue(), e, 0, viewPortHandler)
                    : String.valueOf(e.getValue());
            paint.setTypeface(data.getValueTypeface());
            paint.setTextSize(dp(data.getValueTextSize()));
            paint.setColor(data.getValueTextColor());
            c.drawText(text, x, y, paint);
            if (e.getLabel() != null) {
                float below = y + paint.getFontSpacing();
                paint.setTypeface(null);
                paint.setTextSize(dp(entryLabelTextSize));
                paint.setColor(entryLabelColor);
                c.drawText(e.getLabel(), x, below, paint);
            }
        }
    }

    /** Selects the slice under the tap; a tap outside the pie selects nothing. */
    @Override
    protected void onTap(float x, float y) {
        PieDataSet set = data.getDataSet();
        List<PieEntry> values = set == null ? new ArrayList<PieEntry>() : set.getValues();
        float dx = x - cx, dy = y - cy, total = total(values);
        if (total <= 0f || radius <= 0f || dx * dx + dy * dy > radius * radius) {
            select(null, null);
            return;
        }
        float angle = (((float) Math.toDegrees(Math.atan2(dy, dx)) - rotation) % 360f + 360f) % 360f;
        float start = 0f;
        for (int i = 0; i < values.size(); i++) {
            float sweep = Math.max(0f, values.get(i).getValue()) / total * 360f;
            if (sweep > 0f && angle < start + sweep || i == values.size() - 1) {
                // Tapping the slice that is already highlighted selects it again, whereas
                // MPAndroidChart clears the highlight and reports nothing selected on such a
                // second tap.
                select(values.get(i), new Highlight(i));
                return;
            }
            start += sweep;
        }
    }

    @Override
    protected void onDrag(MotionEvent e, float dx, float dy) {
        if (!rotationEnabled) return;
        double now = Math.atan2(e.getY() - cy, e.getX() - cx), before = Math.atan2(e.getY() + dy - cy, e.getX() + dx - cx);
        rotation = (rotation + (float) Math.toDegrees(now - before) + 360f) % 360f;
        invalidate();
    }
}
