/*
 * Base RecyclerView adapter that keeps a list of items and a set of selected positions. Items come
 * from a MediaStore image cursor, either as raw image paths or grouped into albums. Album names,
 * thumbnail paths and photo counts are kept in parallel fields. Either way setItems replaces the
 * data and clears the selection. Selection keys are positions, so they only make sense for the
 * current item list.
 */
package app.panorama;

import android.database.Cursor;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class SelectableAdapter extends RecyclerView.Adapter {
    /**
     * Only true entries are ever stored, because toggleSelection deletes instead of storing false,
     * so its size is the selected count.
     */
    public final SparseBooleanArray selection;
    public RequestOptions requestOptions;
    public ArrayList data;
    // Albums by position, and their photo counts by album id.
    public ArrayList albumIds = new ArrayList<>();
    public ArrayList albumNames = new ArrayList<>();
    public ArrayList thumbnailPaths = new ArrayList<>();
    public HashMap imageCounts = new HashMap<>();

    /**
     * Stores the caller's array itself, so the caller sees every selection change.
     */
    public SelectableAdapter(SparseBooleanArray arr) {
        super();
        selection = arr;
        requestOptions = new RequestOptions();
        requestOptions.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        requestOptions.skipMemoryCache(false);
    }

    public static void setItems(ArrayList values, SelectableAdapter adapter) {
        // clearItems empties the previous list object in place and clears the selection before the
        // new list is stored.
        adapter.clearItems();
        adapter.data = values;
        adapter.notifyDataSetChanged();
    }

    /**
     * One album per bucket of the oldest-first image cursor, in the order first seen, with its
     * newest photo as thumbnail. The albums become the items; a null cursor empties the adapter.
     */
    public static void swapAlbumCursor(Cursor cursor, SelectableAdapter adapter) {
        ArrayList ids = new ArrayList<>();
        ArrayList names = new ArrayList<>();
        ArrayList thumbnails = new ArrayList<>();
        HashMap counts = new HashMap<>();
        if (cursor != null) {
            int idColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
            int nameColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // Example: buckets A, B, A in row order give ids [A, B] and counts A=2, B=1. A's
            // thumbnail is the path from the third row, since later rows overwrite it.
            for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
                String id = cursor.getString(idColumn);
                int position = ids.indexOf(id);
                if (position < 0) {
                    ids.add(id);
                    names.add(cursor.getString(nameColumn));
                    thumbnails.add(cursor.getString(dataColumn));
                    counts.put(id, 1);
                } else {
                    thumbnails.set(position, cursor.getString(dataColumn));
                    counts.put(id, (Integer) counts.get(id) + 1);
                }
            }
        }
        adapter.albumIds = ids;
        adapter.albumNames = names;
        adapter.thumbnailPaths = thumbnails;
        adapter.imageCounts = counts;
        // The items are the bucket ids, so getItem returns an id string for an album position.
        setItems(ids, adapter);
    }

    // The image paths of the cursor become the items; a null cursor empties the adapter.
    public static void swapImageCursor(Cursor cursor, SelectableAdapter adapter) {
        ArrayList paths = new ArrayList<>();
        if (cursor != null) {
            int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            for (cursor.moveToPosition(-1); cursor.moveToNext(); )
                paths.add(cursor.getString(dataColumn));
        }
        setItems(paths, adapter);
    }

    public void selectAll() {
        for (int i = 0; i < getItemCount(); i++)
            selection.put(i, true);
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selection.clear();
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return (data != null) ? data.get(position) : null;
    }

    /**
     * Returns items in ascending position order, as SparseBooleanArray keeps its keys sorted, or
     * null rather than an empty array when nothing is selected. Each item is cast to String.
     */
    public String[] getSelectedItems() {
        int selectionCount = selection.size();
        if (selectionCount > 0) {
            String[] items = new String[selectionCount];
            for(int i = 0; i < selectionCount; i++)
                items[i] = (String)getItem(selection.keyAt(i));
            return items;
        }
        return null;
    }

    public int getSelectedCount() {
        return selection.size();
    }

    public boolean isSelected(int position) {
        return selection.get(position, false);
    }

    public int getFirstSelectedPosition() {
        // Lowest selected position, or -1 when nothing is selected.
        return (selection.size() > 0) ? selection.keyAt(0) : -1;
    }

    public void toggleSelection(int position) {
        if(selection.get(position, false))
            selection.delete(position);
        else
            selection.put(position, true);
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return (data != null) ? data.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay attached to an item when the data changes.
        return position;
    }

    public void clearItems() {
        // With no list yet, the selection is left untouched.
        if(data != null) {
            data.clear();
            selection.clear();
        }
    }
}
