/*
 * Lists two options, content and settings, and passes taps to the host activity. The host must
 * implement AdapterView.OnItemClickListener. onAttach captures it, onViewCreated hands it to the
 * list, and onDetach drops the fragment's copy. Rows are drawn by a small ArrayAdapter subclass
 * that reuses recycled row views.
 */
package app.panorama;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

public class OptionsFragment extends ListFragment {
    public AdapterView.OnItemClickListener itemClickListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when attached to a host that lacks the listener, rethrowing with the host's
        // description in the message.
        try {
            itemClickListener = (AdapterView.OnItemClickListener)context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnItemClickListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the ListView that ListFragment looks up, since getListView is
        // called on it in onViewCreated.
        View root = inflater.inflate(R.layout.dialog_options, container, false);
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host on detach; a view rebuilt from the back stack keeps it.
        itemClickListener = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Positions reported to the listener follow the array order: 0 is content, 1 is settings.
        final ListView contents = getListView();
        contents.setAdapter(new OptionsAdapter(getActivity(),
                new String[]{getString(R.string.list_content),
                        getString(R.string.list_settings)}));
        contents.setOnItemClickListener(itemClickListener);
    }

    public static class OptionsAdapter extends ArrayAdapter<String> {
        public final String[] items;
        public final LayoutInflater inflater;

        public OptionsAdapter(Context context, String[] objects) {
            super(context, R.layout.list_item_options, objects);
            items = objects;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            TextView tv;
            // A new row is inflated once and its TextView stored as the tag, so recycled rows skip
            // findViewById.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_options, parent, false);
                tv = convertView.findViewById(R.id.text1);
                convertView.setTag(tv);
            }
            else
                tv = (TextView)convertView.getTag();
            tv.setText(items[position]);
            return convertView;
        }
    }
}
