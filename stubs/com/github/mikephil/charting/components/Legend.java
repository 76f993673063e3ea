// Stand-in for MPAndroidChart (a chart renderer, not served by any registry): keeps what the
// energy screen hands it; CombinedChart draws it plainly.
package com.github.mikephil.charting.components;

public class Legend {
    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }
    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }
    public enum LegendOrientation { HORIZONTAL, VERTICAL }
    public enum LegendDirection { LEFT_TO_RIGHT, RIGHT_TO_LEFT }

    private LegendVerticalAlignment mVerticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendHorizontalAlignment mHorizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendOrientation mOrientation = LegendOrientation.HORIZONTAL;
    private LegendDirection mDirection = LegendDirection.LEFT_TO_RIGHT;
    private boolean mDrawInside;
    private float mFormSize = 8f;
    private float mFormToTextSpace = 5f;
    private float mXEntrySpace = 6f;

    public void setVerticalAlignment(LegendVerticalAlignment value) { mVerticalAlignment = value; }
    public void setHorizontalAlignment(LegendHorizontalAlignment value) { mHorizontalAlignment = value; }
    public void setOrientation(LegendOrientation value) { mOrientation = value; }
    public void setDirection(LegendDirection value) { mDirection = value; }
    public void setDrawInside(boolean value) { mDrawInside = value; }
    public void setFormSize(float value) { mFormSize = value; }
    public void setFormToTextSpace(float value) { mFormToTextSpace = value; }
    public void setXEntrySpace(float value) { mXEntrySpace = value; }
}
