/*
 * Shows one hub device in a compound view and lets the user act on it: battery and bus readings,
 * state of charge, remaining time, error code, primary power source, alert threshold and output
 * switches. onFinishInflate inflates the content and wires the listeners. initialize must run
 * next, since updateUI dereferences mNGHApi and mTypePrefix; the host then calls updateUI to
 * refresh from mNGHApi.mHub. The threshold field is debounced and checked by
 * validateAlertLevelText before alertLevelChangedAction sends it. mAlertEditionOn is shared
 * between the key listener, the write callbacks and updateUI, and keeps a refresh from overwriting
 * text the user is typing. applyTheme sets textColor, which updateUI later uses for a zero error
 * code.
 */
package com.daldarel.ngh.keystone.SecondLayer;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.daldarel.ngh.keystone.Com.NGHApiService;
import com.daldarel.ngh.keystone.Com.NGHDevice;
import com.daldarel.ngh.keystone.Logs.Logger;
import com.daldarel.ngh.keystone.R;
import com.daldarel.ngh.keystone.Utils;
import com.google.android.material.button.MaterialButton;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The content is inflated in onFinishInflate, which the framework calls only after inflating this
 * view from XML, so the view fields stay null when the view is built in code alone.
 */
public class SecondLayerDevice extends ConstraintLayout {
    /**
     * Type prefixes passed to initialize. updateUI and the source listeners compare mTypePrefix
     * against them with equals, so the exact strings matter. RADIO and BATT get the primary-source
     * controls and alert threshold; EUD and the PAN types get the output switches.
     */
    public static final String DEVICE_TYPE_EUD = "EUD";
    public static final String DEVICE_TYPE_PAN1 = "PAN1";
    public static final String DEVICE_TYPE_PAN2 = "PAN2";
    public static final String DEVICE_TYPE_PAN3 = "PAN3";
    public static final String DEVICE_TYPE_RADIO = "RADIO/BATT";
    public static final String DEVICE_TYPE_BATT = "BATT";
    static final String TAG = "SecondLayerDevice";
    /**
     * When true, initialize and updateUI log each step through Log and Logger.
     */
    private static final boolean DEBUG = true;
    InputMethodManager inputManager;
    /**
     * Set by the first key event in the threshold field and cleared by a write callback. While it
     * is true, updateUI leaves the field text alone so the hub's stored level does not replace
     * what is being typed.
     */
    private boolean mAlertEditionOn;
    /**
     * Stays null until an initialize overload sets it. The listeners check it for null, but
     * updateUI dereferences it directly.
     */
    NGHApiService mNGHApi;
    /**
     * One of the DEVICE_TYPE_* strings; it picks the updateUI branch and the channel that the
     * alert level is sent to.
     */
    private String mTypePrefix;
    private SwitchCompat mPrimarySrcSwitch;
    private MaterialButton mDefaultSrcSwitch;
    private SwitchCompat mBattSwitch;
    private SwitchCompat mBusSwitch;
    private LinearLayout mBattVoltageBlock;
    private TextView mBattVoltage;
    private TextView mBattVoltageTitle;
    private LinearLayout mBattCurrentBlock;
    private TextView mBattCurrent;
    private TextView mBattCurrentTitle;
    private LinearLayout mBusVoltageBlock;
    private TextView mBusVoltage;
    private TextView mBusVoltagetitle;
    private LinearLayout mBusCurrentBlock;
    private TextView mBusCurrent;
    private TextView mBusCurrentTitle;
    private LinearLayout mSocBlock;
    private TextView mSoc;
    private TextView mSocTitle;
    private LinearLayout mRemainingTimeBlock;
    private TextView mRemainingTime;
    private TextView mRemainingTimeTitle;
    private LinearLayout mAlertLayout;
    private EditText mAlertValue;
    private TextView mAlertUnit;
    private TextView mAlertThresholdTitle;
    private LinearLayout mErrorsBlock;
    private TextView mErrors;
    private TextView mErrorsTitle;
    private TextView mDeviceNameTitle;
    private EditText mDeviceNameValue;

    /**
     * Colour for a zero error code. applyTheme sets it to white or green, and updateUI uses it
     * when no error is shown.
     */
    int textColor = Color.WHITE;
    /**
     * Kept so that removeDeviceNameListener can detach the same watcher instance.
     */
    TextWatcher editNamelistener;

    public SecondLayerDevice(Context context) {
        super(context);
    }

    public SecondLayerDevice(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SecondLayerDevice(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Only logs; the layout itself is left to ConstraintLayout.
        Log.i(TAG, "onLayout");
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Inflates with this view as root, which attaches the children here, so the findViewById
        // calls that follow can find them. The lookups must come after this line.
        LayoutInflater.from(this.getContext()).inflate(R.layout.second_layer_device, this);

        mPrimarySrcSwitch = findViewById(R.id.primary_src_switch);
        mDefaultSrcSwitch = findViewById(R.id.default_src_button);
        mBattSwitch = findViewById(R.id.batt_switch);
        mBusSwitch = findViewById(R.id.comm_switch);
        mBattVoltageBlock = findViewById(R.id.vbatt_voltage_block);
        mBattVoltage = findViewById(R.id.vbatt_voltage);
        mBattVoltageTitle = findViewById(R.id.vbatt_voltage_title);
        mBattCurrentBlock = findViewById(R.id.vbatt_current_block);
        mBattCurrent = findViewById(R.id.vbatt_current);
        mBattCurrentTitle = findViewById(R.id.vbatt_current_title);
        mBusVoltageBlock = findViewById(R.id.vbus_voltage_block);
        mBusVoltage = findViewById(R.id.vbus_voltage);
        mBusVoltagetitle = findViewById(R.id.vbus_voltage_title);
        mBusCurrentBlock = findViewById(R.id.vbus_current_block);
        mBusCurrent = findViewById(R.id.vbus_current);
        mBusCurrentTitle = findViewById(R.id.vbus_current_title);
        mSocBlock = findViewById(R.id.soc_percentage_block);
        mSoc = findViewById(R.id.soc_percentage);
        mSocTitle = findViewById(R.id.soc_percentage_title);
        mRemainingTimeBlock = findViewById(R.id.remaining_time_block);
        mRemainingTime = findViewById(R.id.remaining_time);
        mRemainingTimeTitle = findViewById(R.id.remaining_time_title);
        // Editing starts off, so the first updateUI may write the hub's level into the field.
        mAlertEditionOn = false;
        mAlertLayout = findViewById(R.id.alert_threshold);
        mAlertValue = findViewById(R.id.alert_threshold_value);
        mAlertUnit = findViewById(R.id.alert_threshold_unit);
        mAlertThresholdTitle = findViewById(R.id.alert_threshold_title);
        mErrors = findViewById(R.id.error_code_value);
        mErrorsTitle = findViewById(R.id.error_code_title);
        mDeviceNameValue = findViewById(R.id.device_name_value);
        mDeviceNameTitle = findViewById(R.id.device_name_title);

        // Acts only when the switch turns on; turning it off sends nothing. setChecked calls from
        // updateUI also fire this listener. On the RADIO page, source 1 is chosen if the radio
        // battery has a valid vBatt or 5 V, otherwise source 2 if the battery is valid. The BATT
        // page tries the same two sources in the reverse order. If neither is valid, nothing is
        // sent.
        mPrimarySrcSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (mNGHApi != null) {
                    if (mTypePrefix.equals(DEVICE_TYPE_RADIO)) {
                        if (isChecked && (mNGHApi.mHub.getRadioBatt().isvBattValid() || mNGHApi.mHub.getRadioBatt().isV5vValid())) { //radio
                            mNGHApi.setPrimarySource(1, null);
                        } else if (isChecked && mNGHApi.mHub.getBatt().isvBattValid()) { //batt
                            mNGHApi.setPrimarySource(2, null);
                        }
                    } else if (mTypePrefix.equals(DEVICE_TYPE_BATT)) {
                        if (isChecked && mNGHApi.mHub.getBatt().isvBattValid()) { //batt
                            mNGHApi.setPrimarySource(2, null);
                        } else if (isChecked && (mNGHApi.mHub.getRadioBatt().isvBattValid() || mNGHApi.mHub.getRadioBatt().isV5vValid())) { //radio
                            mNGHApi.setPrimarySource(1, null);
                        }
                    }
                }

            }
        });

        // Picks a default primary source by a rule cascade. A DC source at 10 V or more, when the
        // other is not DC, wins first (radio, then battery). Next comes any present source at 10 V
        // or more, then any present source, radio first each time; with no source present, 1 is
        // sent. Example: radio type NONE and battery SMART at 9 V fail every rule up to "battery
        // type not NONE", so source 2 is sent.
        mDefaultSrcSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNGHApi != null) {
                    if (mNGHApi.mHub.getRadioBatt().getvBattType() == NGHDevice.VBattType.DC &&
                            mNGHApi.mHub.getBatt().getvBattType() != NGHDevice.VBattType.DC &&
                            mNGHApi.mHub.getRadioBatt().getvBattVoltage() >= 10.0) {
                        mNGHApi.setPrimarySource(1, null);
                    } else if (mNGHApi.mHub.getBatt().getvBattType() == NGHDevice.VBattType.DC &&
                            mNGHApi.mHub.getRadioBatt().getvBattType() != NGHDevice.VBattType.DC &&
                            mNGHApi.mHub.getBatt().getvBattVoltage() >= 10.0) {
                        mNGHApi.setPrimarySource(2, null);
                    } else if (mNGHApi.mHub.getRadioBatt().getvBattType() != NGHDevice.VBattType.NONE &&
                            mNGHApi.mHub.getRadioBatt().getvBattVoltage() >= 10.0) {
                        mNGHApi.setPrimarySource(1, null);
                    } else if (mNGHApi.mHub.getBatt().getvBattType() != NGHDevice.VBattType.NONE &&
                            mNGHApi.mHub.getBatt().getvBattVoltage() >= 10.0) {
                        mNGHApi.setPrimarySource(2, null);
                    } else if (mNGHApi.mHub.getRadioBatt().getvBattType() != NGHDevice.VBattType.NONE) {
                        mNGHApi.setPrimarySource(1, null);
                    } else if (mNGHApi.mHub.getBatt().getvBattType() != NGHDevice.VBattType.NONE) {
                        mNGHApi.setPrimarySource(2, null);
                    } else {
                        mNGHApi.setPrimarySource(1, null);
                    }
                }

            }
        });

        // Done sends the threshold at once instead of waiting for the debounce timer. Returning
        // false leaves the action unconsumed, so the framework's default handling still runs.
        mAlertValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    alertLevelChangedAction();
                }
                return false;
            }
        });

        // Debounces sending: each change cancels the pending timer, and a valid value schedules a
        // new one-shot send 1000 ms later. Typing "1" then "2" within a second therefore sends
        // only 12. Text set by initialize or updateUI passes through here as well, so a valid
        // value written from the hub is sent back after the delay.
        mAlertValue.addTextChangedListener(new TextWatcher() {

            Timer timer = new Timer();
            long delay = 1000; //1000 milliseconds

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // A cancelled Timer cannot schedule again, which is why afterTextChanged creates a
                // fresh one.
                timer.cancel();
                timer.purge();
                // Copies the unit label's colour to clear any red left by an earlier invalid
                // value. afterTextChanged runs after this and may colour the field red again.
                mAlertValue.setTextColor(mAlertUnit.getCurrentTextColor());
            }


            @Override
            public void afterTextChanged(Editable arg0) {
                // Invalid text leaves no timer pending, so nothing is sent for it.
                if (!validateAlertLevelText())
                    return;

                // Each valid change gets its own Timer and thread; only the most recent one
                // survives the cancel in onTextChanged.
                timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // The timer's thread ends here; the send reads and colours the
                                // views, so it runs on the UI thread.
                                timer.cancel();
                                // post queues the send on this view's UI thread.
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        alertLevelChangedAction();
                                    }
                                });
                            }
                        },
                        delay
                );


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        // Any key event, down or up, marks the field as being edited and sets the static
        // NGHApiService.PAUSE_FULL_STATUS_COMMAND flag. This class sets that flag but never clears
        // it.
        mAlertValue.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                NGHApiService.PAUSE_FULL_STATUS_COMMAND = true;
                mAlertEditionOn = true;
                return false;
            }
        });

        Log.i(TAG, "onFinishInflate");
    }

    /**
     * Returns false when no API is set, when the field is empty or holds only ".", or when the
     * value is out of range for the unit shown. The range is 1 to 100 for "%" and 10 to 20 for
     * "V", both inclusive. An out-of-range value turns the field red. Any other unit text passes.
     * Example: "25" with unit V is red and returns false; "12.5" with unit V returns true.
     */
    private boolean validateAlertLevelText() {

        if (mNGHApi == null)
            return false;

        String value = mAlertValue.getText().toString();

        // A lone decimal point, as typed before the digits, is no number yet.
        if (value == null || value.isEmpty() || value.equals("."))
            return false;
        // Text that is not a float, such as "1.2.3", makes Float.parseFloat throw
        // NumberFormatException.
        float alertValue = Float.parseFloat(value);

        if (mAlertUnit.getText().toString().equals("%") && ((alertValue < 1) || (alertValue > 100))) {
            mAlertValue.setTextColor(getResources().getColor(R.color.red));
            return false;
        }

        if (mAlertUnit.getText().toString().equals("V") && ((alertValue < 10) || (alertValue > 20))) {
            mAlertValue.setTextColor(getResources().getColor(R.color.red));
            return false;
        }

        return true;
    }

    /**
     * Reads the threshold field and sends it to the hub as the alert level for the radio battery
     * (channel 1) or the battery (channel 2). Both the debounce timer and the keyboard Done action
     * call it, on the UI thread.
     */
    private void alertLevelChangedAction() {

        if (mNGHApi == null)
            return;

        String value = mAlertValue.getText().toString();

        if (value == null || value.isEmpty() || value.equals("."))
            return;
        float alertValue = Float.parseFloat(value);

        // Only one of the two values sent is non-zero: a % threshold goes as the SOC argument with
        // voltage 0, and a V threshold goes as millivolts with SOC 0.
        float alertValueSOC = 0;

        // a percentage threshold is sent as SOC, a voltage threshold as millivolts
        if (mAlertUnit.getText().toString().equals("%")) {
            alertValueSOC = alertValue;
            alertValue = 0;
        }


        // Validation runs again on the field text, so a Done action on an out-of-range value is
        // rejected here and the field turns red.
        if (!validateAlertLevelText())
            return;

        // On the RADIO page, the level is sent only while the radio battery's vBatt or 5 V is the
        // primary source; otherwise nothing is sent and mAlertEditionOn stays true. The BATT page
        // always sends, and other types never do.
        if (mTypePrefix != null && mTypePrefix.equals(DEVICE_TYPE_RADIO)) {
            if (mNGHApi.mHub.getRadioBatt().isvBattPrimary() || mNGHApi.mHub.getRadioBatt().isV5vPrimary()) {
                //set alert level for the batt
                mNGHApi.setBattAlertLevel(1, (int) (alertValue * 10) * 100, (int) alertValueSOC, new NGHApiService.OnWriteResultListener() {
                    @Override
                    public void onResult(boolean success, byte[] data) {
                        // Cleared whatever the success flag, so the next updateUI resyncs the
                        // field with the hub's stored level.
                        mAlertEditionOn = false;
                    }
                });
            }
        } else if (mTypePrefix != null && mTypePrefix.equals(DEVICE_TYPE_BATT)) {
            mNGHApi.setBattAlertLevel(2, (int) (alertValue * 10) * 100, (int) alertValueSOC, new NGHApiService.OnWriteResultListener() {
                @Override
                public void onResult(boolean success, byte[] data) {
                    mAlertEditionOn = false;
                }
            });
        }
    }

    /**
     * Must run after inflation, with a non-null nghApi, because updateUI reads nghApi.mHub.
     * mNGHApi is set before the field is reset to "0", so the text watcher's validation sees the
     * API.
     */
    public void initialize(NGHApiService nghApi, String _typePrefix, String name, InputMethodManager mInputManager) {
        if (DEBUG) Log.i(TAG, "initialize device " + _typePrefix);
        inputManager = mInputManager;
        mTypePrefix = _typePrefix;

        mDeviceNameValue.setText(name);

        mNGHApi = nghApi;
        mAlertEditionOn = false;
        // "0" is below both valid ranges, so the watcher schedules no send for it. The updateUI
        // calls that follow replace it with the hub's level, since editing is off.
        mAlertValue.setText("0");
        // The first refresh ignores the config-change delay. The one after the visibility change
        // respects it and is skipped within 1000 ms of a config change.
        updateUI(false);

        // Only the radio and battery pages can choose the primary source.
        if (_typePrefix.equals(DEVICE_TYPE_RADIO) || _typePrefix.equals(DEVICE_TYPE_BATT)) {
            mPrimarySrcSwitch.setVisibility(View.VISIBLE);
            mDefaultSrcSwitch.setVisibility(View.VISIBLE);
        } else {
            mPrimarySrcSwitch.setVisibility(View.GONE);
            mDefaultSrcSwitch.setVisibility(View.GONE);
        }
        updateUI(true);
    }

    /**
     * Swaps only the API; the type, name and field state set by the full overload stay as they
     * are.
     */
    public void initialize(NGHApiService nghApi) {
        mNGHApi = nghApi;
    }

    public void setBattSwitchListener(View.OnClickListener listener) {
        mBattSwitch.setOnClickListener(listener);
    }

    /**
     * Only sets the checked state; setChecked does not fire the OnClickListener set by
     * setBattSwitchListener, so no command is triggered.
     */
    public void performBattSwitchClick(boolean activate) {
        mBattSwitch.setChecked(activate);
    }

    public void setBusSwitchListener(View.OnClickListener listener) {
        mBusSwitch.setOnClickListener(listener);
    }

    /**
     * Like performBattSwitchClick, this changes the state without firing the bus switch's click
     * listener.
     */
    public void performBusSwitchClick(boolean activate) {
        mBusSwitch.setChecked(activate);
    }

    /**
     * Only the last watcher passed is remembered, so after two calls removeDeviceNameListener
     * detaches the second and the first stays attached.
     */
    public void setDeviceNameListener(TextWatcher listener) {
        editNamelistener = listener;
        mDeviceNameValue.addTextChangedListener(listener);
    }

    public void removeDeviceNameListener() {
        mDeviceNameValue.removeTextChangedListener(editNamelistener);
        editNamelistener = null;
    }

    /**
     * Refreshes only when withDelay is false or Utils.getElapsedTime reports more than 1000 since
     * NGHApiService.LAST_CONFIG_CHANGE_TIME. Example: with withDelay true and 400 elapsed, nothing
     * is updated and a debug line is logged. Every branch also requires mHub.eud to be non-null.
     */
    public void updateUI(boolean withDelay) {
        if (DEBUG) Log.i(TAG, "initialize updateUI " + mTypePrefix);
        if (Utils.getElapsedTime(NGHApiService.LAST_CONFIG_CHANGE_TIME) > 1000 || !withDelay) {
            if (mNGHApi.mHub.eud != null) {
                if (mTypePrefix.equals(DEVICE_TYPE_BATT)) {
                    NGHDevice.BATTDevice device = mNGHApi.mHub.getBatt();
                    // The switch can move the source to the radio battery, so it is enabled only
                    // when that battery has a valid vBatt or 5 V.
                    if (mNGHApi.mHub.getRadioBatt().isvBattValid() || mNGHApi.mHub.getRadioBatt().isV5vValid()) {
                        mPrimarySrcSwitch.setEnabled(true);
                    } else {
                        mPrimarySrcSwitch.setEnabled(false);
                    }

                    // setChecked is called only when the state differs, because each call fires
                    // the primary-source listener.
                    if (device.isvBattPrimary() && !mPrimarySrcSwitch.isChecked()) {
                        mPrimarySrcSwitch.setChecked(true);
                    } else if (!device.isvBattPrimary() && mPrimarySrcSwitch.isChecked()) {
                        mPrimarySrcSwitch.setChecked(false);
                    }
                    mBattSwitch.setVisibility(View.GONE);
                    mBusSwitch.setVisibility(View.GONE);
                    mBusVoltageBlock.setVisibility(View.GONE);
                    mBusCurrentBlock.setVisibility(View.GONE);
                    mBattVoltage.setText(String.valueOf(device.getvBattVoltage()) + " V");
                    mBattCurrent.setText(String.valueOf(device.getvBattCurrent()) + " A");

                    // A SMART battery is alerted on state of charge (%), any other type on voltage
                    // (V). The unit text then drives both validation and how
                    // alertLevelChangedAction encodes the value.
                    String alertUnit = "V";
                    if (device.getvBattType() == NGHDevice.VBattType.SMART) {
                        alertUnit = "%";
                        mSocBlock.setVisibility(View.VISIBLE);
                        mSoc.setText(String.valueOf(device.getSocSmartOnly()) + " %");
                        mRemainingTimeBlock.setVisibility(View.VISIBLE);
                        // Example: 135 minutes shows "2H 15m". From 100 hours on, such as 6000
                        // minutes, only "100H " is shown and the minutes are dropped.
                        int hours = device.getRemainingMinutesSmartOnly() / 60;
                        int minutes = device.getRemainingMinutesSmartOnly() % 60;
                        if (hours > 99) {
                            mRemainingTime.setText(hours + "H ");
                        } else {
                            mRemainingTime.setText(hours + "H " + minutes + "m");
                        }
                    } else {
                        mSocBlock.setVisibility(View.GONE);
                        mRemainingTimeBlock.setVisibility(View.GONE);
                    }

                    mAlertLayout.setVisibility(View.VISIBLE);
                    mAlertUnit.setText(alertUnit);

                    // Empty or "." text counts as "0" so the parsing below can compare it.
                    String alertText = mAlertValue.getText().toString();
                    if (alertText.isEmpty() || alertText.equals(".")) {
                        alertText = "0";
                    }

                    if(DEBUG) Logger.getInstance().logDebug(TAG, "SecondLayerDevice.updateUI()a: 0");

                    if(!mAlertEditionOn){
                        if(DEBUG) Logger.getInstance().logDebug(TAG, "SecondLayerDevice.updateUI()a: 1 " + mAlertValue.getText().toString());

                        // For %, the comparison runs only when the text has no decimal point.
                        // Example: text "30" with a hub level of 40 becomes "40". Text with a
                        // point, such as "12.5" left over from V mode, is kept as it is.
                        if (alertUnit.equals("%") && (alertText.indexOf(".") == -1) && Integer.parseInt(alertText) != device.getAlertLevel()) {
                            if(DEBUG) Logger.getInstance().logDebug(TAG, "SecondLayerDevice.updateUI()a: 2");
                            mAlertValue.setText(String.valueOf(device.getAlertLevel()));
                        } else if (alertUnit.equals("V") && (Float.parseFloat(alertText) * 1000 != device.getAlertLevel())) {
                            if(DEBUG) Logger.getInstance().logDebug(TAG, "SecondLayerDevice.updateUI()a: 3");
                            mAlertValue.setText(String.valueOf((float) device.getAlertLevel()/1000));
                            if(DEBUG) Logger.getInstance().logDebug(TAG, "device.getAlertLevel() " + device.getAlertLevel());
                            if(DEBUG) Logger.getInstance().logDebug(TAG, "string value " + (float) device.getAlertLevel()/1000);
                        }
                    }
                    if(DEBUG) Logger.getInstance().logDebug(TAG, "SecondLayerDevice.updateUI()a: 4 " + mAlertValue.getText().toString());

                    // A code counts as an error only when it is non-zero and more than the
                    // low-battery warning. Otherwise 0 is shown in the theme colour.
                    if (device.getErrorCode() != 0 && device.checkErrorCodeIsNotOnlyLowBatteryWarning()) {
                        mErrorsTitle.setTextColor(Color.RED);
                        mErrors.setTextColor(Color.RED);
                        mErrors.setText(String.valueOf(device.getErrorCode()));
                    } else {
                        mErrorsTitle.setTextColor(textColor);
                        mErrors.setTextColor(textColor);
                        mErrors.setText(String.valueOf(0));
                    }

                } else if (mTypePrefix.equals(DEVICE_TYPE_RADIO)) {
                    NGHDevice.RadioBATTDevice device = mNGHApi.mHub.getRadioBatt();
                    // Here the switch would move the source to the battery, so it is enabled only
                    // when the battery's vBatt is valid.
                    if (mNGHApi.mHub.getBatt().isvBattValid()) {
                        mPrimarySrcSwitch.setEnabled(true);
                    } else {
                        mPrimarySrcSwitch.setEnabled(false);
                    }

                    // The radio battery counts as primary when either its vBatt or its 5 V output
                    // is.
                    if ((device.isvBattPrimary() || device.isV5vPrimary()) && !mPrimarySrcSwitch.isChecked()) {
                        mPrimarySrcSwitch.setChecked(true);
                    } else if (!device.isvBattPrimary() && !device.isV5vPrimary() && mPrimarySrcSwitch.isChecked()) {
                        mPrimarySrcSwitch.setChecked(false);
                    }
                    mBattSwitch.setVisibility(View.GONE);
                    mBusSwitch.setVisibility(View.GONE);
                    mBattVoltage.setText(String.valueOf(device.getvBattVoltage()) + " V");
                    mBattCurrent.setText(String.valueOf(device.getvBattCurrent()) + " A");
                    // With no battery voltage but 5 V present, the bus blocks show the 5 V reading
                    // and the alert threshold is hidden.
                    if (mNGHApi.mHub.getRadioBatt().getvBattVoltage() <= 0 && mNGHApi.mHub.getRadioBatt().getV5vVoltage() > 0) {
                        mBusVoltageBlock.setVisibility(View.VISIBLE);
                        mBusVoltage.setText(String.valueOf(device.getV5vVoltage()) + " V");
                        mBusCurrentBlock.setVisibility(View.VISIBLE);
                        mBusCurrent.setText(String.valueOf(device.getV5vCurrent()) + " A");
                        mAlertLayout.setVisibility(View.GONE);
                    } else {
                        mBusVoltageBlock.setVisibility(View.GONE);
                        mBusCurrentBlock.setVisibility(View.GONE);
                        mAlertLayout.setVisibility(View.VISIBLE);
                    }

                    String alertUnit = "V";
                    if (device.getvBattType() == NGHDevice.VBattType.SMART) {
                        alertUnit = "%";
                        mSocBlock.setVisibility(View.VISIBLE);
                        mSoc.setText(String.valueOf(device.getSocSmartOnly()) + " %");
                        mRemainingTimeBlock.setVisibility(View.VISIBLE);
                        int hours = device.getRemainingMinutesSmartOnly() / 60;
                        int minutes = device.getRemainingMinutesSmartOnly() % 60;
                        if (hours > 99) {
                            mRemainingTime.setText(hours + "H ");
                        } else {
                            mRemainingTime.setText(hours + "H " + minutes + "m");
                        }
                    } else {
                        mSocBlock.setVisibility(View.GONE);
                        mRemainingTimeBlock.setVisibility(View.GONE);
                    }

                    mAlertUnit.setText(alertUnit);

                    String myStringnum = mAlertValue.getText().toString();
                    if (myStringnum == null || myStringnum.isEmpty() || myStringnum.equals(".")) {
                        myStringnum = "0";
                    }

                    if(DEBUG) Logger.getInstance().logDebug(TAG, "SecondLayerDevice.updateUI()a: 0 " );

                    if(!mAlertEditionOn){
                        if(DEBUG) Logger.getInstance().logDebug(TAG, "SecondLayerDevice.updateUI()a: 1 " + mAlertValue.getText().toString());

                        // Same resync rules as the battery branch: the % text is compared only
                        // without a decimal point, and the V level is compared in millivolts.
                        if (alertUnit.equals("%") &&  myStringnum.indexOf(".") == -1 && Integer.parseInt(myStringnum) != device.getAlertLevel()) {
                            if(DEBUG) Logger.getInstance().logDebug(TAG, "SecondLayerDevice.updateUI()a: 2 " + mAlertValue.getText().toString());
                            mAlertValue.setText(String.valueOf(device.getAlertLevel()));
                        } else if (alertUnit.equals("V") && (Float.parseFloat(myStringnum) * 1000 != device.getAlertLevel())) {
                            if(DEBUG) Logger.getInstance().logDebug(TAG, "SecondLayerDevice.updateUI()a: 3 " + mAlertValue.getText().toString());
                            mAlertValue.setText(String.valueOf((float) device.getAlertLevel()/1000));
                            if(DEBUG) Logger.getInstance().logDebug(TAG, "device.getAlertLevel() " + device.getAlertLevel());
                            if(DEBUG) Logger.getInstance().logDebug(TAG, "string value " + (float) device.getAlertLevel()/1000);
                        }
                    }

                    if(DEBUG) Logger.getInstance().logDebug(TAG, "SecondLayerDevice.updateUI()a: 4 " + mAlertValue.getText().toString());

                    // Overwritten just below in both cases, by the code or by 0.
                    mErrors.setText(String.valueOf(device.getErrorCode()));
                    if (device.getErrorCode() != 0  && device.checkErrorCodeIsNotOnlyLowBatteryWarning()) {
                        mErrorsTitle.setTextColor(Color.RED);
                        mErrors.setTextColor(Color.RED);
                        mErrors.setText(String.valueOf(device.getErrorCode()));
                    } else {
                        mErrorsTitle.setTextColor(textColor);
                        mErrors.setTextColor(textColor);
                        mErrors.setText(String.valueOf(0));
                    }
                } else if (mTypePrefix.equals(DEVICE_TYPE_EUD)) {
                    NGHDevice.EUDDevice device = mNGHApi.mHub.eud;

                    // Shows the output switches with the device's enabled state; setChecked does
                    // not fire their click listeners, so a refresh sends nothing.
                    mBattSwitch.setVisibility(View.VISIBLE);
                    mBattSwitch.setChecked(device.isvBattEnabled());

                    mBusSwitch.setVisibility(View.VISIBLE);
                    mBusSwitch.setChecked(device.isV5vEnabled());

                    mBattVoltage.setText(String.valueOf(device.getvBattVoltage()) + " V");
                    mBattCurrent.setText(String.valueOf(device.getvBattCurrent()) + " A");
                    mBusVoltageBlock.setVisibility(View.VISIBLE);
                    mBusVoltage.setText(String.valueOf(device.getV5vVoltage()) + " V");
                    mBusCurrentBlock.setVisibility(View.VISIBLE);
                    mBusCurrent.setText(String.valueOf(device.getV5vCurrent()) + " A");

                    mSocBlock.setVisibility(View.GONE);
                    mRemainingTimeBlock.setVisibility(View.GONE);

                    mAlertLayout.setVisibility(View.GONE);

                    // Unlike the battery pages, any non-zero code turns red here and the raw code
                    // is always shown.
                    mErrors.setText(String.valueOf(device.getErrorCode()));
                    if (device.getErrorCode() != 0) {
                        mErrorsTitle.setTextColor(Color.RED);
                        mErrors.setTextColor(Color.RED);
                    } else {
                        mErrorsTitle.setTextColor(textColor);
                        mErrors.setTextColor(textColor);
                    }
                } else {
                    // Only PAN1, PAN2 and PAN3 select a device. The lines below dereference
                    // device, so other prefixes must not reach this branch.
                    NGHDevice.PANDevice device = null;
                    if (mTypePrefix.equals(DEVICE_TYPE_PAN1)) {
                        device = mNGHApi.mHub.p1;
                    } else if (mTypePrefix.equals(DEVICE_TYPE_PAN2)) {
                        device = mNGHApi.mHub.p2;
                    } else if (mTypePrefix.equals(DEVICE_TYPE_PAN3)) {
                        device = mNGHApi.mHub.p3;
                    }

                    mBattSwitch.setVisibility(View.VISIBLE);
                    mBattSwitch.setChecked(device.isvBattEnabled());

                    mBusSwitch.setVisibility(View.VISIBLE);
                    mBusSwitch.setChecked(device.isV5vEnabled());

                    mBattVoltage.setText(String.valueOf(device.getvBattVoltage()) + " V");
                    mBattCurrent.setText(String.valueOf(device.getvBattCurrent()) + " A");
                    mBusVoltageBlock.setVisibility(View.VISIBLE);
                    mBusVoltage.setText(String.valueOf(device.getV5vVoltage()) + " V");
                    mBusCurrentBlock.setVisibility(View.VISIBLE);
                    mBusCurrent.setText(String.valueOf(device.getV5vCurrent()) + " A");

                    mSocBlock.setVisibility(View.GONE);
                    mRemainingTimeBlock.setVisibility(View.GONE);

                    mAlertLayout.setVisibility(View.GONE);

                    mErrors.setText(String.valueOf(device.getErrorCode()));
                    if (device.getErrorCode() != 0) {
                        mErrorsTitle.setTextColor(Color.RED);
                        mErrors.setTextColor(Color.RED);
                    } else {
                        mErrorsTitle.setTextColor(textColor);
                        mErrors.setTextColor(textColor);
                    }
                }
            }

        } else {
            Logger.getInstance().logDebug(TAG, "SecondLayerDevice.updateUI(): wait action timeout before updating device");
        }

    }

    /**
     * "BRIGHT" applies green text and the night drawables; any other string applies white and the
     * normal drawables. The battery and bus switches always end enabled, while the primary-source
     * switch gets back the state it had before.
     */
    public void applyTheme(String theme) {
        // The primary source switch keeps the enabled state that updateUI gave it.
        boolean primarySrcEnabled = mPrimarySrcSwitch.isEnabled();
        if (theme.equals("BRIGHT")) {
            mPrimarySrcSwitch.setTextColor(getResources().getColor(R.color.green));
            mDefaultSrcSwitch.setTextColor(getResources().getColor(R.color.green));
            mDefaultSrcSwitch.setBackground(getResources().getDrawable(R.drawable.bouton_default_source_bg_night_image));
            mBattSwitch.setTextColor(getResources().getColor(R.color.green));
            mBusSwitch.setTextColor(getResources().getColor(R.color.green));

            mPrimarySrcSwitch.setEnabled(false);
            mPrimarySrcSwitch.setThumbResource(R.drawable.switch_thumb_night);
            mPrimarySrcSwitch.setTrackResource(R.drawable.switch_track_night);
            mPrimarySrcSwitch.setEnabled(primarySrcEnabled);

            mBattSwitch.setEnabled(false);
            mBattSwitch.setThumbResource(R.drawable.switch_thumb_night);
            mBattSwitch.setTrackResource(R.drawable.switch_track_night);
            mBattSwitch.setEnabled(true);

            mBusSwitch.setEnabled(false);
            mBusSwitch.setThumbResource(R.drawable.switch_thumb_night);
            mBusSwitch.setTrackResource(R.drawable.switch_track_night);
            mBusSwitch.setEnabled(true);

            mBattVoltage.setTextColor(getResources().getColor(R.color.green));
            mBattVoltageTitle.setTextColor(getResources().getColor(R.color.green));
            mBattCurrent.setTextColor(getResources().getColor(R.color.green));
            mBattCurrentTitle.setTextColor(getResources().getColor(R.color.green));
            mBusVoltage.setTextColor(getResources().getColor(R.color.green));
            mBusVoltagetitle.setTextColor(getResources().getColor(R.color.green));
            mBusCurrent.setTextColor(getResources().getColor(R.color.green));
            mBusCurrentTitle.setTextColor(getResources().getColor(R.color.green));
            mSoc.setTextColor(getResources().getColor(R.color.green));
            mSocTitle.setTextColor(getResources().getColor(R.color.green));
            mRemainingTime.setTextColor(getResources().getColor(R.color.green));
            mRemainingTimeTitle.setTextColor(getResources().getColor(R.color.green));
            mAlertValue.setTextColor(getResources().getColor(R.color.green));
            mAlertValue.getBackground().setTint(Color.GREEN);
            // onTextChanged copies this label's colour to the threshold field, so the label must
            // follow the theme for that reset to match.
            mAlertUnit.setTextColor(getResources().getColor(R.color.green));
            mDeviceNameValue.setTextColor(getResources().getColor(R.color.green));
            mDeviceNameValue.getBackground().setTint(Color.GREEN);
            mAlertThresholdTitle.setTextColor(getResources().getColor(R.color.green));

            // Only a zero error code is recoloured, so a red error stays red until updateUI runs.
            if (mErrors.getText().equals("0")) {
                mErrors.setTextColor(getResources().getColor(R.color.green));
                mErrorsTitle.setTextColor(getResources().getColor(R.color.green));
            }
            mDeviceNameTitle.setTextColor(getResources().getColor(R.color.green));

            // The next updateUI uses this colour when it shows no error.
            textColor = Color.GREEN;
        } else {
            mPrimarySrcSwitch.setTextColor(getResources().getColor(R.color.white));
            mDefaultSrcSwitch.setTextColor(getResources().getColor(R.color.white));
            mDefaultSrcSwitch.setBackground(getResources().getDrawable(R.drawable.bouton_default_source_bg_image));
            mBattSwitch.setTextColor(getResources().getColor(R.color.white));
            mBusSwitch.setTextColor(getResources().getColor(R.color.white));

            mPrimarySrcSwitch.setEnabled(false);
            mPrimarySrcSwitch.setThumbResource(R.drawable.switch_thumb);
            mPrimarySrcSwitch.setTrackResource(R.drawable.switch_track);
            mPrimarySrcSwitch.setEnabled(primarySrcEnabled);

            mBattSwitch.setEnabled(false);
            mBattSwitch.setThumbResource(R.drawable.switch_thumb);
            mBattSwitch.setTrackResource(R.drawable.switch_track);
            mBattSwitch.setEnabled(true);

            mBusSwitch.setEnabled(false);
            mBusSwitch.setThumbResource(R.drawable.switch_thumb);
            mBusSwitch.setTrackResource(R.drawable.switch_track);
            mBusSwitch.setEnabled(true);

            mBattVoltage.setTextColor(getResources().getColor(R.color.white));
            mBattVoltageTitle.setTextColor(getResources().getColor(R.color.white));
            mBattCurrent.setTextColor(getResources().getColor(R.color.white));
            mBattCurrentTitle.setTextColor(getResources().getColor(R.color.white));
            mBusVoltage.setTextColor(getResources().getColor(R.color.white));
            mBusVoltagetitle.setTextColor(getResources().getColor(R.color.white));
            mBusCurrent.setTextColor(getResources().getColor(R.color.white));
            mBusCurrentTitle.setTextColor(getResources().getColor(R.color.white));
            mSoc.setTextColor(getResources().getColor(R.color.white));
            mSocTitle.setTextColor(getResources().getColor(R.color.white));
            mRemainingTime.setTextColor(getResources().getColor(R.color.white));
            mRemainingTimeTitle.setTextColor(getResources().getColor(R.color.white));
            mAlertValue.setTextColor(getResources().getColor(R.color.white));
            mAlertValue.getBackground().setTint(Color.WHITE);
            mAlertUnit.setTextColor(getResources().getColor(R.color.white));
            mDeviceNameValue.setTextColor(getResources().getColor(R.color.white));
            mDeviceNameValue.getBackground().setTint(Color.WHITE);
            mAlertThresholdTitle.setTextColor(getResources().getColor(R.color.white));

            // As in the bright case, a non-zero error code keeps its red.
            if (mErrors.getText().equals("0")) {
                mErrors.setTextColor(getResources().getColor(R.color.white));
                mErrorsTitle.setTextColor(getResources().getColor(R.color.white));
            }
            mDeviceNameTitle.setTextColor(getResources().getColor(R.color.white));

            // The next updateUI uses white when it shows no error.
            textColor = Color.WHITE;
        }
    }
}
