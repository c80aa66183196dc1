package com.garvivel.percent;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.garvivel.remote.parental.R;

/**
 * Applies the percent attributes of a layout's children around its measure pass. Every
 * percentage, vertical ones included, is a share of the parent's width less its padding.
 */
public class PercentLayoutHelper {

    private final ViewGroup host;

    public PercentLayoutHelper(ViewGroup host) {
        this.host = host;
    }

    /**
     * Reads the percent attributes from a child's layout attributes. Returns null when none is
     * set.
     */
    public static PercentLayoutInfo createPercentInfo(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PercentLayout_Layout);
        PercentLayoutInfo info = new PercentLayoutInfo();
        info.widthPercent = fraction(array, R.styleable.PercentLayout_Layout_layout_widthPercent, -1f);
        info.heightPercent = fraction(array, R.styleable.PercentLayout_Layout_layout_heightPercent, -1f);
        // The general margin sets all four sides; a side of its own overrides it.
        float margin = fraction(array, R.styleable.PercentLayout_Layout_layout_marginPercent, -1f);
        info.leftMarginPercent = fraction(array, R.styleable.PercentLayout_Layout_layout_marginLeftPercent, margin);
        info.topMarginPercent = fraction(array, R.styleable.PercentLayout_Layout_layout_marginTopPercent, margin);
        info.rightMarginPercent = fraction(array, R.styleable.PercentLayout_Layout_layout_marginRightPercent, margin);
        info.bottomMarginPercent = fraction(array, R.styleable.PercentLayout_Layout_layout_marginBottomPercent, margin);
        info.startMarginPercent = fraction(array, R.styleable.PercentLayout_Layout_layout_marginStartPercent, -1f);
        info.endMarginPercent = fraction(array, R.styleable.PercentLayout_Layout_layout_marginEndPercent, -1f);
        info.aspectRatio = fraction(array, R.styleable.PercentLayout_Layout_layout_aspectRatio, -1f);
        array.recycle();
        boolean any = false;
        for (float value : new float[] {info.widthPercent, info.heightPercent, info.leftMarginPercent,
                info.topMarginPercent, info.rightMarginPercent, info.bottomMarginPercent,
                info.startMarginPercent, info.endMarginPercent, info.aspectRatio}) {
            any |= value != -1f;
        }
        return any ? info : null;
    }

    private static float fraction(TypedArray array, int index, float defaultValue) {
        return array.getFraction(index, 1, 1, defaultValue);
    }

    /**
     * Reads layout_width and layout_height with 0 as the default, so a child sized by percent
     * may leave them out.
     */
    public static void fillBaseAttributes(ViewGroup.LayoutParams params, TypedArray array,
                                          int widthAttr, int heightAttr) {
        params.width = array.getLayoutDimension(widthAttr, 0);
        params.height = array.getLayoutDimension(heightAttr, 0);
    }

    /**
     * Sets the children's sizes and margins from their percent info, keeping the values they
     * had so that restoreOriginalParams can put them back.
     */
    public void adjustChildren(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec)
                - host.getPaddingLeft() - host.getPaddingRight();
        for (int i = 0, count = host.getChildCount(); i < count; i++) {
            View child = host.getChildAt(i);
            PercentLayoutInfo info = getInfo(child);
            if (info == null) {
                continue;
            }
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                info.fillMarginLayoutParams((ViewGroup.MarginLayoutParams) params, parentWidth);
            } else {
                info.fillLayoutParams(params, parentWidth);
            }
        }
    }

    /**
     * Puts back the sizes and margins the children had before adjustChildren.
     */
    public void restoreOriginalParams() {
        for (int i = 0, count = host.getChildCount(); i < count; i++) {
            View child = host.getChildAt(i);
            PercentLayoutInfo info = getInfo(child);
            if (info == null) {
                continue;
            }
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                info.restoreMarginLayoutParams((ViewGroup.MarginLayoutParams) params);
            } else {
                info.restoreLayoutParams(params);
            }
        }
    }

    /**
     * After a measure pass: a child that was wrap_content, got a percent size and was measured
     * too small for its content goes back to wrap_content. Returns true when a child changed,
     * so the host measures again.
     */
    public boolean shouldRemeasure() {
        boolean remeasure = false;
        for (int i = 0, count = host.getChildCount(); i < count; i++) {
            View child = host.getChildAt(i);
            PercentLayoutInfo info = getInfo(child);
            if (info == null) {
                continue;
            }
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (info.widthPercent >= 0 && info.preservedWidth == ViewGroup.LayoutParams.WRAP_CONTENT
                    && (child.getMeasuredWidthAndState() & View.MEASURED_STATE_TOO_SMALL) != 0) {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                remeasure = true;
            }
            if (info.heightPercent >= 0 && info.preservedHeight == ViewGroup.LayoutParams.WRAP_CONTENT
                    && (child.getMeasuredHeightAndState() & View.MEASURED_STATE_TOO_SMALL) != 0) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                remeasure = true;
            }
        }
        return remeasure;
    }

    private static PercentLayoutInfo getInfo(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params instanceof PercentLayoutParamsProvider) {
            return ((PercentLayoutParamsProvider) params).getPercentLayoutInfo();
        }
        return null;
    }

    /**
     * Layout params that carry percent info.
     */
    public interface PercentLayoutParamsProvider {
        PercentLayoutInfo getPercentLayoutInfo();
    }

    /**
     * Percentages of one child, as fractions of the parent's width (0.5 is half); a negative value
     * means not set. The preserved fields hold the child's own values while the percent ones
     * apply.
     */
    public static class PercentLayoutInfo {

        public float widthPercent = -1f;
        public float heightPercent = -1f;
        public float leftMarginPercent = -1f;
        public float topMarginPercent = -1f;
        public float rightMarginPercent = -1f;
        public float bottomMarginPercent = -1f;
        public float startMarginPercent = -1f;
        public float endMarginPercent = -1f;
        /**
         * Width divided by height; fills in whichever of the two has no percentage.
         */
        public float aspectRatio = -1f;

        private int preservedWidth;
        private int preservedHeight;
        private int preservedLeftMargin;
        private int preservedTopMargin;
        private int preservedRightMargin;
        private int preservedBottomMargin;
        private int preservedStartMargin;
        private int preservedEndMargin;
        // Set while the percent values are applied, so a second measure before the layout keeps
        // the child's own values and a layout without a measure restores nothing.
        private boolean applied;

        public PercentLayoutInfo() {
        }

        void fillLayoutParams(ViewGroup.LayoutParams params, int parentWidth) {
            if (!applied) {
                preservedWidth = params.width;
                preservedHeight = params.height;
            }

            boolean widthNotSet = widthPercent < 0;
            boolean heightNotSet = heightPercent < 0;
            if (!widthNotSet) {
                params.width = Math.round(parentWidth * widthPercent);
            }
            if (!heightNotSet) {
                params.height = Math.round(parentWidth * heightPercent);
            }
            if (aspectRatio > 0) {
                if (widthNotSet) {
                    params.width = Math.round(params.height * aspectRatio);
                }
                if (heightNotSet) {
                    params.height = Math.round(params.width / aspectRatio);
                }
            }
            applied = true;
        }

        void fillMarginLayoutParams(ViewGroup.MarginLayoutParams params, int parentWidth) {
            if (!applied) {
                preservedLeftMargin = params.leftMargin;
                preservedTopMargin = params.topMargin;
                preservedRightMargin = params.rightMargin;
                preservedBottomMargin = params.bottomMargin;
                preservedStartMargin = params.getMarginStart();
                preservedEndMargin = params.getMarginEnd();
            }
            fillLayoutParams(params, parentWidth);

            if (leftMarginPercent >= 0) {
                params.leftMargin = Math.round(parentWidth * leftMarginPercent);
            }
            if (topMarginPercent >= 0) {
                params.topMargin = Math.round(parentWidth * topMarginPercent);
            }
            if (rightMarginPercent >= 0) {
                params.rightMargin = Math.round(parentWidth * rightMarginPercent);
            }
            if (bottomMarginPercent >= 0) {
                params.bottomMargin = Math.round(parentWidth * bottomMarginPercent);
            }
            if (startMarginPercent >= 0) {
                params.setMarginStart(Math.round(parentWidth * startMarginPercent));
            }
            if (endMarginPercent >= 0) {
                params.setMarginEnd(Math.round(parentWidth * endMarginPercent));
            }
        }

        void restoreLayoutParams(ViewGroup.LayoutParams params) {
            if (!applied) {
                return;
            }
            params.width = preservedWidth;
            params.height = preservedHeight;
            applied = false;
        }

        void restoreMarginLayoutParams(ViewGroup.MarginLayoutParams params) {
            if (!applied) {
                return;
            }
            restoreLayoutParams(params);
            params.leftMargin = preservedLeftMargin;
            params.topMargin = preservedTopMargin;
            params.rightMargin = preservedRightMargin;
            params.bottomMargin = preservedBottomMargin;
            // Start and end are put back only where a percentage replaced them, so a child without
            // them keeps resolving left and right margins by itself.
            if (startMarginPercent >= 0) {
                params.setMarginStart(preservedStartMargin);
            }
            if (endMarginPercent >= 0) {
                params.setMarginEnd(preservedEndMargin);
            }
        }
    }
}
