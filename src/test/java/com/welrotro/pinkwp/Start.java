/*
 * Launches the app as a home screen would, by resolving the package's MAIN/LAUNCHER activity, then
 * waits until the grid's laid-out thumbnails hold images. GalleryTest starts every test from
 * launch and reuses idle, thumbnail and loaded. The start test prints the launched screen, its
 * toolbar title and each thumbnail's view size and image size.
 */
package com.welrotro.pinkwp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as a launcher would, and prints what its first screen shows.
 * Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Starts the manifest's MAIN/LAUNCHER activity and lets its thumbnails load. */
    static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match; if the manifest has no launcher activity, get(0) throws and the
        // caller fails.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
                .setup().get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Stops once every entry holds an image, or after 200 rounds of about 10 ms each, so a
        // slow or failed load ends the wait instead of hanging; callers then check the drawables
        // themselves.
        for (int i = 0; i < 200 && loaded(recycler) < recycler.getAdapter().getItemCount(); i++) {
            idle();
        }
        return activity;
    }

    /** Lets the loader's thread and then the main thread run. */
    static void idle() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ImageView thumbnail(RecyclerView recycler, int position) {
        return recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.thumbnail);
    }

    /**
     * Counts only entries that have a view holder and a drawable. Entries that are not laid out
     * count as unloaded, so on a grid longer than the screen, launch waits until its 200 rounds
     * run out.
     */
    static int loaded(RecyclerView recycler) {
        int count = 0;
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
            if ((holder != null) && (thumbnail(recycler, i).getDrawable() != null)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", toolbar title \""
                + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle() + "\"");
        System.out.println("Thumbnails: " + recycler.getAdapter().getItemCount() + ", "
                + loaded(recycler) + " holding their image");
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            ImageView thumbnail = thumbnail(recycler, i);
            // Prints none for a thumbnail still waiting for its image.
            System.out.println("  " + i + ": " + thumbnail.getWidth() + "x" + thumbnail.getHeight() + " px, image "
                    + (thumbnail.getDrawable() == null ? "none" : thumbnail.getDrawable().getIntrinsicWidth()
                    + "x" + thumbnail.getDrawable().getIntrinsicHeight()));
        }
    }
}
