/*
 * Starts the app's launcher activity under Robolectric with native graphics, prints its action bar
 * title and writes a PNG of the drawn window. The launcher class comes from the package manager's
 * launch intent rather than being named, so it follows whatever the manifest declares. Idling the
 * main looper after setup lets posted work finish before the title is read and the window is
 * drawn.
 */
package com.ad.filesharing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way Android does from its manifest: the launcher activity of the package,
 * under Robolectric with the stand-ins of stubs/. Prints the screen's title and saves what the
 * screen shows to target/home-screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(packageName);
        // asSubclass makes a launcher that is not an Activity fail here with a ClassCastException,
        // rather than later.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // Passing the launch intent gives the activity the same intent a launcher tap would
        // deliver.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Started " + launcher.getSimpleName() + ": "
                + ((AppCompatActivity) activity).getSupportActionBar().getTitle());

        View screen = activity.getWindow().getDecorView();
        // setup has already measured and laid out the decor view, so its width and height give the
        // window size. Native mode makes draw paint real pixels into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/home-screen.png");
        // The target folder must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getPath());
    }
}
