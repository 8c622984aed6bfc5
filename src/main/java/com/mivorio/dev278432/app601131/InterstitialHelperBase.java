package com.mivorio.dev278432.app601131;

import android.app.Activity;

/**
 * Stand-in for the ad SDK's full-screen ad helper base (interstitial, splash, video): only the
 * members the NoOp helpers override. It shows no ad.
 */
public abstract class InterstitialHelperBase {
    protected abstract void onAdClosed();

    protected abstract boolean shouldShowAd(Activity activity);

    protected abstract boolean isReady();

    protected abstract boolean isLoading();

    protected abstract boolean shouldLoadAd(Activity activity);

    protected abstract int getAdType();
}
