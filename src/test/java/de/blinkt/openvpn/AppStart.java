/*
 * Runs Screens through JUnit from a plain main method so Robolectric sets up the Android
 * environment, with the local verify server running around the run. Screens starts MainActivity
 * and follows the chain of activities each screen starts, showing each one: idling the main
 * looper, printing every visible text, then drawing the whole window into a PNG. The process exit
 * code is 0 only if the run succeeded.
 */
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, the Android host here (`mvn test-compile exec:exec`; not a
 * test): the verify stand-in up and remote config pointing at it, then MainActivity and the
 * activity it starts. Prints the texts of each screen and saves it as target/screen-N.png.
 */
public class AppStart {

    public static void main(String[] args) throws Exception {
        // Started before the run so remote config already points at it when MainActivity starts
        // its fetch.
        HttpServer verify = TestSupport.startVerifyStandIn();
        Result result = JUnitCore.runClasses(Screens.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        verify.stop(0);
        // A non-zero code on any failure lets the calling build command fail too.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screens {

        @Test
        public void run() throws Exception {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The loop ends when a screen starts nothing, or starts an intent without a component.
            for (int screen = 1; activity != null; screen++) {
                show(activity, screen);
                // getNextStartedActivity consumes the intent, so only the first activity a screen
                // starts is followed.
                Intent next = shadowOf(activity).getNextStartedActivity();
                // a permission request is the system's screen, not one of the app's
                activity = next == null || next.getComponent() == null ? null : Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }

        private static void show(Activity activity, int screen) throws Exception {
            // Idling first lets posted layout and text changes land before the texts are read and
            // the window drawn.
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            System.out.println("screen " + screen + ": " + activity.getClass().getSimpleName());
            printTexts(root);
            // Sizes the bitmap to the laid-out decor view, so the image holds the whole window; a
            // zero width or height would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Written under target, which the build has already made; FileOutputStream does not
            // create folders.
            File png = new File("target", "screen-" + screen + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  saved " + png);
        }

        private static void printTexts(View view) {
            // isShown skips texts in hidden views or under hidden parents.
            if (view instanceof TextView && view.isShown()) {
                TextView text = (TextView) view;
                System.out.println("  [" + text.getClass().getSimpleName() + "] " + text.getText()
                        + (text.getText().length() == 0 && text.getHint() != null ? "(hint: " + text.getHint() + ")" : ""));
            }
            // Depth-first over the tree, so texts print in layout order.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
