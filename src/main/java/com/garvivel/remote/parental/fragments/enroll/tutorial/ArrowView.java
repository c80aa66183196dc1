/*
 * Builds a vertical strip from XML attributes, with an arrow image filling whatever part of a
 * 100-unit weight sum is left after optional empty spacers above and below it. The constructor
 * reads the top weight, bottom weight and drawable before laying out children, because buildLayout
 * depends on those values. getImageView exposes the created image for later changes.
 */
package com.garvivel.remote.parental.fragments.enroll.tutorial;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvivel.remote.parental.R;

import app.styleable.StyleableIds;

public class ArrowView extends LinearLayout {
    /**
     * Share of the 100 weight sum taken by the top spacer; zero, the attribute default, means no
     * spacer view is added.
     */
    private float topWeight = 0;
    private float bottomWeight = 0;
    private Drawable arrowDrawable;
    private ImageView imageView;

    public ArrowView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(attrs, 0, 0);
        buildLayout();
    }

    private void buildLayout()
    {
        setOrientation(VERTICAL);
        setWeightSum(100F);

        if (topWeight > 0)
        {
            LayoutParams noGravityParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
            noGravityParams.weight = topWeight;

            addView(new View(getContext()), noGravityParams);
        }

        imageView = new ImageView(getContext());
        LayoutParams arrowImageParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        // The arrow takes the remainder, so a top weight of 20 and a bottom weight of 30 give the
        // image 50, half the height.
        arrowImageParams.weight = 100 - topWeight - bottomWeight;

        imageView.setImageDrawable(arrowDrawable);
        // FIT_START keeps the drawable's aspect ratio and pins it to the top-left of its slot.
        imageView.setScaleType(ImageView.ScaleType.FIT_START);

        addView(imageView, arrowImageParams);

        if (bottomWeight > 0)
        {
            View bottomSpace = new View(getContext());
            LayoutParams noGravityParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
            noGravityParams.weight = bottomWeight;

            addView(bottomSpace, noGravityParams);
        }
    }

    private void readAttributes(AttributeSet attrs, int defStyle, int defRes)
    {
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableIds.ARROW_VIEW, defStyle, defRes);
        topWeight = a.getFloat(R.styleable.ArrowView_arrowWeightTop, 0);
        bottomWeight = a.getFloat(R.styleable.ArrowView_arrowWeightBottom, 0);
        arrowDrawable = a.getDrawable(R.styleable.ArrowView_arrowDrawable);
        // Recycling must come after every read from the TypedArray.
        a.recycle();
    }

    /**
     * Returns the image built in the constructor.
     */
    public ImageView getImageView() {
        return imageView;
    }
}
