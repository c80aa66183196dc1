/*
 * A span that applies one Typeface both when drawing and when measuring, so measured width matches
 * drawn text. Before swapping typefaces it fakes any bold or italic the previous typeface had but
 * the new one lacks.
 */
package app.text;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class StyledTypefaceSpan extends TypefaceSpan {
	private final Typeface typeface;

	public StyledTypefaceSpan(String family, Typeface typeface) {
		super(family);
		this.typeface = typeface;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		applyTypefaceStyle(ds, typeface);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		applyTypefaceStyle(paint, typeface);
	}

	private static void applyTypefaceStyle(Paint paint, Typeface typeface) {
		Typeface oldTypeface = paint.getTypeface();
		int oldStyle = oldTypeface == null ? 0 : oldTypeface.getStyle();
		// Style bits set before but missing now: old BOLD_ITALIC (3) with new NORMAL (0) gives
		// delta 3, so both fake bold and a -0.25 skew apply.
		int delta = oldStyle & ~typeface.getStyle();
		if ((delta & Typeface.BOLD) != 0) {
			paint.setFakeBoldText(true);
		}
		if ((delta & Typeface.ITALIC) != 0) {
			paint.setTextSkewX(-0.25f);
		}
		paint.setTypeface(typeface);
	}
}
