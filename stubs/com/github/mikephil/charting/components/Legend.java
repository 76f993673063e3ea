// Stand-in for MPAndroidChart (a chart renderer, not served by any registry): takes what the
// energy screen hands it; CombinedChart draws it plainly.
package com.github.mikephil.charting.components;

public class Legend {
    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }
    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }
    public enum LegendOrientation { HORIZONTAL, VERTICAL }
    public enum LegendDirection { LEFT_TO_RIGHT, RIGHT_TO_LEFT }

    /**
     * All these setters are ignored here, unlike MPAndroidChart.
     */
    public void setVerticalAlignment(LegendVerticalAlignment value) { }
    public void setHorizontalAlignment(LegendHorizontalAlignment value) { }
    public void setOrientation(LegendOrientation value) { }
    public void setDirection(LegendDirection value) { }
    public void setDrawInside(boolean value) { }
    public void setFormSize(float value) { }
    public void setFormToTextSpace(float value) { }
    public void setXEntrySpace(float value) { }
}
