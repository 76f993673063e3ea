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

import com.daldarel.ngh.keystone.R;

/****************************************************************
 * A piece of code that encapsulates all the visual elements
 * of a single device button.
 ****************************************************************/
public class DeviceButton extends ConstraintLayout {
    private final static boolean DEBUG = true;
    final static String TAG = "DeviceButton";
    private ImageView mDisabledImage;
    private LinearLayout mBackgroundLayout;
    private TextView mTitle;
    private TextView mPowerVoltage;
    private TextView mRemainingTime;
    private TextView mSoc;
    private ImageView mBattImage;
    Drawable disabledDrawableDark;
    Drawable disabledDrawableNight;



    /**
     * Created from code: onFinishInflate is not called on this path, so the child view fields stay
     * null until something inflates the layout, and every setter here would throw.
     */
    public DeviceButton(@NonNull Context context) {
        super(context);
    }

    /**
     * Created from XML, where onFinishInflate follows and fills the child view fields.
     */
    public DeviceButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DeviceButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onFinishInflate() {
        // The child layout is inflated here and not in the constructors, so the children are added
        // after the XML children of this view have been attached.
        super.onFinishInflate();

        // Load the layout
        LayoutInflater.from(getContext()).inflate(R.layout.device_button, this);

        // Get existing elements for reference.
        mBackgroundLayout = findViewById(R.id.device_button_background_layout);
        mTitle = findViewById(R.id.device_button_title);
        mPowerVoltage = findViewById(R.id.device_button_power_voltage);
        mRemainingTime = findViewById(R.id.device_button_remaining_time);
        // The SOC text sits in the view whose id ends in v5v_title, and the battery image in the
        // one ending in v5v_image.
        mSoc = findViewById(R.id.device_button_v5v_title);
        mBattImage = findViewById(R.id.device_button_v5v_image);
        mDisabledImage = findViewById(R.id.device_button_disabled_image);

        if (DEBUG) Log.i(TAG, "onFinishInflate");
    }

    /**
     * Must run after onFinishInflate. The disabled drawables are kept for applyTheme, so call this
     * before any setBackground method or the disabled image is cleared to null. A null theme
     * throws.
     */
    public void initialize(String title,
                           String powerVoltage,
                           String remainingTime,
                           String soc,
                           Drawable disabledDrawableDark,
                           Drawable disabledDrawableNight,
                           String theme) {
        this.disabledDrawableDark = disabledDrawableDark;
        this.disabledDrawableNight = disabledDrawableNight;


        setTitle(title);
        setPowerVoltage(powerVoltage);
        setRemainingTime(remainingTime);
        // setRemainingTime runs first and parses its text, so a non-numeric remaining time throws
        // here before the SOC and images are set.
        setSoc(soc);
        // "BRIGHT" matches exactly and is case-sensitive; every other value falls to the dark
        // drawables.
        if(theme.equals("BRIGHT"))
        {
            mDisabledImage.setImageDrawable(disabledDrawableNight);
            // The battery image gets the same disabled drawable, so it only shows a battery once
            // setBattDrawable is called.
            mBattImage.setImageDrawable(disabledDrawableNight);
        }
        else
        {
            mDisabledImage.setImageDrawable(disabledDrawableDark);
            mBattImage.setImageDrawable(disabledDrawableDark);
        }

    }

    ////////////////////////////////////////////////////////////////
    // SET TITLE, POWER VOLTAGE, REMAINING TIME, AND V5V SOC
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
        // A null title collapses the view (GONE) so it takes no room, and then setText clears any
        // old text.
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
     * Set the Power Voltage. Must add "V" units.
     * @param voltage  The voltage to print in the button.
     ********************************************************/
    public void setPowerVoltage(String voltage)
    {
        // On null the old text is kept, hidden; getPowerVoltage still returns it. A set value
        // includes the unit, so 12 reads back as "12 V".
        if(voltage == null) {
            mPowerVoltage.setVisibility(GONE);
        } else {
            mPowerVoltage.setVisibility(VISIBLE);
            mPowerVoltage.setText(voltage + " V");
        }
    }

    /********************************************************
     * Set the Power Wattage. Must add "W" units.
     * @param wattage  The wattage to print in the button.
     ********************************************************/
    public void setPowerWattage(String wattage)
    {
        // Shares the voltage text view, so the last call to either setter wins. 30 shows as "30
        // W".
        if(wattage == null) {
            mPowerVoltage.setVisibility(GONE);
        } else {
            mPowerVoltage.setVisibility(VISIBLE);
            mPowerVoltage.setText(wattage + " W");
        }
    }

    /********************************************************
     * Get the remaining time
     * @return The string of remaining time.
     ********************************************************/
    public String getRemainingTime() { return mRemainingTime.getText().toString(); }

    /********************************************************
     * Set the Remaining time,
     * Takes an integer in minutes as a string
     * @param minutesText  The remaining time to print in the button,
     *                     In minutes 0-INF
     ********************************************************/
    public void setRemainingTime(String minutesText)
    {
        // INVISIBLE keeps the space in the layout, unlike the title and voltage, which collapse.
        // The old text stays.
        if(minutesText == null) {
            mRemainingTime.setVisibility(INVISIBLE);
            return;
        }
        mRemainingTime.setVisibility(VISIBLE);
        // Text that is not a whole number throws NumberFormatException. A negative value gives
        // negative hours and minutes, because / and % truncate toward zero.
        int minutes = Integer.parseInt(minutesText);
        int hours = minutes / 60;
        minutes = minutes % 60;
        // From 100 hours the minutes are dropped: 6000 shows "100 Hours ", while 125 shows "2
        // Hours 5 mins".
        if(hours > 99) {
            mRemainingTime.setText(hours + " Hours ");
        } else {
            mRemainingTime.setText(hours + " Hours " + minutes + " mins");
        }
    }

    /********************************************************
     * Get the SOC
     * @return The string of SOC.
     ********************************************************/
    public String getSoc() { return mSoc.getText().toString(); }

    /********************************************************
     * Set the SOC,
     * Takes a percentage as a string
     * @param soc    The state of charge to print in the button.
     ********************************************************/
    public void setSoc(String soc)
    {
        // Hidden with its space kept. The value is shown as given plus "%", so "80" shows "80%".
        if(soc == null) {
            mSoc.setVisibility(INVISIBLE);
            return;
        }
        mSoc.setVisibility(VISIBLE);
        mSoc.setText(soc + "%");
    }
    //////////////////////////////////////////////////////
    // Image stuff (batt or battery, gone if not valid)
    //////////////////////////////////////////////////////
    /********************************************************
     * Get the Batt image
     * @return The Drawable
     ********************************************************/
    public Drawable getBattDrawable() { return mBattImage.getDrawable(); }

    /********************************************************
     * Set the image in the center and hide the disabled image.
     * A null image hides the batt image.
     * @param d The image to print in.
     ********************************************************/
    public void setBattDrawable(Drawable d)
    {
        // A null drawable hides only the battery image; the disabled image keeps its state.
        if(d == null) {
            mBattImage.setVisibility(GONE);
        } else {
            // A real image replaces the disabled marker, which keeps its space (INVISIBLE).
            mDisabledImage.setVisibility(INVISIBLE);
            mBattImage.setVisibility(VISIBLE);
            mBattImage.setImageDrawable(d);
        }
    }
    //////////////////////////////////////////////////////////////
    // Special (disabled device, error, primary, not primary)
    /////////////////////////////////////////////////////////////

    //Set Button Disabled

    public void setButtonDisabled(String theme) {
        // Hides every reading. setBackground methods do not make them visible again; the setters
        // do.
        mPowerVoltage.setVisibility(GONE);
        mRemainingTime.setVisibility(GONE);
        mSoc.setVisibility(GONE);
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
        // applyTheme sets the text color and the disabled image first, then the background is
        // picked for the same theme.
        applyTheme(theme);

        if(theme.equals("BRIGHT")) {
            mBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.bouton_bg_error_night));
        } else {
            mBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.bouton_bg_error));
        }
    }

    /********************************************************
     * setter for ThemeSpecific and error background
     * Takes which theme is found for the background and font colors
     * @param theme  theme is Dark or bright
     * @param powering selects the powering error background
     ********************************************************/
    public void setBackgroundError(String theme, boolean powering){
        // powering picks the powering error background. Without it this does the same as the
        // one-argument form.
        applyTheme(theme);

        if(powering) {
            if(theme.equals("BRIGHT")) {
                mBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.bouton_bg_error_powering_night));
            } else {
                mBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.bouton_bg_error_powering));
            }
        } else {
            if(theme.equals("BRIGHT")) {
                mBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.bouton_bg_error_night));
            } else {
                mBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.bouton_bg_error));
            }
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
     * setter for theme of text color
     * Takes what theme is set whether normal or bright
     * @param theme  The bright theme paints the text green, any other
     *               theme paints it white; the disabled image follows
     *               the theme.
     ********************************************************/
    public void applyTheme(String theme){

        // The bright theme takes the drawables named night. A null theme throws.
        if (theme.equals("BRIGHT")) {
            setTextColor(R.color.green);

            // If initialize has not run yet, these fields are null and the disabled image is
            // cleared.
            mDisabledImage.setImageDrawable(disabledDrawableNight);

        } else {
            setTextColor(R.color.white);

            mDisabledImage.setImageDrawable(disabledDrawableDark);
        }

    }
    /********************************************************
     * setter for color of text
     * @param color  The text color to paint elements in the buttons.
     *               Title, power voltage, remaining time and SOC.
     ********************************************************/
    public void setTextColor(int color) {
        // color is a color resource id, such as R.color.green, not an ARGB value.
        mTitle.setTextColor(getResources().getColor(color));
        mPowerVoltage.setTextColor(getResources().getColor(color));
        mRemainingTime.setTextColor(getResources().getColor(color));
        mSoc.setTextColor(getResources().getColor(color));
    }
}
