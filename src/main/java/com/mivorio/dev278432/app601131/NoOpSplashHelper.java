/*
 * InterstitialHelperBase variant that does nothing: onAdClosed is empty, shouldShowAd, isReady,
 * isLoading and shouldLoadAd return false for any activity, and getAdType reports AdType.NONE.
 */
package com.mivorio.dev278432.app601131;

import android.app.Activity;

public final
class NoOpSplashHelper extends InterstitialHelperBase {

    @Override
    protected final void onAdClosed() {
    }

    @Override
    protected final boolean shouldShowAd(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isReady() {
        return false;
    }

    @Override
    protected final boolean isLoading() {
        return false;
    }

    @Override
    protected final boolean shouldLoadAd(Activity activity) {
        return false;
    }

    @Override
    protected final int getAdType() {

        return AdType.NONE;
    }
}
