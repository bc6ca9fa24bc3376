// Stand-in for MPAndroidChart's ILineDataSet, written for this app: only a type (LineDataSet implements it).
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
