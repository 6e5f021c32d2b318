/*
 * Shows the images of one MediaStore album, whose name comes from the "outputAlbumPreferences"
 * preference, as a phone grid or tablet list, and lets the user open, share or delete them. Each
 * onResume calls loadAlbum, which restarts loader 0; onCreateLoader queries image paths inside the
 * album folder, and populateFromCursor fills the adapter newest-first and tells the host
 * GalleryListener whether to show content or the empty state. A long click starts an action mode
 * over one selected item: share copies it on the shared executor and opens a chooser, and the
 * album picker dialog's positive answer deletes it. saveToGallery publishes finished files into
 * Pictures/<album> through MediaStore; scanFile uses it on Android 11 and later and the media
 * scanner before that.
 */
package com.facebook.rethinkvision.Bimostitch;

import app.panorama.AlbumPickerDialog;
import app.panorama.OnDialogActionListener;
import app.panorama.SelectableAdapter;
import app.panorama.TempImageStore;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ShareCompat;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The fragment itself is the click and long-click listener of every item view, the listener of the
 * album picker dialog and the loader callback, so all these paths share the fields below.
 */
public class GalleryFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, OnDialogActionListener, View.OnLongClickListener, View.OnClickListener {

    /**
     * Stays null until loadAlbum reads the preference; while null, scanNewImage and saveToGallery
     * do nothing, and the loader's pattern is built with the text "null".
     */
    public String albumName = null;

    public RecyclerView recyclerView;
    public SelectableAdapter adapter;
    /**
     * Kept across recreation under the "output_file" key by onSaveInstanceState and onCreateView.
     */
    public File outputFile;

    public final ActionMode.Callback actionModeCallback = new ActionModeCallback();
    /**
     * Non-null only while the contextual bar is shown; onDestroyActionMode resets it, and
     * onLongClick checks it so that a second mode is never started.
     */
    public ActionMode actionMode = null;
    /**
     * A cached pool, so background gallery saves and share copies can run at the same time without
     * waiting on each other.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();

    public GalleryListener stateListener;

    /**
     * Returns silently when POST_NOTIFICATIONS is not granted; the fixed notification id 2 makes a
     * later failure replace the earlier one rather than stack.
     */
    public static void showNotification(Context c, String albumName) {
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c, "Bimostitch")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(c.getString(R.string.notification_failed))
                .setContentText(c.getResources().getString(R.string.notification_failed_detail) + albumName);

        // Tapping the notification dismisses it.
        builder.setAutoCancel(true);

        builder.setDefaults(3);

        NotificationManagerCompat.from(c).notify(2, builder.build());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails fast at attach time with a clear message, because the loader and click paths
            // later call stateListener without checks.
            stateListener = (GalleryListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement GalleryListener");
        }
    }

    /**
     * Both buttons finish the action mode, which clears the selection through onDestroyActionMode;
     * the positive button first deletes the first selected item only.
     */
    @Override
    public void onDialogAction(DialogFragment dialog, int whichDialog, int action) {
        if (whichDialog == AlbumPickerDialog.REQUEST_ID) {
            switch (action) {
                case DialogInterface.BUTTON_POSITIVE:
                    int pos = adapter.getFirstSelectedPosition();
                    // Only a non-negative position is passed on, so nothing is deleted when no
                    // item is selected.
                    if (pos >= 0) {
                        deleteImage(pos);
                    }
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();

                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        recyclerView = view.findViewById(R.id.gallery_recycler);
        // Lets RecyclerView skip a relayout of itself when the items change, because its own size
        // does not depend on them.
        recyclerView.setHasFixedSize(true);

        // Restores the path saved under "output_file" in onSaveInstanceState.
        if (savedInstanceState != null) {
            String output = savedInstanceState.getString("output_file");
            if (output != null) {
                outputFile = new File(output);
            }
        }

        // Starts with an empty selection map, which the adapter keeps as the selection state for
        // the rest of its life.
        SparseBooleanArray selectedItems = new SparseBooleanArray();

        adapter = new GalleryAdapter(selectedItems);
        LinearLayoutManager lm;
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);

        // GridLayoutManager extends LinearLayoutManager, so both fit lm; tablets get a
        // single-column list and phones a two-column grid.
        if (isTablet) {
            lm = new LinearLayoutManager(getActivity());
        } else {
            int spanCount = 2;
            lm = new GridLayoutManager(getContext(), spanCount);
        }

        recyclerView.setLayoutManager(lm);

        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up a changed album preference or a storage permission
        // granted while the fragment was away.
        loadAlbum();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outputFile != null) outState.putString("output_file", outputFile.toString());
        super.onSaveInstanceState(outState);
    }

    /**
     * Needs both an album name and storage permission; without them the new file is neither copied
     * into MediaStore nor scanned.
     */
    public void scanNewImage(String newImageFile) {
        if (albumName != null && BimostitchActivity.hasStoragePermission(getActivity())) {
            File file = new File(newImageFile);
            scanFile(getContext(), file);
        }
    }

    public void saveInBackground(Context context, File file) {

        // withArgs stores the context and file in the Runnable, but albumName is read from the
        // field only when run executes on the pool thread, not when the task is queued.
        executor.execute(
                new Runnable() {
                    private File file;
                    private Context context;
                    public Runnable withArgs(Context theContext, File theFile) {
                        this.file = theFile;
                        this.context = theContext;
                        return this;
                    }
                    @Override
                    public void run() {
                        saveToGallery(context, file, albumName);
                    }
                }.withArgs(context, file)
        );
    }
    /**
     * A null file, which copyToShareDir returns after a failed copy, is ignored, and nothing
     * happens once the fragment has lost its activity.
     */
    public final void shareImage(File file) {
        if (file == null) return;

        Context context = getActivity();
        if (context != null) {
            ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(getActivity());
            builder.setType("image/*")
                    .addStream(TempImageStore.getContentUri(getActivity(), file))
                    .startChooser();
        }
    }



    /**
     * Adapter items are file paths. Up to Android 10 the MediaStore row whose DATA column equals
     * that path is deleted; later versions delete only the file on disk and leave MediaStore alone
     * here.
     */
    public void deleteImage(int position) {
        String linkName =  (String) adapter.getItem(position);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) { //for android 10 and under
            Context gContext = getActivity();
            if (gContext != null) {
                ContentResolver contentResolver = gContext.getContentResolver();
                String selection = MediaStore.Images.Media.DATA + "=?";
                String[] selectionArgs = new String[]{
                        linkName
                };
                contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
            }
        } else {
            File file = new File(linkName);
            if (file.exists()) file.delete();
        }
    }

    /**
     * On Android 11 and later the file is copied into MediaStore on the executor, and that copy
     * deletes the source when it succeeds; older versions ask the media scanner to index the file
     * where it is, with no completion callback.
     */
    public void scanFile(Context c, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            saveInBackground(c, file);
        } else {
            MediaScannerConnection.scanFile(c, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg", "image/png"}, null);
        }
    }

    @Override
    public void onClick(View view) {
        // Ending an open action mode first makes a tap during selection open the image rather than
        // change the selection.
        int position = recyclerView.getChildAdapterPosition(view);
        if (actionMode != null) {
            actionMode.finish();
            adapter.clearSelection();
        }

        String uri = (String) adapter.getItem(position);
        if (uri != null) stateListener.onImageSelected(uri);
    }

    @Override
    public boolean onLongClick(View v) {

        if (actionMode == null && getActivity() != null) {
            int position = recyclerView.getChildAdapterPosition(v);
            adapter.clearSelection();
            adapter.toggleSelection(position);
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
            return true;
        }
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String[] PROJECTION = new String[]{
                MediaStore.Images.Media.DATA
        };

        String BUCKET_SELECTOR = "_data like ? ";
        String[] BUCKET_SELECTOR_ARGS = new String[]{"%/" + albumName + "/%"};
        String BUCKET_ORDER_BY = MediaStore.Images.Media.DATE_ADDED;

        return new CursorLoader(getActivity(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                PROJECTION,
                BUCKET_SELECTOR,
                BUCKET_SELECTOR_ARGS,
                BUCKET_ORDER_BY);
    }


    /**
     * Runs on an executor thread. IS_PENDING is 1 while bytes are written, which hides the new
     * entry from other apps, and is set to 0 once the copy is complete; the source file is deleted
     * only after that.
     */
    public static void saveToGallery(Context context, File file, String albumName) {

        if (albumName == null) return;

        String relativeLocation = Environment.DIRECTORY_PICTURES + File.separator + albumName;

        String fileName = TempImageStore.getBaseName(file.getPath());

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        // Only a path ending in "jpg" gets image/jpeg; any other path is inserted as image/png.
        if (file.getAbsolutePath().endsWith("jpg")) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        } else {
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        }

        // For album "Pano" this gives "Pictures/Pano", so the file lands in that folder of shared
        // storage.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        ContentResolver contentResolver = context.getContentResolver();
        Uri imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try {
            InputStream in = new FileInputStream(file);

            OutputStream out = contentResolver.openOutputStream(imageUri);
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();

            out.flush();
            out.close();

            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            contentResolver.update(imageUri, values, null, null);

            file.delete();
        } catch (IOException e) {
            // Don't leave an orphan entry in the MediaStore
            contentResolver.delete(imageUri, null, null);
            showNotification(context, albumName);
        }
    }





    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        populateFromCursor(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Walks the cursor from its last row to its first to put the newest images first: with 3 rows,
     * i = 0, 1, 2 visits positions 2, 1, 0. A row is skipped when the DATA column is missing, and
     * an empty cursor leads to showEmptyState.
     */
    public void populateFromCursor(Loader<Cursor> loader, Cursor cursor) {
        ArrayList<String> pictures = new ArrayList<>();

        int count = cursor.getCount();

        for (int i = 0; i < count; i++) {
            cursor.moveToPosition(count - i - 1);
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (columnIndex >= 0) {
                pictures.add(cursor.getString(columnIndex));
            }
        }
        SelectableAdapter.setItems(pictures, adapter);

        if (adapter.getItemCount() <= 0) {
            stateListener.showEmptyState();
        } else {
            stateListener.showContent();
        }
    }

    /**
     * restartLoader drops any earlier loader 0 so that the current albumName is used; without
     * permission nothing is queried and the list keeps what it showed.
     */
    public void initLoader() {
        if (!BimostitchActivity.hasStoragePermission(getActivity())) {
            return;
        }
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    public void loadAlbum() {
        // Does nothing while detached, because both the preferences and the loader need the
        // activity.
        if (getActivity() == null) return;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        this.albumName = sp.getString("outputAlbumPreferences", null);

        initLoader();
    }


    public void showAlbumPicker() {
        AlbumPickerDialog dialog = new AlbumPickerDialog();
        // Registering this fragment routes the dialog's buttons to onDialogAction.
        dialog.setOnDialogActionListener(this);

        dialog.show(getParentFragmentManager(), AlbumPickerDialog.TAG);
    }



    /**
     * Host callbacks; the string passed to onImageSelected is the file path taken from the
     * adapter.
     */
    public interface GalleryListener {
        void showContent();
        void showEmptyState();
        void onImageSelected(String uri);
    }
    public class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            int itemId = menuItem.getItemId();

            // The action mode stays open here so that the selection is still there when the dialog
            // answers.
            if (itemId == R.id.change_album) {
                showAlbumPicker();
            }

            if (itemId == R.id.action_share) {
                // Only the first selected path is shared; the mode is finished at once, which is
                // harmless because ShareTask has already captured the path.
                if (adapter.getSelectedCount() > 0) {
                    new ShareTask(adapter.getSelectedItems()[0], R.id.action_share).start();
                }
                if (GalleryFragment.this.actionMode != null) {
                    GalleryFragment.this.actionMode.finish();
                }
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field lets the next long click start a new mode.
            actionMode = null;
            adapter.clearSelection();
        }
    }

    public class GalleryAdapter extends SelectableAdapter {
        public GalleryAdapter(SparseBooleanArray modelItems) {
            super(modelItems);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid, parent, false);
            view.setOnClickListener(GalleryFragment.this);
            view.setOnLongClickListener(GalleryFragment.this);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            ViewHolder h = (ViewHolder) holder;
            String imgPath = (String) getItem(position);
            if (imgPath == null) return;


            // Both branches set every selection view, because recycled holders may still show the
            // state of an earlier item.
            if (isSelected(position)) {
                h.checkBox.setVisibility(View.VISIBLE);
                h.thumbnail.setSelected(true);
                h.checkBox.setChecked(true);
            } else {
                h.thumbnail.setSelected(false);
                h.checkBox.setChecked(false);
                h.checkBox.setVisibility(View.INVISIBLE);
            }
            // Numbers items from the bottom: with 5 items, position 0 shows 5 and position 4 shows
            // 1, so the oldest image is 1.
            h.countText.setText(GalleryFragment.this.getString(R.string.number_display_text,  (getItemCount() - position)));

            Context c = GalleryFragment.this.getContext();
            if (c != null) {
                h.nameText.setText(TempImageStore.getDisplayName(imgPath, c));
                // requestOptions comes from SelectableAdapter; Glide loads the thumbnail straight
                // from the file path.
                Glide.with(c).load(imgPath).apply(requestOptions).into(h.thumbnail);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView thumbnail;
            public TextView countText;
            public TextView nameText;
            public CheckBox checkBox;

            public ViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.item_img);
                countText = view.findViewById(R.id.text_count);
                nameText = view.findViewById(R.id.text_name);
                checkBox = view.findViewById(R.id.item_checkbox);
            }
        }
    }
    /**
     * Copies the file on the executor and hands the result back on the UI thread; handleFile acts
     * only for action_share.
     */
    public class ShareTask {
        public final String path;
        public final int actionId;

        public ShareTask(String path, int actionId) {
            this.path = path;
            this.actionId = actionId;
        }

        public void start() {
            executor.execute(this::copyInBackground);
        }

        public final void deliverFile(File result) {
            handleFile(result);
        }

        public final void copyInBackground() {
            final File result = copyToShareDir(path);
            // If the fragment was detached while the copy ran, the result is dropped.
            if (getActivity() == null) return;

            getActivity().runOnUiThread(() -> deliverFile(result));
        }

        public void handleFile(File result) {
            if (actionId == R.id.action_share) {
                shareImage(result);
            }
        }
    }

    /**
     * Copies into the temp "share" directory under the source's base name and extension, and
     * returns null when the copy fails.
     */
    public static File copyToShareDir(String path) {
        File dir = TempImageStore.getTempDir("share");
        TempImageStore.makeDirs(dir);

        File outFile = new File(dir, TempImageStore.getBaseName(path) + TempImageStore.getExtension(path));

        try {
            TempImageStore.copyFile(new File(path), outFile);
        } catch (IOException e) {
            return null;
        }

        return outFile;
    }

    /**
     * Static accessors that let code outside the fragment read and set its album name, adapter,
     * action mode and executor, and start a share.
     */
    public static String getAlbumName(GalleryFragment fragment) {
        return fragment.albumName;
    }

    public static SelectableAdapter getAdapter(GalleryFragment fragment) {
        return fragment.adapter;
    }

    public static ActionMode getActionMode(GalleryFragment fragment) {
        return fragment.actionMode;
    }

    public static ActionMode setActionMode(GalleryFragment fragment, ActionMode actionMode) {
        fragment.actionMode = actionMode;
        return fragment.actionMode;
    }

    public static ExecutorService getExecutor(GalleryFragment fragment) {
        return fragment.executor;
    }

    public static void shareImageOf(GalleryFragment fragment, File file) {
        fragment.shareImage(file);
    }
}
