/*
 * Checks that applying a text appearance with a line height to a LineHeightTextView gives that
 * height in whole pixels.
 */
package app.textstyle;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;

import com.garvivel.remote.parental.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LineHeightTextViewTest {

    @Test
    public void lineHeightOfTheTextAppearanceIsApplied() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light);
        LineHeightTextView view = new LineHeightTextView(context, null);

        view.setTextAppearance(context, R.style.TestStyleWithLineHeight);

        int lineHeight = context.getResources().getDimensionPixelSize(R.dimen.material_text_view_test_line_height);
        // getFontMetricsInt(null) returns the font's own line spacing in pixels, and the view adds
        // the rest as extra spacing, so the two together, rounded, must equal the dimension.
        assertEquals(lineHeight, view.getPaint().getFontMetricsInt(null) + Math.round(view.getLineSpacingExtra()));
    }
}
