package com.obrevik.kumpulanlagufilmindia;

import android.content.Context;

/**
 * The app's name, for share texts.
 */
final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource of the app's label, or 0 when the label is not a resource.
     */
    static int getAppIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int labelRes) {
        if (labelRes > 0) {
            return context.getString(labelRes);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
