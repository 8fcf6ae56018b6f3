/*
 * Boots the launcher activity under Robolectric, with native graphics and a fixed 360x640dp hdpi
 * screen, and follows the chain of activities that finish after starting another until it reaches
 * one that stays open. It prints that activity's class and every visible text or hint in its view
 * tree. It then draws the decor view into a bitmap and writes it to target/start.png. The server
 * held by the driver is stopped in the finally block whether or not any step throws.
 */
package com.welteno.wictransapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welteno.wictransapp.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not a test): runs the launcher as Android starts it, against the replacement
 * server, follows the activity it opens, prints what shows and saves target/start.png.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The driver reference is kept so that the finally block can stop its server.
        AppDriver driver = new AppDriver();
        try {
            Activity shown = AppDriver.start(MainActivity.class, null);
            Intent next;
            // Only a finishing activity is followed, and only while it has started another one,
            // because getNextStartedActivity consumes the intent it returns. A finishing activity
            // that started nothing ends the loop and stays as the shown one.
            while (shown.isFinishing() && (next = shadowOf(shown).getNextStartedActivity()) != null) {
                // The class is loaded by name from the intent's component and started with that
                // same intent, so its extras reach the next screen.
                shown = AppDriver.start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            }
            System.out.println("Showing: " + shown.getClass().getName());
            printTexts(shown.getWindow().getDecorView());
            View root = shown.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and the native graphics mode set on
            // the class is what gives the draw real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            driver.server.stop();
        }
    }

    /**
     * Walks the tree depth first. A view that is not shown returns at once, so none of its
     * children are printed either.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, and String.valueOf turns a null hint into
            // "null". The next check drops that value as well as empty ones, so an empty field
            // with no hint prints nothing.
            String shownText = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
            if (!shownText.isEmpty() && !"null".equals(shownText)) {
                System.out.println("  " + shownText);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
