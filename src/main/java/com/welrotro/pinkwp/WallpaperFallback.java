package com.welrotro.pinkwp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The other ways to set a wallpaper, for when no app takes the "set as" chooser: the system's
 * wallpaper picker. Both questions are answered by what is installed on the device.
 */
public final class WallpaperFallback {

    private static Context appContext = null;

    private WallpaperFallback() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Whether an app takes images to "set as", so that the chooser is offered rather than the
     * image being set directly.
     */
    public static boolean prefersChooser() {
        return resolves(new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*"));
    }

    /**
     * Whether the system's wallpaper picker is there to be shown.
     */
    public static boolean isAvailable() {
        return resolves(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    public static void show(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    private static boolean resolves(Intent intent) {
        return (appContext != null) && (intent.resolveActivity(appContext.getPackageManager()) != null);
    }
}
