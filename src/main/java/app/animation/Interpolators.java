/*
 * Provides shared interpolator instances with default settings, plus linear interpolation helpers;
 * interpolateClamped maps its input to a fraction and hands that to lerp.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;

public class Interpolators {

    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();

    public static final TimeInterpolator overshootInterpolator = new OvershootInterpolator();

    public static final TimeInterpolator anticipateInterpolator = new AnticipateInterpolator();

    public static final TimeInterpolator anticipateOvershootInterpolator = new AnticipateOvershootInterpolator();

    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

    // Maps value from the range [inStart, inEnd] onto [from, to], clamping outside that range.
    public static float interpolateClamped(float from, float to, float inStart, float inEnd, float value) {
        if (value < inStart) {
            return from;
        }
        // Example: from 0, to 100, range 10 to 20, value 15 gives fraction 0.5 and returns 50;
        // value 25 returns 100.
        return value > inEnd ? to : lerp(from, to, (value - inStart) / (inEnd - inStart));
    }

    public static int lerpInt(int from, int to, float fraction) {
        // The rounding acts on the scaled difference, so from 0 to 10 at fraction 0.25 gives 2.5,
        // which rounds to 3.
        return from + Math.round(fraction * ((float) (to - from)));
    }

    public static float lerp(float from, float to, float fraction) {
        // Fractions outside 0 to 1 extrapolate rather than clamp, so lerp(0, 10, 1.5) returns 15.
        return from + (fraction * (to - from));
    }
}
