// Stand-in for MPAndroidChart (a chart renderer, not served by any registry): keeps what the
// energy screen hands it; CombinedChart draws it plainly.
package com.github.mikephil.charting.data;

public class Entry {
    private final float mX;
    private final float mY;

    public Entry(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}
