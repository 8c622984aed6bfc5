package com.mivorio.dev278432.app601131;

import android.app.Activity;

/**
 * Applies the app's themes to screens.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /**
     * Applies the activity's own theme (AppUtils.getThemeId) to it, when it has one.
     */
    public static void applyTheme(Activity activity) {
        int themeId = AppUtils.getThemeId(activity);
        if (themeId != 0) {
            activity.setTheme(themeId);
        }
    }
}
