/*
 * Runs the main screen of the app: it starts and binds NGHApiService, then mirrors the hub state
 * that the service keeps in mNGHApi.mHub onto six device tiles and onto the menu, temperature and
 * status buttons. Each status update from the service's device listener reaches the main thread
 * and goes through updateFirstLayerUI, which calls one update method per device, while a
 * PopupUpdateThread separately refreshes the open device popup about every 800 ms. The user
 * settings (unit, logging, auto connect, rotation, theme and device names) flow both ways with
 * UserProfileManager: updateCurrentProfile writes them into the selected profile, and applyProfile
 * copies a profile back into the fields, the menu switches and the hub. The update methods read
 * mNGHApi.mHub directly, so they expect a bound service whose hub object exists.
 */
package com.daldarel.ngh.keystone.FirstLayer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.daldarel.ngh.keystone.Com.FCFrame;
import com.daldarel.ngh.keystone.Com.NGHApiAIDLInterface;
import com.daldarel.ngh.keystone.Com.NGHApiService;
import com.daldarel.ngh.keystone.Com.NGHCommunicationManager;
import com.daldarel.ngh.keystone.Com.NGHDevice;
import com.daldarel.ngh.keystone.Logs.Logger;
import com.daldarel.ngh.keystone.Logs.LogsAnalysisActivity;
import com.daldarel.ngh.keystone.Profiles.UserProfile;
import com.daldarel.ngh.keystone.Profiles.UserProfileManager;
import com.daldarel.ngh.keystone.R;
import com.daldarel.ngh.keystone.SecondLayer.SecondLayerConfirmationPopup;
import com.daldarel.ngh.keystone.SecondLayer.SecondLayerPopup;
import com.daldarel.ngh.keystone.Utils;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.math.BigDecimal;
import java.util.List;
import java.util.Random;

/**
 * Its public methods that take a single View have the public void form that Android requires for
 * onClick handlers named in a layout. They all work on the shared popup, alertPopup and
 * confirmationPopup views declared below.
 */
public class FirstLayerActivity extends AppCompatActivity
{
    /**
     * Gates only the two Log.i calls tagged XCX, in the auto connect handler and in applyProfile;
     * the other Log and Logger calls are not gated.
     */
    private final static boolean DEBUG = true;
    private final static String TAG = "FirstLayerActivity";
    /**
     * One popup serves the menu, the about text, the alerts list and every device, and its title
     * from getText() tells them apart. onBackPressed, closePopup, onSaveInstanceState,
     * updateAlertUI and the refresh thread all branch on that title, so the strings MENU, ABOUT,
     * ALERTS and the device prefixes must stay in step with the initialize calls.
     */
    SecondLayerPopup popup;
    /**
     * Shows one new alert at a time; showAlert overwrites its content, so an alert still on screen
     * is replaced by the next one.
     */
    SecondLayerPopup alertPopup;
    /**
     * Shared by every yes/no prompt. Each confirmation method re-initializes it with its own
     * message and confirm listener, and confirmationCancel only hides it.
     */
    SecondLayerConfirmationPopup confirmationPopup;

    FirstLayerButton menuButton;
    FirstLayerButton tempButton;
    FirstLayerButton autoTestButton;

    /**
     * The six device tiles start disabled and unclickable in initUI, and the update methods enable
     * each one once the hub reports the matching device.
     */
    DeviceButton radioBattButton;
    DeviceButton battButton;
    DeviceButtonEud eudButton;
    DeviceButtonPan pan1Button;
    DeviceButtonPan pan2Button;
    DeviceButtonPan pan3Button;

    /**
     * True from the moment the profiles list listener selects a profile until applyProfile ends.
     * While it is set, the auto connect, logs and rotation handlers skip updateCurrentProfile, so
     * the setChecked and setToggleSelection calls that applyProfile makes on the menu do not write
     * back into the profile being applied. applyProfile clears it on every path, including when
     * the selected profile is null or unchanged.
     */
    boolean pendingProfileApplication = false;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; several handlers check it
     * for null before use, but the update methods do not.
     */
    NGHApiService mNGHApi;
    NGHApiAIDLInterface remoteService;
    UserProfileManager profilesManager;
    /**
     * Builds the error list used by showErrorsPopup and updateAlertUI from the hub state and the
     * selected profile, and turns alert codes from the service into display text.
     */
    AlertsManager alertsManager;

    /**
     * These are the menu and temperature settings. applyProfile loads them from the selected
     * profile and updateCurrentProfile stores them back, and onSaveInstanceState keeps all of them
     * except the unit across recreation.
     */
    boolean mTempCelsius = true;
    boolean logEnabled = false;
    boolean autoConnectEnabled = false;
    /**
     * 0 requests sensor portrait, 1 full sensor and 2 sensor landscape, mapped the same way in the
     * rotation handler of showMenu and in applyRotation; any other value leaves the orientation
     * request unchanged.
     */
    int rotationMode = 0;
    /**
     * Every theme.equals check treats BRIGHT as the case that takes the *Night drawables and the
     * black background, so any value other than BRIGHT renders like DARK.
     */
    String theme = "DARK";

    /**
     * Found in onCreate; applyTheme checks it for null before painting the background.
     */
    ConstraintLayout mBackgroundLayout = null;

    /**
     * Loaded once in onCreate, and the *Night set is used when theme is BRIGHT.
     * battEmptyImageNight loads the same resource as battEmptyImage. battDcEmptyImage has no night
     * variant, so the battery update methods use it in both themes.
     */
    Drawable radioDisableImage, panDisableImage, battDisableImage, battEmptyImage, battLowImage, battMidImage, battFullImage,
            battChargingImage, battDcImage, battDcEmptyImage,
            radioDisableImageNight, panDisableImageNight, battDisableImageNight, battEmptyImageNight, battLowImageNight, battMidImageNight, battFullImageNight,
            battChargingImageNight, battDcImageNight;

    /**
     * Two indicator sets for the pan tiles, one for the vBatt rail and one for the 5V rail, each
     * with an on, an off and an error state chosen in updatePanUI.
     */
    Drawable pan_on, pan_off, pan_error, pan_on_5v, pan_off_5v, pan_error_5v;

    /**
     * Written on the main thread and read by PopupUpdateThread, which is why it is volatile.
     * showDevice sets it; closePopup, onBackPressed, onDisconnect and the stop receiver clear it.
     * The menu, about and alerts views leave it as it is, so the thread keeps refreshing until one
     * of those paths clears it.
     */
    volatile boolean popupDeviceShown = false;
    /**
     * Created in onCreate and interrupted in onDestroy and by the stop receiver; showDevice calls
     * restart on it to cut the current wait short.
     */
    private PopupUpdateThread mPopupUpdateThread;
    /**
     * The profile most recently pushed to a connected hub; applyProfile compares the selection
     * with it through profilesAreSame and skips repeat work when they match. It is set only when
     * mNGHApi and its hub exist, so applying while disconnected leaves it unchanged and the same
     * profile is applied again after connection. onStatusUpdate replaces it with a snapshot of the
     * live hub state.
     */
    private UserProfile m_lastAppliedProfile = null;
    /**
     * In watts. A pan that is not data-connected and draws at most this much is painted as not
     * primary; for example 0.008 W counts as idle, while 0.02 W does not.
     */
    private static final double PAN_POWER_THRESHOLD = 0.01;
    private long m_lastActionTime = Utils.getDatetime()-1000;

    /**
     * The order of setup matters. The service is started and bound before the views exist, but
     * onServiceConnected is delivered on the main thread, which is busy running onCreate, so it
     * cannot run until every view, drawable and manager below is in place. The first initialize
     * calls use the field's default theme, because onRestoreInstanceState runs after onCreate and
     * reapplies the saved theme itself.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Starts App Center analytics and crash reporting before the rest of the setup, so a
        // failure later in onCreate can still be reported.
        AppCenter.start(getApplication(), "<APP_CENTER_APP_SECRET>",
                Analytics.class, Crashes.class);

        // From Android M on, if the app is not yet exempt from battery optimizations, the system
        // dialog asking the user to exempt it is opened. Nothing records a refusal, so the request
        // is made again on every onCreate until it is granted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            Intent intent = new Intent();
            String packageName = getPackageName();

            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName))
            {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        }

        getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        // Starts the service, binds to it and registers the stop receiver, as described at
        // startService; onDestroy undoes the binding and the registration for this instance.
        startService();

        setContentView(R.layout.activity_first_layer);

        // The popups and buttons can only be found after setContentView; a findViewById call
        // before it would return null.
        popup = findViewById(R.id.second_layer_device_popup);
        alertPopup = findViewById(R.id.second_layer_alert_popup);
        confirmationPopup = findViewById(R.id.second_layer_confirmation_popup);

        menuButton = findViewById(R.id.menu_button);
        tempButton = findViewById(R.id.temp_button);
        autoTestButton = findViewById(R.id.auto_test_button);

        // In portrait, the menu and temperature buttons get a 1:1 shape with their portrait
        // artwork; in landscape they get a 2:1 shape with the alternate artwork. The choice is
        // made once here, from the configuration at creation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            menuButton.setRatio("1:1");
            tempButton.setRatio("1:1");

            menuButton.initialize(R.drawable.bouton_menu, R.drawable.bouton_menu_night, theme);
            tempButton.initialize("TEMP", R.drawable.bouton_temp_bg, R.drawable.bouton_temp_bg_night, theme);
        }
        else
        {
            menuButton.setRatio("2:1");
            tempButton.setRatio("2:1");

            menuButton.initialize(R.drawable.bouton_menu_alt, R.drawable.bouton_menu_alt_night, theme);
            tempButton.initialize("TEMP", R.drawable.bouton_status_bg, R.drawable.bouton_status_bg_night, theme);
        }

        radioBattButton = findViewById(R.id.radio_batt_button);
        battButton = findViewById(R.id.batt_button);
        eudButton = findViewById(R.id.eud_button);
        pan1Button = findViewById(R.id.pan1_button);
        pan2Button = findViewById(R.id.pan2_button);
        pan3Button = findViewById(R.id.pan3_button);

        mBackgroundLayout = findViewById(R.id.first_layer_background);

        // Each drawable is loaded without a theme (null), so the artwork does not depend on the
        // activity theme; the theme field picks between the day and night variants instead.
        radioDisableImage = ResourcesCompat.getDrawable(getResources(), R.drawable.no_radiobatt_icon, null);
        panDisableImage = ResourcesCompat.getDrawable(getResources(), R.drawable.no_usb_device_icon, null);
        battDisableImage = ResourcesCompat.getDrawable(getResources(), R.drawable.no_batt_icon, null);
        battEmptyImage = ResourcesCompat.getDrawable(getResources(), R.drawable.smart_batt_warning, null);
        battLowImage = ResourcesCompat.getDrawable(getResources(), R.drawable.smart_batt_icon_1, null);
        battMidImage = ResourcesCompat.getDrawable(getResources(),R.drawable.smart_batt_icon_2, null);
        battFullImage = ResourcesCompat.getDrawable(getResources(),R.drawable.smart_batt_icon_3, null);
        battChargingImage = ResourcesCompat.getDrawable(getResources(),R.drawable.bouton_eud_battery_charging, null);
        battDcImage = ResourcesCompat.getDrawable(getResources(), R.drawable.dumb_batt_icon, null);
        battDcEmptyImage  = ResourcesCompat.getDrawable(getResources(), R.drawable.dumb_batt_warning, null);

        radioDisableImageNight = ResourcesCompat.getDrawable(getResources(), R.drawable.no_radiobatt_icon_night, null);
        panDisableImageNight = ResourcesCompat.getDrawable(getResources(), R.drawable.no_usb_device_icon_night, null);
        battDisableImageNight = ResourcesCompat.getDrawable(getResources(), R.drawable.no_batt_icon_night, null);
        battEmptyImageNight = ResourcesCompat.getDrawable(getResources(), R.drawable.smart_batt_warning, null);
        battLowImageNight = ResourcesCompat.getDrawable(getResources(), R.drawable.smart_batt_icon_1_night, null);
        battMidImageNight = ResourcesCompat.getDrawable(getResources(),R.drawable.smart_batt_icon_2_night, null);
        battFullImageNight = ResourcesCompat.getDrawable(getResources(),R.drawable.smart_batt_icon_3_night, null);
        battChargingImageNight = ResourcesCompat.getDrawable(getResources(),R.drawable.bouton_eud_battery_charging_night, null);
        battDcImageNight = ResourcesCompat.getDrawable(getResources(), R.drawable.dumb_batt_icon_night, null);

        pan_on = ResourcesCompat.getDrawable(getResources(), R.drawable.pan_status_on, null);
        pan_off = ResourcesCompat.getDrawable(getResources(), R.drawable.pan_status_off, null);
        pan_error = ResourcesCompat.getDrawable(getResources(), R.drawable.pan_status_error, null);

        pan_on_5v = ResourcesCompat.getDrawable(getResources(), R.drawable.pan_5v_status_on, null);
        pan_off_5v = ResourcesCompat.getDrawable(getResources(), R.drawable.pan_5v_status_off, null);
        pan_error_5v = ResourcesCompat.getDrawable(getResources(), R.drawable.pan_5v_status_error, null);

        // The status button starts as STATUS; updateAlertUI switches it to ALERTS or STATUS OK
        // once an EUD is reported.
        autoTestButton.initialize("STATUS", R.drawable.bouton_status_bg, R.drawable.bouton_status_bg_night, theme);

        // Any earlier refresh thread of this instance is interrupted before a new one is created;
        // onDestroy ends the one of an instance that is recreated.
        if(mPopupUpdateThread!=null)
            mPopupUpdateThread.interrupt();

        // The thread runs from creation on but does nothing while popupDeviceShown is false.
        mPopupUpdateThread = new FirstLayerActivity.PopupUpdateThread();
        mPopupUpdateThread.start();

        // Both managers exist before onServiceConnected can run, since that callback waits for
        // onCreate to return, and it uses them through applyProfile and the alert listener.
        profilesManager = new UserProfileManager(this);
        alertsManager =  new AlertsManager(this);

        // initUI ends in applyProfile. With mNGHApi still null at this point, that call only sets
        // the titles, the fields, the menu switches and the profile list, and m_lastAppliedProfile
        // stays null, so the hub part runs on a later call such as the one in onServiceConnected.
        initUI();        //set default status
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest whole pixel: 10 dp at
     * density 2.75 gives 27.5, which rounds to 28.
     */
    public static int dpToPx(int dp, Context context){
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Runs after onCreate, so the views already exist. The settings are read back first and
     * applyTheme runs before any popup is reopened, so the reopened popups use the restored theme.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        String popupTitle = "";
        boolean popupShown = savedInstanceState.getBoolean("popupShown");
        // A missing key falls back to whether the alert popup is visible now.
        boolean alertShown = savedInstanceState.getBoolean("popupAlertShown", (alertPopup.getVisibility() == View.VISIBLE));
        String alertContent = savedInstanceState.getString("popupAlertContent");

        // rotationMode is restored here but takes effect only at the next updateFirstLayerUI,
        // which calls applyRotation.
        rotationMode = savedInstanceState.getInt("rotationMode");
        theme = savedInstanceState.getString("theme");
        logEnabled = savedInstanceState.getBoolean("logEnabled");
        autoConnectEnabled = savedInstanceState.getBoolean("autoConnectEnabled");

        boolean errorsShown = savedInstanceState.getBoolean("popupErrorsShown");
        String errorsContent = savedInstanceState.getString("popupErrorsContent");
        applyTheme();

        // The title saved from popup.getText() decides what is rebuilt. MENU is rebuilt directly,
        // and ABOUT is rebuilt from the text saved with it, so the hub does not need to be
        // available yet.
        if (popupShown)
        {
            popupTitle = savedInstanceState.getString("popupShownName");
            String aboutContent = savedInstanceState.getString("popupAboutContent");

            switch(popupTitle)
            {
                case "MENU":
                    showMenu(null);
                    break;

                case "ABOUT":
                    showAbout(aboutContent);
                    break;

                default:
                    // Reopen the device popup after a short delay
                    String finalPopupTitle1 = popupTitle;
                    // performClick goes through the tile's click handler, so the popup is rebuilt
                    // by whatever handler a tap on that tile runs. An ALERTS title matches none of
                    // these prefixes; the errorsShown block below reopens that popup instead.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(finalPopupTitle1.startsWith("RADIO/BATT"))
                                radioBattButton.performClick();
                            else if(finalPopupTitle1.startsWith("BATT"))
                                battButton.performClick();
                            else if(finalPopupTitle1.startsWith("EUD"))
                                eudButton.performClick();
                            else if(finalPopupTitle1.startsWith("PAN1"))
                                pan1Button.performClick();
                            else if(finalPopupTitle1.startsWith("PAN2"))
                                pan2Button.performClick();
                            else if(finalPopupTitle1.startsWith("PAN3"))
                                pan3Button.performClick();
                        }
                    }, 100);
                    break;
            }
        }

        // The alert popup is separate from the main popup, so both can be restored together.
        if(alertShown)
        {
            showAlert(alertContent);
        }

        // Reopens the alerts list with the text saved at the time, not the current error list; the
        // next updateAlertUI replaces it with fresh text while the popup stays open.
        if(errorsShown)
        {
            popup.initialize("ALERTS", errorsContent);
            setPopupVisible(true);
        }
    }

    /**
     * Stores what is on screen rather than how it was reached: the main popup's visibility and
     * title, the alert text and four of the menu settings. popupErrorsShown is derived from the
     * same popup and is true only when its title is ALERTS.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean("popupShown", (popup.getVisibility() == View.VISIBLE));
        outState.putString("popupShownName", popup.getText());
        outState.putBoolean("popupAlertShown", (alertPopup.getVisibility() == View.VISIBLE));
        outState.putString("popupAlertContent", alertPopup.getContent());

        // The about text needs the hub, so it is saved only while a hub is known; otherwise the
        // key is absent and a restored ABOUT popup gets null.
        if((mNGHApi!=null) && (mNGHApi.mHub!=null))
        {
            outState.putString("popupAboutContent", mNGHApi.mHub.getStaticInformation(this, mNGHApi));
        }

        outState.putInt("rotationMode", rotationMode);
        outState.putString("theme", theme);
        outState.putBoolean("logEnabled", logEnabled);
        outState.putBoolean("autoConnectEnabled", autoConnectEnabled);
        outState.putBoolean("popupErrorsShown", (popup.getVisibility() == View.VISIBLE) && popup.getText().equals("ALERTS"));
        outState.putString("popupErrorsContent", popup.getContent());
    }

    /**
     * Closes the topmost layer first: the alert popup, then a device, about or alerts popup. With
     * the menu open, back leaves the activity instead of closing the menu. Unlike closePopup, this
     * path does not remove the name listener, hide the profiles list or scroll the popup back to
     * the top.
     */
    @Override
    public void onBackPressed()
    {
        if(alertPopup.getVisibility() == View.VISIBLE) // if error popup is visible
            setAlertPopupVisible(false); // -> close error popup
        else if(popup.getVisibility() == View.VISIBLE) // if device popup is visible
        {
            // Check if menu is visible
            if(!popup.getText().startsWith("MENU"))
            {
                // -> close device popup
                popupDeviceShown = false;
                setPopupVisible(false);
            }
            else
                super.onBackPressed();  // Back from Activity
        }
        else
            super.onBackPressed();  // Back from Activity
    }

    /**
     * Puts every device tile in its no-device state: default title, zero values, no-device artwork
     * and not clickable, so nothing can be opened before the hub reports devices.
     */
    private void initUI()
    {
        Logger.getInstance().logDebug(TAG, "FirstlayerActivity.InitUI(): ");

        radioBattButton.initialize("RADIO/BATT", "0", "0", "0", radioDisableImage, radioDisableImageNight, theme);
        battButton.initialize("BATT", "0", "0", "0", battDisableImage, battDisableImageNight, theme);
        eudButton.initialize("EUD", "0", false, panDisableImage, panDisableImageNight, battChargingImage, battChargingImageNight, theme);

        pan1Button.initialize("PAN1", "0", false, false, panDisableImage, panDisableImageNight, theme);
        pan2Button.initialize("PAN2", "0", false, false, panDisableImage, panDisableImageNight,  theme);
        pan3Button.initialize("PAN3", "0", false, false,  panDisableImage, panDisableImageNight, theme);

        radioBattButton.setButtonDisabled(theme);
        battButton.setButtonDisabled(theme);
        eudButton.setButtonDisabled(theme);
        pan1Button.setButtonDisabled(theme);
        pan2Button.setButtonDisabled(theme);
        pan3Button.setButtonDisabled(theme);

        // Clickability is set apart from the disabled look; the update methods turn both back on
        // for each device they find.
        radioBattButton.setClickable(false);
        battButton.setClickable(false);
        eudButton.setClickable(false);
        pan1Button.setClickable(false);
        pan2Button.setClickable(false);
        pan3Button.setClickable(false);

        // applyProfile then replaces the default titles with the names stored in the selected
        // profile.
        applyProfile();
    }

    /**
     * Forwards USB attach and detach intents delivered to the running activity to in-process
     * receivers through LocalBroadcastManager; all other intents are ignored. The action test uses
     * the new intent, not getIntent(), which still returns the intent the activity was started
     * with.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.i("FirstLayerActivity", "onNewIntent:" );
        super.onNewIntent(intent);
        UsbDevice device = getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())
                || UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction()))
        {
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Enables the alias component and speeds up status polling while the screen is in front;
     * onPause undoes both, the first only when auto connect is off.
     */
    @Override
    protected void onResume() {
        Log.i("FirstLayerActivity", "onResume:" );
        super.onResume();
        enableUsbIntents();
        if (mNGHApi != null) {
            mNGHApi.setStatusPollingFastRate();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * With auto connect on, the alias stays enabled while the activity is in the background.
     * Polling drops to the slow rate either way, and the null check covers a service that is not
     * bound yet or has been lost.
     */
    @Override
    protected void onPause() {
        Log.i("FirstLayerActivity", "onPause:" );
        if (!autoConnectEnabled) {
            disableUsbIntents();
        }
        if (mNGHApi != null) {
            mNGHApi.setStatusPollingSlowRate();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The refresh thread, the stop receiver and the binding belong to this instance; a
        // recreated activity starts its own in onCreate. The service itself keeps running.
        if (mPopupUpdateThread != null)
            mPopupUpdateThread.interrupt();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; every onCreate registers mStopReceiver through startService, so there is
        // always one registration to remove here.
        unregisterReceiver(mStopReceiver);
        // mShouldUnbind is already false once doUnbindService has run from the stop receiver, so
        // the connection is not unbound twice.
        if (mShouldUnbind) {
            unbindService(mConnection);
            mShouldUnbind = false;
        }
        super.onDestroy();
    }

    /**
     * Picks the SOC artwork for the popup image: below 10 gives empty, below 40 low, below 70 mid,
     * and anything else full, using the night set under BRIGHT. For example 39 gives low, 40 gives
     * mid, 70 gives full and a negative value gives empty.
     */
    private Drawable getBatteryImage(int soc)
    {
        if(theme.equals("BRIGHT"))
        {
            if(soc < 10)
                return battEmptyImageNight;
            else if(soc < 40)
                return battLowImageNight;
            else if(soc < 70)
                return battMidImageNight;
            else
                return battFullImageNight;
        }
        else
        {
            if(soc < 10)
                return battEmptyImage;
            else if(soc < 40)
                return battLowImage;
            else if(soc < 70)
                return battMidImage;
            else
                return battFullImage;
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden popup takes no layout space; visibility is also
     * what onSaveInstanceState and onBackPressed read back.
     */
    public void setPopupVisible(boolean setVisible)
    {

        if(setVisible)
            popup.setVisibility(View.VISIBLE);
        else
            popup.setVisibility(View.GONE);
    }

    public void setAlertPopupVisible(boolean setVisible)
    {
        if(setVisible)
            alertPopup.setVisibility(View.VISIBLE);
        else
            alertPopup.setVisibility(View.GONE);
    }

    /**
     * Called from a close control inside a popup. The cast walks exactly five parents up to reach
     * the SecondLayerPopup, so it depends on how deeply that control is nested in the popup
     * layout; any other depth gives a ClassCastException or the wrong view.
     */
    public void closePopup(View view)
    {
        SecondLayerPopup parentPopup = (SecondLayerPopup)view.getParent().getParent().getParent().getParent().getParent();
        if(parentPopup.getId()==R.id.second_layer_alert_popup)
            setAlertPopupVisible(false);
        else
        {
            // Closing ABOUT returns to the menu rather than to the screen; any other title, the
            // menu included, hides the popup and stops the refresh thread's work.
            if(parentPopup.getText().equals("ABOUT"))
                showMenu(null);
            else
            {
                popupDeviceShown = false;
                setPopupVisible(false);
                // Removing the name watcher keeps later changes to the name field from renaming
                // the device shown last; the profiles list is hidden and the scroll reset for the
                // next popup.
                popup.removeDeviceNameListener();
                popup.setProfilesVisibility(View.GONE);
                popup.scrollTop();
            }
        }
    }

    /**
     * Shows a single alert under a fixed NEW ALERT title; it is called from the service's alert
     * listener on the main thread and on restore.
     */
    public void showAlert(String alertMessage)
    {
        alertPopup.initialize("NEW ALERT", alertMessage);
        setAlertPopupVisible(true);
    }

    /**
     * Rebuilds the menu from the current settings and installs its handlers each time it opens.
     * The view argument is not read, which lets onRestoreInstanceState call this method with null.
     */
    public void showMenu(View view)
    {
        popup.initializeMenu(mNGHApi, "MENU", autoConnectEnabled, logEnabled, rotationMode);
        setPopupVisible(true);

        // Turning auto connect off disables the alias component at once, even while in the
        // foreground. Turning it on does not enable the alias here; that happens at the next
        // onResume.
        popup.setAutoConnectSwitchListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                if (DEBUG) Log.i(TAG, "XCX Auto onCheckedChanged: "+b);
                autoConnectEnabled = b;
                if(!pendingProfileApplication)
                    updateCurrentProfile();

                if (!autoConnectEnabled) {
                    disableUsbIntents();
                }
            }
        });

        // Also pushes the logging state to the service when it is bound, so the change applies
        // without waiting for a profile application.
        popup.setLogsEnabledSwitchListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                logEnabled = b;
                if(!pendingProfileApplication)
                    updateCurrentProfile();

                if(mNGHApi!=null)
                {
                    mNGHApi.setLoggerState(b);
                }
            }
        });

        // MaterialButtonToggleGroup reports both the button being unchecked and the one being
        // checked, so only the checked event is acted on; otherwise each change would run twice.
        popup.setRotationModeSwitchListener(new MaterialButtonToggleGroup.OnButtonCheckedListener()
        {
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked)
            {
                if (isChecked)
                {
                    switch(checkedId)
                    {
                        case R.id.landscape:
                            rotationMode = 2;
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            break;

                        case R.id.portrait:
                            rotationMode = 0;
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                            break;

                        case R.id.auto:
                            rotationMode = 1;
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                            break;
                    }

                    // The new orientation request takes effect after this handler returns, so the
                    // profile save still runs.
                    if(!pendingProfileApplication)
                        updateCurrentProfile();
                }
            }
        });

        // Click handlers fire only on a click, never from applyProfile, so this one saves without
        // checking pendingProfileApplication. The order is the toggle, then applyTheme for the
        // popups and buttons, the save, updateFirstLayerUI to pick the day or night drawables
        // again, and a list rebuild for the radio button colors.
        popup.setThemesButtonListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Any theme other than DARK, BRIGHT included, becomes DARK.
                if(theme.equals("DARK"))
                    theme = "BRIGHT";
                else
                    theme = "DARK";

                applyTheme();
                updateCurrentProfile();
                updateFirstLayerUI();
                renderProfilesList();
            }
        });

        // The profiles list always starts hidden when the menu opens; toggleProfilesList shows it.
        popup.setProfilesVisibility(View.GONE);
    }

    /**
     * Reads the about text fresh from the hub, so it needs a bound service with a hub; the String
     * overload below shows saved text instead and needs neither.
     */
    public void showAbout(View view)
    {
        popup.scrollTop();
        popup.initialize("ABOUT", mNGHApi.mHub.getStaticInformation(this, mNGHApi));
        setPopupVisible(true);
    }

    public void showAbout(String saveInfos)
    {
        popup.initialize("ABOUT", saveInfos);
        setPopupVisible(true);
    }

    /**
     * Fills the shared popup for the tapped tile and wires that device's handlers. Every case
     * first removes the previous name watcher, so a change to the name field while initialize runs
     * cannot reach the watcher of the device shown before. The name stored in the profile, not the
     * hub's name, is passed to initialize.
     */
    public void showDevice(View view)
    {
        Logger.getInstance().logDebug(TAG, "FirstlayerActivity.showDevice(): ");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        switch (view.getId())
        {
            case R.id.radio_batt_button:
                popup.removeDeviceNameListener();
                popup.initialize(mNGHApi,
                        "RADIO/BATT",
                        profilesManager.getSelectedProfile().getRadioBattName(),
                        imm);

                // Each edit runs afterTextChanged: the hub device gets the new name, the selected
                // profile is saved and the tile title follows, so a name typed character by
                // character is saved once per character.
                popup.setDeviceNameListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void afterTextChanged(Editable editable)
                    {
                        if(mNGHApi!=null)
                        {
                            mNGHApi.mHub.getRadioBatt().setName(editable.toString());
                            updateCurrentProfile();
                            radioBattButton.setTitle(editable.toString());
                        }
                    }
                });
                break;

            case R.id.batt_button:
                popup.removeDeviceNameListener();
                popup.initialize(mNGHApi,
                        "BATT",
                        profilesManager.getSelectedProfile().getBattName(),
                        imm);

                popup.setDeviceNameListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void afterTextChanged(Editable editable)
                    {
                        if(mNGHApi!=null)
                        {
                            mNGHApi.mHub.getBatt().setName(editable.toString());
                            updateCurrentProfile();
                            battButton.setTitle(editable.toString());
                        }
                    }
                });
                break;

            case R.id.eud_button:
                popup.removeDeviceNameListener();
                popup.initialize(mNGHApi,
                        "EUD",
                        profilesManager.getSelectedProfile().getEudName(),
                        imm);

                // The battery switch asks the service for the opposite of the EUD's current vBatt
                // flag: if isvBattEnabled is false it requests ENABLED, otherwise DISABLED.
                popup.setBattSwitchListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        if (null != mNGHApi.mHub.getEud()) {
                            if (mNGHApi.mHub.getEud().isvBattEnabled() == false) {
                                mNGHApi.setEUDPowerVBatt(NGHApiService.EudPowerControl.ENABLED);
                            } else {
                                mNGHApi.setEUDPowerVBatt(NGHApiService.EudPowerControl.DISABLED);
                            }

                            // updateCurrentProfile reads the settings from mNGHApi, so the save is
                            // posted 500 ms after the request instead of made at once, which
                            // leaves time for the new state to be reported first.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    //update profile here
                                    updateCurrentProfile();
                                }
                            }, 500);

                        }
                    }
                });

                // The bus switch works the same way on the 5V rail, using isV5vEnabled and
                // setEUDPowerVBus.
                popup.setBusSwitchListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (null != mNGHApi.mHub.getEud()) {
                            if (mNGHApi.mHub.getEud().isV5vEnabled() == false) {
                                mNGHApi.setEUDPowerVBus(NGHApiService.EudPowerControl.ENABLED);
                            } else {
                                mNGHApi.setEUDPowerVBus(NGHApiService.EudPowerControl.DISABLED);
                            }

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    //update profile here
                                    updateCurrentProfile();
                                }
                            }, 500);

                        }
                    }
                });

                popup.setDeviceNameListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void afterTextChanged(Editable editable)
                    {
                        if(mNGHApi!=null)
                        {
                            mNGHApi.mHub.getEud().setName(editable.toString());
                            updateCurrentProfile();
                            eudButton.setTitle(editable.toString());
                        }
                    }
                });
                break;

            case R.id.pan1_button:
                popup.removeDeviceNameListener();
                popup.initialize(mNGHApi,
                        "PAN1",
                        profilesManager.getSelectedProfile().getPan1Name(),
                        imm);

                // Each pan case passes its port number, 1 to 3, to setPanPortConfigVBatt and
                // setPanPortConfigVBus. Each switch requests the opposite of the pan's current
                // flag and saves the profile 500 ms later, as the EUD switches do.
                popup.setBattSwitchListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {

                        if (null != mNGHApi.mHub.getP1()) {
                            // The ENTRY and OUT warnings log the rail flags around the request;
                            // the OUT line reads the flag right after the call returns.
                            Logger.getInstance().logWarning(TAG, "setPanPortConfig.BATT p1.vBattEnabled: ENTRY" + mNGHApi.mHub.getP1().isvBattEnabled());
                            Logger.getInstance().logWarning(TAG, "setPanPortConfig.BATT p1.v5vEnabled: ENTRY" + mNGHApi.mHub.getP1().isV5vEnabled());
                            if (mNGHApi.mHub.getP1().isvBattEnabled() == false) {

                                mNGHApi.setPanPortConfigVBatt(1, NGHApiService.PanPortConfigControl.ENABLED);
                            } else {

                                mNGHApi.setPanPortConfigVBatt(1, NGHApiService.PanPortConfigControl.DISABLED);
                            }
                            Logger.getInstance().logWarning(TAG, "setPanPortConfig.BATT p1.vBattEnabled: OUT " + mNGHApi.mHub.getP1().isvBattEnabled());

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    //update profile here
                                    updateCurrentProfile();
                                }
                            }, 500);
                        }
                    }
                });

                popup.setBusSwitchListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (null != mNGHApi.mHub.getP1()) {
                            Logger.getInstance().logWarning(TAG, "setPanPortConfig.5V p1.vBattEnabled: ENTRY" + mNGHApi.mHub.getP1().isvBattEnabled());
                            Logger.getInstance().logWarning(TAG, "setPanPortConfig.5V p1.v5vEnabled: ENTRY" + mNGHApi.mHub.getP1().isV5vEnabled());
                            if (mNGHApi.mHub.getP1().isV5vEnabled() == false) {
                                mNGHApi.setPanPortConfigVBus(1, NGHApiService.PanPortConfigControl.ENABLED);

                            } else {
                                mNGHApi.setPanPortConfigVBus(1, NGHApiService.PanPortConfigControl.DISABLED);
                            }
                            Logger.getInstance().logWarning(TAG, "setPanPortConfig.5V p1.v5vEnabled: OUT" + mNGHApi.mHub.getP1().isV5vEnabled());

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    //update profile here
                                    updateCurrentProfile();
                                }
                            }, 500);

                        }
                    }
                });

                popup.setDeviceNameListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable)
                    {
                        if(mNGHApi!=null)
                        {
                            String newName = editable.toString();
                            mNGHApi.mHub.getP1().setName(newName);
                            updateCurrentProfile();

                            pan1Button.setTitle(editable.toString());
                        }
                    }
                });
                break;

            case R.id.pan2_button:
                popup.removeDeviceNameListener();
                popup.initialize(mNGHApi,
                        "PAN2",
                        profilesManager.getSelectedProfile().getPan2Name(),
                        imm);

                popup.setBattSwitchListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (null != mNGHApi.mHub.p2) {
                            if (mNGHApi.mHub.getP2().isvBattEnabled() == false) {
                                mNGHApi.setPanPortConfigVBatt(2, NGHApiService.PanPortConfigControl.ENABLED);
                            } else {
                                mNGHApi.setPanPortConfigVBatt(2, NGHApiService.PanPortConfigControl.DISABLED);
                            }

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    //update profile here
                                    updateCurrentProfile();
                                }
                            }, 500);
                        }
                    }
                });
                popup.setBusSwitchListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (null != mNGHApi.mHub.p2) {
                            if (mNGHApi.mHub.getP2().isV5vEnabled() == false) {

                                mNGHApi.setPanPortConfigVBus(2, NGHApiService.PanPortConfigControl.ENABLED);
                            } else {
                                mNGHApi.setPanPortConfigVBus(2, NGHApiService.PanPortConfigControl.DISABLED);
                            }

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    //update profile here
                                    updateCurrentProfile();
                                }
                            }, 500);

                        }
                    }
                });
                popup.setDeviceNameListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void afterTextChanged(Editable editable)
                    {
                        if(mNGHApi!=null)
                        {
                            mNGHApi.mHub.getP2().setName(editable.toString());
                            updateCurrentProfile();
                            pan2Button.setTitle(editable.toString());
                        }
                    }
                });
                break;

            case R.id.pan3_button:
                popup.removeDeviceNameListener();
                popup.initialize(mNGHApi,
                        "PAN3",
                        profilesManager.getSelectedProfile().getPan3Name(),
                        imm);

                popup.setBattSwitchListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {

                        if (null != mNGHApi.mHub.p3) {
                            if (mNGHApi.mHub.getP3().isvBattEnabled() == false) {
                                mNGHApi.setPanPortConfigVBatt(3, NGHApiService.PanPortConfigControl.ENABLED);
                            } else {
                                mNGHApi.setPanPortConfigVBatt(3, NGHApiService.PanPortConfigControl.DISABLED);
                            }

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    //update profile here
                                    updateCurrentProfile();
                                }
                            }, 500);

                        }

                    }
                });

                popup.setBusSwitchListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (null != mNGHApi.mHub.p3) {
                            if (mNGHApi.mHub.getP3().isV5vEnabled() == false) {
                                mNGHApi.setPanPortConfigVBus(3, NGHApiService.PanPortConfigControl.ENABLED);
                            } else {
                                mNGHApi.setPanPortConfigVBus(3, NGHApiService.PanPortConfigControl.DISABLED);
                            }

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    //update profile here
                                    updateCurrentProfile();
                                }
                            }, 500);

                        }

                    }
                });

                popup.setDeviceNameListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void afterTextChanged(Editable editable)
                    {
                        if(mNGHApi!=null)
                        {
                            mNGHApi.mHub.getP3().setName(editable.toString());
                            updateCurrentProfile();
                            pan3Button.setTitle(editable.toString());
                        }
                    }
                });
                break;
            // An unknown view id changes no content, but the lines below still mark a device popup
            // as shown and display the popup as it was.
            default:
                break;
        }

        // Marks the device popup for the refresh thread before showing it. restart ends the
        // thread's current wait early, so the first refresh comes within about one 8 ms step
        // instead of up to 800 ms.
        popupDeviceShown = true;
        mPopupUpdateThread.restart();
        setPopupVisible(true);
    }

    /**
     * Opens the alerts list only when the service is bound and at least one error exists;
     * otherwise nothing happens. Each error is followed by a newline, so errors A and B give A,
     * newline, B, newline.
     */
    public void showErrorsPopup(View view)
    {
        if(mNGHApi!=null)
        {
            // The error list is built twice, once for the count and once for the text.
            if(alertsManager.getAllErrorsList(mNGHApi, profilesManager.getSelectedProfile()).length > 0)
            {
                String listAllErrors = "";
                for(String error: alertsManager.getAllErrorsList(mNGHApi, profilesManager.getSelectedProfile()))
                {
                    listAllErrors += error +"\n";
                }

                String finalListAllErrors = listAllErrors;
                popup.initialize("ALERTS", finalListAllErrors);
                setPopupVisible(true);
            }
        }
    }

    /**
     * Opens the logs screen on top of this one, and this activity stays in the back stack.
     */
    public void viewLogs(View view)
    {
        Intent goToL2 = new Intent(this, LogsAnalysisActivity.class);
        startActivity(goToL2);
    }

    /**
     * The confirm handler resets the hub only when the service is bound; otherwise the prompt
     * stays open until it is cancelled.
     */
    public void confirmationResetHub(View view)
    {
        confirmationPopup.initializeConfirmationResetHub(mNGHApi, "RESETTING HUB WILL CAUSE TEMPORARY LOSS OF POWER AND COMMUNICATION.\n\nDO YOU WANT TO CONTINUE?", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mNGHApi!=null)
                {
                    mNGHApi.resetHub(null);
                    confirmationPopup.setVisibility(View.GONE);
                }
            }
        });
        confirmationPopup.setVisibility(View.VISIBLE);
    }

    /**
     * After the reset, the theme field is forced to DARK before the list is rebuilt and
     * applyProfile runs. If the selected profile then differs from the last applied one,
     * applyProfile takes that profile's theme; otherwise applyTheme repaints with DARK.
     */
    public void confirmationResetApp(View view)
    {
        confirmationPopup.initializeConfirmationResetApp(profilesManager, "THE APP WILL BE RESTORED TO FACTORY SETTINGS.\nTHIS WILL DELETE ALL PROFILES.\n\nDO YOU WANT TO CONTINUE?", new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                Log.w("FirstLayerActivity", "APP RESET");
                if(profilesManager!=null)
                {
                    profilesManager.resetApp(mNGHApi);
                    confirmationPopup.setVisibility(View.GONE);
                    theme = "DARK";
                    renderProfilesList();
                    applyProfile();
                }
            }
        });
        confirmationPopup.setVisibility(View.VISIBLE);
    }

    /**
     * Clones the selected profile under the typed name and makes it the selection; the list
     * rebuild that follows is what applies it.
     */
    public void confirmationSaveNewProfile(View view)
    {
        confirmationPopup.initializeConfirmationAddProfile("ENTER PROFILE NAME", new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String newProfileName = confirmationPopup.getEditTextContent();
                saveProfile(newProfileName);
                renderProfilesList();
                confirmationPopup.setVisibility(View.GONE);
            }
        });

        confirmationPopup.setVisibility(View.VISIBLE);
    }

    /**
     * The name is taken when the prompt opens, from the checked radio button, with the leading
     * spaces added by renderProfilesList trimmed off. A button must therefore be checked: with
     * none, getCheckedRadioButtonId returns -1 and findViewById finds no button.
     */
    public void confirmationDeleteSelectedProfile(View view)
    {
        RadioGroup rGroup = popup.getProfilesGroup();
        RadioButton checkedButton = findViewById(rGroup.getCheckedRadioButtonId());
        String name = checkedButton.getText().toString().trim();

        confirmationPopup.initializeConfirmationDeleteProfile("REMOVING THIS PROFILE WILL DELETE ALL RELATED SETTINGS.\n\nDO YOU WANT TO CONTINUE?", new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // deleteProfile moves the selection to the default first; applyProfile then loads
                // that default, and the list is rebuilt without the deleted name.
                deleteProfile(name);
                applyProfile();
                renderProfilesList();
                confirmationPopup.setVisibility(View.GONE);
            }
        });

        confirmationPopup.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the prompt without running the confirm listener it was initialized with.
     */
    public void confirmationCancel(View view)
    {
        confirmationPopup.setVisibility(View.GONE);
    }

    /**
     * Stores the live hub state from mNGHApi, together with the unit, logging, auto connect,
     * rotation and theme fields, into the selected profile; the settings handlers in this class
     * save through here.
     */
    private void updateCurrentProfile()
    {
        profilesManager.updateCurrentProfile(mNGHApi, mTempCelsius, logEnabled, autoConnectEnabled, rotationMode, theme);
    }

    /**
     * Cloning before selecting makes the new profile start as a copy of the one in use.
     */
    private void saveProfile(String profileName)
    {
        profilesManager.cloneSelectedProfile(profileName);
        profilesManager.setSelectedProfile(profileName);
    }

    /**
     * The selection moves to the default before the delete, so the deleted profile is never left
     * selected.
     */
    private void deleteProfile(String profileName)
    {
        profilesManager.setSelectedProfileToDefault();
        profilesManager.deleteProfile(profileName);
    }

    /**
     * Used by updateFirstLayerUI only to test whether any profile exists.
     */
    private List<String> getProfiles()
    {
        return profilesManager.getProfiles();
    }

    private void setProfile(String profileName)
    {
        profilesManager.setSelectedProfile(profileName);
    }

    /**
     * Copies the selected profile into the tiles, the fields and, when a hub is present, the hub
     * itself. The block is skipped when profilesAreSame finds the selection equal to
     * m_lastAppliedProfile, but applyTheme and the reset of pendingProfileApplication run on every
     * call. It is called from initUI, the service connection, status updates, the profiles list
     * and after a delete or reset.
     */
    public void applyProfile()
    {
        UserProfile newProfile = profilesManager.getSelectedProfile();
        // A null profile skips the block in the same way an unchanged one does.
        if( (newProfile!=null) &&
            (!profilesManager.profilesAreSame(newProfile, m_lastAppliedProfile)))
        {
            // Each tile takes the name stored in the profile or, when the profile has none, its
            // default title.
            Logger.getInstance().logDebug(TAG, "ApplyProfile(): ");
            // Update local names
            if(newProfile.getBattName()!=null)
                battButton.setTitle(newProfile.getBattName());
            else
                battButton.setTitle("BATT");

            if(newProfile.getRadioBattName()!=null)
                radioBattButton.setTitle(newProfile.getRadioBattName());
            else
                radioBattButton.setTitle("RADIO/BATT");

            if(newProfile.getEudName()!=null)
                eudButton.setTitle(newProfile.getEudName());
            else
                eudButton.setTitle("EUD");

            if(newProfile.getPan1Name()!=null)
                pan1Button.setTitle(newProfile.getPan1Name());
            else
                pan1Button.setTitle("PAN1");

            if(newProfile.getPan2Name()!=null)
                pan2Button.setTitle(newProfile.getPan2Name());
            else
                pan2Button.setTitle("PAN2");

            if(newProfile.getPan3Name()!=null)
                pan3Button.setTitle(newProfile.getPan3Name());
            else
                pan3Button.setTitle("PAN3");

            // Local variables
            mTempCelsius =  newProfile.isTempCelsius();
            // The fields are set before the menu switches below, so any handler fired by
            // setChecked reads the new values.
            logEnabled = newProfile.isLogEnabled();
            autoConnectEnabled = newProfile.isAutoConnectEnabled();
            rotationMode = newProfile.getRotationMode();
            theme = newProfile.getTheme();

            // Update the pop-up menu state as needed.
            if (DEBUG) Log.i(TAG, "XCX Auto applyProfile");
            // When the menu handlers are attached, these setChecked calls fire them if the state
            // changes. pendingProfileApplication is true only when the profiles list started this
            // application, so from other callers the handlers save the values just loaded, and the
            // logs handler also sends its value to the service.
            popup.getAutoConnectSwitch().setChecked(autoConnectEnabled);
            popup.getLogsEnabledSwitch().setChecked(logEnabled);
            // Selecting a rotation button can fire the rotation handler, which requests that
            // orientation right away.
            popup.setToggleSelection(rotationMode);

            // Do not update hub if not connected
            if((mNGHApi!=null) && (mNGHApi.mHub!=null))
            {
                if(newProfile.getBattName()!=null && mNGHApi.mHub.getBatt()!=null) mNGHApi.mHub.getBatt().setName(newProfile.getBattName());
                if(newProfile.getRadioBattName()!=null && mNGHApi.mHub.getRadioBatt()!=null) mNGHApi.mHub.getRadioBatt().setName(newProfile.getRadioBattName());
                if(newProfile.getEudName()!=null && mNGHApi.mHub.getEud()!=null) mNGHApi.mHub.getEud().setName(newProfile.getEudName());
                if(newProfile.getPan1Name()!=null && mNGHApi.mHub.p1 !=null) mNGHApi.mHub.getP1().setName(newProfile.getPan1Name());
                if(newProfile.getPan2Name()!=null && mNGHApi.mHub.p2 !=null) mNGHApi.mHub.getP2().setName(newProfile.getPan2Name());
                if(newProfile.getPan3Name()!=null && mNGHApi.mHub.p3 !=null) mNGHApi.mHub.getP3().setName(newProfile.getPan3Name());

                // After the names are set, the manager applies the rest of the selected profile
                // through mNGHApi, and the logger state is pushed separately.
                profilesManager.applycurrentProfile(mNGHApi);
                mNGHApi.setLoggerState(logEnabled);
                Logger.getInstance().logDebug(TAG, "ApplyProfile(): Profile + Theme applied !");
                // Recorded only here, with a hub present, so the next call with the same selection
                // skips the block.
                m_lastAppliedProfile = newProfile;
            }

            // The list is rebuilt so that its checked button follows the new selection.
            renderProfilesList();
        }

        applyTheme();
        // Cleared on every path so that the menu handlers save again after an application.
        pendingProfileApplication = false;
    }

    /**
     * Called on every status update through updateFirstLayerUI. Comparing with
     * getRequestedOrientation first avoids asking again for the orientation already requested,
     * since a change of request can recreate the activity.
     */
    private void applyRotation()
    {
        switch(rotationMode)
        {
            case 1:
                if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                break;

            case 2:
                if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;

            case 0:
                if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
        }
    }

    /**
     * Rebuilds the profile radio buttons from the manager. The ids are a random base from 0 to
     * 99999 plus the index, so base 41230 with three profiles gives 41230, 41231 and 41232, and
     * the listener finds the button by that id. Each label has three leading spaces, which every
     * reader of the label trims.
     */
    private void renderProfilesList()
    {
        RadioGroup rg = popup.getProfilesGroup();
        rg.removeAllViews();
        List<String> profiles = profilesManager.getProfiles();
        Random rand = new Random();
        int baseId = rand.nextInt(100000);

        for(int i = 0; i < profiles.size(); i++)
        {
            int currentId = baseId + i;
            final String profileName = profiles.get(i);
            RadioButton rb = new RadioButton(this);

            if(theme.equals("BRIGHT"))
            {
                rb.setTextColor(Color.GREEN);
                rb.setButtonDrawable(R.drawable.custom_radiogroup_checkbox_night);
            }
            else
            {
                rb.setTextColor(Color.WHITE);
                rb.setButtonDrawable(R.drawable.custom_radiogroup_checkbox);
            }

            rb.setId(currentId);
            rb.setTypeface(null, Typeface.NORMAL);
            // setTextSize takes sp while setHeight takes pixels, so the row height in dp varies
            // with screen density.
            rb.setTextSize(16);
            rb.setHeight(150);
            rb.setText("   " + profileName);
            rg.addView(rb);

            // The stored name is trimmed and compared with the selected name, so only the selected
            // profile's button is checked.
            if(profileName.trim().equals(profilesManager.getSelectedProfileName()))
                rg.check(currentId);
        }

        // The listener of the last render is still attached while the loop above checks the
        // selected profile's button, so a newly created profile is applied there. The listener
        // below then takes its place.
        popup.setProfilesListListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i)
            {
                // i is the id of the newly checked button. findViewById finds nothing for -1,
                // which RadioGroup reports when the check is cleared; in that case only the
                // refresh and applyProfile run.
                RadioButton selectedProfile = findViewById(i);
                // Set before the selection so that the menu handlers fired during applyProfile
                // skip their saves.
                pendingProfileApplication = true;
                if(selectedProfile!=null)
                    profilesManager.setSelectedProfile(selectedProfile.getText().toString().trim());

                // updateFirstLayerUI reads mNGHApi.mHub, so this handler expects a bound service.
                updateFirstLayerUI();
                applyProfile();
            }
        });
    }

    /**
     * Pushes the theme to the three popups and the nine buttons, then paints the background: black
     * for BRIGHT and the other color resource for any other value.
     */
    public void applyTheme()
    {
        if(theme != "")
        {
            Logger.getInstance().logDebug(TAG, "FirstlayerActivity.applyTheme(): Apply theme");
            popup.applyTheme(theme);
            alertPopup.applyTheme(theme);
            confirmationPopup.applyTheme(theme);

            menuButton.applyTheme(theme);
            tempButton.applyTheme(theme);
            autoTestButton.applyTheme(theme);

            radioBattButton.applyTheme(theme);
            eudButton.applyTheme(theme);
            battButton.applyTheme(theme);
            pan1Button.applyTheme(theme);
            pan2Button.applyTheme(theme);
            pan3Button.applyTheme(theme);

            // Background color
            if(mBackgroundLayout!=null)
            {
                if(theme.equals("BRIGHT"))
                    mBackgroundLayout.setBackgroundColor(getResources().getColor(R.color.black));
                else
                    mBackgroundLayout.setBackgroundColor(getResources().getColor(R.color.fischer_ultimate));
            }
        }
    }

    // Update all and Enable/Disable IHM components
    public void updateFirstLayerUI()
    {
        // Runs on every status update and after theme or profile changes. The order is the
        // temperature and status buttons, the two battery tiles, the EUD, the three pans, the
        // orientation request, a profile save when an EUD is present and no profile exists yet,
        // and finally the status button and alerts list.
        Logger.getInstance().logDebug(TAG, "Refresh: updateFirstLayerUI()");

        updateTempUI();
        updateBattUI();
        updateRadioBattUI();
        updateEudUI();
        updatePanUI(1);
        updatePanUI(2);
        updatePanUI(3);
        applyRotation();
        if(mNGHApi.mHub.getEud() != null) {
            if (getProfiles().size() <= 0) {
                updateCurrentProfile();
            }
        }
        updateAlertUI();
    }

    /**
     * Picks the BATT tile's background first and its values by battery type afterwards. The error
     * background needs a nonzero error code, no data connection and more than a low-battery
     * warning, and in that case the values below are still drawn. With no data connection and type
     * NONE, the tile is blanked and disabled and the method returns; otherwise the background
     * follows isvBattPrimary.
     */
    public void updateBattUI()
    {
        if(mNGHApi.mHub.getBatt() != null)
        {
            battButton.setClickable(true);

            if(mNGHApi.mHub.getBatt().getErrorCode() != 0 &&
                    !mNGHApi.mHub.getBatt().isDataConnected() &&
                    mNGHApi.mHub.getBatt().checkErrorCodeIsNotOnlyLowBatteryWarning())
                battButton.setBackgroundError(theme, mNGHApi.mHub.getBatt().isvBattPrimary());
            else if(!mNGHApi.mHub.getBatt().isDataConnected() && mNGHApi.mHub.getBatt().getvBattType() == NGHDevice.VBattType.NONE)
            {
                battButton.setPowerVoltage(null);
                battButton.setRemainingTime(null);
                battButton.setSoc(null);
                battButton.setBattDrawable(null);
                battButton.setButtonDisabled(theme);
                battButton.setBackgroundNotPrimary(theme);
                battButton.setClickable(false);
                return;
            }
            else
            {
                if(!mNGHApi.mHub.getBatt().isvBattPrimary())
                    battButton.setBackgroundNotPrimary(theme);
                else
                    battButton.setBackgroundPrimary(theme);
            }

            // Update Specific values & images : SMART
            if (mNGHApi.mHub.getBatt().getvBattType() == NGHDevice.VBattType.SMART)
            {
                // A SMART battery shows its voltage and SOC, with remaining minutes only while it
                // is primary. The icon shows empty on a low-battery warning and otherwise follows
                // the SOC: below 10 empty, below 40 low, below 70 mid, and full above that. For
                // example, SOC 55 without a warning shows the mid icon.
                battButton.setPowerVoltage(String.valueOf(mNGHApi.mHub.getBatt().getvBattVoltage()));
                if(mNGHApi.mHub.getBatt().isvBattPrimary())
                    battButton.setRemainingTime(String.valueOf(mNGHApi.mHub.getBatt().getRemainingMinutesSmartOnly()));
                else
                    battButton.setRemainingTime(null);
                battButton.setSoc(String.valueOf(mNGHApi.mHub.getBatt().getSocSmartOnly()));

                if(theme.equals("BRIGHT"))
                {
                    if (mNGHApi.mHub.getBatt().checkLowBatteryWarning())
                        battButton.setBattDrawable(battEmptyImageNight);
                    else if (mNGHApi.mHub.getBatt().getSocSmartOnly() < 10)
                        battButton.setBattDrawable(battEmptyImageNight);
                    else if (mNGHApi.mHub.getBatt().getSocSmartOnly() < 40)
                        battButton.setBattDrawable(battLowImageNight);
                    else if (mNGHApi.mHub.getBatt().getSocSmartOnly() < 70)
                        battButton.setBattDrawable(battMidImageNight);
                    else
                        battButton.setBattDrawable(battFullImageNight);
                }
                else
                {
                    if (mNGHApi.mHub.getBatt().checkLowBatteryWarning())
                        battButton.setBattDrawable(battEmptyImage);
                    else if (mNGHApi.mHub.getBatt().getSocSmartOnly() < 10)
                        battButton.setBattDrawable(battEmptyImage);
                    else if (mNGHApi.mHub.getBatt().getSocSmartOnly() < 40)
                        battButton.setBattDrawable(battLowImage);
                    else if (mNGHApi.mHub.getBatt().getSocSmartOnly() < 70)
                        battButton.setBattDrawable(battMidImage);
                    else
                        battButton.setBattDrawable(battFullImage);
                }
            }
            // Update Specific values & images : DUMB
            else if(mNGHApi.mHub.getBatt().getvBattType() == NGHDevice.VBattType.DC)
            {
                // A DC battery shows only its voltage; its icon is the warning one on a
                // low-battery warning, in either theme.
                battButton.setPowerVoltage(String.valueOf(mNGHApi.mHub.getBatt().getvBattVoltage()));
                battButton.setRemainingTime(null);
                battButton.setSoc(null);

                if(theme.equals("BRIGHT"))
                {
                    if (mNGHApi.mHub.getBatt().checkLowBatteryWarning())
                        battButton.setBattDrawable(battDcEmptyImage);
                    else
                        battButton.setBattDrawable(battDcImageNight);
                }
                else
                {
                    if (mNGHApi.mHub.getBatt().checkLowBatteryWarning())
                        battButton.setBattDrawable(battDcEmptyImage);
                    else
                        battButton.setBattDrawable(battDcImage);
                }
            }
            else
            {
                // Any other type blanks and disables the tile and leaves the background chosen
                // above.
                battButton.setPowerVoltage(null);
                battButton.setRemainingTime(null);
                battButton.setSoc(null);
                battButton.setBattDrawable(null);
                battButton.setButtonDisabled(theme);
                battButton.setClickable(false);
            }
        }
        else
        {
            // No battery device at all: the tile is blank, disabled and not clickable.
            battButton.setPowerVoltage(null);
            battButton.setRemainingTime(null);
            battButton.setSoc(null);
            battButton.setBattDrawable(null);
            battButton.setButtonDisabled(theme);
            battButton.setClickable(false);
        }
    }

    /**
     * Has the same structure as updateBattUI, but the radio battery also has a 5V input, and the
     * error and primary backgrounds count a primary on either input. With no data connection and
     * type NONE, a valid 5V input shows its voltage with the DC icon whether or not it is primary,
     * a valid primary vBatt shows its voltage with the low-battery icon rule, and anything else
     * disables the tile; each of these cases returns.
     */
    public void updateRadioBattUI()
    {
        if (mNGHApi.mHub.getRadioBatt() != null) {
            radioBattButton.setClickable(true);

            // Check error as a priority
            if (mNGHApi.mHub.getRadioBatt().getErrorCode() != 0 &&
                    !mNGHApi.mHub.getRadioBatt().isDataConnected() &&
                    mNGHApi.mHub.getRadioBatt().checkErrorCodeIsNotOnlyLowBatteryWarning()) {
                radioBattButton.setBackgroundError(theme, mNGHApi.mHub.getRadioBatt().isvBattPrimary() || mNGHApi.mHub.getRadioBatt().isV5vPrimary());
            } else if (!mNGHApi.mHub.getRadioBatt().isDataConnected() && mNGHApi.mHub.getRadioBatt().getvBattType() == NGHDevice.VBattType.NONE) {
                if (mNGHApi.mHub.getRadioBatt().isV5vValid() && mNGHApi.mHub.getRadioBatt().isV5vPrimary()) {
                    radioBattButton.setBackgroundNotPrimary(theme);
                    radioBattButton.setPowerVoltage(String.valueOf(mNGHApi.mHub.getRadioBatt().getV5vVoltage()));
                    radioBattButton.setRemainingTime(null);
                    radioBattButton.setSoc(null);

                    if (theme.equals("BRIGHT"))
                        radioBattButton.setBattDrawable(battDcImageNight);
                    else
                        radioBattButton.setBattDrawable(battDcImage);
                } else if (mNGHApi.mHub.getRadioBatt().isV5vValid() && !mNGHApi.mHub.getRadioBatt().isV5vPrimary()) {
                    radioBattButton.setBackgroundNotPrimary(theme);
                    radioBattButton.setPowerVoltage(String.valueOf(mNGHApi.mHub.getRadioBatt().getV5vVoltage()));
                    radioBattButton.setRemainingTime(null);
                    radioBattButton.setSoc(null);
                    if (theme.equals("BRIGHT"))
                        radioBattButton.setBattDrawable(battDcImageNight);
                    else
                        radioBattButton.setBattDrawable(battDcImage);
                } else if (mNGHApi.mHub.getRadioBatt().isvBattValid() && mNGHApi.mHub.getRadioBatt().isvBattPrimary()) {
                    radioBattButton.setBackgroundNotPrimary(theme);
                    radioBattButton.setPowerVoltage(String.valueOf(mNGHApi.mHub.getRadioBatt().getvBattVoltage()));
                    radioBattButton.setRemainingTime(null);
                    radioBattButton.setSoc(null);
                    if (theme.equals("BRIGHT")) {
                        if (mNGHApi.mHub.getRadioBatt().checkLowBatteryWarning())
                            radioBattButton.setBattDrawable(battDcEmptyImage);
                        else
                            radioBattButton.setBattDrawable(battDcImageNight);
                    } else {
                        if (mNGHApi.mHub.getRadioBatt().checkLowBatteryWarning())
                            radioBattButton.setBattDrawable(battDcEmptyImage);
                        else
                            radioBattButton.setBattDrawable(battDcImage);
                    }
                } else {
                    radioBattButton.setPowerVoltage(null);
                    radioBattButton.setRemainingTime(null);
                    radioBattButton.setSoc(null);
                    radioBattButton.setBattDrawable(null);
                    radioBattButton.setButtonDisabled(theme);
                    radioBattButton.setBackgroundNotPrimary(theme);
                    radioBattButton.setClickable(false);
                }
                return;
            } else {
                if (!mNGHApi.mHub.getRadioBatt().isvBattPrimary() && !mNGHApi.mHub.getRadioBatt().isV5vPrimary()) {
                    radioBattButton.setBackgroundNotPrimary(theme);
                } else {
                    radioBattButton.setBackgroundPrimary(theme);
                }
            }
            // Update Specific values & images : SMART
            if (mNGHApi.mHub.getRadioBatt().getvBattType() == NGHDevice.VBattType.SMART) {
                // A SMART battery shows the 5V voltage while its vBatt reading is not valid and
                // the vBatt voltage otherwise; minutes appear only while vBatt is primary.
                if (!mNGHApi.mHub.getRadioBatt().isvBattValid()) {
                    radioBattButton.setPowerVoltage(String.valueOf(mNGHApi.mHub.getRadioBatt().getV5vVoltage()));
                } else {
                    radioBattButton.setPowerVoltage(String.valueOf(mNGHApi.mHub.getRadioBatt().getvBattVoltage()));
                }
                if (mNGHApi.mHub.getRadioBatt().isvBattPrimary())
                    radioBattButton.setRemainingTime(String.valueOf(mNGHApi.mHub.getRadioBatt().getRemainingMinutesSmartOnly()));
                else
                    radioBattButton.setRemainingTime(null);
                radioBattButton.setSoc(String.valueOf(mNGHApi.mHub.getRadioBatt().getSocSmartOnly()));

                if (theme.equals("BRIGHT")) {
                    if (mNGHApi.mHub.getRadioBatt().checkLowBatteryWarning())
                        radioBattButton.setBattDrawable(battEmptyImageNight);
                    else if (mNGHApi.mHub.getRadioBatt().getSocSmartOnly() < 10)
                        radioBattButton.setBattDrawable(battEmptyImageNight);
                    else if (mNGHApi.mHub.getRadioBatt().getSocSmartOnly() < 40)
                        radioBattButton.setBattDrawable(battLowImageNight);
                    else if (mNGHApi.mHub.getRadioBatt().getSocSmartOnly() < 70)
                        radioBattButton.setBattDrawable(battMidImageNight);
                    else
                        radioBattButton.setBattDrawable(battFullImageNight);
                } else {
                    if (mNGHApi.mHub.getRadioBatt().checkLowBatteryWarning())
                        radioBattButton.setBattDrawable(battEmptyImage);
                    else if (mNGHApi.mHub.getRadioBatt().getSocSmartOnly() < 10)
                        radioBattButton.setBattDrawable(battEmptyImage);
                    else if (mNGHApi.mHub.getRadioBatt().getSocSmartOnly() < 40)
                        radioBattButton.setBattDrawable(battLowImage);
                    else if (mNGHApi.mHub.getRadioBatt().getSocSmartOnly() < 70)
                        radioBattButton.setBattDrawable(battMidImage);
                    else
                        radioBattButton.setBattDrawable(battFullImage);
                }
            }
            // Update Specific values & images : DUMB
            else if (mNGHApi.mHub.getRadioBatt().getvBattType() == NGHDevice.VBattType.DC) {
                // A DC battery shows the 5V voltage only when 5V is valid and vBatt is not; in
                // every other case it shows vBatt with the low-battery icon rule.
                if (mNGHApi.mHub.getRadioBatt().isV5vValid() && !mNGHApi.mHub.getRadioBatt().isvBattValid()) {
                    radioBattButton.setPowerVoltage(String.valueOf(mNGHApi.mHub.getRadioBatt().getV5vVoltage()));
                    radioBattButton.setRemainingTime(null);
                    radioBattButton.setSoc(null);

                    if (theme.equals("BRIGHT"))
                        radioBattButton.setBattDrawable(battDcImageNight);
                    else
                        radioBattButton.setBattDrawable(battDcImage);
                } else {
                    radioBattButton.setPowerVoltage(String.valueOf(mNGHApi.mHub.getRadioBatt().getvBattVoltage()));
                    radioBattButton.setRemainingTime(null);
                    radioBattButton.setSoc(null);

                    if (theme.equals("BRIGHT")) {
                        if (mNGHApi.mHub.getRadioBatt().checkLowBatteryWarning())
                            radioBattButton.setBattDrawable(battDcEmptyImage);
                        else
                            radioBattButton.setBattDrawable(battDcImageNight);
                    } else {
                        if (mNGHApi.mHub.getRadioBatt().checkLowBatteryWarning())
                            radioBattButton.setBattDrawable(battDcEmptyImage);
                        else
                            radioBattButton.setBattDrawable(battDcImage);
                    }
                }
            } else {
                // Any other type blanks and disables the tile without changing the background.
                radioBattButton.setPowerVoltage(null);
                radioBattButton.setRemainingTime(null);
                radioBattButton.setSoc(null);
                radioBattButton.setBattDrawable(null);
                radioBattButton.setButtonDisabled(theme);
                radioBattButton.setClickable(false);
            }
        } else {
            radioBattButton.setPowerVoltage(null);
            radioBattButton.setRemainingTime(null);
            radioBattButton.setSoc(null);
            radioBattButton.setBattDrawable(null);
            radioBattButton.setButtonDisabled(theme);
            radioBattButton.setClickable(false);
        }
    }

    /**
     * Shows the hub temperature in the chosen unit, then replaces it with TEMP and makes the
     * temperature and status buttons unclickable while no EUD is reported. The menu button is made
     * clickable here but never made unclickable.
     */
    public void updateTempUI()
    {
        if(mTempCelsius)
        {
            tempButton.setText(mNGHApi.mHub.getHubTemperature()+" "+ "°C");
        }
        else
        {
            // Fahrenheit is the Celsius value times 1.8 plus 32, rounded to the nearest whole
            // degree: 25 gives 77, and 21 gives 69.8, which rounds to 70. Celsius is shown as the
            // hub returns it.
            int tempFahrenheit = Math.round( (float)(mNGHApi.mHub.getHubTemperature() * 1.8 + 32.0) );
            tempButton.setText(tempFahrenheit+" "+ "°F");
        }

        if(mNGHApi.mHub.getEud() == null)
        {
            autoTestButton.setClickable(false);
            tempButton.setClickable(false);

            tempButton.setText("TEMP");
        }
        else
        {
            menuButton.setClickable(true);
            autoTestButton.setClickable(true);
            tempButton.setClickable(true);
        }
    }

    /**
     * Draws the EUD tile: its background, total power and charging icon. The tile is painted
     * primary when neither the BATT vBatt nor the radio battery's vBatt or 5V is primary, and not
     * primary otherwise.
     */
    public void updateEudUI()
    {
        NGHDevice.EUDDevice tmpEUD = mNGHApi.mHub.getEud();

        if (tmpEUD != null)
        {
            eudButton.setClickable(true);

            // Update UI background color
            if (!mNGHApi.mHub.getBatt().isvBattPrimary() && !mNGHApi.mHub.getRadioBatt().isvBattPrimary() && !mNGHApi.mHub.getRadioBatt().isV5vPrimary())
                 eudButton.setBackgroundPrimary(theme);
             else
                eudButton.setBackgroundNotPrimary(theme);

           // Power is the sum over both rails of volts times amps: 12 V at 0.5 A plus 5 V at 0.2 A
           // gives 7.0, shown as 7.00.
           float wattageFloat = (mNGHApi.mHub.getEud().getvBattVoltage()*mNGHApi.mHub.getEud().getvBattCurrent()) +
            (mNGHApi.mHub.getEud().getV5vVoltage()*mNGHApi.mHub.getEud().getV5vCurrent());

            // Set after the primary choice, so an error with 5V disabled overrides it.
            if(mNGHApi.mHub.getEud().getErrorCode() != 0 &&
                !mNGHApi.mHub.getEud().isV5vEnabled())
                eudButton.setBackgroundError(theme);

            // Round the wattage to 2 decimal places
            BigDecimal bd = new BigDecimal(Float.toString(wattageFloat));
            // The BigDecimal is built from Float.toString, so the rounding works on the short
            // decimal text rather than on the float's binary value: 1.005f becomes 1.01 with
            // HALF_UP, where rounding its exact binary value would give 1.00.
            bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);

            // The charging drawable is chosen when either rail carries a positive current.
            eudButton.setPowerWattage(bd.toString());

            // if pan's are outputting watts, its charging
            eudButton.setBattDrawable((mNGHApi.mHub.getEud().getV5vCurrent()>0)||(mNGHApi.mHub.getEud().getvBattCurrent()>0));
        }
        else
        {
            eudButton.setClickable(false);
            eudButton.setPowerWattage(null);
            eudButton.setBattDrawable(false);
            eudButton.setButtonDisabled(theme);
        }
    }


    /**
     * Draws one pan tile. panNb selects the tile and the hub device, and any number other than 1,
     * 2 or 3 returns with nothing changed.
     */
    public void updatePanUI(int panNb)
    {
        DeviceButtonPan tmpPanBtn = null;
        NGHDevice.PANDevice tmpPan = null;

        switch(panNb)
        {
            case 1:
                tmpPanBtn = pan1Button;
                Logger.getInstance().logDebug(TAG, "FirstlayerActivity.updatePanUI(): update Pan 1");
                tmpPan = mNGHApi.mHub.getP1();
                break;

            case 2:
                tmpPanBtn = pan2Button;
                tmpPan = mNGHApi.mHub.getP2();
                break;

            case 3:
                tmpPanBtn = pan3Button;
                tmpPan = mNGHApi.mHub.getP3();
                break;

            default:
                return;
        }

        if (tmpPan != null)
        {
            tmpPanBtn.setClickable(true);

            // The background rules are these: an error code without a data connection gives the
            // error background, no data connection with at most PAN_POWER_THRESHOLD watts gives
            // not primary, and anything else gives primary. Power is summed over both rails and
            // rounded to two decimals, as in updateEudUI.
            float wattageFloat = (tmpPan.getvBattVoltage()*tmpPan.getvBattCurrent()) +
                    (tmpPan.getV5vVoltage()*tmpPan.getV5vCurrent());

            // Update UI background color
            if(tmpPan.getErrorCode() != 0 &&
                    !tmpPan.isDataConnected())
                tmpPanBtn.setBackgroundError(theme);
            else if(!tmpPan.isDataConnected() && wattageFloat <= PAN_POWER_THRESHOLD)
                tmpPanBtn.setBackgroundNotPrimary(theme);
            else
                tmpPanBtn.setBackgroundPrimary(theme);

            // Round the wattage to 2 decimal places
            BigDecimal bd = new BigDecimal(Float.toString(wattageFloat));
            bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);

            // The indicators split the error codes. A nonzero code of 8 or below marks the 5V
            // indicator, codes 10 to 80 mark the vBatt indicator, and 9 or codes above 80 mark
            // neither, so the indicators then show on or off from their enabled flags. For
            // example, code 20 shows the vBatt error, while the 5V indicator follows isV5vEnabled.
            tmpPanBtn.setPowerWattage(bd.toString());

            // Update 5V button indicator
            if (tmpPan.getErrorCode() != 0 &&
                    tmpPan.getErrorCode() <= 8)
                tmpPanBtn.set5vDrawable(pan_error_5v);
            else if(tmpPan.isV5vEnabled())
                tmpPanBtn.set5vDrawable(pan_on_5v);
            else
                tmpPanBtn.set5vDrawable(pan_off_5v);

            // UPDATE: pan vbatt button indicator
            if (tmpPan.getErrorCode() != 0 &&
                    tmpPan.getErrorCode() >= 10 && tmpPan.getErrorCode() <= 80)
                tmpPanBtn.setBattDrawable(pan_error);
            else if(tmpPan.isvBattEnabled())
                tmpPanBtn.setBattDrawable(pan_on);
            else
                tmpPanBtn.setBattDrawable(pan_off);

            // Checked last, so a pan with both rails disabled is painted not primary even over the
            // error background.
            if(!tmpPan.isvBattEnabled() && !tmpPan.isV5vEnabled())
                tmpPanBtn.setBackgroundNotPrimary(theme);

        }
        else
        {
            tmpPanBtn.setClickable(false);
            tmpPanBtn.setPowerWattage(null);
            tmpPanBtn.set5vDrawable(null);
            tmpPanBtn.setBattDrawable(null);
            tmpPanBtn.setButtonDisabled(theme);
        }
    }

    /**
     * Flips the unit, redraws the temperature and saves the unit into the selected profile.
     */
    public void toggleTempUnit(View view)
    {
        mTempCelsius = !mTempCelsius;
        updateTempUI();

        updateCurrentProfile();
    }

    /**
     * The list is rebuilt each time it is shown, so it reflects profiles added or removed since.
     * The scroll to the bottom is posted 100 ms later rather than run at once, after the list has
     * become visible.
     */
    public void toggleProfilesList(View view)
    {
        if(popup.getProfilesVisibility() == View.GONE)
        {
            renderProfilesList();
            popup.setProfilesVisibility(View.VISIBLE);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    popup.scrollBottom();
                }
            }, 100);
        }
        else
            popup.setProfilesVisibility(View.GONE);
    }

    /**
     * Updates the status button and any open alerts list from the current error list. The button
     * is re-initialized only when its text must change, for example from STATUS OK to ALERTS when
     * the first error appears, not on every status update.
     */
    public void updateAlertUI()
    {
        NGHDevice.EUDDevice tmpEUD = mNGHApi.mHub.getEud();

        // With no EUD, the status button goes back to STATUS and the temperature button to TEMP,
        // both unclickable, as at start.
        if (tmpEUD == null)
        {
            autoTestButton.setClickable(false);
            autoTestButton.initialize("STATUS", R.drawable.bouton_status_bg, R.drawable.bouton_status_bg_night, theme);

            tempButton.setClickable(false);
            tempButton.setText("TEMP");
        }
        else
        {
            menuButton.setClickable(true);
            autoTestButton.setClickable(true);
            tempButton.setClickable(true);

            if(alertsManager.getAllErrorsList(mNGHApi, profilesManager.getSelectedProfile()).length > 0 && !autoTestButton.getText().equals("ALERTS"))
                autoTestButton.initialize("ALERTS", R.drawable.bouton_status_alerts_bg, R.drawable.bouton_status_alerts_bg_night, theme);
            else if(alertsManager.getAllErrorsList(mNGHApi, profilesManager.getSelectedProfile()).length <= 0 && !autoTestButton.getText().equals("STATUS OK"))
                autoTestButton.initialize("STATUS OK", R.drawable.bouton_status_bg, R.drawable.bouton_status_bg_night, theme);

            // An open alerts list is refilled on each update, so it follows errors as they appear
            // and clear.
            if((popup.getVisibility() == View.VISIBLE)&& popup.getText().equals("ALERTS"))
            {
                String listAllErrors = "";
                for(String error: alertsManager.getAllErrorsList(mNGHApi, profilesManager.getSelectedProfile()))
                {
                    listAllErrors += error +"\n";
                }
                popup.setTextBox(listAllErrors);
            }
        }
    }

    /**
     * Returns false instead of throwing when the service call fails, including when mNGHApi is
     * null and the call raises a NullPointerException.
     */
    public boolean setStatusPollingRate(int milliseconds) {
        try {
            mNGHApi.setStatusPollingRate(milliseconds);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Turns on the component named by the package name plus .AliasMainActivity. DONT_KILL_APP
     * keeps the process alive across the change, and the setting persists until it is changed
     * again.
     */
    private void enableUsbIntents() {
        getApplicationContext()
                .getPackageManager()
                .setComponentEnabledSetting(
                        new ComponentName(getPackageName(),
                                getPackageName() + ".AliasMainActivity"),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
    }

    /**
     * The reverse of enableUsbIntents; it is called from onPause and from the auto connect
     * handler.
     */
    private void disableUsbIntents() {
        getApplicationContext()
                .getPackageManager()
                .setComponentEnabledSetting(
                        new ComponentName(getPackageName(),
                                getPackageName() + ".AliasMainActivity"),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
    }

    /**
     * The service is both started and bound, so it keeps running after onDestroy unbinds. From
     * Android O on, the start goes through startForegroundService, which requires the service to
     * call startForeground soon afterwards or the system stops it with an error.
     */
    private void startService() {
        final Intent intent = new Intent(this, NGHApiService.class);
        // start service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        doBindService(intent);
        // The stop receiver is registered as not exported, so it receives only broadcasts from
        // within the app and from the system; onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter(NGHApiService.ACTION_STOP_SERVICE);
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(mStopReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Called only from the stop receiver. doUnbindService already stops the service when it is
     * bound, and the second stop covers the unbound case. Explicit unbinding does not call
     * onServiceDisconnected, so mNGHApi still refers to the service when destroy is called on it.
     */
    private void stopService()
    {
        doUnbindService();
        stopService(new Intent(this, NGHApiService.class));
        mNGHApi.destroy();
    }

    /**
     * Handles the service's stop broadcast: it resets the default profile, stops the service and
     * the refresh thread, and finishes the activity. onReceive runs on the main thread, and the
     * lock is on the receiver object. An exception is logged, and every step after it, finish
     * included, is skipped.
     */
    private final BroadcastReceiver mStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if (NGHApiService.ACTION_STOP_SERVICE.equals(action)) {
                synchronized (this) {
                    try {
                        if(profilesManager != null)
                            profilesManager.resetDefaultProfile(mNGHApi);
                        stopService();
                        if (mPopupUpdateThread != null)
                            mPopupUpdateThread.interrupt();
                        popupDeviceShown = false;
                        // finish leads to onDestroy, which unregisters this receiver and skips the
                        // unbind already done here.
                        finish();

                    } catch (Exception e) {
                        Log.e(TAG, "Error stopping service : " + e);
                    }
                }
            }
        }
    };

    /**
     * Receives the local service. On connection it applies the profile, hands mNGHApi to the popup
     * and installs the alert and device listeners before calling startWorking.
     */
    public ServiceConnection mConnection = new ServiceConnection() {
        // Counts the profile reapplications since the last connection; it is reset on service
        // connection and on onConnect, and onStatusUpdate stops after 10.
        int firstConnectionCounter = 0;
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cast to LocalBinder works only because the service runs in this process and
            // returns its LocalBinder.
            mNGHApi = ((NGHApiService.LocalBinder)service).getService();
            remoteService = NGHApiAIDLInterface.Stub.asInterface(service);
            // apply last profile
            applyProfile();
            popup.initialize(mNGHApi);

            // Reset here as well, so a rebound service gets its own ten checks.
            firstConnectionCounter = 0;  // Restart first connection logic
            mNGHApi.setAlertListener(
                    new NGHCommunicationManager.OnAlertListener() {

                        @Override
                        public void onAlert(FCFrame frame) {
                            Log.i(TAG, "alert:" + frame.getKeys());
                            // The alert code is the first value of the frame's first parameter
                            // list, and a non-numeric value throws NumberFormatException inside
                            // the listener. The text is built here and only the display is posted,
                            // because showAlert changes views.
                            final String alertText = alertsManager.getNewAlertText(Integer.parseInt(frame.getParameters().get(0).get(0)));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showAlert(alertText);
                                }
                            });
                        }
                    });

            // add an observer for the device's hardware status
            mNGHApi.setDeviceListener(new NGHApiService.OnDeviceListener() {
                @Override
                public void onCancel(UsbDevice device) {
                }

                @Override
                public void onConnect(UsbDevice device) {
                    // A new USB connection resets the counter, so the profile check runs again for
                    // the next ten updates.
                    firstConnectionCounter = 0;  // Restart first connection logic
                }

                @Override
                public void onDisconnect() {
                    // Resets the hub to a fresh NGHDevice and redraws from it, then closes the
                    // device popup and stops its refresh.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // reset local data to no device state
                            mNGHApi.mHub = new NGHDevice();
                            updateFirstLayerUI();
                            popupDeviceShown = false;
                            setPopupVisible(false);
                        }
                    });
                }

                @Override
                public void onAttach(UsbDevice device) {
                }

                @Override
                public void onDettach(UsbDevice device) {
                }


                @Override
                public void onStatusUpdate() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateFirstLayerUI();
                            // For the first ten status updates with a connected hub after each
                            // connection, the profile is compared with the live state and pushed
                            // again when they differ; the counter stops this for the rest of the
                            // session. This expects an earlier applyProfile with a hub present to
                            // have set m_lastAppliedProfile, whose name it reuses.
                            if((firstConnectionCounter< 10)&&(mNGHApi.isHubConnected()==true)) // avoid permanent reapply during the session
                            {
                                // Rebuild the last applied profile from the current hub state so the selected profile is reapplied if it differs
                                m_lastAppliedProfile = new UserProfile(m_lastAppliedProfile.getProfileName(), mNGHApi, mTempCelsius, logEnabled, autoConnectEnabled, rotationMode, theme);
                                applyProfile();
                                firstConnectionCounter++;
                            }
                        }
                    });
                }

                @Override
                public void onUpdate(List<UsbDevice> l) {
                }
            });
            // The UI is then refreshed once right away, with the same call whether or not a hub is
            // connected.
            mNGHApi.startWorking();
            if (mNGHApi.isHubConnected()) {
                updateFirstLayerUI();
            } else {
                updateFirstLayerUI();
            }
            Log.i(TAG, "onServiceConnected:" );
        }

        // Android calls this only when the connection is lost unexpectedly, not after
        // unbindService; the handlers that check mNGHApi for null then skip their work.
        public void onServiceDisconnected(ComponentName className) {
            mNGHApi = null;
            Log.i(TAG, "onServiceDisconnected:" );
        }
    };

    /**
     * True while bound. Both unbind paths check and clear it, since unbinding a connection that is
     * not bound throws IllegalArgumentException.
     */
    boolean mShouldUnbind = false;

    /**
     * BIND_AUTO_CREATE creates the service if needed; when bindService returns false, nothing is
     * bound and only an error is logged.
     */
    void doBindService(Intent intent) {
        if (bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            mShouldUnbind = true;
        } else {
            Log.e("MY_APP_TAG", "Error: The requested service doesn't " +
                    "exist, or this client isn't allowed access to it.");
        }
    }

    /**
     * Unbinds and stops the service, and does nothing when not bound.
     */
    void doUnbindService() {
        if (mShouldUnbind) {
            unbindService(mConnection);
            this.stopService(new Intent(this, NGHApiService.class));
            mShouldUnbind = false;
        }
    }

    // Periodically refreshes the device popup while it is shown
    private class PopupUpdateThread extends Thread
    {
        /**
         * The 800 ms between refreshes is slept as 100 steps of 8 ms, so a raised restartFlag is
         * seen within 8 ms.
         */
        int pollingWaitTimeMs = 800;
        /**
         * Set from the main thread by restart and read in run, which is why it is volatile.
         */
        volatile boolean restartFlag = false;
        long name = SystemClock.currentThreadTimeMillis();

        public void restart()
        {
            this.restartFlag = true;
        }

        /**
         * Each pass posts one refresh to the main thread and then waits up to 800 ms.
         * SystemClock.sleep does not end early on an interrupt, and the wait loop does not check
         * for one, so after interrupt the thread stops once the current wait ends, within 800 ms.
         */
        public void run()
        {
            // Ends once interrupted: SystemClock.sleep keeps the interrupt flag set
            while (!isInterrupted())
            {
                // Update only when visible !
                if(popupDeviceShown)
                {
                    // popup.updateUI and the image below touch views, so they run on the main
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            popup.updateUI();

                            // Checked again because the popup may have been closed between posting
                            // and running.
                            if(popupDeviceShown)
                            {
                                String tmpPopupText = popup.getText();

                                // The two battery popups get a SOC image for a SMART battery and
                                // the DC image for any other type, including no device at all;
                                // every other title gets no image.
                                if (tmpPopupText.startsWith("RADIO/BATT"))
                                {
                                    if((mNGHApi.mHub.getRadioBatt() != null) && (mNGHApi.mHub.getRadioBatt().getvBattType() == NGHDevice.VBattType.SMART))
                                    {
                                        popup.setBattImage(getBatteryImage(mNGHApi.mHub.getRadioBatt().getSocSmartOnly()));
                                    }
                                    else
                                    {
                                        if(theme.equals("BRIGHT"))
                                            popup.setBattImage(battDcImageNight);
                                        else
                                            popup.setBattImage(battDcImage);
                                    }
                                }
                                else if (tmpPopupText.startsWith("BATT"))
                                {
                                    if((mNGHApi.mHub.getBatt() != null) && (mNGHApi.mHub.getBatt().getvBattType() == NGHDevice.VBattType.SMART))
                                    {
                                        popup.setBattImage(getBatteryImage(mNGHApi.mHub.getBatt().getSocSmartOnly()));
                                    }
                                    else
                                    {
                                        if(theme.equals("BRIGHT"))
                                            popup.setBattImage(battDcImageNight);
                                        else
                                            popup.setBattImage(battDcImage);
                                    }
                                }
                                else
                                {
                                    popup.setBattImage(null);
                                }

                            }
                        }
                    });
                }

                // For example, restart called after three steps ends the wait at about 24 ms.
                for (int i=0; ((!this.restartFlag)&&(i < 100)); i++) {
                    SystemClock.sleep(this.pollingWaitTimeMs / 100);
                }
                // Cleared so that the next wait runs its full 800 ms.
                this.restartFlag = false;
            }
        }
    }
}
