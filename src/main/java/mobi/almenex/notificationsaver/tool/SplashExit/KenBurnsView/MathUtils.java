/*
 * Aspect-ratio helpers: ratios are rounded to three decimals and treated as equal when they differ
 * by at most 0.01.
 */
package mobi.almenex.notificationsaver.tool.SplashExit.KenBurnsView;

import android.graphics.RectF;

/**
 * Helper maths for rounding and comparing rectangle aspect ratios.
 */
public final class MathUtils {

    /**
     * Scales by 10^decimals, rounds, and scales back; 1.77777 with 3 decimals gives 1778 / 1000 =
     * 1.778.
     */
    protected static float roundTo(float value, int decimals) {
        float p = (float)Math.pow(10, decimals);
        return (float)Math.round(value * p) / p;
    }

    protected static float aspectRatio(RectF r) {
        return r.width() / r.height();
    }

    protected static boolean hasSameAspectRatio(RectF a, RectF b) {
        return Math.abs(roundTo(aspectRatio(a), 3) - roundTo(aspectRatio(b), 3)) <= 0.01f;
    }

}
