package com.mivorio.dev278432.app601131;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad SDK's view-ad helper base (banner, exit, native, reward): only the members
 * the NoOp helpers override. It shows no ad.
 */
public abstract class AdViewHelperBase {
    protected abstract boolean shouldShowForView(Activity activity, View adView);

    protected abstract int getLayoutMode();

    protected abstract boolean isShowing();

    public abstract boolean shouldShowInGroup(Activity activity, ViewGroup adGroup, int adType);
}
