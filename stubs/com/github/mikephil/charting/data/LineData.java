// Stand-in for MPAndroidChart's LineData, written for this app: the line data sets of a LineChart.
package com.github.mikephil.charting.data;

import java.util.Arrays;

public class LineData extends ChartData<LineDataSet> {
    public LineData(LineDataSet... dataSets) {
        super(Arrays.asList(dataSets));
    }

    public void setDrawValues(boolean enabled) {
        // line values are never drawn by this stand-in
    }
}
