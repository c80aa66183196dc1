/*
 * Pads the bottom of a content view by the height of the window hidden below the visible frame,
 * such as the soft keyboard, recalculating on each global layout of the window's decor view. The
 * constructor registers the listener, and the remove and add methods detach and reattach that same
 * instance.
 */
package app.text;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardPaddingHelper {

	private View decorView;
	private View contentView;

	public KeyboardPaddingHelper(Activity activity, View contentView) {
		decorView = activity.getWindow().getDecorView();
		this.contentView = contentView;
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			Rect r = new Rect();
			decorView.getWindowVisibleDisplayFrame(r);

			int screenHeight = decorView.getContext().getResources().getDisplayMetrics().heightPixels;
			// A 2000 px screen whose visible frame ends at 1200 gives 800 px of padding.
			int keyboardHeight = screenHeight - r.bottom;

			if (keyboardHeight != 0) {
				// setPadding is skipped when the value already matches, and it also sets left, top
				// and right to 0.
				if (contentView.getPaddingBottom() != keyboardHeight)
					contentView.setPadding(0, 0, 0, keyboardHeight);
			} else {
				if (contentView.getPaddingBottom() != 0)
					contentView.setPadding(0, 0, 0, 0);
			}
		}
	};

	public void removeLayoutListener() {
		decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
	}

	public void addLayoutListener() {
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}
}
