package com.welrotro.pinkwp;

/**
 * The app's switches for its optional features.
 */
public final class FeatureGate {

    // Set to true to build the app without the "set as wallpaper" action
    private static final boolean WALLPAPER_DISABLED = false;

    private FeatureGate() {
    }

    public static boolean isWallpaperDisabled() {
        return WALLPAPER_DISABLED;
    }
}
