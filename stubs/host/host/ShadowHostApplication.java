// The host's part that Robolectric lacks: on a phone, the app's process starts with java.io.tmpdir
// set to the app's cache folder, where TempImageStore keeps its folders.
package host;

import android.app.Application;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;

@Implements(Application.class)
public class ShadowHostApplication extends ShadowApplication {
    @RealObject
    Application application;

    @Implementation
    protected void onCreate() {
        System.setProperty("java.io.tmpdir", application.getCacheDir().getPath());
    }
}
