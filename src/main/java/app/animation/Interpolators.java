package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;

/**
 * Shared interpolator instances, created once when the class loads.
 */
public class Interpolators {

    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();

    public static final TimeInterpolator overshootInterpolator = new OvershootInterpolator();

    public static final TimeInterpolator anticipateInterpolator = new AnticipateInterpolator();

    public static final TimeInterpolator anticipateOvershootInterpolator = new AnticipateOvershootInterpolator();

    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

    // Maps f5 from the range [f3, f4] onto [f, f2], clamping outside that range.
    public static float interpolateClamped(float f, float f2, float f3, float f4, float f5) {
        if (f5 < f3) {
            return f;
        }
        // Example: interpolateClamped(0, 100, 10, 20, 15) maps 15 halfway through [10, 20], giving
        // 50.
        return f5 > f4 ? f2 : lerp(f, f2, (f5 - f3) / (f4 - f3));
    }

    /**
     * Math.round rounds halves up, so lerpInt(10, 20, 0.25f) gives 10 + round(2.5) = 13.
     */
    public static int lerpInt(int i, int i2, float f) {
        return i + Math.round(f * ((float) (i2 - i)));
    }

    /**
     * The fraction is not clamped, so values outside [0, 1] extrapolate past either end.
     */
    public static float lerp(float f, float f2, float f3) {
        return f + (f3 * (f2 - f));
    }
}
