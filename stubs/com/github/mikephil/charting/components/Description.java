// Stand-in for MPAndroidChart's Description, written for this app (the app only disables it; no text is drawn).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
