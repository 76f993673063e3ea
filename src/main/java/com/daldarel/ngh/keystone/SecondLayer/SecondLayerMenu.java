/*
 * Builds a settings menu with auto-connect and logging switches, a three-way screen-orientation
 * toggle, action buttons and a profiles panel holding a radio group. Inflation binds every widget
 * reference in onFinishInflate. After that, initialize pushes stored switch states and the
 * orientation mode into the widgets, and the listener setters hand caller callbacks to the
 * matching widgets. Getters expose widgets for callers to drive directly. Because setChecked and
 * check notify listeners when state changes, calling initialize after the listener setters sends
 * those initial values through the callers' listeners. applyTheme restyles the switches, buttons,
 * title and profile entries for one of two themes and can run again to switch between them.
 */
package com.daldarel.ngh.keystone.SecondLayer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.daldarel.ngh.keystone.Com.NGHApiService;
import com.daldarel.ngh.keystone.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

public class SecondLayerMenu extends ConstraintLayout {

    /**
     * Gates only the onLayout and onFinishInflate logs; the logs in initialize and applyTheme run
     * regardless.
     */
    private static final boolean DEBUG = true;      // to mute logs
    static final String TAG = "SecondLayerMenu";

    private TextView mOrientationTitle;

    private MaterialButtonToggleGroup mRotationButton;
    private MaterialButton mPortraitButton, mAutoButton, mLandscapeButton;
    private Button mViewLogsButton, mResetHubButton, mResetAppButton, mProfilesButton, mThemesButton, mAboutButton;
    private MaterialButton mAddProfileButton, mRemoveProfileButton;


    private SwitchCompat mAutoConnectSwitch, mLogsEnabledSwitch;

    private LinearLayout mProfilesLayout;
    private RadioGroup mProfilesList;


    public SecondLayerMenu(Context context) {super (context);}

    public SecondLayerMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SecondLayerMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Logs on every layout pass while DEBUG is true.
        if (DEBUG) Log.i(TAG, "onLayout");
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflating with this as root makes the layout's widgets children of this view, so all
        // lookups below must follow it.
        LayoutInflater.from(getContext()).inflate(R.layout.second_layer_menu_1, this);


        mAutoConnectSwitch = findViewById(R.id.auto_connect_switch);
        mLogsEnabledSwitch = findViewById(R.id.logs_switch);
        mRotationButton = findViewById(R.id.orientation_toggle_button);
        mOrientationTitle = findViewById(R.id.orientation_title);

        mPortraitButton = findViewById(R.id.portrait);
        mAutoButton = findViewById(R.id.auto);
        mLandscapeButton = findViewById(R.id.landscape);

        mViewLogsButton = findViewById(R.id.view_logs_Button);
        mResetHubButton = findViewById(R.id.reset_hub_Button);
        mResetAppButton = findViewById(R.id.reset_app_Button);

        mProfilesButton = findViewById(R.id.profiles_Button);
        mThemesButton = findViewById(R.id.themes_Button);
        mAboutButton = findViewById(R.id.reset_about_Button);

        mAddProfileButton = findViewById(R.id.create_button);
        mRemoveProfileButton = findViewById(R.id.delete_button);

        mProfilesLayout = findViewById(R.id.profiles_layout);
        // Profile entries live in this group as child views; applyTheme recolors whatever radio
        // buttons it holds at the moment it is called.
        mProfilesList = findViewById(R.id.profiles_list);

        // no-op click listener
        mAutoConnectSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        if (DEBUG) Log.i(TAG, "onFinishInflate");
    }


    /**
     * Handed in by initialize and kept as a field; the three listener fields below record what
     * each setter last received.
     */
    NGHApiService mNGHApi;
    CompoundButton.OnCheckedChangeListener autoConnectListener;
    CompoundButton.OnCheckedChangeListener LogsEnabledListener;
    MaterialButtonToggleGroup.OnButtonCheckedListener rotationModeListener;
    /**
     * Expects onFinishInflate to have run, since it writes straight into the bound widgets. The
     * mode integer follows setToggleSelection's mapping, so passing 2 checks landscape.
     */
    public void initialize(NGHApiService nghApiService, boolean autoconnectState, boolean logsState, int mode) {

        Log.i (TAG, "XCX Auto initialize: "+autoconnectState);

        mNGHApi = nghApiService;
        // setChecked notifies the switch's checked-change listener only when the state actually
        // changes, so a value that already matches stays silent.
        mAutoConnectSwitch.setChecked(autoconnectState);
        mLogsEnabledSwitch.setChecked(logsState);
        setToggleSelection(mode);
    }

    public void setAutoConnectSwitchListener(CompoundButton.OnCheckedChangeListener listener) {
        autoConnectListener = listener;
        // A CompoundButton keeps one checked-change listener, so this replaces any earlier one on
        // the switch.
        mAutoConnectSwitch.setOnCheckedChangeListener(listener);
    }


    public void setLogsEnabledSwitchListener(CompoundButton.OnCheckedChangeListener listener) {
        LogsEnabledListener = listener;
        mLogsEnabledSwitch.setOnCheckedChangeListener(listener);
    }


    public void setRotationModeSwitchListener(MaterialButtonToggleGroup.OnButtonCheckedListener listener) {
        rotationModeListener = listener;
        // Unlike the switch setters, this adds a listener rather than replacing one: calling it
        // twice leaves both registered on the toggle group, while the field keeps only the latest.
        mRotationButton.addOnButtonCheckedListener(listener);
    }

    public void setProfilesListListener(RadioGroup.OnCheckedChangeListener listener) {
        // Replaces the group's single checked-change listener, which receives the id of the newly
        // checked radio button.
        mProfilesList.setOnCheckedChangeListener(listener);
    }

    public void setThemesButtonListener(OnClickListener listener) {
        mThemesButton.setOnClickListener(listener);
    }

    /**
     * These getters hand out the live widgets, so callers can read or change their state directly
     * without going through initialize.
     */
    public SwitchCompat getAutoConnectSwitch() {return mAutoConnectSwitch;}

    public SwitchCompat getLogsEnabledSwitch() {return mLogsEnabledSwitch;}

    public MaterialButtonToggleGroup getRotationModeSwitch() {return mRotationButton;}

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE, which lets a caller flip the panel by reading this
     * value and then writing the opposite.
     */
    public int getProfilesVisibility() {return mProfilesLayout.getVisibility();}
    public void  setProfilesVisibility(int visibility) {mProfilesLayout.setVisibility(visibility);}

    public Button getProfilesButton() {return mProfilesButton;}

    public RadioGroup getProfilesGroup() {return mProfilesList;}

    // mode: 0 = portrait, 2 = landscape, anything else = auto
    public void setToggleSelection(int mode) {
        // Only 0 and 2 are recognised; a mode of 1, -1 or 5 all fall through to auto. Each check
        // that changes the selection is reported to listeners added through
        // setRotationModeSwitchListener.
        switch (mode) {
            case 0: mRotationButton.check(R.id.portrait); break;
            case 2: mRotationButton.check(R.id.landscape); break;
            default: mRotationButton.check(R.id.auto);
        }
    }


    public void applyTheme(String theme) {

        Log.i (TAG, "XCX Auto applyTheme: "+theme);
        // Only the exact string "BRIGHT" chooses the green and night styling; every other value,
        // including lowercase, falls through to white, and null throws NullPointerException.
        if (theme.equals("BRIGHT")) {
            mAutoConnectSwitch.setTextColor(getResources().getColor(R.color.green));
            mLogsEnabledSwitch.setTextColor(getResources().getColor(R.color.green));

            // The switch is disabled while its thumb and track drawables are replaced and
            // re-enabled afterwards, so it always ends enabled whatever its state on entry.
            mAutoConnectSwitch.setEnabled(false);
            mAutoConnectSwitch.setThumbResource(R.drawable.switch_thumb_night);
            mAutoConnectSwitch.setTrackResource(R.drawable.switch_track_night);
            mAutoConnectSwitch.setEnabled(true);

            mLogsEnabledSwitch.setEnabled(false);
            mLogsEnabledSwitch.setThumbResource(R.drawable.switch_thumb_night);
            mLogsEnabledSwitch.setTrackResource(R.drawable.switch_track_night);
            mLogsEnabledSwitch.setEnabled(true);

            // Each orientation button gets its night icon variant; swapping icons leaves the
            // checked button unchanged.
            mPortraitButton.setIcon(getResources().getDrawable( R.drawable.toggle_rotation_portrait_night));
            mAutoButton.setIcon(getResources().getDrawable( R.drawable.toggle_rotation_auto_night));
            mLandscapeButton.setIcon(getResources().getDrawable( R.drawable.toggle_rotation_landscape_night));

            // The add and remove buttons share one background drawable and green text.
            mAddProfileButton.setBackgroundResource(R.drawable.bouton_profiles_add_bg_night);
            mAddProfileButton.setTextColor(Color.GREEN);
            mRemoveProfileButton.setBackgroundResource(R.drawable.bouton_profiles_add_bg_night);
            mRemoveProfileButton.setTextColor(Color.GREEN);

            mOrientationTitle.setTextColor(getResources().getColor(R.color.green));
            mViewLogsButton.setTextColor(getResources().getColor(R.color.green));
            mViewLogsButton.setBackground(getResources().getDrawable(R.drawable.bouton_default_source_bg_night));
            mResetHubButton.setTextColor(getResources().getColor(R.color.green));
            mResetHubButton.setBackground(getResources().getDrawable(R.drawable.bouton_default_source_bg_night));
            mResetAppButton.setTextColor(getResources().getColor(R.color.green));
            mResetAppButton.setBackground(getResources().getDrawable(R.drawable.bouton_default_source_bg_night));
            mProfilesButton.setTextColor(getResources().getColor(R.color.green));
            mProfilesButton.setBackground(getResources().getDrawable(R.drawable.bouton_default_source_bg_night));
            mThemesButton.setTextColor(getResources().getColor(R.color.green));
            // The themes button uses its own background drawable, while the other five action
            // buttons share one.
            mThemesButton.setBackground(getResources().getDrawable(R.drawable.bouton_profiles_display_theme_bg_night));
            mAboutButton.setTextColor(getResources().getColor(R.color.green));
            mAboutButton.setBackground(getResources().getDrawable(R.drawable.bouton_default_source_bg_night));

            // Only RadioButton children present now are recolored; any other child type is
            // skipped, and profile entries added to the group later keep their own text colour
            // until applyTheme runs again.
            for (int i=0; i<mProfilesList.getChildCount(); i++) {
                View v = mProfilesList.getChildAt(i);
                if (v instanceof RadioButton)
                    ((RadioButton) v).setTextColor(getResources().getColor(R.color.green));
            }
        }
        else {
            // Mirrors the BRIGHT branch with white text and the default drawables; because both
            // branches touch the same widgets, a later call fully replaces the styling of an
            // earlier one.
            mAutoConnectSwitch.setTextColor(getResources().getColor(R.color.white));
            mLogsEnabledSwitch.setTextColor(getResources().getColor(R.color.white));

            // Same disable, swap, enable sequence as above, leaving the switch enabled.
            mAutoConnectSwitch.setEnabled(false);
            mAutoConnectSwitch.setThumbResource(R.drawable.switch_thumb);
            mAutoConnectSwitch.setTrackResource(R.drawable.switch_track);
            mAutoConnectSwitch.setEnabled(true);

            mLogsEnabledSwitch.setEnabled(false);
            mLogsEnabledSwitch.setThumbResource(R.drawable.switch_thumb);
            mLogsEnabledSwitch.setTrackResource(R.drawable.switch_track);
            mLogsEnabledSwitch.setEnabled(true);

            mPortraitButton.setIcon(getResources().getDrawable( R.drawable.toggle_rotation_portrait));
            mAutoButton.setIcon(getResources().getDrawable( R.drawable.toggle_rotation_auto));
            mLandscapeButton.setIcon(getResources().getDrawable( R.drawable.toggle_rotation_landscape));

            mAddProfileButton.setBackgroundResource(R.drawable.bouton_profiles_add_bg);
            mAddProfileButton.setTextColor(Color.WHITE);
            mRemoveProfileButton.setBackgroundResource(R.drawable.bouton_profiles_add_bg);
            mRemoveProfileButton.setTextColor(Color.WHITE);

            mOrientationTitle.setTextColor(getResources().getColor(R.color.white));
            mViewLogsButton.setTextColor(getResources().getColor(R.color.white));
            mViewLogsButton.setBackground(getResources().getDrawable(R.drawable.bouton_default_source_bg));
            mResetHubButton.setTextColor(getResources().getColor(R.color.white));
            mResetHubButton.setBackground(getResources().getDrawable(R.drawable.bouton_default_source_bg));
            mResetAppButton.setTextColor(getResources().getColor(R.color.white));
            mResetAppButton.setBackground(getResources().getDrawable(R.drawable.bouton_default_source_bg));
            mProfilesButton.setTextColor(getResources().getColor(R.color.white));
            mProfilesButton.setBackground(getResources().getDrawable(R.drawable.bouton_default_source_bg));
            mThemesButton.setTextColor(getResources().getColor(R.color.white));
            mThemesButton.setBackground(getResources().getDrawable(R.drawable.bouton_profiles_display_theme_bg));
            mAboutButton.setTextColor(getResources().getColor(R.color.white));
            mAboutButton.setBackground(getResources().getDrawable(R.drawable.bouton_default_source_bg));

            // Resets profile entries to white under the same rule as the BRIGHT loop: only
            // RadioButton children present at this moment change.
            for (int i=0; i<mProfilesList.getChildCount(); i++) {
                View v = mProfilesList.getChildAt(i);
                if (v instanceof RadioButton)
                    ((RadioButton) v).setTextColor(getResources().getColor(R.color.white));
            }

        }
    }
}
