package com.welrotro.pinkwp;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * An image view waiting for the asset whose file name its tag holds. A view that has been bound to
 * another file in the meantime is left alone.
 */
public final class ThumbnailRequest {

    private final ImageView view;
    private final String fileName;

    public ThumbnailRequest(ImageView view, String fileName) {
        this.view = view;
        this.fileName = fileName;
    }

    public void setDrawable(BitmapDrawable drawable) {
        if (fileName.equals(view.getTag())) {
            view.setImageDrawable(drawable);
            // Remove file name from tag
            view.setTag(null);
        }
    }
}
