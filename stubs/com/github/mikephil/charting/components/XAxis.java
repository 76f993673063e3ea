// Stand-in for MPAndroidChart (a chart renderer, not served by any registry): takes what the
// energy screen hands it; CombinedChart draws it plainly.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM }

    /**
     * Ignored here, unlike MPAndroidChart.
     */
    public void setPosition(XAxisPosition position) {
    }

    public void setLabelRotationAngle(float angle) {
    }
}
