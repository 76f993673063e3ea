/*
 * Shows a confirmation card that asks the user to approve an action and can also collect typed
 * text. When XML inflation finishes, the view inflates its own card layout into itself and looks
 * up its text, input, buttons and background. Every other method uses those references, so all of
 * them depend on inflation having finished first. A caller picks one of the initialize methods to
 * set the subtitle, show or hide the input and attach its OK listener. It then reads the input
 * with getEditTextContent and restyles the card with applyTheme.
 */
package com.daldarel.ngh.keystone.SecondLayer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.daldarel.ngh.keystone.Com.NGHApiService;
import com.daldarel.ngh.keystone.Profiles.UserProfileManager;
import com.daldarel.ngh.keystone.R;
import com.google.android.material.card.MaterialCardView;

public class SecondLayerConfirmationPopup extends ConstraintLayout {

    /**
     * Gates only the two lifecycle log lines in this class.
     */
    private static final boolean DEBUG = true;      // to mute logs
    static final String TAG = "SecondLayerConfirmPopup";

    private boolean shown = false;

    private ConstraintLayout mParent;
    private MaterialCardView mCardView;


    private EditText mEditText;
    private Button mOkButton, mCancelButton;
    private LinearLayout mBackgroundLayout;

    private TextView mText;


    public SecondLayerConfirmationPopup(Context context) {super (context);}

    public SecondLayerConfirmationPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SecondLayerConfirmationPopup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Runs on every layout pass, so with DEBUG on this logs often.
        if (DEBUG) Log.i(TAG, "onLayout");
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Passing this as the root attaches the inflated children to this view, which is why the
        // findViewById lookups below can find them; they must come after this call.
        LayoutInflater.from(getContext()).inflate(R.layout.second_layer_confirmation_popup, this);

        mText = findViewById(R.id.confirmation_text);
        mEditText = findViewById(R.id.confirmation_editText);

        mOkButton = findViewById(R.id.confirmation_ok_button);
        mCancelButton = findViewById(R.id.confirmation_cancel_button);

        mBackgroundLayout = findViewById(R.id.confirmation_background_layout);
        mParent = findViewById(R.id.parent_layout);
        mCardView = findViewById(R.id.cardview);

        if (DEBUG) Log.i(TAG, "onFinishInflate");
    }


    /**
     * The three reset and delete initializers all show the subtitle, hide the input and make the
     * given listener the OK button's single click listener, replacing any listener set earlier.
     */
    public void initializeConfirmationResetHub(NGHApiService nghApiService, String subtitle, OnClickListener resetListener) {

        setText(subtitle);
        mEditText.setVisibility(GONE);
        mOkButton.setOnClickListener(resetListener);
    }


    public void initializeConfirmationResetApp(UserProfileManager userProfileManager, String subtitle, OnClickListener resetListener) {

        setText(subtitle);
        mEditText.setVisibility(GONE);
        mOkButton.setOnClickListener(resetListener);
    }


    public void initializeConfirmationDeleteProfile(String subtitle, OnClickListener confirmListener) {

        setText(subtitle);
        mEditText.setVisibility(GONE);
        mOkButton.setOnClickListener(confirmListener);
    }

    public void initializeConfirmationAddProfile(String subtitle, OnClickListener confirmListener) {

        setText(subtitle);
        // The same view can be configured again, so the input is cleared before it is shown;
        // otherwise text typed last time would reappear.
        mEditText.setText("");
        mEditText.setVisibility(VISIBLE);
        mOkButton.setOnClickListener(confirmListener);
    }


    public String getText() {
        return mText.getText().toString();
    }

    public void setText(String text) {

        // A null subtitle hides the text view; the TextView then holds empty text, so getText
        // returns "" afterwards.
        if (text == null) mText.setVisibility(GONE);
        else mText.setVisibility(VISIBLE);
        mText.setText(text);
    }

    /**
     * Returns whatever is in the input, including text left from an earlier add-profile use until
     * initializeConfirmationAddProfile clears it.
     */
    public String getEditTextContent() {
        return mEditText.getText().toString();
    }

    public void applyTheme(String theme) {

        // The comparison is exact and case-sensitive, so "bright" or any other value takes the
        // white branch; a null theme throws NullPointerException.
        if (theme.equals("BRIGHT")) {
            mEditText.setTextColor(getResources().getColor(R.color.green));
            // Tints the input's background drawable to match the green text colour.
            mEditText.getBackground().setTint(Color.GREEN);
            mEditText.setHintTextColor(getResources().getColor(R.color.green_hint));
            mText.setTextColor(getResources().getColor(R.color.green));
            // BRIGHT pairs green text with the night backgrounds for the card and both buttons.
            mBackgroundLayout.setBackgroundResource(R.drawable.l3_bg_night);
            mOkButton.setBackgroundResource(R.drawable.l3_bouton_bg_night);
            mOkButton.setTextColor(Color.GREEN);
            mCancelButton.setBackgroundResource(R.drawable.l3_bouton_bg_night);
            mCancelButton.setTextColor(Color.GREEN);
        }
        else {
            mEditText.setTextColor(getResources().getColor(R.color.white));
            mEditText.getBackground().setTint(Color.WHITE);
            mEditText.setHintTextColor(getResources().getColor(R.color.grey_hint));
            mText.setTextColor(getResources().getColor(R.color.white));
            mBackgroundLayout.setBackgroundResource(R.drawable.l3_bg);
            mOkButton.setBackgroundResource(R.drawable.l3_bouton_bg);
            mOkButton.setTextColor(Color.WHITE);
            mCancelButton.setBackgroundResource(R.drawable.l3_bouton_bg);
            mCancelButton.setTextColor(Color.WHITE);
        }
    }

}
