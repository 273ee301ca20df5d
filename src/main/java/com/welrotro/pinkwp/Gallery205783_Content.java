/*
 * Shows one photo full size. The index position in the starting intent picks a file name from the
 * photo list. The image comes from the shared loader's cache at once, or later through a
 * ThumbnailRequest that sets it only if the view's tag still names that file. The superclass sets
 * the layout, toolbar and Up button inside super.onCreate, so the title and the view lookup must
 * come after that call.
 */
package com.welrotro.pinkwp;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Photo detail.
 * Shows the full-size image of the photo chosen in the index.
 */
public class Gallery205783_Content extends AndromoActivity {

    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery205783_activity_title);

        // Defaults to 0 when the starting intent carries no index_position, so the first photo is
        // shown.
        int position = getIntent().getIntExtra("index_position", 0);
        String fileName = "Gallery205783/gallery_0/"
                + getResources().getStringArray(R.array.Gallery205783_photo_files)[position];
        ImageView photo = findViewById(R.id.photo);
        // As in the index: the tag names the file until its drawable is set.
        photo.setTag(fileName);
        BitmapDrawable drawable = ImageLoader.getInstance(this).loadDrawable(fileName,
                new ThumbnailRequest(photo, fileName));
        // On a cache hit the drawable is set here and the tag cleared; on a miss null comes back,
        // and the request sets the drawable and clears the tag once the decode finishes.
        if (drawable != null) {
            photo.setImageDrawable(drawable);
            photo.setTag(null);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_content);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery205783_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Detail";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Up is enabled only when the first parent class name exists, differs from this class and
        // can be loaded.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
