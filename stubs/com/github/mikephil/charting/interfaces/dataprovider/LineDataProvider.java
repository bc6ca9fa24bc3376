// Stand-in for MPAndroidChart's LineDataProvider, written for this app: only a type, named by IFillFormatter.
package com.github.mikephil.charting.interfaces.dataprovider;

public interface LineDataProvider {
}
