// Stand-in for MPAndroidChart (a chart renderer, not served by any registry): takes what the
// energy screen hands it; CombinedChart draws it plainly.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> implements IDataSet {
    private List<T> mValues;
    private int[] mColors = {0xFF8CEAFF};

    /**
     * The label is dropped in this stub; MPAndroidChart keeps it for the legend.
     */
    public DataSet(List<T> values, String label) {
        mValues = values == null ? new ArrayList<>() : values;
    }

    public void setValues(List<T> values) {
        mValues = values;
    }

    public T getEntryForIndex(int index) {
        return mValues.get(index);
    }

    @Override
    public int getEntryCount() {
        return mValues.size();
    }

    public void setColors(int[] colors) {
        mColors = colors;
    }

    public int getColor(int index) {
        return mColors[index % mColors.length];
    }

    public void setValueTextColor(int color) {
    }

    public void setDrawIcons(boolean enabled) {
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
    }
}
