/*
 * Lets the user move the gallery's first selected panorama into an album they type. The text field
 * starts with the gallery's current album name. OK trims the text and copies the file on the
 * gallery's executor, then reports back on the UI thread once the source is gone. Cancel reports
 * at once. The listener must be set to a GalleryFragment before the dialog is built.
 */
package app.panorama;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.facebook.rethinkvision.Bimostitch.GalleryFragment;

import java.io.File;

/**
 * Asks for the album to move the gallery's first selected panorama to. OK copies it there and,
 * once the copy is written, reports BUTTON_POSITIVE under request id 14; Cancel reports
 * BUTTON_NEGATIVE.
 */
public class AlbumPickerDialog extends DialogFragment {
    public static final String TAG = "AlbumPickerDialog";
    public static final int REQUEST_ID = 14;
    public OnDialogActionListener listener;

    public void setOnDialogActionListener(OnDialogActionListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A listener of any other type throws ClassCastException here. The same object also
        // receives both reports.
        GalleryFragment gallery = (GalleryFragment) listener;
        EditText albumName = new EditText(getActivity());
        albumName.setSingleLine();
        albumName.setText(GalleryFragment.getAlbumName(gallery));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.change_album)
                .setView(albumName)
                .setPositiveButton(R.string.btn_ok,
                        (dialog, which) -> moveSelected(gallery, albumName.getText().toString().trim()))
                .setNegativeButton(R.string.cancel,
                        (dialog, which) -> listener.onDialogAction(this, REQUEST_ID, DialogInterface.BUTTON_NEGATIVE))
                .create();
    }

    /**
     * Text that trims to nothing (e.g. "  " gives "") or a null selection returns without any
     * report, so the listener hears nothing for that click.
     */
    public void moveSelected(GalleryFragment gallery, String album) {
        String[] selected = GalleryFragment.getAdapter(gallery).getSelectedItems();
        if (album.isEmpty() || selected == null)
            return;
        File file = new File(selected[0]);
        // Taken now on the UI thread, because requireContext throws once the fragment is detached,
        // and that may happen before the background task runs.
        Context context = requireContext().getApplicationContext();
        // A report needs the gallery still attached, since it is posted through the gallery's
        // activity.
        GalleryFragment.getExecutor(gallery).execute(() -> {
            GalleryFragment.saveToGallery(context, file, album);
            // saveToGallery removes the source only once the copy is written.
            if (!file.exists() && gallery.getActivity() != null)
                gallery.getActivity().runOnUiThread(
                        () -> listener.onDialogAction(this, REQUEST_ID, DialogInterface.BUTTON_POSITIVE));
        });
    }
}
