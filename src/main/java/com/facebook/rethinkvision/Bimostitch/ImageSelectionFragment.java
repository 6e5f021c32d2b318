/*
 * Shows the images of one album in a two-column grid and lets the user pick several for the host
 * to combine. The album id comes from the SELECTED_ALBUM argument or from setAlbumId, and a
 * CursorLoader loads the file paths of that bucket into ImageAdapter. The first tap starts a
 * support action mode; each tap toggles an image and the mode's title shows the count. Choosing
 * done reads the selected paths and closes the mode. It passes the paths to the host's
 * onImagesSelected only when there are at least two; otherwise a warning dialog appears.
 */
package com.facebook.rethinkvision.Bimostitch;

import app.panorama.MessageDialogFragment;
import app.panorama.OnDialogActionListener;
import app.panorama.SelectableAdapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

// Fragment that displays the images of an album for selection
public class ImageSelectionFragment extends Fragment implements LoaderManager.LoaderCallbacks, OnDialogActionListener, View.OnClickListener {

    // Interface to combine the images
    public interface OnImagesSelectedListener {

        /**
         * finishSelection calls this only with more than one path.
         */
        void onImagesSelected(String[] selectedImages);
    }

    // Parent context
    public OnImagesSelectedListener listener;
    public RecyclerView imageList;
    /**
     * Bucket id whose images are shown; onCreateLoader reads it each time the loader is created or
     * restarted.
     */
    public String albumId;
    public SelectableAdapter adapter;
    /**
     * Non-null only while the selection mode is open: onClick sets it and onDestroyActionMode
     * resets it, and the null checks elsewhere rely on that.
     */
    public ActionMode actionMode = null;
    /**
     * One callback instance serves every action mode that onClick starts.
     */
    public final ActionMode.Callback actionModeCallback = new SelectionActionCallback();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here with a message naming it,
            // not at the first finished selection.
            listener = (OnImagesSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                                                 + " must implement OnImagesSelectedListener");
        }
    }

    @Override
    public void onDialogAction(DialogFragment dialog, int index, int dialogAction) {
        // Do nothing
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.display_linear, container, false);
        Bundle args = getArguments();
        // Without arguments albumId stays null, and the query argument built in onCreateLoader
        // becomes the text "null".
        if (args != null)
            albumId = args.getString("SELECTED_ALBUM");
        else
            albumId = null;
        TextView textView = view.findViewById(R.id.image_display_title);
        textView.setText(R.string.choose_selected_photos);

        imageList = view.findViewById(R.id.photo_list);
        imageList.setHasFixedSize(true);

        // Initialize the recycler view
        final SparseBooleanArray selectedItems = new SparseBooleanArray();
        adapter = new ImageAdapter(selectedItems);
        // Two columns of image cells.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        imageList.setLayoutManager(gridLayoutManager);
        imageList.setAdapter(adapter);

        // Initialize the loader to load the list of images
        if(BimostitchActivity.hasStoragePermission(getActivity())) LoaderManager.getInstance(this).initLoader(0, null, this);
        return view;
    }

    public void onImagesLoaded(Loader loader, Cursor images) {
        // Only the cursor is swapped; an open selection mode stays open across a reload.
        SelectableAdapter.swapImageCursor(images, adapter);
    }

    @Override
    public void onLoaderReset(Loader cursorLoader) {
        SelectableAdapter.swapImageCursor(null, adapter);
        // Closing the mode also clears the adapter's selection, so no selected positions outlive
        // the cursor they refer to.
        if (actionMode != null) {
            actionMode.finish();
        }
    }
    /* Change the displayed album
     * Called when an album is selected
     */
    public void setAlbumId(String albumId) {
        // albumId is set before the reload because onCreateLoader reads it to build the query.
        this.albumId = albumId;
        // Finish current selection
        if (actionMode != null) {
            actionMode.finish();
        }
        // Reload the images of the new album
        if(BimostitchActivity.hasStoragePermission(getActivity())) {
            // restartLoader runs only once loader 0 exists, that is, after onCreateView started it
            // with permission; otherwise nothing reloads now, and onCreateView later replaces
            // albumId with the argument value.
            if (LoaderManager.getInstance(this).getLoader(0) != null)
                LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
    }

    public void showMessage(String message){
        // The dialog receives the message and a fixed warning title through its arguments and is
        // shown in the parent fragment manager under its class tag.
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("MESSAGE", message);
        args.putString("MESSAGE_TITLE",
                       getActivity().getResources().getString(R.string.webodm_warning));
        messageDialogFragment.setArguments(args);
        messageDialogFragment.show(getParentFragmentManager(), MessageDialogFragment.CLASS_TAG);
    }

    public void finishSelection() {
        // Inform the parent of the final selection
        String[] selectedImages = adapter.getSelectedItems();
        // A null result leaves the mode open and does nothing else.
        if(selectedImages == null) return;
        finishActionMode();
        // Example: with one image selected the mode still closes and the selection is lost; the
        // need_at_least_two warning is shown instead of calling the host.
        if (selectedImages.length > 1) {
            listener.onImagesSelected(selectedImages);
        } else {
            showMessage(getActivity().getResources().getString(R.string.need_at_least_two));
        }
    }


    /* Callback of the action mode bar
      * Handles the actions on the current selection
      */
    public class SelectionActionCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.image_info_menu, menu);
            // Returning true lets the mode open with the image_info_menu actions.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Title needs to be updated
            updateSelectionTitle();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Reset first so that updateSelectionTitle and finishActionMode see no open mode, and
            // the next tap starts a new one.
            ImageSelectionFragment.this.actionMode = null;

            // Clear the selection in the adapter
            adapter.clearSelection();
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            int actionId = item.getItemId();
            // Each id is tested with its own if, and true is returned for every item so the click
            // counts as handled.
            if (actionId == R.id.action_select_all) {
                // Select all
                adapter.selectAll();
                // Select all changes the count, so the title is refreshed right away.
                updateSelectionTitle();
            }
            if (actionId == R.id.action_cancel) {
                // Dismiss button, close the action bar
                actionMode.finish();
            }
            if (actionId == R.id.image_select_done) {
                // Done selecting
                finishSelection();
            }

            return true;
        }
    }


    /**
     * Returns true when a mode was open and has been asked to finish, false when none was open.
     */
    public boolean finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Utility method to update the selection counter in the action mode toolbar
     */
    public void updateSelectionTitle() {
        if(actionMode == null) return;
        int numberImages = 0;
        int selected = 0;
        // Without an adapter both counts stay 0, and the next check returns.
        if (adapter != null) {
            numberImages = adapter.getItemCount();
            selected = adapter.getSelectedCount();
        }
        // An empty grid leaves the mode and its title unchanged.
        if (numberImages <= 0) return;
        // Example: with 3 of 10 images selected the title reads "3 " plus the selected string;
        // toggling the last selected image off gives 0, which finishes the mode and clears the
        // selection.
        if (selected > 0) {
            actionMode.setTitle(selected + " " + getActivity().getResources().getString(R.string.selected));
        } else {
            // Nothing selected anymore: close the action bar
            actionMode.finish();
        }
    }


    // Toggles the selection of the clicked image
    @Override
    public void onClick(View v) {
        // Select current view
        int adapterPosition = imageList.getChildAdapterPosition(v);
        if (actionMode == null) {
            // The first tap opens the selection mode; the cast needs the host to be an
            // AppCompatActivity.
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }
        // The toggle must come before updateSelectionTitle: on a first tap the count would still
        // be 0, and the update would finish the mode just opened.
        adapter.toggleSelection(adapterPosition);
        updateSelectionTitle();
    }


    // Return the loader for this album
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        String[] columnList = {MediaStore.Images.Media.DATA};
        // The bucket_id condition, with albumId as its one argument, limits rows to that album,
        // ordered by DATE_ADDED ascending.
        return new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columnList, "bucket_id like ? ", new String[]{albumId + ""}, MediaStore.Images.Media.DATE_ADDED);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onImagesLoaded(loader, (Cursor) data);
    }


    public class ImageAdapter extends SelectableAdapter {

         public ImageAdapter(SparseBooleanArray selectedItems) {
            super(selectedItems);
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(ImageSelectionFragment.this.getActivity());
            // Every cell sends its clicks to the fragment's onClick, which finds the position from
            // the view.
            View itemView = inflater.inflate(R.layout.display_image, parent, false);
            // Individual views will toggle their selection
            itemView.setOnClickListener(ImageSelectionFragment.this);
            // Return a new holder instance
            return new ImageViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Context context = ImageSelectionFragment.this.getContext();
            // Returns early when getContext() is null, leaving the holder's previous content.
            if (context == null) return;
            ImageViewHolder viewHolder = (ImageViewHolder) holder;
            // See if it is selected
            boolean isSelected = isSelected(position);
            // Sets the thumbnail's selected state, so a selected-state drawable can change along
            // with the check box.
            viewHolder.thumbnailView.setSelected(isSelected);
            if (isSelected) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
            } else {
                viewHolder.checkBox.setVisibility(View.INVISIBLE);
            }
            // The check box only mirrors the selection: it is visible and checked only for
            // selected cells.
            viewHolder.checkBox.setChecked(isSelected);

            // adapter is this same ImageAdapter instance, assigned in onCreateView; the item at
            // this position, cast to String, is the source Glide loads with the shared
            // requestOptions.
            Glide.with(ImageSelectionFragment.this.getContext()).load((String) adapter.getItem(position)).apply(requestOptions).into(viewHolder.thumbnailView);
        }

        public class ImageViewHolder extends RecyclerView.ViewHolder {

            public ImageView thumbnailView;
            public CheckBox checkBox;

            public ImageViewHolder(View view) {
                super(view);
                thumbnailView = view.findViewById(R.id.thumbnail);
                checkBox = view.findViewById(R.id.image_mark);
            }
        }

    }

}
