/*
 * Walks the launch chain from SplashActivity, building each activity with the intent the previous
 * one started, and saves a PNG of each screen's decor view. The walk stops after four screens, or
 * when a screen starts nothing or starts an intent with no component. StandInServer is started and
 * the package is given a signature before the first screen is built.
 */
package fingerprint.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a user does (README): the launcher's SplashActivity, then every screen it
 * hands over to, each printed and saved as a PNG under target/screens. Run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File dir = new File("target/screens");
        // The result of mkdirs is ignored; an existing directory is fine.
        dir.mkdirs();
        // The vendor's lists are fetched as the app starts: the stand-in answers them (README).
        StandInServer.start();
        // An installed package is always signed; Robolectric's has no certificate of its own.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .signatures = new Signature[]{new Signature("00")};
        Intent next = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        for (int n = 1; next != null && next.getComponent() != null && n <= 4; n++) {
            // The next class comes from the started intent's component name. asSubclass throws
            // ClassCastException if it is not an Activity.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            // One second of looper time lets the screen's posted work run before it is drawn.
            // NATIVE graphics mode is what makes draw() produce real pixels.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            File png = new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png");
            View root = activity.getWindow().getDecorView();
            // After setup the decor view has its laid-out size. A width or height of zero would
            // make createBitmap throw IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen " + n + ": " + activity.getClass().getName() + " -> " + png.getAbsolutePath());
            // Five more seconds let timed handovers, such as the splash delay, fire before the
            // next started activity is read.
            shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
            next = shadowOf(activity).getNextStartedActivity();
        }
    }
}
