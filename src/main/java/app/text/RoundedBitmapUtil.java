/*
 * Wraps a bitmap in a drawable whose corner radius is half the bitmap width, which draws a square
 * bitmap as a circle.
 */
package app.text;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

public class RoundedBitmapUtil {
	public static RoundedBitmapDrawable createRoundedDrawable(Context context, Bitmap bitmap) {
		RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
		roundDrawable.setCornerRadius(bitmap.getWidth() / 2);
		return roundDrawable;
	}
}
