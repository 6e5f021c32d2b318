// The host's part that Robolectric lacks: Activity.createPendingResult returns null under
// Robolectric. Here it returns a PendingIntent that, when sent, brings onActivityResult to the
// activity (see ShadowResultPendingIntent), as on a phone.
package host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.IdentityHashMap;
import java.util.Map;

@Implements(Activity.class)
public class ShadowResultActivity extends ShadowActivity {
    static final Map<PendingIntent, Object[]> targets = new IdentityHashMap<>();

    @Implementation
    protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
        // One PendingIntent for each activity and request code.
        Intent intent = new Intent(data).setIdentifier(realActivity + ":" + requestCode);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(realActivity, requestCode, intent, flags);
        synchronized (targets) {
            targets.put(pendingIntent, new Object[]{realActivity, requestCode});
        }
        return pendingIntent;
    }
}
