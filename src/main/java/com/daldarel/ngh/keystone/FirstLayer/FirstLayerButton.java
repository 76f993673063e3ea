/*
 * Custom ConstraintLayout for a card button that shows centred text, an image, or a full
 * background drawable. onFinishInflate binds the inflated children and sets default idle
 * background resource ids, and the initialize overloads replace the text, the image or those ids.
 * setBackgroundPrimary and applyTheme both read the stored ids and set the text colour, choosing
 * the night resource when the mode string equals "BRIGHT".
 */
package com.daldarel.ngh.keystone.FirstLayer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.daldarel.ngh.keystone.R;
import com.google.android.material.card.MaterialCardView;

public class FirstLayerButton extends ConstraintLayout {

    private static final boolean DEBUG = true;
    static final String TAG = "FirstLayerButton";
    private ImageView mImage;
    private TextView mText;
    private LinearLayout mBackgroundLayout;
    /**
     * Background resource ids read by applyTheme and setBackgroundPrimary; the initialize
     * overloads that take ids overwrite the defaults set in onFinishInflate.
     */
    private int idleResourceIDDark;
    private int idleResourceIDNight;
    private MaterialCardView mCardView;

    public FirstLayerButton(Context context) {
        super(context);
    }

    public FirstLayerButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public FirstLayerButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater.from(getContext()).inflate(R.layout.first_layer_button, this);

        mBackgroundLayout = findViewById(R.id.device_button_background_layout);
        mText = findViewById(R.id.popup_title);
        mImage = findViewById(R.id.button_close);
        mCardView = findViewById(R.id.device_cardview_layout);
        idleResourceIDDark = R.drawable.bouton_status_bg;
        idleResourceIDNight = R.drawable.bouton_status_bg_night;

        if (DEBUG) Log.i(TAG, "onFinishInflate");
    }

    /**
     * Sets the background at once from the mode, so no separate applyTheme call is needed to show
     * the idle state; nightMode must not be null.
     */
    public void initialize(String text, int idleResourceIDDark, int idleResourceIDNight, String nightMode) {
        this.idleResourceIDDark = idleResourceIDDark;
        this.idleResourceIDNight = idleResourceIDNight;
        if (nightMode.equals("BRIGHT")) mBackgroundLayout.setBackgroundResource(this.idleResourceIDNight);
        else mBackgroundLayout.setBackgroundResource(this.idleResourceIDDark);
        mText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        setText(text);
        Log.w(TAG, "initialize2 " + idleResourceIDDark);
    }

    public void initialize(String text) {
        setText(text);
        mText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        Log.w(TAG, "initialize3 " + text);
    }

    /**
     * Sets the background as a Drawable without touching the stored ids, so a later applyTheme or
     * setBackgroundPrimary replaces it with the idle resource. A null res clears the background
     * and then throws NullPointerException at the log call.
     */
    public void initialize(Drawable res) {
        setText(null);
        mText.setVisibility(GONE);
        mBackgroundLayout.setBackground(res);
        Log.w(TAG, "initialize4 " + res.toString());
    }

    public void initialize(int idleResourceIDDark, int idleResourceIDNight, String nightMode) {
        setText(null);
        mText.setVisibility(GONE);
        this.idleResourceIDDark = idleResourceIDDark;
        this.idleResourceIDNight = idleResourceIDNight;
        if (nightMode.equals("BRIGHT")) mBackgroundLayout.setBackgroundResource(this.idleResourceIDNight);
        else mBackgroundLayout.setBackgroundResource(this.idleResourceIDDark);
    }

    public String getText() {
        return mText.getText().toString();
    }

    public void setText(String text) {
        if (text == null) mText.setVisibility(GONE);
        else mText.setVisibility(VISIBLE);
        mText.setText(text);
    }

    /**
     * Changes the card's existing ConstraintLayout params in place with a dimensionRatio string
     * such as "16:9"; the card's parent must be a ConstraintLayout or the cast fails.
     */
    public void setRatio(String ratio) {
        ((ConstraintLayout.LayoutParams)mCardView.getLayoutParams()).dimensionRatio = ratio;
    }

    public void setTextSize(float size) {
        mText.setTextSize(size);
    }

    public void setTextPaddingRemoved() {
        mText.setPadding(0,0,0,0);
    }

    public void setTextPaddingLeft() {
        mText.setPadding(dpToPx(8, getContext()),0,0,0);
    }

    /**
     * Scales by the screen density and rounds to the nearest pixel: with density 2.625, 8 dp gives
     * 21.0 and returns 21.
     */
    public static int dpToPx(int dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    public Drawable getBattDrawable() {
        return mImage.getDrawable();
    }

    public void setBattDrawable(Drawable drawable) {
        if (drawable == null) {
            mImage.setVisibility(GONE);
        } else {
            mImage.setVisibility(VISIBLE);
            mImage.setImageDrawable(drawable);
        }
    }

    public void setBattDrawableScale(ImageView.ScaleType scaleType) {
        mImage.setScaleType(scaleType);
    }

    /**
     * The cast requires the image to sit directly in a LinearLayout; the value is in pixels or a
     * LayoutParams constant such as MATCH_PARENT.
     */
    public void setBattDrawableWidth(int width) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mImage.getLayoutParams();
        layoutParams.width = width;
        mImage.setLayoutParams(layoutParams);
    }

    public void setBattDrawableHeight(int height) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mImage.getLayoutParams();
        layoutParams.height = height;
        mImage.setLayoutParams(layoutParams);
    }

    public void setBattDrawablePaddingRemoved() {
        mImage.setPadding(0,0,0,0);
    }

    public void setBattDrawablePaddingLeft() {
        mImage.setPadding(dpToPx(8, getContext()),0,0,0);
    }

    /**
     * Keeps the left, top and bottom padding and sets only the right padding to 20 dp.
     */
    public void setBattDrawablePaddingFischerLogo() {
        mImage.setPadding(mImage.getPaddingLeft(), mImage.getPaddingTop(), dpToPx(20, getContext()), mImage.getPaddingBottom());
    }

    /**
     * Disables only the text and image children; the button layout keeps its own enabled state.
     */
    public void setButtonDisabled() {
        mImage.setEnabled(false);
        mText.setEnabled(false);
    }

    public void setBackgroundPrimary(String nightMode) {
        if (nightMode.equals("BRIGHT")) {
            mBackgroundLayout.setBackgroundResource(idleResourceIDNight);
            mText.setTextColor(getResources().getColor(R.color.green));
        } else {
            mBackgroundLayout.setBackgroundResource(idleResourceIDDark);
            mText.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Same body as setBackgroundPrimary: green text on the night background, or white text on the
     * dark one.
     */
    public void applyTheme(String nightMode) {
        if (nightMode.equals("BRIGHT")) {
            mBackgroundLayout.setBackgroundResource(idleResourceIDNight);
            mText.setTextColor(getResources().getColor(R.color.green));
        } else {
            mBackgroundLayout.setBackgroundResource(idleResourceIDDark);
            mText.setTextColor(getResources().getColor(R.color.white));
        }
    }

}
