// Stand-in for MPAndroidChart (a chart renderer, not served by any registry): takes what the
// energy screen hands it; CombinedChart draws it plainly.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    public enum Mode { LINEAR, CUBIC_BEZIER }

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    /**
     * These three are ignored here, unlike MPAndroidChart.
     */
    public void setMode(Mode mode) {
    }

    public void setCircleColor(int color) {
    }

    public void setFillColor(int color) {
    }
}
