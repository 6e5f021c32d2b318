// The start command: Robolectric plays the phone. It puts the JPEG photos below the folder named by
// -Dphotos into MediaStore (each folder an album), launches the app's launcher activity, and writes
// what the first screen shows: target/start-screen.png and its texts.
package host;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.rethinkvision.Bimostitch.BimostitchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Permissions are granted before any photo is added or the app starts, so the first screen
        // can read the media.
        Host.grantPermissions();
        String photos = System.getProperty("photos");
        if (photos != null) {
            List<Path> jpegs;
            try (Stream<Path> files = Files.walk(new File(photos).toPath())) {
                // Only .jpg and .jpeg files, in any case, are kept. Sorting fixes the insert
                // order, and Host.addPhoto gives each later photo a newer DATE_ADDED.
                jpegs = files.filter(p -> p.toString().toLowerCase().matches(".*\\.jpe?g$")).sorted()
                        .collect(Collectors.toList());
            }
            // Each photo's album is the name of its immediate parent folder.
            for (Path jpeg : jpegs)
                System.out.println("photo " + Host.addPhoto(jpeg.toFile(), jpeg.getParent().getFileName().toString()));
        }
        // The app's own launcher intent is used, so the activity starts as it would from the home
        // screen.
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        BimostitchActivity activity = Robolectric.buildActivity(BimostitchActivity.class, launcher).setup().get();
        // Gives Glide's background loads time to arrive.
        long until = System.currentTimeMillis() + 500;
        // runUntil keeps idling the main looper and starting requested services until the 500 ms
        // deadline passes.
        Host.runUntil(() -> System.currentTimeMillis() > until);

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which comes from the w411dp-h731dp
        // qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative, so target is resolved against the working folder.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + png.getAbsolutePath());
        // Visible, non-empty texts of the whole view tree are printed, followed by the options
        // menu titles.
        printTexts(screen);
        Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++)
            System.out.println("menu: " + menu.getItem(i).getTitle());
    }

    private static void printTexts(View view) {
        // A hidden view ends the walk for its whole subtree, so children of hidden groups are
        // never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
