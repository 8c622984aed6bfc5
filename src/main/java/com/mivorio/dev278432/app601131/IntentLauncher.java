package com.mivorio.dev278432.app601131;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Static helpers that hand links, phone numbers, e-mail addresses, map places and store links to
 * the app that handles them.
 */
public class IntentLauncher {

    /**
     * The store this build is published in: "google", "amazon" or "samsung".
     */
    static final String STORE = "google";

    private IntentLauncher() {
    }

    public static boolean isAmazonStore() {
        return "amazon".equals(STORE);
    }

    public static boolean isSamsungStore() {
        return "samsung".equals(STORE);
    }

    /**
     * True for http and https links, which go to the browser.
     */
    public static boolean isWebUrl(String url) {
        String lower = url.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Views the URL; throws ActivityNotFoundException when no app handles it.
     */
    public static void startIntentUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())));
    }

    /**
     * Views the URL; throws ActivityNotFoundException when no app handles it.
     */
    public static void openUrl(Context context, String url) {
        startIntentUrl(context, url);
    }

    /**
     * Opens a web URL in a browser. Gives false when no browser could be started.
     */
    public static boolean openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            start(context, intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the uri, or the fallback web uri when no app handles the first.
     */
    public static void openUri(Context context, String uri, String fallbackWebUri) {
        try {
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            if (!openInBrowser(context, fallbackWebUri)) {
                noApp(context);
            }
        }
    }

    /**
     * Opens the dialer with the number filled in.
     */
    public static void callPhone(Context context, String number) {
        startOrToast(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }

    public static void sendEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startOrToast(context, intent);
    }

    /**
     * Shows a pin at "latitude,longitude" with the label beside it.
     */
    public static void showMapAtCoordinates(Context context, String coordinates, String label) {
        String at = coordinates.replace(" ", "");
        startOrToast(context, new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + at + "?q=" + at + "(" + Uri.encode(label) + ")")));
    }

    /**
     * Searches the map for the address. A geo query has no room for a label beside an address.
     */
    public static void showMapAtAddress(Context context, String address, String label) {
        startOrToast(context, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
    }

    /**
     * The value of the "id" parameter of a store sublink such as "details?id=app.package", or ""
     * when it has none.
     */
    public static String extractAmazonAppId(String sublink) {
        String query = sublink.substring(sublink.indexOf('?') + 1);
        for (String param : query.split("&")) {
            if (param.startsWith("id=")) {
                return param.substring(3);
            }
        }
        return "";
    }

    /**
     * The Samsung Apps uri of the app a "details?id=" sublink names, or null for other sublinks.
     */
    public static String getSamsungAppsUri(Context context, String sublink) {
        String id = extractAmazonAppId(sublink);
        if (!sublink.startsWith("details?") || id.equals("")) {
            return null;
        }
        return "samsungapps://ProductDetail/" + id;
    }

    private static void startOrToast(Context context, Intent intent) {
        try {
            start(context, intent);
        } catch (ActivityNotFoundException e) {
            noApp(context);
        }
    }

    private static void noApp(Context context) {
        Toast.makeText(context, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    }

    private static void start(Context context, Intent intent) {
        // Outside an activity the started screen needs a task of its own.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
