/*
 * A custom ConstraintLayout that inflates a popup layout into itself and switches it between three
 * modes: a settings menu, a titled text page, and a page of data for one device. onFinishInflate
 * binds every child view, so it must run before any other method, and callers then pick a mode
 * with initializeMenu or an initialize overload, each of which shows one content panel and hides
 * the others. Most remaining methods forward listeners, clicks and queries to the embedded
 * SecondLayerDevice and SecondLayerMenu children. applyTheme recolours this view and passes the
 * same theme string on to both children.
 */
package com.daldarel.ngh.keystone.SecondLayer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.daldarel.ngh.keystone.Com.NGHApiService;
import com.daldarel.ngh.keystone.R;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;

public class SecondLayerPopup extends ConstraintLayout {

    final static String TAG = "SecondLayerPopup";
	/**
	 * A compile-time constant, so while it stays true the lifecycle logging in onLayout and
	 * onFinishInflate always runs.
	 */
	private static final boolean DEBUG = true;

	private TextView mTitle;
	private TextView mTextBox;
	private ConstraintLayout mParent;
	private MaterialCardView mCardView;
	private ConstraintLayout mBackgroundLayout;
	private ScrollView mScrollView;
    private ImageView mCloseImage;
    private LinearLayout mLogoAboutBlock;
    private ImageView mLogoAbout;
	private TextView mLogoAboutText;
	private ImageView mBattImage;
	private boolean shown = false;

	private SecondLayerDevice mSecondLayerDeviceData;
	private SecondLayerMenu mSecondLayerMenu;

	public SecondLayerPopup(Context context) {
		super(context);
	}

	public SecondLayerPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SecondLayerPopup(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (DEBUG) Log.i(TAG, "onLayout");

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Inflating with this view as root attaches the layout's children here, and every
		// findViewById below depends on them being attached.
		LayoutInflater.from(getContext()).inflate(R.layout.second_layer_popup, this);
		mTitle = findViewById(R.id.popup_title);
		mCloseImage = findViewById(R.id.button_close);
		mBattImage = findViewById(R.id.batt_type_image);
		mLogoAbout = findViewById(R.id.logo_about_menu);
		mLogoAboutBlock = findViewById(R.id.logo_about_menu_block);
		mLogoAboutText = findViewById(R.id.powered_by_text);
		mSecondLayerDeviceData = findViewById(R.id.second_layer_device_data);
		mSecondLayerMenu = findViewById(R.id.menu_layout);
		mTextBox = findViewById(R.id.text_multiline);
		mParent = findViewById(R.id.parent_layout);
		mCardView = findViewById(R.id.cardview);
		mBackgroundLayout = findViewById(R.id.device_button_background_layout);
		mScrollView = findViewById(R.id.scroll_view);
		// The ratio is width to height, so portrait gives a card taller than it is wide (1:1.8)
		// and landscape a card slightly wider than tall (1.1:1); it is chosen once, from the
		// orientation at inflation time.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			((ConstraintLayout.LayoutParams) mCardView.getLayoutParams()).dimensionRatio = "1:1.8";
		else
			((ConstraintLayout.LayoutParams) mCardView.getLayoutParams()).dimensionRatio = "1.1:1";
		if (DEBUG) Log.i(TAG, "onFinishInflate");

	}

	/**
	 * Menu mode: the versions string becomes the title, and the battery image is made INVISIBLE
	 * rather than GONE so it keeps its space in the layout.
	 */
	public void initializeMenu(NGHApiService service, String versions, boolean autoConnect, boolean logsEnabled, int rotationMode) {
	    setText(versions);    // version
		mBattImage.setVisibility(INVISIBLE); 	// batt_image
		mSecondLayerDeviceData.setVisibility(GONE);
		mSecondLayerMenu.setVisibility(VISIBLE);
		mTextBox.setVisibility(GONE);
		mLogoAboutBlock.setVisibility(GONE);
		mSecondLayerMenu.initialize(service, autoConnect, logsEnabled, rotationMode);
	}

	/**
	 * Text mode; title must not be null because equals is called on it, and only the exact,
	 * case-sensitive title "ABOUT" shows the logo block.
	 */
	public void initialize(String title, String text) {
		setText(title);
		mTextBox.setText(text);	// description
		mBattImage.setVisibility(INVISIBLE);
		mSecondLayerDeviceData.setVisibility(GONE);
		mSecondLayerMenu.setVisibility(GONE);
		mTextBox.setVisibility(VISIBLE);
		if (title.equals("ABOUT")) {
			mLogoAboutBlock.setVisibility(VISIBLE);
		} else {
			mLogoAboutBlock.setVisibility(GONE);
		}
	}

	/**
	 * Device mode: the title is the hid when present and otherwise the address, and getText then
	 * reads that title back so the device panel gets the same name that is displayed. The battery
	 * image's visibility is not touched here, so it keeps whatever the previous mode or
	 * setBattImage left.
	 */
	public void initialize(NGHApiService service, String address, String hid, InputMethodManager imm) {
		if (hid != null)
			setText(hid);		// associated_device_name, or if none, -> address
		else
		    setText(address);
		mSecondLayerDeviceData.initialize(service, address, getText(), imm);	// (device_name if there is an associated one)
		mSecondLayerDeviceData.setVisibility(VISIBLE);   // second_layer_device_data
		mSecondLayerMenu.setVisibility(GONE);
		mTextBox.setVisibility(GONE);
	    mLogoAboutBlock.setVisibility(GONE);

	}

	/**
	 * Passes the service to the device panel without changing which panel is visible.
	 */
	public void initialize(NGHApiService service) {
		mSecondLayerDeviceData.initialize(service);
	}

	public void updateUI() {
		// The device panel is always asked to refresh with the flag set to true.
		mSecondLayerDeviceData.updateUI(true);
	}

	/**
	 * These forwarders act on the device panel whether or not it is the panel currently shown.
	 */
	public void setBattSwitchListener(OnClickListener listener) {
		mSecondLayerDeviceData.setBattSwitchListener(listener);
	}

	public void setBusSwitchListener(OnClickListener listener) {
		mSecondLayerDeviceData.setBusSwitchListener(listener);
	}

	public void setDeviceNameListener(TextWatcher listener) {
		mSecondLayerDeviceData.setDeviceNameListener(listener);
	}

    public void removeDeviceNameListener() {
        mSecondLayerDeviceData.removeDeviceNameListener();
    }

	public void performBattSwitchClick(boolean enabled) {
		mSecondLayerDeviceData.performBattSwitchClick(enabled);
	}

	public void performBusSwitchClick(boolean enabled) {
		mSecondLayerDeviceData.performBusSwitchClick(enabled);
	}

	public void setAutoConnectSwitchListener(CompoundButton.OnCheckedChangeListener listener) {
		mSecondLayerMenu.setAutoConnectSwitchListener(listener);
	}

	public void setLogsEnabledSwitchListener(CompoundButton.OnCheckedChangeListener listener) {
		mSecondLayerMenu.setLogsEnabledSwitchListener(listener);
	}

	public void setRotationModeSwitchListener(MaterialButtonToggleGroup.OnButtonCheckedListener listener) {
		mSecondLayerMenu.setRotationModeSwitchListener(listener);
	}

	public void setProfilesListListener(RadioGroup.OnCheckedChangeListener listener) {
		mSecondLayerMenu.setProfilesListListener(listener);
	}

	public void setThemesButtonListener(View.OnClickListener listener) {mSecondLayerMenu.setThemesButtonListener(listener); }

	/**
	 * The getters hand out the menu's own widgets, so callers can read or change their state
	 * directly, whatever the current mode.
	 */
	public SwitchCompat getAutoConnectSwitch() { return mSecondLayerMenu.getAutoConnectSwitch(); }

	public SwitchCompat getLogsEnabledSwitch() { return mSecondLayerMenu.getLogsEnabledSwitch(); }

	public MaterialButtonToggleGroup getRotationModeSwitch() { return mSecondLayerMenu.getRotationModeSwitch(); }

	public int getProfilesVisibility() {
		return mSecondLayerMenu.getProfilesVisibility();
	}

	public void setProfilesVisibility(int visible) {
		mSecondLayerMenu.setProfilesVisibility(visible);
	}

	public RadioGroup getProfilesGroup() { return mSecondLayerMenu.getProfilesGroup(); }

	public void setToggleSelection(int orientation) {
		mSecondLayerMenu.setToggleSelection(orientation);
	}

	public void scrollBottom() {
		// Portrait jumps straight to the end of the content; landscape moves only 200 pixels
		// further from the current scroll position, for example from 300 to 500, with ScrollView
		// clamping the result to its content.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
		else
			mScrollView.scrollTo(0, mScrollView.getScrollY()+200);
	}

	public void scrollTop() {
		mScrollView.scrollTo(0, 0);
	}

	public String getText() {
	    return mTitle.getText().toString();
    }

	public void setText(String text) {
		// A null title hides the view, but setText still runs, so getText then returns an empty
		// string instead of null.
		if (text == null)
			mTitle.setVisibility(GONE);
		else
			mTitle.setVisibility(VISIBLE);
	    mTitle.setText(text);
    }

    public Drawable getBattImage() {
	    return mBattImage.getDrawable();
    }

	public void setBattImage(Drawable drawable) {
		// A null drawable only hides the image and leaves the old drawable in place, so
		// getBattImage can still return it while nothing is shown.
		if (drawable == null)
			mBattImage.setVisibility(INVISIBLE);
		else {
			mBattImage.setVisibility(VISIBLE);
			mBattImage.setImageDrawable(drawable);
		}
	}

	public void setBackgroundTransparent(int color) {
		// Whatever colour is passed is applied as is to the parent layout's background.
		mParent.setBackgroundColor(color);
	}

	public String getContent() {
		return mTextBox.getText().toString();
	}

	public void setTextBox(String content) {
		// A null value hides the text box and leaves its previous text, which getContent still
		// returns.
		if (content == null)
			mTextBox.setVisibility(GONE);
		else {
			mTextBox.setVisibility(VISIBLE);
			// The text is set while nested scrolling is switched off, and the flag ends up enabled
			// afterwards whatever its earlier value was.
			mTextBox.setNestedScrollingEnabled(false);
			mTextBox.setText(content);
			mTextBox.setNestedScrollingEnabled(true);
		}
	}

	public void applyTheme(String theme) {
		// Only the exact string "BRIGHT" selects the green resource set; any other value,
		// including a different letter case, falls through to the white set, and theme must not be
		// null. Both branches set the same scroll view background.
		if (theme.equals("BRIGHT")) {
			mBackgroundLayout.setBackgroundResource(R.drawable.l2_bg_night);
			mTitle.setTextColor(getResources().getColor(R.color.green));
			mTextBox.setTextColor(getResources().getColor(R.color.green));
			mScrollView.setBackgroundResource(R.drawable.l2_bg_dark);
			// The scrollbar thumb and track setters exist only from Android Q onward, so older
			// devices keep their default scrollbar.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				mScrollView.setVerticalScrollbarThumbDrawable(getResources().getDrawable(R.drawable.scrollbar_thumb_night));
				mScrollView.setVerticalScrollbarTrackDrawable(getResources().getDrawable(R.drawable.scrollbar_track_night));
			}
			mScrollView.refreshDrawableState();
			// The children receive the unchanged theme string, so they make their own choice
			// between the two resource sets.
			mSecondLayerDeviceData.applyTheme(theme);
			mSecondLayerMenu.applyTheme(theme);
			mCloseImage.setImageDrawable(getResources().getDrawable(R.drawable.bouton_close_night));
			mLogoAbout.setImageDrawable(getResources().getDrawable(R.drawable.logo_fischer_night));
			mLogoAboutText.setTextColor(Color.GREEN);
		} else {
			mBackgroundLayout.setBackgroundResource(R.drawable.l2_bg);
			mTitle.setTextColor(getResources().getColor(R.color.white));
			mTextBox.setTextColor(getResources().getColor(R.color.white));
			mScrollView.setBackgroundResource(R.drawable.l2_bg_dark);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				mScrollView.setVerticalScrollbarThumbDrawable(getResources().getDrawable(R.drawable.scrollbar_thumb));
				mScrollView.setVerticalScrollbarTrackDrawable(getResources().getDrawable(R.drawable.scrollbar_track));
			}
			mScrollView.refreshDrawableState();
			mSecondLayerDeviceData.applyTheme(theme);
			mSecondLayerMenu.applyTheme(theme);
			mCloseImage.setImageDrawable(getResources().getDrawable(R.drawable.bouton_close));
			mLogoAbout.setImageDrawable(getResources().getDrawable(R.drawable.logo_fischer));
			mLogoAboutText.setTextColor(Color.WHITE);
		}
	}
}
