package com.mivorio.dev278432.app601131;

import android.content.Context;
import android.widget.Toast;

public class Market105050 {
    public void runIntent(Context context) {
        // Load the store sublink of this market link.
        Context applicationContext = context.getApplicationContext();
        String sublink = applicationContext.getResources().getString(R.string.Market105050_sublink);

        // Open the link in the store app of the device, passing a web link as the alternative.
        if (IntentLauncher.isAmazonStore()) {
            String id = IntentLauncher.extractAmazonAppId(sublink);
            // An empty id means no Amazon app id came out of the sublink, so the user sees a toast
            // and no link is opened.
            if (id.length() <= 0) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            } else {
                String marketUri = "amzn://apps/" + id;
                String webUri = "http://www.amazon.com/gp/mas/dl/" + id;
                IntentLauncher.openUri(context, marketUri, webUri);

                Analytics.trackEventWithCategory("Market", marketUri, null);
                Analytics.trackEasyEventWithCategory("Market", "Amazon", null);
                Analytics.onAppResumed();
            }
        } else if (IntentLauncher.isSamsungStore()) {
            String marketUri = IntentLauncher.getSamsungAppsUri(context, sublink);
            // A null or empty uri opens nothing and shows no message.
            if (marketUri != null && !marketUri.equals("")) {
                IntentLauncher.openUri(context, marketUri, marketUri);

                Analytics.trackEventWithCategory("Market", marketUri, null);
                Analytics.trackEasyEventWithCategory("Market", "Samsung Apps", null);
                Analytics.onAppResumed();
            }
        } else {
            String uri = "market://" + sublink;
            String webUri = "http://play.google.com/store/" + sublink;
            if (sublink.startsWith("details?")) {
                webUri = "http://play.google.com/store/apps/" + sublink;
            } else if (sublink.startsWith("developer?")) {
                webUri = "http://play.google.com/store/apps/" + sublink;
            } else if (sublink.startsWith("dev?")) {
                // Only dev? sublinks get an https web link.
                webUri = "https://play.google.com/store/apps/" + sublink;
            }
            IntentLauncher.openUri(context, uri, webUri);

            Analytics.trackEventWithCategory("Market", uri, null);
            Analytics.trackEasyEventWithCategory("Market", "Google Play", null);
            Analytics.onAppResumed();
        }
        // This runs after every branch, including the Amazon toast and an empty Samsung uri, so
        // those cases are counted too.
        Analytics.trackEasyEvent("Market");
        Analytics.onAppPaused();
    }
}
