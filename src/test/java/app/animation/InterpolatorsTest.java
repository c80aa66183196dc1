/*
 * Pins the arithmetic of the Interpolators range helpers and the type and curve of its two shared
 * framework interpolators.
 */
package app.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterpolatorsTest {

    @Test
    public void valuesAreMappedBetweenRangesAndClamped() {
        assertEquals(0f, Interpolators.interpolateClamped(0, 100, 10, 20, 5), 0f);
        // 15 lies halfway from 10 to 20, so it maps halfway from 0 to 100, giving 50; inputs 5 and
        // 25 fall outside and clamp to 0 and 100.
        assertEquals(50f, Interpolators.interpolateClamped(0, 100, 10, 20, 15), 0f);
        assertEquals(100f, Interpolators.interpolateClamped(0, 100, 10, 20, 25), 0f);
        // 10 + 0.25 × 10 = 12.5 and 13 is expected, so lerpInt rounds rather than truncating to
        // 12.
        assertEquals(13, Interpolators.lerpInt(10, 20, 0.25f));
        // lerp does not clamp: a fraction of 2 gives 10 + 2 × 10 = 30.
        assertEquals(30f, Interpolators.lerp(10, 20, 2f), 0f);
    }

    @Test
    public void sharedInterpolatorsAreTheFrameworksCurves() {
        assertTrue(Interpolators.overshootInterpolator instanceof OvershootInterpolator);
        assertTrue(Interpolators.anticipateOvershootInterpolator instanceof AnticipateOvershootInterpolator);
        // the overshoot curve passes its end value before settling on it
        assertTrue(Interpolators.overshootInterpolator.getInterpolation(0.7f) > 1f);
        assertEquals(1f, Interpolators.overshootInterpolator.getInterpolation(1f), 1e-6f);
    }
}
