/*
 * Custom ConstraintLayout that inflates a device tile showing a title, a wattage label with a
 * seven-level power bar image, and battery and 5 V status icons, or a disabled image in their
 * place. onFinishInflate must run first: it binds the child views and loads the status icons,
 * while the power bar images are only loaded by applyTheme. initialize fills the tile, and each
 * background setter calls applyTheme, which reloads the power images for the mode and repaints the
 * bar from the stored power value. Every mode-dependent method treats the string "BRIGHT" as the
 * night resources and any other value as the dark ones, and a null string throws
 * NullPointerException.
 */
package com.daldarel.ngh.keystone.FirstLayer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.daldarel.ngh.keystone.Logs.Logger;
import com.daldarel.ngh.keystone.R;

public class DeviceButtonPan extends ConstraintLayout {

    /**
     * When true, onFinishInflate writes an info line to the Android log.
     */
    private static final boolean DEBUG = true;
    static final String TAG = "DeviceButtonPan";
    private ImageView mProgress;
    private ImageView mBattImage;
    private ImageView m5vImage;
    private ImageView mDisabledImage;
    private TextView mPowerVoltage;
    private TextView mBattTitle;
    private TextView m5vTitle;
    private TextView mTitle;
    private LinearLayout mBackgroundLayout;
    /**
     * Power bar images for levels 0 to 6, which stay null until applyTheme loads the set for the
     * current mode.
     */
    private Drawable power_0;
    private Drawable power_1;
    private Drawable power_2;
    private Drawable power_3;
    private Drawable power_4;
    private Drawable power_5;
    private Drawable power_6;
    /**
     * Disabled images handed in by initialize; initialize and applyTheme choose between them by
     * mode.
     */
    Drawable disabledDrawableNight;
    Drawable disabledDrawableDark;
    /**
     * Last wattage parsed by the String setPowerWattage, which applyTheme repaints the bar from;
     * it starts at 0 and the float overload never changes it.
     */
    float power = 0;

    private Drawable pan_on;
    private Drawable pan_off;
    private Drawable pan_error;
    private Drawable pan_on_5v;
    private Drawable pan_off_5v;
    private Drawable pan_error_5v;

    public DeviceButtonPan(Context context) {
        super(context);
    }

    public DeviceButtonPan(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DeviceButtonPan(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflating with this as root attaches the layout's children to the tile, so every
        // findViewById below resolves within it.
        LayoutInflater.from(getContext()).inflate(R.layout.device_button_pan, this);

        mBackgroundLayout = findViewById(R.id.device_button_background_layout);
        mTitle = findViewById(R.id.device_button_title);
        mBattTitle = findViewById(R.id.device_button_vbatt_title);
        m5vTitle = findViewById(R.id.device_button_v5v_title);
        mBattImage = findViewById(R.id.device_button_vbatt_image);
        m5vImage = findViewById(R.id.device_button_v5v_image);
        mPowerVoltage = findViewById(R.id.device_button_power_voltage);
        mProgress = findViewById(R.id.device_button_power_progress);
        mDisabledImage = findViewById(R.id.device_button_disabled_image);

        pan_on = ResourcesCompat.getDrawable(getResources(), R.drawable.pan_status_on, null);
        pan_off = ResourcesCompat.getDrawable(getResources(), R.drawable.pan_status_off, null);
        pan_error = ResourcesCompat.getDrawable(getResources(), R.drawable.pan_status_error, null);

        pan_on_5v = ResourcesCompat.getDrawable(getResources(), R.drawable.pan_5v_status_on, null);
        pan_off_5v = ResourcesCompat.getDrawable(getResources(), R.drawable.pan_5v_status_off, null);
        pan_error_5v = ResourcesCompat.getDrawable(getResources(), R.drawable.pan_5v_status_error, null);

        if (DEBUG) Log.i(TAG, "onFinishInflate");
    }

    /**
     * Requires onFinishInflate to have run and nightMode to be non-null. The vbatt and v5v flags
     * only pick between the on and off icons, so the error icons loaded in onFinishInflate are not
     * used here. Because setBattDrawable always gets a non-null icon here, the disabled image ends
     * up INVISIBLE after this call.
     */
    public void initialize(String title, String wattage, boolean vbatt, boolean v5v, Drawable disabledDrawableDark, Drawable disabledDrawableNight, String nightMode) {
        Logger.getInstance().logDebug(TAG, TAG + ".initilize(): title = " + title + ", vbatt = " + vbatt + ", 5v = " + v5v);
        this.disabledDrawableDark = disabledDrawableDark;
        this.disabledDrawableNight = disabledDrawableNight;
        setTitle(title);
        // Uses the power_N fields, so if applyTheme has not run yet the bar gets a null image.
        setPowerWattage(wattage);
        if (vbatt) setBattDrawable(pan_on);
        else setBattDrawable(pan_off);

        if (v5v) set5vDrawable(pan_on_5v);
        else set5vDrawable(pan_off_5v);

        if (nightMode.equals("BRIGHT")) mDisabledImage.setImageDrawable(this.disabledDrawableNight);
        else mDisabledImage.setImageDrawable(this.disabledDrawableDark);
    }


    public String getTitle() {
        return mTitle.getText().toString();
    }

    /**
     * A null title hides the view with GONE, so it takes no space, and TextView then shows empty
     * text.
     */
    public void setTitle(String text) {
        if (text == null) mTitle.setVisibility(GONE);
        else mTitle.setVisibility(VISIBLE);
        mTitle.setText(text);
    }

    public String getPowerVoltage() {
        return mPowerVoltage.getText().toString();
    }

    /**
     * The label gets its " W" suffix before parsing, so non-numeric text still updates the label
     * and then throws NumberFormatException from Float.parseFloat, leaving power unchanged.
     */
    public void setPowerWattage(String text) {
        if (text == null) {
            mPowerVoltage.setVisibility(GONE);
            mProgress.setVisibility(GONE);
        } else {
            mPowerVoltage.setVisibility(VISIBLE);
            mProgress.setVisibility(VISIBLE);
            mPowerVoltage.setText(text + " W");
            float wattage = Float.parseFloat(text);
            // At or below 0 gives level 0, under 3 level 1, up to 15 level 2, up to 30 level 3, up
            // to 45 level 4, up to 60 level 5, and anything higher level 6. For example 20 passes
            // the 15 test and stops at power_3, and exactly 3 lands on power_2 because the second
            // test is strict.
            if (wattage <= 0) mProgress.setImageDrawable(power_0);
            else if (wattage < 3) mProgress.setImageDrawable(power_1);
            else if (wattage <= 15) mProgress.setImageDrawable(power_2);
            else if (wattage <= 30) mProgress.setImageDrawable(power_3);
            else if (wattage <= 45) mProgress.setImageDrawable(power_4);
            else if (wattage <= 60) mProgress.setImageDrawable(power_5);
            else mProgress.setImageDrawable(power_6);
            // Stored so applyTheme can redraw the same level after swapping image sets.
            power = wattage;
        }
    }

    /**
     * Uses the same bands as the String overload but changes neither visibility, label nor stored
     * power; applyTheme calls it to repaint only the image.
     */
    public void setPowerWattage(float wattage) {
        if (wattage <= 0) mProgress.setImageDrawable(power_0);
        else if (wattage < 3) mProgress.setImageDrawable(power_1);
        else if (wattage <= 15) mProgress.setImageDrawable(power_2);
        else if (wattage <= 30) mProgress.setImageDrawable(power_3);
        else if (wattage <= 45) mProgress.setImageDrawable(power_4);
        else if (wattage <= 60) mProgress.setImageDrawable(power_5);
        else mProgress.setImageDrawable(power_6);
    }

    public Drawable getBattDrawable() {
        return mBattImage.getDrawable();
    }

    public void setBattDrawable(Drawable drawable) {
        if (drawable == null) {
            mBattTitle.setVisibility(GONE);
            mBattImage.setVisibility(GONE);
        } else {
            // Only this setter hides the disabled image; set5vDrawable leaves it as it is.
            mDisabledImage.setVisibility(INVISIBLE);
            mBattTitle.setVisibility(VISIBLE);
            mBattImage.setVisibility(VISIBLE);
            mBattImage.setImageDrawable(drawable);
        }
    }

    public Drawable get5vDrawable() {
        return m5vImage.getDrawable();
    }

    public void set5vDrawable(Drawable drawable) {
        if (drawable == null) {
            m5vTitle.setVisibility(GONE);
            m5vImage.setVisibility(GONE);
        } else {
            m5vTitle.setVisibility(VISIBLE);
            m5vImage.setVisibility(VISIBLE);
            m5vImage.setImageDrawable(drawable);
        }
    }

    /**
     * Hides every reading and icon, shows the disabled image and swaps in the no-device
     * background. Nothing here restores them, so later setBattDrawable, set5vDrawable or
     * setPowerWattage calls each bring back their own group.
     */
    public void setButtonDisabled(String nightMode) {
        mPowerVoltage.setVisibility(GONE);
        mBattTitle.setVisibility(GONE);
        m5vTitle.setVisibility(GONE);
        mProgress.setVisibility(GONE);
        m5vImage.setVisibility(GONE);
        mBattImage.setVisibility(GONE);
        if (mDisabledImage.getVisibility() != VISIBLE) mDisabledImage.setVisibility(VISIBLE);
        if (nightMode.equals("BRIGHT"))
            mBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.bouton_no_device_bg_night));
        else
            mBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.bouton_no_device_background));
    }

    /**
     * applyTheme runs first so text colours, power images and the disabled image match the mode
     * before the error background replaces the current one.
     */
    public void setBackgroundError(String nightMode) {
        applyTheme(nightMode);
        if (nightMode.equals("BRIGHT")) mBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.bouton_bg_error_night));
        else mBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.bouton_bg_error));
    }

    /**
     * Takes the same steps as setBackgroundPrimary, with the on background for each mode.
     */
    public void setBackgroundNotPrimary(String nightMode) {
        applyTheme(nightMode);
        if (nightMode.equals("BRIGHT")) mBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.bouton_bg_on_night));
        else mBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.bouton_bg_on));
    }

    public void setBackgroundPrimary(String nightMode) {
        applyTheme(nightMode);
        if (nightMode.equals("BRIGHT")) mBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.bouton_bg_on_night));
        else mBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.bouton_bg_on));
    }

    /**
     * Reloads all seven power images for the mode and gives the disabled image the matching
     * drawable stored by initialize, which is null if initialize has not run. The last call,
     * setPowerWattage(power), repaints the bar with the new set.
     */
    public void applyTheme(String nightMode) {
        if (nightMode.equals("BRIGHT")) {
            setTextColor(R.color.green);
            power_0 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_0_night, null);
            power_1 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_1_night, null);
            power_2 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_2_night, null);
            power_3 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_3_night, null);
            power_4 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_4_night, null);
            power_5 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_5_night, null);
            power_6 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_6_night, null);

            mDisabledImage.setImageDrawable(this.disabledDrawableNight);
        } else {
            setTextColor(R.color.white);
            power_0 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_0, null);
            power_1 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_1, null);
            power_2 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_2, null);
            power_3 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_3, null);
            power_4 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_4, null);
            power_5 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_5, null);
            power_6 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_6, null);

            mDisabledImage.setImageDrawable(this.disabledDrawableDark);
        }
        setPowerWattage(power);
    }

    /**
     * Takes a color resource id, not an ARGB value, and resolves it for each view, colouring the
     * title, the wattage label and both status titles.
     */
    public void setTextColor(int color) {
        mTitle.setTextColor(getResources().getColor(color));
        mPowerVoltage.setTextColor(getResources().getColor(color));
        mBattTitle.setTextColor(getResources().getColor(color));
        m5vTitle.setTextColor(getResources().getColor(color));
    }

}
