/*
 * Helps open an app-store page. Two checks compare Build.MANUFACTURER with fixed names, a helper
 * builds a store-scheme link from a package name, and openStore falls back from an app link to a
 * web link to a toast.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens an app's page in the device's app store.
 */
public final class MarketUtils {

    private MarketUtils() {
    }

    /**
     * Amazon's devices get their apps from the Amazon Appstore.
     */
    public static boolean isAmazonStore() {
        // equalsIgnoreCase makes the check independent of how the manufacturer string is
        // capitalised.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Samsung's devices come with the Galaxy Store.
     */
    public static boolean isSamsungStore() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String samsungStoreLink(String packageName) {
        return "samsungapps://ProductDetail/" + packageName;
    }

    /**
     * Opens the store app's link; when no store app answers, the web link; when nothing answers
     * either, tells that no store is installed.
     */
    public static void openStore(Context context, String appUri, String webUrl) {
        try {
            // Uri.parse does not validate, so a malformed link shows up only as no activity being
            // found, which leads to the fallback.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
