package com.mivorio.dev278432.app601131;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service: shows no ad. The screens call it under the names AdLoader and
 * NativeAdManager too; those calls are pointed at these members.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would fill the screen's ad container; it stays empty. */
    static void loadBanner(final Activity activity, final ViewGroup container) {
    }

    /** Would refresh the ad session when a screen restarts. */
    static void refreshOnRestart() {
    }

    /** Would show an interstitial ad first; runs the action at once, on the caller's thread. */
    static void runAfterInterstitial(final Activity activity, final Runnable action) {
        action.run();
    }

    static void onActivityStop(final Activity activity) {
    }
}
