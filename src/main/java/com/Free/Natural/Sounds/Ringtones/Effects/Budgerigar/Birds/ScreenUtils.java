package com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds;

import android.content.Context;

/**
 * Screen facts for layouts.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Whether grids fit their number of columns to their width; an app setting.
     */
    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }
}
