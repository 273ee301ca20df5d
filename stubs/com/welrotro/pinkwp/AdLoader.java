/*
 * Stand-in for the ad service, which is not part of this project: it is given the screen's ad
 * slot and leaves it empty.
 */
package com.welrotro.pinkwp;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout layout) {
        // No ad service here: the slot stays empty.
    }
}
