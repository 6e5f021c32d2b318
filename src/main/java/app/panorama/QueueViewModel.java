package app.panorama;

import androidx.lifecycle.ViewModel;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds queue state across configuration changes; state starts at 1 and position at 0.
 */
public class QueueViewModel extends ViewModel {
    public List items;
    public int position;
    public boolean inProgress;
    public int state;
    public boolean enabled;

    public QueueViewModel() {
        items = new LinkedList<>();
        position = 0;
        inProgress = false;
        state = 1;
        enabled = true;
    }
}
