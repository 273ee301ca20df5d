package com.welrotro.pinkwp;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Photo Index.
 * Shows thumbnail images that the user can select to view the full-size image.
 */
public class Gallery205783 extends AndromoActivity implements PhotoIndexListener {

    /**
     * Static, so both flags are fixed when the class loads and are shared with the holders, which
     * read them without an activity reference.
     */
    private static boolean wallpaperEnabled = !FeatureGate.isWallpaperDisabled();
    private static boolean shareEnabled = true;

    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    PhotoIndexAdapter adapter;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    // The display mode that we were using when onCreate was last called.
    // Default value is -1 (invalid)
    int displayMode = -1;
    private int lastPosition = -1;
    // Request code for requesting permissions at runtime
    int permissionRequestCode;
    // The position of a file that's pending something that requires it to be
    // saved locally. The operation will continue when the requested permission
    // is granted.
    private int pendingPosition;
    // Are we waiting for a wallpaper image to be applied to the system wallpaper?
    private boolean wallpaperPending = false;
    // Used to notify us when the wallpaper image has been changed.
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    // The size of the thumbnails. 0 = uninitialized, any other number is the size in pixels
    private int thumbnailSize = 0;
    // The number of columns of thumbnails
    private int columnCount = 0;
    // This can be used to change the layout type
    private int layoutType = 1;

    /**
     * Copies the asset image to the public "Pictures" folder on external storage
     * under a unique file name and asks the media scanner to index it.
     *
     * @param position    Point to the image to be saved.
     * @param asWallpaper Whether the file should be named as a wallpaper.
     * @return The "file" URI of the saved copy, or <code>null</code> if there is no image.
     */
    private Uri saveAssetToGallery(int position, boolean asWallpaper) {
        String photoPath = getPhotoPath(position);
        String localPath = "";
        String localFilename = null;
        String localExt = null;
        File galleryFolder = null;
        Uri finalUri = null;
        File destinationFile = null;
        if (photoPath != "") {
            Uri photoUri = Uri.parse(photoPath);
            if (photoUri != null) {
                localFilename = photoUri.getLastPathSegment();
                // The extension keeps its leading dot, so "pink01.png" gives ".png", which is
                // appended straight after the base name.
                localExt = localFilename.substring(localFilename.lastIndexOf("."));
                // A wallpaper copy always uses the base name "wallpaper" with the asset's own
                // extension. For example, "pink01.png" is saved as "wallpaper.png", or as
                // "wallpaper1.png" and so on once that name is taken. Other copies keep the
                // asset's file name.
                if (asWallpaper) {
                    // Wallpaper default name
                    if ((localFilename != null) && ("".equals(localFilename) == false)) {
                        // Existing name
                        localExt = localFilename.substring(localFilename.lastIndexOf("."));
                        localFilename = "wallpaper";
                    } else {
                        // Default wallpaper filename
                        localFilename = "wallpaper";
                        localExt = ".jpg";
                    }
                } else {
                    // Photo default name
                    if ((localFilename == null) || ("".equals(localFilename))) {
                        localFilename = "image";
                        localExt = ".jpg";
                    }
                }
                // getExternalStoragePublicDirectory exists from API level 8. Older releases build
                // the same "Pictures" path by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    // Froyo
                    galleryFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Pink Wallpapers");
                } else {
                    // Pre-Froyo
                    galleryFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
                            + File.separator + "Pink Wallpapers");
                }
                if (galleryFolder.exists() == false) {
                    galleryFolder.mkdirs();
                }
                localPath = galleryFolder.getAbsolutePath();
                if (localPath != null) {
                    // Find a unique file name.
                    localPath = buildUniqueFilePath(localPath, localFilename, localExt);
                }
                if (localPath != null) {
                    finalUri = Uri.parse(localPath);
                    if (finalUri != null) {
                        destinationFile = new File(finalUri.getPath());
                    }
                }
                if (destinationFile != null) {
                    try {
                        // openFd only works for assets stored uncompressed in the package.
                        // Otherwise it throws FileNotFoundException, an IOException that is
                        // handled below.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(photoPath);
                        copyAssetToFile(afd, destinationFile);
                        // Asks the media scanner to index the new file so the media store and
                        // gallery apps can see it. The broadcast returns before the scan finishes.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, finalUri));
                    } catch (IOException e) {
                        // On failure, any partial copy is removed and the user is told. The URI
                        // built above is still returned, but names no file.
                        e.printStackTrace();
                        destinationFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        return finalUri;
    }

    /**
     * Looks the file up by absolute path in the DATA column and returns a "content" URI for its
     * row. The scan requested after saving runs asynchronously, so the row may not exist yet. In
     * that case a row is inserted, but only if the file is on disk. Returns null when the file is
     * neither indexed nor present.
     */
    private static Uri findOrInsertMediaUri(Context context, File imageFile) {
        String absolutePath = imageFile.getAbsolutePath();
        String[] projection = new String[]{MediaStore.Images.Media._ID};
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{absolutePath},
                null);
        if (cursor != null && cursor.moveToFirst()) {
            // Image is already in the media store, return its ID
            int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(imageId));
        }
        if (cursor != null) {
            cursor.close();
        }
        if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, absolutePath);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);
        }

        return null;
    }

    private static String buildUniqueFilePath(String localPath, String localFilename, String localExt) {
        File workFile;
        int idx = 0;

        String newPath = localFilename + localExt;
        workFile = new File(localPath, newPath);
        // Append an increasing number until the name is free
        while (workFile.exists()) {
            idx++;
            newPath = localFilename + idx + localExt;
            workFile = new File(localPath, newPath);
        }

        return "file://" + localPath + File.separator + newPath;
    }

    /**
     * Streams the asset in 8 KB chunks. Errors are printed and rethrown, so the caller still sees
     * them. Both streams are closed in the finally block, input first.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File targetFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        int read = 0;
        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(targetFile));
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException err) {
            err.printStackTrace();
            throw err;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException err) {
                err.printStackTrace();
                throw err;
            }
        }
    }

    /**
     * Closes a stream handed to the wallpaper manager, once it is set or has failed.
     */
    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException err) {
                // The wallpaper is already set or has failed; nothing is left to do.
            }
        }
    }

    public static final class PhotoIndexAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private ImageLoader imageLoader = null;
        /**
         * Thumbnails come from photo_index_files and full images from Gallery205783_photo_files,
         * both under "Gallery205783/gallery_0/". One adapter position indexes both arrays, so they
         * must list the same photos in the same order, and photo_files needs at least as many
         * entries.
         */
        int photoIndexArrayId = R.array.Gallery205783_photo_index_files;
        Resources resources;
        String[] photoFiles;
        private int thumbnailSize;

        private PhotoIndexListener listener;


        public PhotoIndexAdapter(Context context, int thumbnailSize, PhotoIndexListener listener) {
            this.inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance(context);
            this.resources = context.getResources();
            this.photoFiles = resources.getStringArray(photoIndexArrayId);
            this.thumbnailSize = thumbnailSize;
            this.listener = listener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            String fileName;
            BitmapDrawable drawable;

            ThumbnailViewHolder viewHolder = (ThumbnailViewHolder) holder;

            if ((viewHolder != null) && viewHolder.thumbnail != null)
            {
                fileName = "Gallery205783/gallery_0/" + photoFiles[position];

                ThumbnailRequest request = new ThumbnailRequest(viewHolder.thumbnail, fileName);
                // The tag holds the file name this view was bound to while no drawable is
                // available yet. When loadDrawable returns one directly, it is shown at once and
                // the tag is cleared.
                viewHolder.thumbnail.setTag(fileName);
                drawable = imageLoader.loadDrawable(fileName, request);
                if (drawable != null) {
                    viewHolder.thumbnail.setImageDrawable(drawable);
                    // Remove file name from tag
                    viewHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailViewHolder(itemView, thumbnailSize, this.listener);
        }

        /**
         * ViewHolder for the adapter's thumbnail images. Each image is a single
         * ImageView.
         */
        public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder
                implements
                View.OnClickListener,
                // This handles the context menu, when the user
                // taps-and-holds on an image
                View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private PhotoIndexListener listener;

            /**
             * Constructor
             *
             * @param itemView      the view of one grid entry
             * @param thumbnailSize the desired size of any thumbnail image
             * @param listener      notified when the entry is clicked
             */
            public ThumbnailViewHolder(View itemView, int thumbnailSize, PhotoIndexListener listener) {
                super(itemView);
                this.listener = listener;
                // Clicking on the view loads the detail screen
                itemView.setOnClickListener(this);
                // Both flags are static and read as each holder is built. The long-press menu is
                // attached only if at least one of its entries can appear.
                if ((wallpaperEnabled) || (shareEnabled)) {
                    // If wallpaper or share is enabled, then show the context menu
                    itemView.setOnCreateContextMenuListener(this);
                }
                this.thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Each thumbnail is a square of the size computed in onCreate.
                    this.thumbnail.setLayoutParams(
                            new LinearLayout.LayoutParams(
                                    thumbnailSize,
                                    thumbnailSize));
                }
            }

            @Override
            public final void onClick(View v) {
                if (this.listener != null) {
                    // getAdapterPosition is RecyclerView.NO_POSITION (-1) when the holder is no
                    // longer bound to an item. The value is passed on as is.
                    this.listener.openContentActivity(getAdapterPosition());
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu contextMenu, View view,
                    ContextMenu.ContextMenuInfo contextMenuInfo) {
                // The image position becomes the menu item ID, and the group ID selects the action
                // (1 = wallpaper, 3 = share). onContextItemSelected reads both back the same way.
                int position = getAdapterPosition();
                contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    contextMenu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    contextMenu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        } // end ThumbnailViewHolder
    } // end PhotoIndexAdapter


    /**
     * Launches the detail activity for the selected image.
     *
     * @param position The position of the image in the index.
     */
    @Override
    public final void openContentActivity(int position)
    {
        try {
            // The class is loaded by name, so this screen runs without the detail activity and a
            // missing class just ignores the click. CLEAR_TOP finishes any activities above an
            // existing detail screen in the task.
            Class contentActivityClass = Class.forName("com.welrotro.pinkwp.Gallery205783_Content");
            Intent contentIntent = new Intent(this, contentActivityClass);
            contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent.putExtra("index_position", position);
            ActivityLauncher.startActivity(this, contentIntent);
        } catch (ClassNotFoundException err) {
            // No detail activity; ignore the click.
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery205783_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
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
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Gallery205783.navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On selecting a context menu item.
     *
     * @param item The chosen menu item
     * @return True if the event is handled, false otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean returnValue;
        Intent chooser;

        int position = item.getItemId();
        // A menu built while the holder had no position carries -1 as its item ID. Such items go
        // to the superclass.
        if (position == RecyclerView.NO_POSITION) {
            // No option chosen
            returnValue = super.onContextItemSelected(item);
        } else {
            // The item id is the position of the image.
            returnValue = true; // handled by every known group

            switch (item.getGroupId()) {

                case 3:
                    if (shareEnabled) {
                        chooser = null;
                        if (shareEnabled) {
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("image/jpeg");
                            String photoPath = getPhotoPath(position);
                            // Sharing passes a "content" URI on the app's asset provider with the
                            // asset path appended, so it needs no storage permission. Only the
                            // wallpaper action copies files to external storage.
                            if (photoPath != "") {
                                sendIntent.putExtra(Intent.EXTRA_STREAM,
                                        Uri.parse("content://com.welrotro.pinkwp.provider.FileAssetProvider/" + photoPath));
                                chooser = Intent.createChooser(sendIntent, getString(R.string.share_using));
                            }
                        }
                        if (chooser != null) {
                            // Bring up the chooser of applications to use.
                            startActivity(chooser);
                        }
                    }
                    break;

                // The quick wallpaper feature!

                case 1:
                    if (wallpaperEnabled) {
                        // The request code and position are kept in fields so
                        // onRequestPermissionsResult can resume the same wallpaper action. The
                        // literal 2 used below and case 2 there must stay equal to this code.
                        permissionRequestCode = 2;
                        pendingPosition = position;
                        // Permission check
                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(
                                    this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // Some additional text to explain
                                String prompt = getString(R.string.file_save_permission_request);
                                // Both dialog buttons share this listener. Only OK starts the
                                // system request; Cancel leaves the request unmade.
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            ActivityCompat.requestPermissions(
                                                    Gallery205783.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    permissionRequestCode);
                                        }
                                    }
                                };
                                // Ask for permission to save to external storage.
                                new AlertDialog.Builder(this)
                                        .setMessage(prompt)
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener)
                                        .create()
                                        .show();
                            } else {
                                // Request permission
                                ActivityCompat.requestPermissions(
                                        this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        2);
                            }
                        } else {
                            applyWallpaper(pendingPosition);
                        }
                    }
                    break;

                case 2:
                    // Group 2 is never added to the menu. It is consumed without any action.
                    break;

                default:
                    // Do nothing
                    returnValue = super.onContextItemSelected(item);
            }
        }

        return returnValue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hook in the wallpaper change notification handler.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as this
        // activity instance.
        registerReceiver(wallpaperReceiver, filter);

        // The display mode is resolved once per instance. A later onCreate on the same object
        // keeps the first value.
        if (displayMode == -1) {
            displayMode = DisplayModeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Gallery205783_activity_title);

        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            // Compute the best way to show the thumbnail images
            // based on orientation and aspect ratio...
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            // Thumbnails start at a third of the shorter screen side. The column count is then
            // rounded up and the size recomputed so the columns fill the width. On a 1080x1920
            // portrait screen: min(360, 640) = 360, 1080 / 360 = 3 columns, and the size stays
            // 360. On a 1920x1080 landscape screen: min(640, 360) = 360, 1920 / 360 = 5 with a
            // remainder, so there are 6 columns of 1920 / 6 = 320 pixels.
            thumbnailSize = Math.min(
                    display.getWidth() / 3,
                    display.getHeight() / 3);
            columnCount = display.getWidth() / thumbnailSize;
            // Integer division truncates. Comparing with the exact quotient adds a column whenever
            // the width is not an exact multiple, so the final size never exceeds the first
            // estimate.
            if (columnCount < (double) display.getWidth() / thumbnailSize) {
                columnCount++;
            }
            // Only whole pixels are used, so up to columnCount - 1 pixels of width can stay empty.
            thumbnailSize = display.getWidth() / columnCount;

            recyclerView.setHasFixedSize(true);
            switch (layoutType) {
                case 0:
                    // linear layout manager
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    //  Grid LayoutManager
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);
            adapter = new PhotoIndexAdapter(this, thumbnailSize, this);
            if (layoutType == 1) {
                // Only if we're using a grid manager!
                recyclerView.addItemDecoration(new SpacingItemDecoration(this, 4.0F));
            }
            recyclerView.setAdapter(adapter);
        }


        // The ad is requested here and again in onDelayedAdLoad, into the same layout.
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unhook from notifications
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applyWallpaper(pendingPosition);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The activity is about to become visible.
    }

    @Override
    public void onStop() {
        super.onStop();
        // The activity is no longer visible (it is now "stopped")
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * position must be a valid index into Gallery205783_photo_files. An empty entry yields "",
     * which every caller checks before using the path. Otherwise the folder prefix is added.
     */
    private String getPhotoPath(int position) {
        String photoPaths[];
        String photoPath = "";
        photoPaths = getResources().getStringArray(R.array.Gallery205783_photo_files);
        if ("".equals(photoPaths[position]) == false) {
            photoPath = "Gallery205783/gallery_0/" + photoPaths[position];
        }

        return photoPath;
    }

    private void applyWallpaper(int position) {
        if (wallpaperEnabled == true) {
            String photoPath = getPhotoPath(position);
            InputStream is = null;

            // Before API #9, unless the chooser is preferred, set the stream directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.prefersChooser()) {
                if (photoPath != "") {
                    try {
                        // Set before setStream so the WALLPAPER_CHANGED broadcast this call
                        // triggers finds it true and shows the success toast. It is reset on
                        // failure so a later unrelated change shows nothing.
                        wallpaperPending = true;
                        is = getResources().getAssets().open(photoPath);
                        // Apply the image as the system wallpaper.
                        WallpaperManager.getInstance(this).setStream(is);
                        getActivityTitleForAnalytics();
                        // The broadcast receiver shows a toast on receipt.
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    } finally {
                        closeQuietly(is);
                    }
                }
                return;
            }
            setAsWallpaper(position);
        }
        // Otherwise don't load any wallpaper, it's not enabled.
    }

    private void setAsWallpaper(int position) {
        if (wallpaperEnabled == true) {
            String photoPath = getPhotoPath(position);
            // The "file" URI of the copy saved by saveAssetToGallery
            Uri savedFileUri;
            Uri mediaUri = null;

            if (photoPath != "") {

                // wallpaperEnabled is always true here, so the copy is saved under the "wallpaper"
                // base name.
                savedFileUri = saveAssetToGallery(position, wallpaperEnabled);
                // The chooser receives a media store "content" URI rather than the "file" URI of
                // the copy, together with read and write grants for the receiving app.
                mediaUri = findOrInsertMediaUri(this, new File(savedFileUri.getPath()));
                if (mediaUri != null) {
                    Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    setAsIntent.setDataAndType(mediaUri, "image/*");
                    setAsIntent.putExtra("mimeType", "image/*");
                    setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent wrapperIntent = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chosen app run in its own task.
                    wrapperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(wrapperIntent);
                    } catch (ActivityNotFoundException ex) {
                        // Nothing can handle the chooser; try the other mechanisms.
                        if (WallpaperFallback.isAvailable() == true) {
                            WallpaperFallback.show(this);
                        } else {
                            // Set the wallpaper stream directly instead
                            try {
                                if (photoPath != "") {
                                    InputStream is = null;
                                    try {
                                        wallpaperPending = true;
                                        is = getResources().getAssets().open(photoPath);
                                        // Apply the image as the system wallpaper.
                                        WallpaperManager.getInstance(this).setStream(is);
                                        getActivityTitleForAnalytics();
                                        // The broadcast receiver shows a toast on receipt.
                                    } catch (IOException e) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    } finally {
                                        closeQuietly(is);
                                    }
                                }
                            } catch (NullPointerException ex2) {
                                // Final fallback - show nothing.
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This is an inner class so onReceive can read and clear the activity's wallpaperPending flag.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only wallpaper changes started from this screen raise the toast, and only once.
            // Changes made elsewhere leave the flag false.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    } // end WallpaperChangeReceiver
}
