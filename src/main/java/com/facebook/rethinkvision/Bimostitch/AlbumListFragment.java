/*
 * Lists the device's image albums (MediaStore buckets) in a vertical list and passes the chosen
 * one to the host activity. A CursorLoader started in onCreateView queries every external image
 * row. onLoadFinished hands the cursor to SelectableAdapter.swapAlbumCursor for the AlbumAdapter,
 * then opens the first album. A tap on a row, or that automatic open, marks only that row as
 * selected. It then calls the host's startImageDisplay with an ImageDisplay intent carrying the
 * album's id.
 */
package com.facebook.rethinkvision.Bimostitch;

import app.panorama.SelectableAdapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class AlbumListFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {

    // Interface to show the photos of an album
    public interface OnShowPhotosListener {
        void startImageDisplay(Intent intent, boolean goBack);
    }

    /**
     * Host activity, set in onAttach and cleared in onDetach; openAlbum calls it directly, so
     * albums should only be opened while the fragment is attached.
     */
    public OnShowPhotosListener listener;

    public RecyclerView albumList;
    public SelectableAdapter adapter;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails here, with a message naming it,
        // rather than at the first album open.
        try {
            listener = (OnShowPhotosListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnShowPhotosListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.display_linear, container, false);
        TextView textView = view.findViewById(R.id.image_display_title);
        textView.setText(R.string.choose_album);

        albumList = view.findViewById(R.id.photo_list);
        // Row changes never resize the RecyclerView itself, so it can skip re-measuring when the
        // adapter's data changes.
        albumList.setHasFixedSize(true);

        // Initialize the recycler view
        final SparseBooleanArray selectedItems = new SparseBooleanArray();
        // A new selection array is made each time the view is created, so a recreated view shows
        // no checked row until the next load opens album 0.
        adapter = new AlbumAdapter(selectedItems);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        albumList.setLayoutManager(linearLayoutManager);
        albumList.setAdapter(adapter);

        // Initialize the loader to load the list of albums
        if(BimostitchActivity.hasStoragePermission(getActivity())) LoaderManager.getInstance(this).initLoader(0, null, this);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference taken in onAttach.
        listener = null;
    }

    public void onAlbumsLoaded(Loader loader, Cursor images) {
        SelectableAdapter.swapAlbumCursor(images, adapter);
        // Every delivered cursor opens the first album and adds that step to the back stack; with
        // zero albums openAlbum does nothing.
        openAlbum(0, true);
    }

    @Override
    public void onLoaderReset(Loader cursorLoader) {
        // Detaches the released cursor from the adapter, leaving the list empty.
        SelectableAdapter.swapAlbumCursor(null, adapter);
    }

    public void openAlbum(int adapterPosition, boolean addingToBackStack) {
        // Guards the empty list, where reading albumIds at position 0 would fail.
        if (adapter.getItemCount() > 0) {
            Intent intent = new Intent(getActivity(), ImageDisplay.class);
            // Example: tapping the third row gives position 2, so the intent carries albumIds[2],
            // and after clearSelection and toggleSelection only row 2 shows its check mark.
            String selectedAlbum = (String) adapter.albumIds.get(adapterPosition);
            intent.putExtra("SELECTED_ALBUM", selectedAlbum);
            adapter.clearSelection();
            adapter.toggleSelection(adapterPosition);
            listener.startImageDisplay(intent, addingToBackStack);
        }
    }

    // Opens the selected album
    @Override
    public void onClick(View v) {
        // getChildAdapterPosition maps the tapped row view back to its adapter position; a tapped
        // album opens without a back stack entry.
        openAlbum(albumList.getChildAdapterPosition(v), false);
    }

    // Return the loader for this album
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // BUCKET_ID groups images into albums and BUCKET_DISPLAY_NAME names them; DATA is the
        // image file path.
        String[] columnList = {MediaStore.Images.Media._ID,
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA};
        // With no selection, every image row on external storage is returned, ordered by
        // DATE_ADDED ascending, the SQL default when no direction is given.
        return new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columnList, null, null, MediaStore.Images.Media.DATE_ADDED);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onAlbumsLoaded(loader, (Cursor) data);
    }

    public class AlbumAdapter extends SelectableAdapter {

        public AlbumAdapter(SparseBooleanArray selectedItems) {
            super(selectedItems);
        }

        @Override
        public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflate the custom layout
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // All rows share the fragment as their one click listener; onClick works out the row
            // from the clicked view.
            View itemView = inflater.inflate(R.layout.display_albums, parent, false);
            // Individual views will start the album
            itemView.setOnClickListener(AlbumListFragment.this);
            // Return a new holder instance
            return new AlbumViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AlbumAdapter.AlbumViewHolder viewHolder = (AlbumAdapter.AlbumViewHolder) holder;
            String dirName = (String) albumNames.get(position);
            // A row whose name is null is not rebound, so a recycled view can keep an earlier
            // album's content.
            if (dirName != null) {
                if (isSelected(position)) {
                    viewHolder.checkView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.checkView.setVisibility(View.INVISIBLE);
                }
                viewHolder.nameView.setText(dirName);
                // The count is looked up by the album id at this position, not by position, so
                // imageCounts is keyed by bucket id.
                viewHolder.countView.setText(String.valueOf(imageCounts.get(albumIds.get(position))));
                Glide.with(AlbumListFragment.this.getContext()).load((String) thumbnailPaths.get(position)).apply(requestOptions).into(viewHolder.thumbnailView);
            }
        }

        public class AlbumViewHolder extends RecyclerView.ViewHolder {

            public ImageView thumbnailView;
            public TextView nameView;
            public TextView countView;
            public ImageView checkView;

            public AlbumViewHolder(View view) {
                super(view);
                thumbnailView = view.findViewById(R.id.display_thumbnail);
                nameView = view.findViewById(R.id.display_name_view);
                countView = view.findViewById(R.id.image_count_view);
                checkView = view.findViewById(R.id.image_check);
            }

        }
    }
}
