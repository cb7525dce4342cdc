package com.velraren.android;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's manager: nothing is fetched or shown, and the ad container stays
 * empty and hidden.
 */
public class AdManager {

    public static void init(Context context) {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        hide(adLayout);
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPosition position) {
        hide(adLayout);
    }

    public static void reset() {
    }

    public static void onActivityStop(Activity activity) {
    }

    private static void hide(LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }
}
