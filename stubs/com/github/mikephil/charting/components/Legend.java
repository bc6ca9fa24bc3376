// Stand-in for MPAndroidChart's Legend, written for this app: a row or column of colour squares and labels.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.List;

public class Legend extends ComponentBase {
    public enum LegendVerticalAlignment { TOP, BOTTOM }

    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }

    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    /**
     * Only SQUARE exists in this stub, while MPAndroidChart's LegendForm also offers NONE, EMPTY,
     * DEFAULT, CIRCLE and LINE.
     */
    public enum LegendForm { SQUARE }

    private LegendVerticalAlignment vertical = LegendVerticalAlignment.BOTTOM;
    private LegendHorizontalAlignment horizontal = LegendHorizontalAlignment.LEFT;
    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    private boolean drawInside;
    private float xEntrySpace = 6f, yEntrySpace = 0f, yOffset = 3f, formSize = 8f;

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        vertical = alignment;
    }

    public LegendVerticalAlignment getVerticalAlignment() {
        return vertical;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        horizontal = alignment;
    }

    public void setOrientation(LegendOrientation orientation) {
        this.orientation = orientation;
    }

    /** Inside: drawn over the plot. Outside: the chart leaves room for it. */
    public void setDrawInside(boolean inside) {
        drawInside = inside;
    }

    public boolean isDrawInsideEnabled() {
        return drawInside;
    }

    public void setXEntrySpace(float dp) {
        xEntrySpace = dp;
    }

    public void setYEntrySpace(float dp) {
        yEntrySpace = dp;
    }

    public void setYOffset(float dp) {
        yOffset = dp;
    }

    public void setFormSize(float dp) {
        formSize = dp;
    }

    public void setForm(LegendForm form) {
        // squares are the only form
    }

    /** Height the legend takes for count entries, in px (0 when disabled or empty). */
    public float height(Paint p, float density, int count) {
        if (!isEnabled() || count == 0) return 0f;
        int rows = orientation == LegendOrientation.HORIZONTAL ? 1 : count;
        return (4f + yOffset) * density + rows * lineHeight(p, density) + (rows - 1) * yEntrySpace * density;
    }

    private float lineHeight(Paint p, float density) {
        p.setTextSize(getTextSize() * density);
        return Math.max(p.getFontSpacing(), formSize * density);
    }

    /** Draws one square and label per entry, placed in area by the alignments. */
    public void draw(Canvas c, Paint p, float density, RectF area, List<Integer> colors, List<String> labels) {
        int n = labels.size();
        if (!isEnabled() || n == 0) return;
        p.setStyle(Paint.Style.FILL);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTypeface(Typeface.DEFAULT);
        float line = lineHeight(p, density), form = formSize * density, gap = 4f * density;
        float[] widths = new float[n];
        float total = 0f, widest = 0f;
        for (int i = 0; i < n; i++) {
            String label = labels.get(i) == null ? "" : labels.get(i);
            widths[i] = form + gap + p.measureText(label);
            total += widths[i];
            widest = Math.max(widest, widths[i]);
        }
        boolean row = orientation == LegendOrientation.HORIZONTAL;
        float blockW = row ? total + (n - 1) * xEntrySpace * density : widest;
        float blockH = height(p, density, n) - (4f + yOffset) * density;
        float pad = 4f * density;
        float x = horizontal == LegendHorizontalAlignment.LEFT ? area.left + pad
                : horizontal == LegendHorizontalAlignment.RIGHT ? area.right - pad - blockW
                : area.centerX() - blockW / 2f;
        float y = vertical == LegendVerticalAlignment.TOP ? area.top + pad + yOffset * density
                : area.bottom - pad - yOffset * density - blockH;
        Paint.FontMetrics fm = p.getFontMetrics();
        for (int i = 0; i < n; i++) {
            float cy = y + line / 2f;
            p.setColor(colors.get(i));
            c.drawRect(x, cy - form / 2f, x + form, cy + form / 2f, p);
            p.setColor(getTextColor());
            c.drawText(labels.get(i) == null ? "" : labels.get(i), x + form + gap, cy - (fm.ascent + fm.descent) / 2f, p);
            if (row) x += widths[i] + xEntrySpace * density;
            else y += line + yEntrySpace * density;
        }
    }
}
