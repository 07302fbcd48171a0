/*
 * Checks the intruder feature under Robolectric: wrong PIN tries take a front-camera photo that
 * IntruderLoader records and mail reports, the list and viewer show and delete it, the settings
 * screen checks the mail address, and ShowSelfieService pops a dialog with the last photo.
 * FocusingCamera replaces the camera shadow so focus succeeds at once and every picture is a small
 * red JPEG, letting the capture path run without hardware. setUp hides ads and stores a PIN with
 * fingerprint off for every test. The await helper advances the main looper's clock while polling,
 * because saving, mailing and Glide loads finish on other threads or after delays.
 */
package fingerprint.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import applock.lockservice.ShowSelfieService;
import applock.master.AppLockActivity;
import applock.master.IntruderActivity;
import applock.master.IntruderSettingActivity;
import applock.master.ViewSelfieActivity;

import com.customphotoview.PhotoView;
import com.wazirdevs.fingerprintlock.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * NATIVE graphics makes Bitmap compress and decode real images, so jpeg yields real JPEG bytes
 * that Glide can load.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = IntruderTest.FocusingCamera.class)
public class IntruderTest {

    /** Robolectric's camera, focusing at once and taking a real JPEG. */
    @Implements(Camera.class)
    public static class FocusingCamera extends ShadowCamera {
        /**
         * The real Camera this shadow backs, handed back to callbacks as the platform API does.
         */
        @RealObject Camera camera;

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Calls back synchronously with success, so code waiting on focus goes on before
            // autoFocus returns.
            callback.onAutoFocus(true, camera);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the JPEG callback runs; the shutter and raw callbacks are never invoked.
            jpeg.onPictureTaken(jpeg(Color.RED), camera);
        }
    }

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // hideAd keeps the lock screen from storing fetched apps; fingerprint off leaves the PIN
        // entry in use.
        prefs.edit().putBoolean("hideAd", true).putBoolean("isFinger", false).putString("password", "1234").commit();
    }

    /**
     * An 80×60 bitmap of one colour compressed at quality 90 gives a small but valid JPEG, used
     * both by the camera and for seeded photo files.
     */
    static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Writes a blue JPEG into the app's files directory and returns its path, so records and the
     * dialog get a real image.
     */
    private String photoFile(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(Color.BLUE));
        }
        return file.getPath();
    }

    /** Idles the main looper until the condition holds (background work, Glide) or ~10 s pass. */
    private boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // 500 rounds of 50 ms looper time plus a 20 ms real sleep each; it returns false rather
        // than throwing, so the caller's assertTrue reports the timeout.
        for (int i = 0; i < 500; i++) {
            // idleFor moves the looper clock forward, so delayed posts also run, which a plain
            // idle would not reach.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call())
                return true;
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Scans StandInServer's outbox for a .txt file naming the recipient; other files read as empty
     * text and a missing directory as no files.
     */
    private String mailTo(String recipient) throws Exception {
        File[] mails = StandInServer.outboxDir().listFiles();
        for (File mail : mails == null ? new File[0] : mails) {
            String text = mail.getName().endsWith(".txt") ? new String(Files.readAllBytes(mail.toPath()), "UTF-8") : "";
            if (text.contains("to: " + recipient))
                return text;
        }
        return null;
    }

    @Test
    public void wrongTriesSaveListAndMailIntruder() throws Exception {
        // The intruder mail goes through StandInServer, so it must run before the capture.
        StandInServer.start();
        // With tryCount 2 the test expects no record after the first wrong try, one after the
        // second, and a mail reporting 2 tries.
        prefs.edit().putInt("tryCount", 2).putString("mailIdIntru", "owner.intruder@example.com").commit();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 keeps the default back facing and camera 1 is the front one, so the capture has
        // to pick the camera by its facing, not by taking index 0.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class, new Intent().putExtra("fromMain", true)).setup().get();
        final IntruderLoader loader = new IntruderLoader(app);

        // A try is wrong once a ninth digit is typed; the shake then clears the dots.
        for (int tries = 1; tries <= 2; tries++) {
            for (int digit = 0; digit < 9; digit++)
                lock.findViewById(R.id.rl9).performClick();
            // Two seconds of looper time let the shake finish and clear the dots before the next
            // try.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            if (tries == 1)
                assertEquals(0, loader.getIntruders().size());
        }

        // The record is written off the main thread, so the count is polled rather than read once.
        assertTrue(await(() -> loader.getIntruders().size() == 1));
        String path = loader.getIntruders().get(0).path;
        assertTrue(new File(path).length() > 0);
        // filePath and showSelfie are the preferences ShowSelfieService reads, as the last test
        // shows.
        assertEquals(path, prefs.getString("filePath", ""));
        assertTrue(prefs.getBoolean("showSelfie", false));

        IntruderActivity list = Robolectric.buildActivity(IntruderActivity.class).setup().get();
        RecyclerView recycler = list.findViewById(R.id.recyclerview);
        // Idling lets the adapter bind its rows before a view holder is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recycler.getAdapter().getItemCount());
        android.view.View row = recycler.findViewHolderForAdapterPosition(0).itemView;
        // The capture came from the app's own lock screen, which is recorded under the label App
        // Lock.
        assertEquals("App Lock", ((TextView) row.findViewById(R.id.tvIntruderApp)).getText().toString());
        assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.tvIntruderNew).getVisibility());
        row.performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewSelfieActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(path, view.getStringExtra("path"));

        // Mailing finishes after the record is saved, so the outbox is polled as well.
        assertTrue(await(() -> mailTo("owner.intruder@example.com") != null));
        String mail = mailTo("owner.intruder@example.com");
        assertTrue(mail, mail.contains("app: App Lock") && mail.contains("tries: 2"));
    }

    @Test
    public void deleteInViewerRemovesRecordAndFile() throws Exception {
        // The record is seeded through saveIntruder with a real JPEG file, so no camera is
        // involved.
        final String path = photoFile("caught.jpg");
        final IntruderLoader loader = new IntruderLoader(app);
        loader.saveIntruder(path, "2024-01-01 10:00:00", "Chrome");
        // The list stays open so the test can check how it reacts to a delete made in the viewer.
        IntruderActivity list = Robolectric.buildActivity(IntruderActivity.class).setup().get();
        // pos 0 is the single saved record's place in the list.
        Intent intent = new Intent(app, ViewSelfieActivity.class).putExtra("path", path).putExtra("pos", 0)
                .putExtra("time", "2024-01-01 10:00:00").putExtra("appName", "Chrome");
        ViewSelfieActivity viewer = Robolectric.buildActivity(ViewSelfieActivity.class, intent).setup().get();

        // The photo zooms on double tap and moves with a drag.
        final PhotoView photo = viewer.findViewById(R.id.ivImage);
        // Waits for Glide to set the drawable and for layout to give a width, since touch points
        // are taken at the view's centre.
        assertTrue(await(() -> photo.getDrawable() != null && photo.getWidth() > 0));
        float x = photo.getWidth() / 2f, y = photo.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Two 50 ms taps 150 ms apart fall inside Android's double-tap timeout and zoom to scale
        // 2.
        touch(photo, MotionEvent.ACTION_DOWN, t, t, x, y);
        touch(photo, MotionEvent.ACTION_UP, t, t + 50, x, y);
        touch(photo, MotionEvent.ACTION_DOWN, t + 150, t + 150, x, y);
        touch(photo, MotionEvent.ACTION_UP, t + 150, t + 200, x, y);
        assertEquals(2f, photo.getScale(), 0.01f);
        float left = photo.getDisplayRect().left;
        // Moving a second ahead keeps the drag from being read as a third tap.
        t += 1000;
        touch(photo, MotionEvent.ACTION_DOWN, t, t, x, y);
        // A slow 60 px drag over 1.5 s, so the image moves only as far as the finger does.
        touch(photo, MotionEvent.ACTION_MOVE, t, t + 500, x + 40, y);
        touch(photo, MotionEvent.ACTION_MOVE, t, t + 1000, x + 60, y);
        touch(photo, MotionEvent.ACTION_UP, t, t + 1500, x + 60, y);
        assertTrue(photo.getDisplayRect().left > left);
        // A quick swipe flings it on past the 40 px the finger moved.
        left = photo.getDisplayRect().left;
        t += 2000;
        touch(photo, MotionEvent.ACTION_DOWN, t, t, x, y);
        // 40 px in 20 ms, about 2000 px/s, is fast enough for the release to start a fling.
        touch(photo, MotionEvent.ACTION_MOVE, t, t + 10, x - 20, y);
        touch(photo, MotionEvent.ACTION_MOVE, t, t + 20, x - 40, y);
        touch(photo, MotionEvent.ACTION_UP, t, t + 20, x - 40, y);
        // A second of looper time lets the fling animation play out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(photo.getDisplayRect().left < left - 60);

        // The delete removes both the record and the photo file, and the still-open list falls
        // back to its llDemo view.
        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        assertEquals(0, loader.getIntruders().size());
        assertFalse(new File(path).exists());
        assertEquals(android.view.View.VISIBLE, list.findViewById(R.id.llDemo).getVisibility());
    }

    /**
     * Builds a one-pointer event with its own down and event times; recycle hands it back to the
     * pool after dispatch.
     */
    private static void touch(android.view.View view, int action, long down, long time, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void settingsRefuseInvalidMailAndStoreValidOne() {
        IntruderSettingActivity settings = Robolectric.buildActivity(IntruderSettingActivity.class).setup().get();
        EditText mail = settings.findViewById(R.id.etIntruMail);

        // A trailing @ with no domain is refused with a toast, and nothing is stored.
        mail.setText("not-an-address@");
        settings.findViewById(R.id.btnIntruMailSave).performClick();
        assertEquals("Please enter valid mail address", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("mailIdIntru", ""));

        // Spaces around a valid address are trimmed before it is saved.
        mail.setText(" me@example.org ");
        settings.findViewById(R.id.btnIntruMailSave).performClick();
        assertEquals("me@example.org", prefs.getString("mailIdIntru", ""));

        settings.findViewById(R.id.swIntruSelfie).performClick();
        // getBoolean's default of true means this passes only if the click wrote false.
        assertFalse(prefs.getBoolean("isSelfie", true));
    }

    @Test
    public void showSelfieServiceShowsPhotoAndClearsFlag() throws Exception {
        // Seeds everything the service reads: photo path, time, app name and the showSelfie flag.
        prefs.edit().putString("filePath", photoFile("shown.jpg")).putString("fileTime", "2024-02-03 04:05:06")
                .putString("appName", "Gmail").putBoolean("showSelfie", true).commit();

        // startCommand runs onStartCommand synchronously after create, so its effects can be
        // checked right away.
        Robolectric.buildService(ShowSelfieService.class).create().startCommand(0, 1);

        // Read with default true, so false proves the service wrote it.
        assertFalse(prefs.getBoolean("showSelfie", true));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The photo loads asynchronously through Glide, so it is awaited.
        assertTrue(await(() -> ((ImageView) dialog.findViewById(R.id.ivIntruSelfie)).getDrawable() != null));
        assertTrue(((TextView) dialog.findViewById(R.id.tvIntruSelfieApp)).getText().toString().contains("Gmail"));
        assertEquals("2024-02-03 04:05:06", ((TextView) dialog.findViewById(R.id.tvIntruSelfieTime)).getText().toString());

        // The show-all button opens IntruderActivity and dismisses the dialog.
        dialog.findViewById(R.id.btnIntruSelfieAll).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(IntruderActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(dialog.isShowing());
    }
}
