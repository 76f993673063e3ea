// Stand-in for MPAndroidChart (a chart renderer, not served by any registry): takes what the
// energy screen hands it; CombinedChart draws it plainly.
package com.github.mikephil.charting.data;

/** A stacked bar: its y is the sum of the stack's values. */
public class BarEntry extends Entry {
    private final float[] mYVals;

    /**
     * data is dropped here, unlike MPAndroidChart.
     */
    public BarEntry(float x, float[] vals, Object data) {
        super(x, sum(vals));
        mYVals = vals;
    }

    public float[] getYVals() {
        return mYVals;
    }

    private static float sum(float[] vals) {
        float sum = 0;
        for (float v : vals)
            sum += v;
        return sum;
    }
}
