// Stand-in for MPAndroidChart's ViewPortHandler, written for this app: only a type, handed to value formatters.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
