/*
 * Relative layout that runs its measure and layout passes through its own PercentLayoutHelper.
 * Before RelativeLayout measures, the helper receives the same specs; a second measurement with
 * those specs follows only if shouldRemeasure returns true. After RelativeLayout positions its
 * children in onLayout, restoreOriginalParams is called. Children receive
 * WidthBasedRelativeLayoutParams, built from XML attributes or defaulting to MATCH_PARENT both
 * ways.
 */
package com.garvivel.percent;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class WidthBasedPercentRelativeLayout extends RelativeLayout {

    private final PercentLayoutHelper percentLayoutHelper = new PercentLayoutHelper(this);

    public WidthBasedPercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected WidthBasedRelativeLayoutParams generateDefaultLayoutParams(){
        return new WidthBasedRelativeLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public WidthBasedRelativeLayoutParams generateLayoutParams(AttributeSet attrs){
        return new WidthBasedRelativeLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        percentLayoutHelper.restoreOriginalParams();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        percentLayoutHelper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (percentLayoutHelper.shouldRemeasure()) {
            // Repeats the measurement with unchanged specs, and only when the helper reports that
            // the first pass needs it.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public static class WidthBasedRelativeLayoutParams
            extends RelativeLayout.LayoutParams
            implements PercentLayoutHelper.PercentLayoutParamsProvider {

        private PercentLayoutHelper.PercentLayoutInfo percentInfo;

        public WidthBasedRelativeLayoutParams(Context context, AttributeSet attrs){
            super(context, attrs);
            // setBaseAttributes has already run from inside the superclass constructor, before
            // this assignment.
            percentInfo = PercentLayoutHelper.createPercentInfo(context, attrs);
        }

        @Override
        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            // Params created by the width and height constructor lack percentInfo, so a blank
            // PercentLayoutInfo is built once here and reused afterwards.
            if (percentInfo == null) {
                percentInfo = new PercentLayoutHelper.PercentLayoutInfo();
            }
            return percentInfo;
        }

        @Override
        protected void setBaseAttributes(TypedArray a,
                                         int widthAttr, int heightAttr){
            // Width and height attributes are read through the helper instead of RelativeLayout's
            // own handling.
            PercentLayoutHelper.fillBaseAttributes(this, a, widthAttr, heightAttr);
        }

        public WidthBasedRelativeLayoutParams(int width, int height){
            super(width, height);
        }

    }

}
