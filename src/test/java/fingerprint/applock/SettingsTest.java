/*
 * Drives the settings screen by clicking its rows and checking what they leave in the default
 * SharedPreferences, the alarm manager, the lock manager and the queue of started activities. Each
 * test opens the screen through settings(), which writes hideAd and then idles the main looper, so
 * that posted work has run before any click. Dialog choices go through chooseItem on the latest
 * dialog, so the click that opens a dialog must come first. The update dialog is shown straight
 * through RateDialogHelper on an open settings activity.
 */
package fingerprint.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import applock.master.AppLockManager;
import applock.master.MyAppLockService;
import applock.master.RateDialogHelper;

import com.wazirdevs.fingerprintlock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The settings screen (ApplockSettingActivity) and the update dialog (RateDialogHelper.showRateDialog). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * JUnit makes a new instance for each test method, so both fields are taken again for every
     * test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * hideAd is committed before the activity is built, so the value is in place when the screen
     * is created. settings(false) is what leaves the ad-free row visible in the ad test.
     */
    private ApplockSettingActivity settings(boolean hideAd) {
        prefs.edit().putBoolean("hideAd", hideAd).commit();
        ApplockSettingActivity activity = Robolectric.buildActivity(ApplockSettingActivity.class).setup().get();
        // Runs the work that creation posted to the main looper, so the rows are in their final
        // state before a test clicks them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Clicks the list item at position in the most recent dialog. The cast throws
     * ClassCastException if that dialog is not an AlertDialog, so the click that opens a list
     * dialog must come right before this call.
     */
    private static void chooseItem(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
    }

    @Test
    public void switchRowsStoreTheirPreferences() {
        ApplockSettingActivity activity = settings(true);
        // The three arrays run in parallel: rows[i] is clicked, keys[i] is the preference it
        // toggles, and defaults[i] is the value before the click. For example rlVib starts at
        // true, so one click must leave vib_flag false.
        int[] rows = {R.id.rlSound, R.id.rlVib, R.id.rl_stealth, R.id.rl_hidepin, R.id.rlLockNew};
        String[] keys = {"sound_flag", "vib_flag", "stealthMode", "hidePin", "instaLock"};
        boolean[] defaults = {false, true, false, false, true};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            // The key doubles as the failure message. The same default is passed to getBoolean, so
            // a key the click never wrote reads back as the default and fails the check.
            assertEquals(keys[i], !defaults[i], prefs.getBoolean(keys[i], defaults[i]));
        }
    }

    @Test
    public void relockAndFreezeDialogsStoreTheChoice() {
        // A package is set to locked state 1 before the engine service is created but not started.
        // The state is put back to 0 at the end of the test.
        AppLockManager.getInstance(app).updateLockState("com.example.frozen", 1);
        ServiceController<MyAppLockService> engine = Robolectric.buildService(MyAppLockService.class).create();
        ApplockSettingActivity activity = settings(true);

        activity.findViewById(R.id.rlRelock).performClick();
        // Position 0 of the relock dialog stores immediately=true and shows "Immediately" in
        // tvImmediately.
        chooseItem(0);
        assertTrue(prefs.getBoolean("immediately", false));
        assertEquals("Immediately", ((TextView) activity.findViewById(R.id.tvImmediately)).getText().toString());

        // The clock is read just before the freeze click, so the alarm time can be compared
        // against now plus one hour.
        long now = System.currentTimeMillis();
        activity.findViewById(R.id.rlFreeze).performClick();
        // Position 1 of the freeze dialog sets isFrozen, clears startApplock, schedules the
        // AlarmReciever broadcast and stops the running engine, as the asserts below check.
        chooseItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("isFrozen", false));
        assertFalse(prefs.getBoolean("startApplock", true));
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmReciever.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // 3600000 ms is one hour. The 5000 ms delta covers the gap between reading now and the
        // activity reading its own clock.
        assertEquals(now + 3600000, alarm.getTriggerAtMs(), 5000);
        assertTrue(shadowOf(engine.get()).isStoppedBySelf());
        engine.destroy();
        // Puts the package back to state 0, undoing the first line of this test.
        AppLockManager.getInstance(app).updateLockState("com.example.frozen", 0);
    }

    @Test
    public void deviceWithoutFingerprintServiceOpensWithTheRowOff() {
        // hideAd is written by hand because settings() would run setup before the fingerprint
        // service could be removed.
        prefs.edit().putBoolean("hideAd", true).commit();
        ActivityController<ApplockSettingActivity> controller = Robolectric.buildActivity(ApplockSettingActivity.class);
        // The service is removed from the base context after buildActivity but before setup(), so
        // the whole lifecycle that setup() runs already finds no fingerprint service.
        ShadowContextImpl base = Shadow.extract(controller.get().getBaseContext());
        base.removeSystemService(Context.FINGERPRINT_SERVICE);
        ApplockSettingActivity activity = controller.setup().get();
        assertFalse(activity.findViewById(R.id.finger_btn).isEnabled());
    }

    @Test
    public void uninstallProtectionLocksThePackageInstaller() {
        ApplockSettingActivity activity = settings(true);
        // The first click turns the protection on and adds the package installer to the locked
        // set. The second click below removes it again.
        activity.findViewById(R.id.rlUninstallProtection).performClick();
        assertTrue(prefs.getBoolean("uninstallProtection", false));
        assertTrue(AppLockManager.getInstance(app).getLockedPackages().contains("com.google.android.packageinstaller"));
        activity.findViewById(R.id.rlUninstallProtection).performClick();
        assertFalse(AppLockManager.getInstance(app).getLockedPackages().contains("com.google.android.packageinstaller"));
    }

    @Test
    public void removeAdsWithoutAPaymentLeavesAdsOn() {
        ApplockSettingActivity activity = settings(false);
        View adFree = activity.findViewById(R.id.rlAdFree);
        assertEquals(View.VISIBLE, adFree.getVisibility());
        adFree.performClick();
        // Runs whatever the click posted. With no payment made, hideAd stays false and the row
        // stays visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("hideAd", false));
        assertEquals(View.VISIBLE, adFree.getVisibility());
    }

    @Test
    public void updateDialogShowsTheTextsAndOpensTheStore() {
        ApplockSettingActivity activity = settings(true);
        // The arguments are, in order, the button text, the message, the package opened in the
        // store and the title, as the asserts map them onto tvRate, tv_dialogText and textView1.
        RateDialogHelper.showRateDialog(activity, "GET IT", "Version 2 is out", "com.example.store", "New version");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("New version", ((TextView) dialog.findViewById(R.id.textView1)).getText().toString());
        assertEquals("Version 2 is out", ((TextView) dialog.findViewById(R.id.tv_dialogText)).getText().toString());
        assertEquals("GET IT", ((TextView) dialog.findViewById(R.id.tvRate)).getText().toString());
        dialog.findViewById(R.id.rlRate).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.store", store.getDataString());
        assertFalse(dialog.isShowing());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("UpdateFromDialog"));

        // Without a fourth text the default title stays
        RateDialogHelper.showRateDialog(activity, "GET IT", "Version 2 is out", "com.example.store");
        // The four-argument call leaves textView1 at its default "Update".
        assertEquals("Update", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView1)).getText().toString());
    }
}
