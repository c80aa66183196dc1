/*
 * A text view that applies the line height from its text appearance style, both when inflated and
 * whenever setTextAppearance is called. Both paths are skipped when a theme boolean, which
 * defaults to true, turns the feature off. When inflated, a line height set directly on the view
 * takes precedence, and the appearance's value is read only when none is set. setLineHeight is
 * called only with a non-negative value, so a missing attribute leaves the current height
 * unchanged.
 */
package app.textstyle;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.resources.MaterialResources;

import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import resources.AttrIds;
import resources.StyleableIds;

public class LineHeightTextView extends AppCompatTextView {

    private void applyLineHeight(Resources.Theme theme, int textStyleResId) {
        // Tries two attributes in order; -1 from readFirstDimension means neither exists.
        TypedArray textAppearanceAttrs = theme.obtainStyledAttributes(textStyleResId, StyleableIds.TEXT_APPEARANCE);
        int lineHeight = readFirstDimension(getContext(), textAppearanceAttrs,
                StyleableIds.TEXT_APPEARANCE_LINE_HEIGHT, StyleableIds.TEXT_APPEARANCE_LINE_HEIGHT_ALT);
        textAppearanceAttrs.recycle();
        if (lineHeight >= 0) {
            setLineHeight(lineHeight);
        }
    }

    private static boolean isLineHeightEnabled(Context context) {
        // Defaults to true when the theme does not define the attribute.
        return MaterialAttributes.resolveBoolean(context, AttrIds.LINE_HEIGHT_ENABLED, true);
    }

    private static int findLineHeightAttr(Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray attributes = theme.obtainStyledAttributes(attrs, StyleableIds.TEXT_VIEW, defStyleAttr, defStyleRes);
        // -1 signals that the view has no textAppearance.
        int resId = attributes.getResourceId(StyleableIds.TEXT_VIEW_TEXT_APPEARANCE, -1);
        attributes.recycle();
        return resId;
    }

    private void applyLineHeightFromAttrs(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Context context = getContext();
        if (isLineHeightEnabled(context)) {
            Resources.Theme theme = context.getTheme();
            // A line height given directly on the view wins, so the appearance is not consulted.
            if (!hasLegacyLineHeight(context, theme, attrs, defStyleAttr, defStyleRes)) {
                int lineHeightRes = findLineHeightAttr(theme, attrs, defStyleAttr, defStyleRes);
                if (lineHeightRes != -1) {
                    applyLineHeight(theme, lineHeightRes);
                }
            }
        }
    }

    // Returns the first non-negative dimension found among the given attributes, or -1.
    private static int readFirstDimension(Context context, TypedArray typedArray, int... attrIds) {
        int dimension = -1;
        // Stops at the first non-negative size. If the first attribute is missing (-1) and the
        // second is 24 px, the result is 24.
        for (int index = 0; index < attrIds.length && dimension < 0; index++) {
            dimension = MaterialResources.getDimensionPixelSize(context, typedArray, attrIds[index], -1);
        }
        return dimension;
    }

    private static boolean hasLegacyLineHeight(Context context, Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray attributes = theme.obtainStyledAttributes(attrs, StyleableIds.TEXT_VIEW, defStyleAttr, defStyleRes);
        int lineHeight = readFirstDimension(context, attributes, StyleableIds.TEXT_VIEW_LINE_HEIGHT, StyleableIds.TEXT_VIEW_LINE_HEIGHT_ALT);
        attributes.recycle();
        return lineHeight != -1;
    }

    @Override
    public void setTextAppearance(Context context, int textStyleResId) {
        // Super runs first, so the appearance's other settings are applied before the line height
        // overrides.
        super.setTextAppearance(context, textStyleResId);
        if (isLineHeightEnabled(context)) {
            applyLineHeight(context.getTheme(), textStyleResId);
        }
    }

    public LineHeightTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public LineHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The context is wrapped with the theme overlay before super, so the getContext() call in
        // applyLineHeightFromAttrs resolves attributes against the wrapped theme.
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);
        applyLineHeightFromAttrs(attrs, defStyleAttr, 0);
    }
}
