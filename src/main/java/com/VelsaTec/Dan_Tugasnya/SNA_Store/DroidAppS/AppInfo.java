/*
 * Static helpers that read the application's manifest theme and its label from the context's
 * ApplicationInfo; the private constructor keeps the class from being instantiated.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.content.Context;

public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The theme the manifest gives the application.
     */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /**
     * The application's label. The label is the same in every theme, so themeId does not change it.
     */
    public static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
