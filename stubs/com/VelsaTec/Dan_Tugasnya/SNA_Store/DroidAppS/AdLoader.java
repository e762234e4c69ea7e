package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN: the app has no ad network here. Loading an ad hides the ad space, and refreshing
 * has nothing to reload.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
        // No ad network: nothing was loaded, so nothing is reloaded.
    }
}
