package com.welrotro.pinkwp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from the app's assets and keeps the most recent ones in memory.
 */
public final class ImageLoader {

    private static ImageLoader instance = null;

    private final Resources resources;
    // Holds at most an eighth of the memory the app may use
    private final LruCache<String, BitmapDrawable> cache =
            new LruCache<String, BitmapDrawable>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String fileName, BitmapDrawable drawable) {
                    return drawable.getBitmap().getByteCount();
                }
            };
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageLoader(Context context) {
        resources = context.getResources();
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the drawable of the asset at once when it is cached. Otherwise returns null, decodes
     * the asset off the main thread and hands the drawable to the request on the main thread.
     */
    public BitmapDrawable loadDrawable(final String fileName, final ThumbnailRequest request) {
        BitmapDrawable drawable = cache.get(fileName);
        if (drawable == null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = decode(fileName);
                    if (bitmap != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                BitmapDrawable loaded = new BitmapDrawable(resources, bitmap);
                                cache.put(fileName, loaded);
                                request.setDrawable(loaded);
                            }
                        });
                    }
                }
            });
        }
        return drawable;
    }

    private Bitmap decode(String fileName) {
        try {
            InputStream in = resources.getAssets().open(fileName);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException err) {
            err.printStackTrace();
            return null;
        }
    }
}
