// Stand-in for MPAndroidChart (a chart renderer, not served by any registry): takes what the
// energy screen hands it; CombinedChart draws it plainly.
package com.github.mikephil.charting.interfaces.datasets;

public interface IDataSet {
    int getEntryCount();
}
