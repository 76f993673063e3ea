// Stand-in for MPAndroidChart (a chart renderer, not served by any registry): keeps what the
// energy screen hands it; CombinedChart draws it plainly.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase {
    private ValueFormatter mValueFormatter;
    private float mAxisMinimum = Float.NaN;
    private int mLabelCount = 6;

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public void setAxisMinimum(float min) {
        mAxisMinimum = min;
    }

    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
    }
}
