/*
 * Robolectric tests of the photo gallery: the index grid, the shared loader and ThumbnailRequest,
 * opening a photo and going Up, the long-press share and wallpaper actions, the asset provider and
 * storage permission handling. Each test starts from a fresh index screen returned by
 * Start.launch, then drives it through its context menu and checks the intents it starts.
 * Wallpaper tests also check the copy written under Pictures/Pink Wallpapers, the broadcasts sent
 * and the toasts shown.
 */
package com.welrotro.pinkwp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * The storage permission the wallpaper action asks for; tests grant it, deny it or compare it
     * with the permission that was requested.
     */
    private static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Gallery205783 index;
    private RecyclerView recycler;

    /**
     * Runs before each test, so every test sees an index whose laid-out thumbnails have had up to
     * 200 idle rounds to load.
     */
    @Before
    public void start() throws Exception {
        index = (Gallery205783) Start.launch();
        recycler = index.findViewById(R.id.recycler);
    }

    /**
     * A relative path, so the tests need a working directory that contains src/main/assets; the
     * name comes from the same photo list the detail screen reads.
     */
    private File asset(int position) {
        return new File("src/main/assets/Gallery205783/gallery_0",
                index.getResources().getStringArray(R.array.Gallery205783_photo_files)[position]);
    }

    private byte[] photo(int position) throws IOException {
        return Files.readAllBytes(asset(position).toPath());
    }

    /**
     * Compared with a drawable's intrinsic width to tell which photo a view received.
     */
    private int photoWidth(int position) {
        return BitmapFactory.decodeFile(asset(position).getPath()).getWidth();
    }

    /**
     * Where the wallpaper action is expected to write its copies: a Pink Wallpapers folder inside
     * the public Pictures directory.
     */
    private static File copy(String name) {
        return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Pink Wallpapers"), name);
    }

    /**
     * Builds the menu a long press would show by asking the entry's view to fill a fresh menu; the
     * entry must be laid out, or findViewHolderForAdapterPosition returns null.
     */
    private ContextMenuBuilder longPress(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(index);
        recycler.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * Selects every item of the given group, so group 1 fires the wallpaper item and group 3 the
     * share item; a group with no items selects nothing.
     */
    private void choose(int position, int group) {
        ContextMenuBuilder menu = longPress(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                index.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    /**
     * One entry per index file name, and each thumbnail must hold a drawable as wide as its photo,
     * be square and have its pending-file tag cleared.
     */
    @Test
    public void startShowsEveryPhotoInAGrid() {
        assertEquals(index.getString(R.string.Gallery205783_activity_title),
                ((Toolbar) index.findViewById(R.id.toolbar)).getTitle());
        assertTrue(recycler.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(index.getResources().getStringArray(R.array.Gallery205783_photo_index_files).length,
                recycler.getAdapter().getItemCount());
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            ImageView thumbnail = Start.thumbnail(recycler, i);
            assertEquals(photoWidth(i), thumbnail.getDrawable().getIntrinsicWidth());
            assertEquals(thumbnail.getLayoutParams().width, thumbnail.getLayoutParams().height);
            assertNull(thumbnail.getTag());
        }
    }

    /**
     * The test expects photo 0's file to be cached after launch, so loadDrawable returns it
     * without a background load. A request for a view whose tag now names another file must leave
     * the view empty.
     */
    @Test
    public void loaderAnswersFromItsCacheAndRequestsSkipRecycledViews() {
        String file = "Gallery205783/gallery_0/" + index.getResources().getStringArray(R.array.Gallery205783_photo_files)[0];
        ImageView view = new ImageView(index);
        BitmapDrawable cached = ImageLoader.getInstance(index).loadDrawable(file, new ThumbnailRequest(view, file));
        assertNotNull(cached);
        view.setTag("Gallery205783/gallery_0/other.png");
        new ThumbnailRequest(view, file).setDrawable(cached);
        assertNull(view.getDrawable());
    }

    /**
     * The index has no Up button. Tapping entry 1 starts the detail screen, whose photo is awaited
     * for up to 200 idle rounds. Up from there starts the index and finishes the detail screen.
     */
    @Test
    public void tapOpensThePhotoAndUpReturnsToTheIndex() throws Exception {
        assertEquals(0, index.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(index).getNextStartedActivity();
        assertEquals(Gallery205783_Content.class.getName(), open.getComponent().getClassName());

        Gallery205783_Content content = Robolectric.buildActivity(Gallery205783_Content.class, open).setup().get();
        ImageView photo = content.findViewById(R.id.photo);
        for (int i = 0; i < 200 && photo.getDrawable() == null; i++) {
            Start.idle();
        }
        assertEquals(photoWidth(1), photo.getDrawable().getIntrinsicWidth());
        assertTrue((content.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(content).clickMenuItem(android.R.id.home);
        assertEquals(Gallery205783.class.getName(), shadowOf(content).getNextStartedActivity().getComponent().getClassName());
        assertTrue(content.isFinishing());
    }

    /**
     * The long-press menu holds two items: wallpaper in group 1, and share in group 3 with id 2.
     * Share starts a chooser around an image/jpeg SEND whose stream URI must read back the exact
     * bytes of asset 2.
     */
    @Test
    public void longPressOffersWallpaperAndShareThatHandsOverThePhoto() throws Exception {
        ContextMenuBuilder menu = longPress(2);
        assertEquals(index.getString(R.string.photo_context_menu_title), menu.getHeaderTitle());
        assertEquals(2, menu.size());
        assertEquals(1, menu.getItem(0).getGroupId());
        MenuItem share = menu.getItem(1);
        assertEquals(3, share.getGroupId());
        assertEquals(2, share.getItemId());

        index.onContextItemSelected(share);
        Intent chooser = shadowOf(index).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(photo(2), index.getContentResolver().openInputStream(stream).readAllBytes());
    }

    /**
     * The path names no asset, so openFd fails and the provider's FileNotFoundException reaches
     * this caller.
     */
    @Test(expected = FileNotFoundException.class)
    public void providerRefusesAPathThatNamesNoAsset() throws Exception {
        index.getContentResolver().openInputStream(
                Uri.parse("content://com.welrotro.pinkwp.provider.FileAssetProvider/Gallery205783/none.png"));
    }

    /**
     * Wallpaper on photo 1 writes wallpaper.png with the photo's bytes, offers an ATTACH_DATA
     * chooser for a media-store URI with read and write grants, and broadcasts a media scan. A
     * second use writes wallpaper1.png, not over the first copy.
     */
    @Test
    public void wallpaperSavesACopyAndOffersItToSetAs() throws Exception {
        shadowOf(index.getApplication()).grantPermissions(WRITE);
        choose(1, 1);
        assertArrayEquals(photo(1), Files.readAllBytes(copy("wallpaper.png").toPath()));
        Intent chooser = shadowOf(index).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("media", attach.getData().getAuthority());
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        assertEquals(grants, attach.getFlags() & grants);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                shadowOf(index.getApplication()).getBroadcastIntents().get(0).getAction());

        choose(2, 1);
        assertArrayEquals(photo(2), Files.readAllBytes(copy("wallpaper1.png").toPath()));
    }

    /**
     * Runs the wallpaper action once with a media-store cursor that finds a row and once with one
     * that finds none; either way the cursor must end up closed.
     */
    @Test
    public void wallpaperClosesTheMediaStoreCursorWhetherThePhotoIsFoundOrNot() {
        shadowOf(index.getApplication()).grantPermissions(WRITE);
        for (boolean found : new boolean[]{true, false}) {
            boolean[] closed = {false};
            shadowOf(index.getContentResolver()).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new BaseCursor() {
                @Override
                public boolean moveToFirst() {
                    return found;
                }

                @Override
                public int getColumnIndex(String column) {
                    return 0;
                }

                @Override
                public int getInt(int column) {
                    return 7;
                }

                @Override
                public void close() {
                    closed[0] = true;
                }
            });
            choose(0, 1);
            assertTrue(closed[0]);
        }
    }

    /**
     * A plain file sits where the Pink Wallpapers folder would go, so the copy cannot be written;
     * the failure toast must show and no chooser may start.
     */
    @Test
    public void wallpaperCopyThatCannotBeWrittenIsReportedAndNotOffered() throws Exception {
        shadowOf(index.getApplication()).grantPermissions(WRITE);
        File folder = copy("wallpaper.png").getParentFile();
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        choose(0, 1);
        assertEquals(index.getString(R.string.failed_to_set_wallpaper), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(index).getNextStartedActivity());
    }

    /**
     * Without the permission, wallpaper requests it with request code 2. A denial writes nothing;
     * a grant delivered through onRequestPermissionsResult resumes the action for photo 0.
     */
    @Test
    public void wallpaperAsksForStorageAndResumesOnlyWhenGranted() throws Exception {
        choose(0, 1);
        assertEquals(2, shadowOf(index).getLastRequestedPermission().requestCode);
        assertArrayEquals(WRITE, shadowOf(index).getLastRequestedPermission().requestedPermissions);

        index.onRequestPermissionsResult(2, WRITE, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(copy("wallpaper.png").exists());

        shadowOf(index.getApplication()).grantPermissions(WRITE);
        index.onRequestPermissionsResult(2, WRITE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(photo(0), Files.readAllBytes(copy("wallpaper.png").toPath()));
    }

    /**
     * When a rationale is due, a dialog comes first: its negative button requests nothing, and its
     * positive button requests the permission with code 2.
     */
    @Test
    public void rationaleRequestsOnOkOnly() {
        shadowOf(index.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE[0], true);
        choose(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(index).getLastRequestedPermission());

        choose(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(index).getLastRequestedPermission().requestCode);
    }

    /**
     * checkActivities makes intents resolve only against registered activities, so no app takes
     * ATTACH_DATA and the photo's bytes are set through WallpaperManager. The success toast shows
     * once, and a later wallpaper-changed broadcast must not add a second toast.
     */
    @Test
    public void withNoAppToSetAsTheWallpaperIsSetByTheFallback() throws Exception {
        shadowOf(index.getApplication()).grantPermissions(WRITE);
        shadowOf(index.getApplication()).checkActivities(true);
        choose(1, 1);
        assertArrayEquals(photo(1), ShadowWallpaperManager.getWallpaper());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(index.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
        index.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());

        // The system's wallpaper picker, where there is one, is shown instead.
        ComponentName picker = new ComponentName("wallpaper.picker", "wallpaper.picker.Picker");
        // The filter needs the default category for resolveActivity to match a SET_WALLPAPER
        // intent.
        shadowOf(index.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SET_WALLPAPER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(index.getPackageManager()).addIntentFilterForActivity(picker, filter);
        choose(2, 1);
        Intent shown = shadowOf(index).getNextStartedActivity();
        assertEquals(Intent.ACTION_SET_WALLPAPER, shown.getAction());
    }
}
