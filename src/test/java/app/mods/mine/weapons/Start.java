/*
 * Holds a single test method with no assertions. It drives the main screen once, waits, then walks
 * the view tree depth first for texts and draws the decor view into a bitmap the size of the
 * laid-out window.
 */
package app.mods.mine.weapons;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.mods.mine.weapons.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.FileServer;

/**
 * The app's start, with Robolectric as its Android host: starts the files stand-in, launches
 * MainActivity, prints the texts on screen and saves the screen to target/main-screen.png.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        FileServer files = new FileServer(new File("stubs/addons"));
        files.useAsProxy();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The one-second sleep gives work started off the main thread time to finish; idling then
        // runs whatever it posted to the main looper.
        Thread.sleep(1000);
        shadowOf(activity.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // With NATIVE graphics mode, drawing fills the bitmap with real pixels; the bitmap's size
        // comes from the decor view after layout.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/main-screen.png");
        files.stop();
    }

    private static void printTexts(View view) {
        // Hidden groups are still visited, but isShown also checks ancestors, so the texts inside
        // them are not printed.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
