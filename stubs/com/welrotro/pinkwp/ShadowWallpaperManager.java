/*
 * Stand-in for the system's wallpaper service under Robolectric, the app's host here: it keeps
 * the image that the app sets and then announces the change as the system does. Registered for
 * every Robolectric run in robolectric.properties.
 */
package com.welrotro.pinkwp;

import android.app.WallpaperManager;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {

    private static byte[] wallpaper = null;

    @Implementation
    protected int setStream(InputStream bitmapData) throws IOException {
        wallpaper = bitmapData.readAllBytes();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        return 1;
    }

    /**
     * The bytes of the image set last, or null.
     */
    public static byte[] getWallpaper() {
        return wallpaper;
    }
}
