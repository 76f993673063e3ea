/*
 * Custom ConstraintLayout drawing a six-segment power meter from the step1 to step6 cards of its
 * inflated layout. setProgress maps a wattage to a number of lit segments and colours each one, so
 * onFinishInflate must have run before it is called.
 */
package com.daldarel.ngh.keystone.FirstLayer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.daldarel.ngh.keystone.R;
import com.google.android.material.card.MaterialCardView;

public class PowerProgressBar extends ConstraintLayout {

    private static final boolean DEBUG = true;
    static final String TAG = "PowerProgressBar";
    private MaterialCardView step1;
    private MaterialCardView step2;
    private MaterialCardView step3;
    private MaterialCardView step4;
    private MaterialCardView step5;
    private MaterialCardView step6;

    public PowerProgressBar(Context context) {
        super(context);
    }

    public PowerProgressBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public PowerProgressBar(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater.from(getContext()).inflate(R.layout.power_progress_bar, this);

        step1 = findViewById(R.id.step1);
        step2 = findViewById(R.id.step2);
        step3 = findViewById(R.id.step3);
        step4 = findViewById(R.id.step4);
        step5 = findViewById(R.id.step5);
        step6 = findViewById(R.id.step6);

        if (DEBUG) Log.i(TAG, "onFinishInflate");
    }

    public void setProgress(float wattage) {
        // Gathers the six cards in order so that segment i sits at index i - 1.
        MaterialCardView[] steps = new MaterialCardView[6];
        steps[0] = step1;
        steps[1] = step2;
        steps[2] = step3;
        steps[3] = step4;
        steps[4] = step5;
        steps[5] = step6;

        int intWattage = 0;

        // Uses the same bands as the device tile's power bar: for example 40 W is above 30 but not
        // above 45, which gives 4 lit segments.
        if (wattage <= 0) intWattage = 0;
        else if (wattage < 3) intWattage = 1;
        else if (wattage <= 15) intWattage = 2;
        else if (wattage <= 30) intWattage = 3;
        else if (wattage <= 45) intWattage = 4;
        else if (wattage <= 60) intWattage = 5;
        else intWattage = 6;

        // Lit segments 1 and 2 turn green, 3 and 4 yellow, and 5 and 6 red. Every unlit segment is
        // set transparent, so a lower reading clears segments lit by an earlier call; with 4,
        // segments 5 and 6 are cleared.
        for (int i = 1; i < 7; i++) {
            if (i <= intWattage) {
                if (i < 3) steps[i - 1].setBackgroundColor(getResources().getColor(R.color.green));
                else if (i < 5) steps[i - 1].setBackgroundColor(getResources().getColor(R.color.yellow));
                else steps[i - 1].setBackgroundColor(getResources().getColor(R.color.red));
            } else {
                steps[i - 1].setBackgroundColor(getResources().getColor(R.color.transparent));
            }
        }
    }

}
