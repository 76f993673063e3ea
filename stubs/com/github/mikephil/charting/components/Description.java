// Stand-in for MPAndroidChart (a chart renderer, not served by any registry): keeps what the
// energy screen hands it; CombinedChart draws it plainly.
package com.github.mikephil.charting.components;

public class Description {
    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
