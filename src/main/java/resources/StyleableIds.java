/*
 * Gives constant names to the styleable arrays and attribute indexes used to read text appearance
 * and text view line heights; each _ALT index is the app-namespace lineHeight, next to the
 * android-namespace one.
 */
package resources;

import com.garvivel.remote.parental.R;

public final class StyleableIds {

    public static final int[] TEXT_APPEARANCE = R.styleable.MaterialTextAppearance;
    public static final int TEXT_APPEARANCE_LINE_HEIGHT = R.styleable.MaterialTextAppearance_android_lineHeight;
    public static final int TEXT_APPEARANCE_LINE_HEIGHT_ALT = R.styleable.MaterialTextAppearance_lineHeight;

    public static final int[] TEXT_VIEW = R.styleable.MaterialTextView;
    public static final int TEXT_VIEW_TEXT_APPEARANCE = R.styleable.MaterialTextView_android_textAppearance;
    public static final int TEXT_VIEW_LINE_HEIGHT = R.styleable.MaterialTextView_android_lineHeight;
    public static final int TEXT_VIEW_LINE_HEIGHT_ALT = R.styleable.MaterialTextView_lineHeight;
}
