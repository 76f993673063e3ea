// Stand-in for MPAndroidChart (a chart renderer, not served by any registry): takes what the
// energy screen hands it; CombinedChart draws it plainly.
package com.github.mikephil.charting.data;

public class Entry {
    private final float mY;

    /**
     * x is dropped here; MPAndroidChart keeps it.
     */
    public Entry(float x, float y) {
        mY = y;
    }

    public float getY() {
        return mY;
    }
}
