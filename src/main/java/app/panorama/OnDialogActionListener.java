/*
 * Declares a callback that receives a dialog fragment, a request id and a selection.
 */
package app.panorama;

import androidx.fragment.app.DialogFragment;

public interface OnDialogActionListener {
    void onDialogAction(DialogFragment dialog, int requestId, int selection);
}
