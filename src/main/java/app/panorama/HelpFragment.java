/*
 * Shows one of two HTML help texts in a TextView, picked by the SHOW_HELP_DETAILS argument, and
 * acts as its own image getter so an embedded image tag can resolve to a bundled drawable.
 */
package app.panorama;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

public class HelpFragment extends Fragment implements Html.ImageGetter {
    public TextView helpText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_help, container, false);
        helpText = root.findViewById(R.id.text1);
        Bundle args = getArguments();
        if(args != null)
            showHelp(args.getInt("SHOW_HELP_DETAILS"));
        else
            showHelp(0);
        return root;
    }

    /**
     * 0 picks the first text and 1 the second; any other value leaves the view as it was. A
     * missing argument reads as 0.
     */
    public void showHelp(int details) {
        switch (details) {
            case 0:
                loadText(R.string.text_help1);
                break;
            case 1:
                loadText(R.string.text_help2);
                break;
        }
    }

    public void loadText(int id) {
        helpText.setText(Html.fromHtml(getString(id), this, null));
    }

    @Override
    public Drawable getDrawable(String source) {
        // Only this one source name resolves; any other returns null. Bounds are set to the
        // intrinsic size because a drawable starts with empty bounds and would draw at zero size.
        if(source.equals("ic_content_merge.png")) {
            Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_content_merge, null);
            if (d != null)
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            return d;
        }
        return null;
    }
}
