/*
 * Holds stitching screen state in a ViewModel so it survives configuration changes: image paths
 * and selections, source and result lists, a settings array, queued runnables, progress text and
 * value, errors and a pending intent.
 */
package app.panorama;

import android.app.PendingIntent;

import androidx.lifecycle.ViewModel;

import com.facebook.rethinkvision.Bimostitch.BimostitchSettings;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class StitchViewModel extends ViewModel {
    public boolean stitchingFromCamera;
    public int selectedIndex;
    public String[] paths;
    public String[] selectedImages;
    public ArrayList<String> sourceList;
    public ArrayList resultList;
    public String progressMessage;
    public BimostitchSettings[] settingsArray;
    public List<Runnable> pending;
    public int progress;
    public boolean enabled;
    public String[] errors;

    public boolean cancelled;
    public PendingIntent intent;
    public int shownIndicator;

    public StitchViewModel() {
        // Starts at -1, not a valid list index; the arrays and intent start null, the lists empty,
        // progress at 0 and shownIndicator at 1.
        selectedIndex = -1;
        paths = null;
        selectedImages = null;
        sourceList = new ArrayList<>();
        resultList = new ArrayList<>();
        settingsArray = null;
        pending = new LinkedList<>();
        progress = 0;
        enabled = true;
        errors = null;

        cancelled = false;
        intent = null;
        shownIndicator = 1;
    }
}
