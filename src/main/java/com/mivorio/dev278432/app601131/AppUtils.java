package com.mivorio.dev278432.app601131;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;

/**
 * App-wide look-ups for the screens.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The theme's colorPrimary, or -1 when the theme sets none.
     */
    public static int getThemeColor(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    /**
     * The theme resource of the activity (its manifest theme, else the application's), 0 if none.
     */
    public static int getThemeId(Context context) {
        if (context instanceof Activity) {
            try {
                Activity activity = (Activity) context;
                return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // not in the manifest: fall back to the application theme
            }
        }
        return context.getApplicationInfo().theme;
    }

    /**
     * The string resource of the application label, 0 when the label is plain text.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The text of resId; the application label when resId is not a resource (0 or -1).
     */
    public static String getAppName(Context context, int resId) {
        return (resId > 0) ? context.getString(resId)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /**
     * The screen's row in the launcher (R.array.launcher_classes), -1 when it has none.
     */
    public static int getActivityIndex(Context context, String className) {
        String name = className.substring(className.lastIndexOf('.') + 1);
        return java.util.Arrays.asList(context.getResources().getStringArray(R.array.launcher_classes)).indexOf(name);
    }

    /**
     * The launcher title of that row, "" for -1.
     */
    public static String getActivityName(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.launcher_titles);
        return (index >= 0 && index < titles.length) ? titles[index] : "";
    }
}
