package com.welrano.bandams;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: no ad is ever shown, so the ad container is
 * hidden, and there is nothing to resume.
 */
public class AdHelper {
    public static void showAd(Activity activity, LinearLayout container) {
        if (container != null)
            container.setVisibility(View.GONE);
    }

    public static void resume() {
    }
}
