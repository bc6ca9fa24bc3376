// Stand-in for MPAndroidChart's Easing, written for this app: the easing curve used by chart animations.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public class Easing {
    public interface EasingFunction extends TimeInterpolator {
    }

    public enum EasingOption { EaseInOutQuad }

    public static EasingFunction getEasingFunctionFromOption(EasingOption option) {
        // EaseInOutQuad is the only option
        return new EasingFunction() {
            @Override
            public float getInterpolation(float t) {
                return t < 0.5f ? 2f * t * t : 1f - 2f * (1f - t) * (1f - t);
            }
        };
    }
}
