// The host's part that Robolectric lacks: a PendingIntent from Activity.createPendingResult, when
// sent, delivers onActivityResult(its request code, the code sent, the data sent) to that activity
// on the main thread, as on a phone. Other PendingIntents are sent as Robolectric sends them.
package host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPendingIntent;

@Implements(PendingIntent.class)
public class ShadowResultPendingIntent extends ShadowPendingIntent {
    @RealObject
    PendingIntent pendingIntent;

    @Implementation
    protected void send(Context context, int code, Intent intent) throws PendingIntent.CanceledException {
        Object[] target;
        synchronized (ShadowResultActivity.targets) {
            target = ShadowResultActivity.targets.get(pendingIntent);
        }
        if (target == null) {
            super.send(context, code, intent);
            return;
        }
        ShadowActivity activity = Shadow.extract((Activity) target[0]);
        new Handler(Looper.getMainLooper()).post(
                () -> activity.callOnActivityResult((Integer) target[1], code, intent));
    }
}
