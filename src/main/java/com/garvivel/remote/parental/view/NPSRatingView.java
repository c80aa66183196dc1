/*
 * Shows eleven toggle buttons labelled 0 to 10 side by side as a single-choice rating picker. A
 * click first reports the button's number to the registered listener. It then unchecks and
 * recolours the previous selection and checks and highlights the clicked button. selectedButton is
 * the only state carried between clicks.
 */
package com.garvivel.remote.parental.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.garvivel.remote.parental.R;

public class NPSRatingView extends LinearLayout
{
    /**
     * Stays null until the first click.
     */
    private ToggleButton selectedButton;
    private OnRatingClickListener ratingListener;

    public interface OnRatingClickListener
    {
        void onRatingClick(int number);
    }

    public NPSRatingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        buildButtons();
    }

    private void buildButtons()
    {
        // With a weight sum of 1, each button's weight of 0.0909… (1/11) makes the eleven buttons
        // share the width equally.
        setWeightSum(1f);
        final Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Bold.otf");
        for (int i=0; i<= 10; i++)
        {
            ToggleButton button = new ToggleButton(getContext());
            button.setGravity(Gravity.CENTER);
            button.setTextColor(ContextCompat.getColor(getContext(), R.color.remote_secondary));
            button.setTypeface(tf);
            // The same text is used for every state, so toggling never swaps the label to the
            // default on/off text.
            button.setText(String.format("%d", i));
            button.setTextOff(String.format("%d", i));
            button.setTextOn(String.format("%d", i));
            button.setBackgroundResource(R.drawable.button_nps_number);

            // Copies the loop index because the lambda needs an effectively final value.
            int rating = i;
            button.setOnClickListener(v -> onNumberClicked(rating, button, v));

            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            params.weight = 0.09090909f;
            button.setLayoutParams(params);
            addView(button);
        }
    }

    private void onNumberClicked(int number, ToggleButton button, View v)
    {
        // The listener is optional, and the selection still updates without one.
        if (ratingListener != null)
        {
            ratingListener.onRatingClick(number);
        }

        if (selectedButton != null)
        {
            selectedButton.setChecked(false);
            selectedButton.setTextColor(ContextCompat.getColor(getContext(), R.color.remote_secondary));
        }

        // The toggle's own click may already have flipped its state; forcing true keeps the
        // clicked button checked, even when it was the one already selected.
        button.setChecked(true);
        button.setTextColor(ContextCompat.getColor(getContext(), R.color.remote_tertiary));
        selectedButton = button;
    }

    public void setOnRatingClickListener(OnRatingClickListener listener)
    {
        this.ratingListener = listener;
    }
}
