/*
 * Stand-in for the adsdk.core mediation SDK (an ad service, not rebuilt here): converts sizes
 * between pixels and dp with the display's density.
 */
package adsdk.core.ad.base.util;

import android.content.Context;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * Converts size from pixels to dp when fromPx and toDp are both true, from dp to pixels when
     * both are false, and returns it unchanged when its unit already is the one asked for.
     */
    public static float convertSize(float size, Context context, boolean fromPx, boolean toDp) {
        float density = context.getResources().getDisplayMetrics().density;
        if (fromPx == toDp) {
            return toDp ? size / density : size * density;
        }
        return size;
    }
}
