/*
 * AdViewHelperBase variant whose overrides all decline: shouldShowForView, shouldShowInGroup and
 * isShowing return false, and getLayoutMode returns 0, whatever activity, view or group is passed.
 */
package com.mivorio.dev278432.app601131;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final
class NoOpBannerHelper extends AdViewHelperBase {

    @Override
    protected final boolean shouldShowForView(Activity activity, View adView) {
        return false;
    }

    @Override
    protected final int getLayoutMode() {
        return 0;
    }

    @Override
    protected final boolean isShowing() {
        return false;
    }

    @Override
    public final boolean shouldShowInGroup(Activity activity, ViewGroup adGroup, int adType) {
        return false;
    }
}
