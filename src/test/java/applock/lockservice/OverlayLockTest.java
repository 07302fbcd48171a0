/*
 * Exercises the overlay PIN lock and the fingerprint hand-off. Each test starts a lock through
 * LockLauncher, builds the service or activity it started, and presses keys in the latest dialog.
 * All tests begin from setUp's shared state: PIN 1234 with isPin on, overlays allowed, and two
 * packages locked with PKG as the current one. type and info always act on the most recently shown
 * dialog. Results are read from MyAppLockService.lockedPackages, the dialog's visibility and
 * whether the service stopped itself.
 */
package applock.lockservice;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.wazirdevs.fingerprintlock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import applock.master.MyAppLockService;
import fingerprint.applock.IntruderLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The overlay PIN lock (PinLockService) and the fingerprint route through FingerContextActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayLockTest {

    private static final String PKG = "com.example.locked";
    /**
     * Indexed by digit, so KEYS[c - '0'] gives the key view for character c; for example, '7'
     * selects R.id.rl7.
     */
    private static final int[] KEYS = {R.id.rl0, R.id.rl1, R.id.rl2, R.id.rl3, R.id.rl4,
            R.id.rl5, R.id.rl6, R.id.rl7, R.id.rl8, R.id.rl9};

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // With isFinger false the PIN pad shows; the fingerprint test turns it on to get the
        // finger view instead.
        prefs.edit().putBoolean("isPin", true).putString("password", "1234")
                .putBoolean("hideAd", true).putBoolean("isFinger", false).commit();
        ShadowSettings.setCanDrawOverlays(true);
        // A second locked package shows that a release removes only the current one.
        MyAppLockService.lockedPackages = new HashSet<>(Arrays.asList(PKG, "com.example.other"));
        MyAppLockService.currentLockedPackage = PKG;
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the lock the way the engine does and returns the started PinLockService. */
    private PinLockService startPinLock() {
        // With every flag false and isFinger off, the launcher starts PinLockService directly, and
        // the next checks confirm its class and packName.
        LockLauncher.startLock(PKG, prefs, app, false, false, false);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PinLockService.class.getName(), started.getComponent().getClassName());
        assertEquals(PKG, started.getStringExtra("packName"));
        return startService(started);
    }

    private PinLockService startService(Intent intent) {
        // The 100 ms idle lets the service put up its dialog before anyone looks for it.
        PinLockService service = Robolectric.buildService(PinLockService.class, intent).create().startCommand(0, 1).get();
        idle(100);
        return service;
    }

    private void type(String digits) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (char c : digits.toCharArray()) {
            // c - '0' turns the character into its digit, so only strings of 0 to 9 are valid
            // here.
            dialog.findViewById(KEYS[c - '0']).performClick();
        }
    }

    private String info() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.mTextInfo)).getText().toString();
    }

    @Test
    public void rightPinReleasesThePackage() {
        PinLockService service = startPinLock();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pinView).getVisibility());

        // Three digits add three dots but leave PKG locked. The fourth completes 1234, and after
        // 1500 ms the package is released, the dialog closed and the service stopped.
        type("123");
        assertEquals(3, ((android.view.ViewGroup) dialog.findViewById(R.id.ll_dots)).getChildCount());
        assertTrue(MyAppLockService.lockedPackages.contains(PKG));
        type("4");
        idle(1500);

        assertFalse(MyAppLockService.lockedPackages.contains(PKG));
        assertTrue(MyAppLockService.lockedPackages.contains("com.example.other"));
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // The Wi-Fi lock's PIN lets no app through
        MyAppLockService.currentLockedPackage = "com.example.other";
        // The fifth argument true marks the Wi-Fi lock; the right PIN there leaves
        // com.example.other locked even though it is current.
        LockLauncher.startLock("com.wifi", prefs, app, false, true, false);
        startService(shadowOf(app).getNextStartedService());
        type("1234");
        idle(1500);
        assertTrue(MyAppLockService.lockedPackages.contains("com.example.other"));
    }

    @Test
    public void homeKeyGoesHomeAndLeavesThePackageLocked() {
        PinLockService service = startPinLock();
        // ACTION_CLOSE_SYSTEM_DIALOGS with reason homekey is what the system sends for Home. The
        // service goes home, closes and stops without unlocking.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle(1500);
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(MyAppLockService.lockedPackages.contains(PKG));
    }

    @Test
    public void wrongPinsCountAndSaveAnIntruderAtTryCount() throws Exception {
        // With tryCount 2, the first wrong entry leaves the camera null and the second one opens
        // it.
        prefs.edit().putInt("tryCount", 2).commit();
        PinLockService service = startPinLock();

        // The ninth digit makes the entry wrong (at most 8 dots).
        type("555555555");
        assertEquals("Incorrect PIN", info());
        // The dot row stops at 8 even though nine keys were pressed.
        assertEquals(8, ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_dots)).getChildCount());
        assertNull(service.camera);
        // After 2000 ms the info text is back to the prompt.
        idle(2000);
        assertEquals("Enter your PIN", info());

        type("987654321");
        // The second wrong entry reaches tryCount, so a camera is opened, and after 1500 ms
        // autofocus has been requested.
        assertNotNull(service.camera);
        idle(1500);
        assertTrue(shadowOf(service.camera).hasRequestedAutoFocus());
        // Firing the autofocus callback with success lets the capture go ahead.
        shadowOf(service.camera).invokeAutoFocusCallback(true, service.camera);
        // The photo is saved on a background thread; the loader's listener sets showSelfie.
        for (int i = 0; i < 100 && !prefs.getBoolean("showSelfie", false); i++) {
            Thread.sleep(20);
            idle(50);
        }
        assertTrue(prefs.getBoolean("showSelfie", false));
        // Exactly one intruder record exists, tagged with PKG, and the lock stays up.
        assertEquals(1, new IntruderLoader(app).getIntruders().size());
        assertEquals(PKG, prefs.getString("appPackage", null));
        assertTrue(MyAppLockService.lockedPackages.contains(PKG));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fingerprintRouteHandsOnAndAMatchingFingerUnlocks() {
        prefs.edit().putBoolean("isFinger", true).commit();
        // The shadow reports hardware and one enrolled finger, and the permission is granted, so
        // the launcher takes the fingerprint route.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);

        // Pattern locks go through the same screen to PatternLockService.
        LockLauncher.startPatternLock(PKG, prefs, app, false, false, false);
        Intent patternRoute = shadowOf(app).getNextStartedActivity();
        assertEquals(FingerContextActivity.class.getName(), patternRoute.getComponent().getClassName());
        // Masking with FLAG_ACTIVITY_CLEAR_TOP checks that bit alone, whatever other flags are
        // set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, patternRoute.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Setting up the activity is what hands the lock on to PatternLockService.
        Robolectric.buildActivity(FingerContextActivity.class, patternRoute).setup();
        assertEquals(PatternLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        LockLauncher.startLock(PKG, prefs, app, false, false, false);
        Intent pinRoute = shadowOf(app).getNextStartedActivity();
        assertEquals(FingerContextActivity.class.getName(), pinRoute.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, pinRoute.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        FingerContextActivity activity = Robolectric.buildActivity(FingerContextActivity.class, pinRoute).setup().get();
        // The activity records itself in the static instance, and the successful match below
        // clears it.
        assertEquals(activity, FingerContextActivity.instance);
        Intent handed = shadowOf(app).getNextStartedService();
        assertEquals(PinLockService.class.getName(), handed.getComponent().getClassName());
        assertEquals(PKG, handed.getStringExtra("packName"));

        PinLockService service = startService(handed);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // In the handed-on service the finger icon shows and the PIN pad is hidden.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ivFinger).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.pinView).getVisibility());
        assertEquals("Use fingerprint to unlock", info());

        // A failed match only changes the text, and PKG stays locked.
        fingerprints.authenticationFails();
        assertEquals("Finger not matched. try another finger", info());
        assertTrue(MyAppLockService.lockedPackages.contains(PKG));

        // A match releases PKG after 1500 ms, finishes the activity, clears instance and stops the
        // service.
        fingerprints.authenticationSucceeds();
        idle(1500);
        assertFalse(MyAppLockService.lockedPackages.contains(PKG));
        assertTrue(activity.isFinishing());
        assertNull(FingerContextActivity.instance);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void fingerprintStartedFromBroadcastHandsNothingOn() {
        // With fromBroadCast true the activity starts no service; close then clears the static
        // instance.
        Robolectric.buildActivity(FingerContextActivity.class, new Intent(app, FingerContextActivity.class)
                .putExtra("fromBroadCast", true)).setup();
        assertNotNull(FingerContextActivity.instance);
        assertNull(shadowOf(app).getNextStartedService());
        FingerContextActivity.close();
        assertNull(FingerContextActivity.instance);
    }
}
