/*
 * Builds an alert dialog whose title and message come from the MESSAGE_TITLE and MESSAGE
 * arguments, with one OK button that dismisses the fragment.
 */
package app.panorama;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment {
    public static final String CLASS_TAG = "MessageDialogFragment";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = null, message = null;
        Bundle args = getArguments();
        // Without arguments both stay null, giving a dialog with no title or message text.
        if(args != null) {
            message = args.getString("MESSAGE");
            title = args.getString("MESSAGE_TITLE");
        }
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageDialogFragment.this.dismiss();
                    }
                });
        // show both creates and displays the dialog, and that dialog is what the fragment hosts.
        return builder.show();
    }
}
