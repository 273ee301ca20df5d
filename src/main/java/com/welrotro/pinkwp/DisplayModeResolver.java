package com.welrotro.pinkwp;

import android.content.Context;

/**
 * Tells the display mode a screen is laid out for: its orientation.
 */
public final class DisplayModeResolver {

    private DisplayModeResolver() {
    }

    public static int resolve(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
