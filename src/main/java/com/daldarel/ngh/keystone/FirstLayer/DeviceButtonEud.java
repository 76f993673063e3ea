package com.daldarel.ngh.keystone.FirstLayer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.daldarel.ngh.keystone.Logs.Logger;
import com.daldarel.ngh.keystone.R;

/****************************************************************
 * A piece of code that encapsulates all the visual elements
 * of a single device button.
 ****************************************************************/
public class DeviceButtonEud extends ConstraintLayout {
    private final static boolean DEBUG = true;
    final static String TAG = "DeviceButtonPan";
    private ImageView mDisabledImage;
    private LinearLayout mBackgroundLayout;
    private TextView mTitle;
    private ImageView mBattImage;
    private ImageView mProgress;
    private TextView mPowerVoltage;
    private Drawable power_0;
    private Drawable power_1;
    private Drawable power_2;
    private Drawable power_3;
    private Drawable power_4;
    private Drawable power_5;
    private Drawable power_6;
    float power = 0.0f;
    Drawable disabledDrawableDark;
    Drawable disabledDrawableNight;
    Drawable chargingDrawableDark;
    Drawable chargingDrawableNight;



    /**
     * Built in code, onFinishInflate does not run, so the views and power bars stay null.
     */
    public DeviceButtonEud(@NonNull Context context) {
        super(context);
    }

    public DeviceButtonEud(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DeviceButtonEud(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onFinishInflate() {
        // Inflated here so the child views can be looked up; all fields below depend on it.
        super.onFinishInflate();

        // Load the layout
        LayoutInflater.from(getContext()).inflate(R.layout.device_button_eud, this);

        // Get existing elements for reference.
        mBackgroundLayout = findViewById(R.id.device_button_background_layout);
        mTitle = findViewById(R.id.device_button_title);
        mBattImage = findViewById(R.id.device_button_vbatt_image);
        mPowerVoltage = findViewById(R.id.device_button_power_voltage);
        mProgress = findViewById(R.id.device_button_power_progress);
        mDisabledImage = findViewById(R.id.device_button_disabled_image);

        if (DEBUG) Log.i(TAG, "onFinishInflate");
    }

    /**
     * Call after onFinishInflate. The power bar drawables are only loaded by applyTheme, so until
     * then setPowerWattage puts a null image in the progress view.
     */
    public void initialize(String title,
                           String powerVoltage,
                           boolean show,
                           Drawable disabledDrawableDark,
                           Drawable disabledDrawableNight,
                           Drawable chargingDrawableDark,
                           Drawable chargingDrawableNight,
                           String theme) {
        // The misspelt method name in this message is kept as it stands in the log text.
        Logger.getInstance().logDebug(TAG, "DeviceButtonEud.initilize(): title = " + title + ", show = " + show);

        this.disabledDrawableDark = disabledDrawableDark;
        this.disabledDrawableNight = disabledDrawableNight;
        this.chargingDrawableDark = chargingDrawableDark;
        this.chargingDrawableNight = chargingDrawableNight;

        setTitle(title);
        // The text in powerVoltage is shown with a "W" unit and must parse as a float, or it
        // throws.
        setPowerWattage(powerVoltage);
        setBattDrawable(show);
        // Exact, case-sensitive match; any other theme uses the dark drawables. A null theme
        // throws.
        if(theme.equals("BRIGHT"))
        {
            mDisabledImage.setImageDrawable(disabledDrawableNight);
            mBattImage.setImageDrawable(chargingDrawableNight);
        }
        else
        {
            mDisabledImage.setImageDrawable(disabledDrawableDark);
            mBattImage.setImageDrawable(chargingDrawableDark);
        }

    }

    ////////////////////////////////////////////////////////////////
    // SET TITLE VOLTAGE
    ////////////////////////////////////////////////////////////////
    /********************************************************
     * Get the title.
     * @return The Title
     ********************************************************/
    public String getTitle() { return mTitle.getText().toString(); }

    /********************************************************
     * Set the title.
     * @param title  The title to print in the button.
     ********************************************************/
    public void setTitle(String title)
    {
        if(title == null) {
            mTitle.setVisibility(GONE);
        } else {
            mTitle.setVisibility(VISIBLE);
        }
        mTitle.setText(title);
    }

    /********************************************************
     * Get the power voltage.
     * @return The power voltage
     ********************************************************/
    public String getPowerVoltage() { return mPowerVoltage.getText().toString(); }

    /********************************************************
     * Set the Power Wattage. Must add "W" units.
     * @param wattage  The wattage to print in the button.
     ********************************************************/
    public void setPowerWattage(String wattage)
    {
        if(wattage == null) {
            // On null the stored power is kept, so a later theme change redraws the last bar while
            // it stays hidden.
            mPowerVoltage.setVisibility(GONE);
            mProgress.setVisibility(GONE);
        } else {
            mPowerVoltage.setVisibility(VISIBLE);
            mProgress.setVisibility(VISIBLE);
            mPowerVoltage.setText(wattage + " W");
            // Text that does not parse throws NumberFormatException after the text is already set.
            // "NaN" fails every comparison and shows power_6.
            float watt = Float.parseFloat(wattage);
            // Remembered so a theme change redraws the same power bar
            power = watt;
            // Bands: 0 or below gives bar 0; under 3 gives bar 1; up to 15 gives bar 2; up to 30
            // gives bar 3; up to 45 gives bar 4; up to 60 gives bar 5; above 60 gives bar 6. For
            // example, 3.0 gives bar 2 and 60.0 gives bar 5.
            if(watt <= 0.0f) {
                mProgress.setImageDrawable(power_0);
            } else if (watt < 3.0f) {
                mProgress.setImageDrawable(power_1);
            } else if (watt <= 15.0f) {
                mProgress.setImageDrawable(power_2);
            } else if (watt <= 30.0f) {
                mProgress.setImageDrawable(power_3);
            } else if (watt <= 45.0f) {
                mProgress.setImageDrawable(power_4);
            } else if (watt <= 60.0f) {
                mProgress.setImageDrawable(power_5);
            } else {
                mProgress.setImageDrawable(power_6);
            }

        }
    }

    /********************************************************
     * Set the power bar image for the given wattage.
     * @param wattage  The wattage that selects the power bar.
     ********************************************************/
    public void setPowerWattage(float wattage)
    {
        // The same bands as the text form, without the text or the visibility and without updating
        // power. Keep the two in step.
        if(wattage <= 0.0f) {
            mProgress.setImageDrawable(power_0);
        } else if (wattage < 3.0f) {
            mProgress.setImageDrawable(power_1);
        } else if (wattage <= 15.0f) {
            mProgress.setImageDrawable(power_2);
        } else if (wattage <= 30.0f) {
            mProgress.setImageDrawable(power_3);
        } else if (wattage <= 45.0f) {
            mProgress.setImageDrawable(power_4);
        } else if (wattage <= 60.0f) {
            mProgress.setImageDrawable(power_5);
        } else {
            mProgress.setImageDrawable(power_6);
        }
    }

    //////////////////////////////////////////////////////
    // Image stuff (visible/in visible)
    //////////////////////////////////////////////////////

    /********************************************************
     * Show or hide the battery image and hide the disabled image.
     * @param show Determines if it shows the battery icon
     *             in the eud.
     ********************************************************/
    public void setBattDrawable(boolean show)
    {
        if(show) {
            mBattImage.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the battery's space in the layout.
            mBattImage.setVisibility(INVISIBLE);
        }
        // Shown or not, the disabled marker is always hidden.
        mDisabledImage.setVisibility(INVISIBLE);
    }
    //////////////////////////////////////////////////////////////
    // Special (disabled device, error, primary, not primary)
    /////////////////////////////////////////////////////////////

    //Set Button Disabled

    public void setButtonDisabled(String theme) {
        // setBattDrawable or setPowerWattage must run again to bring back what is hidden here.
        mPowerVoltage.setVisibility(GONE);
        mProgress.setVisibility(GONE);
        mBattImage.setVisibility(GONE);
        if(mDisabledImage.getVisibility() != VISIBLE) {
            mDisabledImage.setVisibility(VISIBLE);
        }
        if(theme.equals("BRIGHT")) {
            mBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.bouton_no_device_bg_night));
        } else {
            mBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.bouton_no_device_background));
        }
    }

    //Set error background
    public void setBackgroundError(String theme){
        // applyTheme also reloads the power bars and redraws the progress bar for the stored
        // power.
        applyTheme(theme);

        if(theme.equals("BRIGHT")) {
            mBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.bouton_bg_error_night));
        } else {
            mBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.bouton_bg_error));
        }
    }

    /********************************************************
     * setter for ThemeSpecific and not primary not powering
     * Takes which theme is found for the background and font colors
     * @param theme  theme depending on if theme is Dark or bright
     ********************************************************/

    public void setBackgroundNotPrimary(String theme){
        applyTheme(theme);

        if (theme.equals("BRIGHT")) {
            mBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.bouton_bg_on_night));
        } else {
            mBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.bouton_bg_on));
        }
    }
    /********************************************************
     * setter for ThemeSpecific and primary powering
     * Takes which theme is found for the background and font colors
     * @param theme  theme depending on if theme is Dark or bright
     ********************************************************/
    public void setBackgroundPrimary(String theme){

        applyTheme(theme);

        if(theme.equals("BRIGHT")) {
            mBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.bouton_bg_on_powering_night));
        } else {
            mBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.bouton_bg_on_powering));
        }
    }

    //////////////////////////////////////////////////////////////
    // Special (The text color)
    /////////////////////////////////////////////////////////////

    /********************************************************
     * setter for theme of text color and images
     * Takes what theme is set whether normal or bright
     * @param theme  The bright theme paints the text green, any other
     *               theme paints it white; the power bars, disabled
     *               and charging images follow the theme.
     ********************************************************/
    public void applyTheme(String theme){

        // The bright theme loads the night variants. Each call reloads the drawables fresh from
        // resources.
        if (theme.equals("BRIGHT")) {
            setTextColor(R.color.green);
            power_0 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_0_night, null);
            power_1 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_1_night, null);
            power_2 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_2_night, null);
            power_3 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_3_night, null);
            power_4 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_4_night, null);
            power_5 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_5_night, null);
            power_6 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_6_night, null);

            mDisabledImage.setImageDrawable(disabledDrawableNight);
            // Charging drawables still null before initialize clear the battery image.
            mBattImage.setImageDrawable(chargingDrawableNight);

        } else {
            setTextColor(R.color.white);
            power_0 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_0, null);
            power_1 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_1, null);
            power_2 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_2, null);
            power_3 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_3, null);
            power_4 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_4, null);
            power_5 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_5, null);
            power_6 = ResourcesCompat.getDrawable(getResources(), R.drawable.power_bar_6, null);
            mDisabledImage.setImageDrawable(disabledDrawableDark);
            mBattImage.setImageDrawable(chargingDrawableDark);
        }

        // Redraws the bar with the new theme's drawables. power stays at 0.0 until a wattage
        // string is set, which gives bar 0.
        setPowerWattage(power);
    }
    /********************************************************
     * setter for color of text
     * @param color  The text color to paint elements in the buttons.
     *               Title and power voltage.
     ********************************************************/
    public void setTextColor(int color) {
        // color is a color resource id, resolved here to a color.
        mTitle.setTextColor(getResources().getColor(color));
        mPowerVoltage.setTextColor(getResources().getColor(color));
    }
}
