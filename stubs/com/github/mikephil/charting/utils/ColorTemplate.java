// Stand-in for MPAndroidChart (a chart renderer, not served by any registry): takes what the
// energy screen hands it; CombinedChart draws it plainly.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {
    /** "#RRGGBB" to an opaque colour. */
    public static int rgb(String hex) {
        return Color.parseColor(hex) | 0xFF000000;
    }
}
