/*
 * Measures a drawer layout in place of DrawerLayout's own onMeasure, which is never called here.
 * Each visible child is sorted by the gravity in its DrawerLayout.LayoutParams into content or
 * edge drawer, and any other child throws. Content children fill the layout exactly, less their
 * margins, while drawers get a width spec from which a fifth of the window width is withheld. The
 * window width comes from the default display through getWindowWidth, not from the layout's own
 * spec, so the reserve follows the screen even when the layout is narrower.
 */
package com.garvivel.percent;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;

import androidx.drawerlayout.widget.DrawerLayout;

public class EightyPercentsWidthDrawerLayout extends DrawerLayout {

    public EightyPercentsWidthDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reads the default display's current size in pixels and returns only its width; onMeasure
     * calls it once for each drawer child on every pass.
     */
    private int getWindowWidth() {
        final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Used only to build the duplicate-edge message; LEFT is tested first, and a value matching
     * neither mask comes back as bare hex with no 0x prefix.
     */
    static String toGravityString(int gravity) {
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            return "LEFT";
        }
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            return "RIGHT";
        }
        return Integer.toHexString(gravity);
    }

    boolean isContentView(View child) {
        // A child counts as content only when the gravity field of its params equals
        // Gravity.NO_GRAVITY exactly.
        return ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity == Gravity.NO_GRAVITY;
    }

    boolean isDrawerView(View child) {
        final int gravity = ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity;
        // START and END are resolved to LEFT or RIGHT with this layout's direction, so a START
        // drawer counts as a drawer in both left-to-right and right-to-left layouts.
        final int absGravity = Gravity.getAbsoluteGravity(gravity, ViewCompat.getLayoutDirection(this));
        return (absGravity & (Gravity.LEFT | Gravity.RIGHT)) != 0;
    }

    int getDrawerGravity(View drawerView) {
        final int gravity = ((DrawerLayout.LayoutParams) drawerView.getLayoutParams()).gravity;
        // Unlike isDrawerView, this resolves with the drawer child's own layout direction.
        return Gravity.getAbsoluteGravity(gravity, ViewCompat.getLayoutDirection(drawerView));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Both specs must be EXACTLY because the layout takes its size straight from them and
        // never computes one of its own.
        if (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY) {
            throw new IllegalArgumentException(
                    "DrawerLayout must be measured with MeasureSpec.EXACTLY.");
        }

        setMeasuredDimension(widthSize, heightSize);

        // Never updated, so the duplicate-edge check below never fires.
        int foundDrawers = 0;
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }

            final DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) child.getLayoutParams();

            if (isContentView(child)) {
                // Content views get measured at exactly the layout's size.
                final int contentWidthSpec = MeasureSpec.makeMeasureSpec(
                        widthSize - lp.leftMargin - lp.rightMargin, MeasureSpec.EXACTLY);
                final int contentHeightSpec = MeasureSpec.makeMeasureSpec(
                        heightSize - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY);
                child.measure(contentWidthSpec, contentHeightSpec);
            } else if (isDrawerView(child)) {
                final int childGravity =
                        getDrawerGravity(child) & Gravity.HORIZONTAL_GRAVITY_MASK;
                if ((foundDrawers & childGravity) != 0) {
                    throw new IllegalStateException("Child drawer has absolute gravity " +
                            toGravityString(childGravity) + " but this " + "already has a " +
                            "drawer view along that edge");
                }
                // 20% of the window width is reserved, so the drawer takes at most 80%.
                final int drawerWidthSpec = getChildMeasureSpec(widthMeasureSpec,
                        (int) (getWindowWidth() * 0.2) + lp.leftMargin + lp.rightMargin,
                        lp.width);
                final int drawerHeightSpec = getChildMeasureSpec(heightMeasureSpec,
                        lp.topMargin + lp.bottomMargin,
                        lp.height);
                // Worked example for the width: with a 1080-pixel window, no margins, a 1080-pixel
                // layout and lp.width MATCH_PARENT, the padding is 216 and the drawer is measured
                // at exactly 864. WRAP_CONTENT gives at most 864, and a fixed lp.width is used as
                // given, ignoring the reserve. Height has only the vertical margins deducted.
                child.measure(drawerWidthSpec, drawerHeightSpec);
            } else {
                // Reached for a child whose gravity has no LEFT or RIGHT part after resolving,
                // such as TOP alone.
                throw new IllegalStateException("Child " + child + " at index " + i +
                        " does not have a valid layout_gravity - must be Gravity.LEFT, " +
                        "Gravity.RIGHT or Gravity.NO_GRAVITY");
            }
        }
    }

}
