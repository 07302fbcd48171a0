/*
 * Covers the first-run path: the splash screen's timed handover to MainActivity and its
 * interstitial ad, PIN creation, the e-mail screen, and the permission screen that sends the user
 * to usage access or accessibility settings. Time is moved forward by idling the main looper for a
 * given number of milliseconds, so the timing asserts pin down the delays the screens use. next()
 * takes started activities off the shadow queue, and adShown() detects the interstitial only
 * through ShadowLog lines tagged InterstitialAd.
 */
package fingerprint.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import applock.lockservice.Temporary_view_Service;
import applock.master.WindowChangeDetectingService;

import com.wazirdevs.fingerprintlock.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Start, first-run setup (PIN and e-mail) and permission onboarding. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSetupTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Moves the main looper's clock forward by millis and runs every task that falls due in that
     * span.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Takes the next started activity intent and returns its class name, or null when nothing was
     * started. Each call uses up one intent, so two calls check two separate starts.
     */
    private static String next(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Scans every InterstitialAd log line of the test. Once a "shown" line exists this stays true.
     */
    private static boolean adShown() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InterstitialAd")) {
            if (item.msg.startsWith("shown")) return true;
        }
        return false;
    }

    @Test
    public void splashHandsOverToMainThenShowsTheInterstitial() {
        // The start time is read before setup, so the idle ends 3900 ms after the activity was
        // built, however long setup took. For example, if setup took 150 ms the idle is 3750 ms.
        long start = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(start + 3900 - SystemClock.uptimeMillis());
        // Nothing has started at 3900 ms, and MainActivity has started by 4100 ms, so the handover
        // delay lies between the two.
        assertEquals(null, next(splash));
        idle(200);
        assertEquals(MainActivity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());
        // The ad comes after the handover, not with it: it is absent at 4100 ms and shown by 4600
        // ms.
        assertFalse(adShown());
        idle(500);
        assertTrue(adShown());
    }

    @Test
    public void splashLeftBeforeItsTimeHandsOverOnlyOnceBack() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        idle(1000);
        // Stopped at 1000 ms and then idled 5000 ms, the splash runs past its usual handover time,
        // yet nothing starts and no ad shows while it is stopped.
        controller.pause().stop();
        idle(5000);
        assertEquals(null, next(controller.get()));
        assertFalse(adShown());
        // After restart and resume, the handover has happened within 4100 ms.
        controller.restart().resume();
        idle(4100);
        assertEquals(MainActivity.class.getName(), next(controller.get()));
    }

    @Test
    public void hideAdStartsMainAtOnceWithoutAd() {
        // With hideAd set, MainActivity is started during setup itself, with no idling, and no ad
        // appears even 5000 ms later.
        prefs.edit().putBoolean("hideAd", true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());
        idle(5000);
        assertFalse(adShown());
    }

    /**
     * Clicks the key view for each digit and then OK. c - '0' maps '7' to index 7. An empty string
     * clicks only OK.
     */
    private static void type(Activity activity, String digits) {
        int[] keys = {R.id.rl0, R.id.rl1, R.id.rl2, R.id.rl3, R.id.rl4, R.id.rl5, R.id.rl6, R.id.rl7, R.id.rl8, R.id.rl9};
        for (char c : digits.toCharArray()) activity.findViewById(keys[c - '0']).performClick();
        activity.findViewById(R.id.rlOk).performClick();
    }

    @Test
    public void pinSetupRefusesEmptyTooLongAndMismatchThenStores() {
        // Robolectric's package carries no signature; an installed app always has one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("00")};
        StartSetActivity activity = Robolectric.buildActivity(StartSetActivity.class).setup().get();
        TextView info = activity.findViewById(R.id.mTextInfo);
        // The prompt is checked after 300 ms of idling following the PIN button click.
        activity.findViewById(R.id.btnPin).performClick();
        idle(300);
        assertEquals("Create a PIN", info.getText().toString());

        // An empty entry only raises a toast. Nine digits go past the eight-digit limit and are
        // refused with a message in mTextInfo.
        type(activity, "");
        assertEquals("Please Enter Password First", ShadowToast.getTextOfLatestToast());
        type(activity, "123456789");
        assertEquals("Password too long. Max 8 digits allowed.", info.getText().toString());
        // Each refused entry is followed by 1600 ms of idling, so delayed work scheduled by the
        // error has run before the next entry is typed.
        idle(1600);
        type(activity, "1234");
        assertEquals("Confirm PIN", info.getText().toString());
        // 4321 does not match the first entry 1234, so nothing is stored under password.
        type(activity, "4321");
        assertEquals("Wrong Match", info.getText().toString());
        assertFalse(prefs.contains("password"));
        idle(1600);

        // Two equal entries finish setup: the PIN is stored as the plain string "2580", isPin is
        // set, and the screen closes and hands over to SetEmailActivity.
        type(activity, "2580");
        type(activity, "2580");
        assertEquals("2580", prefs.getString("password", null));
        assertTrue(prefs.getBoolean("isPin", false));
        assertTrue(activity.isFinishing());
        assertEquals(SetEmailActivity.class.getName(), next(activity));
    }

    @Test
    public void emailRefusesInvalidStoresValidOrSkips() {
        SetEmailActivity activity = Robolectric.buildActivity(SetEmailActivity.class).setup().get();
        EditText field = activity.findViewById(R.id.editText1);
        // "owner@mail" is refused with a toast. Nothing is stored and the screen stays open.
        field.setText("owner@mail");
        activity.findViewById(R.id.btnDone).performClick();
        assertEquals("Please enter valid mail address", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(prefs.getBoolean("isPasswordSet", false));

        // The stored value shows that surrounding spaces are trimmed. A valid address also sets
        // isPasswordSet and closes the screen.
        field.setText(" owner@mail.example ");
        activity.findViewById(R.id.btnDone).performClick();
        assertEquals("owner@mail.example", prefs.getString("regEmail", null));
        assertTrue(prefs.getBoolean("isPasswordSet", false));
        assertTrue(activity.isFinishing());

        // isPasswordSet is cleared so the skip path can be seen setting it again. regEmail is left
        // alone, so skipping keeps an address already stored.
        prefs.edit().putBoolean("isPasswordSet", false).commit();
        SetEmailActivity skipped = Robolectric.buildActivity(SetEmailActivity.class).setup().get();
        skipped.findViewById(R.id.btnSkip).performClick();
        assertTrue(prefs.getBoolean("isPasswordSet", false));
        assertEquals("owner@mail.example", prefs.getString("regEmail", null));
        assertTrue(skipped.isFinishing());
    }

    @Test
    public void permissionScreenOpensUsageAccessWithHint() {
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity activity = controller.get();
        // 250 ms after the click, usage access settings have been opened and
        // Temporary_view_Service has been started with showIcon true.
        activity.findViewById(R.id.btnSettings).performClick();
        idle(250);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        Intent hint = shadowOf(app).getNextStartedService();
        assertEquals(Temporary_view_Service.class.getName(), hint.getComponent().getClassName());
        assertTrue(hint.getBooleanExtra("showIcon", false));

        // Back without the access the screen stays; with it, it closes
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Each pause().resume() stands for the user coming back from settings. The resume checks
        // the usage-stats app-op: MODE_DEFAULT keeps the screen open and MODE_ALLOWED closes it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        controller.pause().resume();
        assertFalse(activity.isFinishing());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        controller.pause().resume();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionScreenWithoutUsageAccessScreenWaitsForAccessibility() {
        // checkActivities(true) makes startActivity fail for intents that nothing resolves. Only
        // the accessibility settings intent gets a resolver, so usage access cannot open and the
        // screen opens accessibility settings.
        shadowOf(app).checkActivities(true);
        Intent accessibility = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "AccessibilitySettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(accessibility, settings);
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        controller.get().findViewById(R.id.btnSettings).performClick();
        idle(250);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());

        // Usage access is still missing; the accessibility service it asked for is on
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // Writing the flattened WindowChangeDetectingService component into
        // ENABLED_ACCESSIBILITY_SERVICES marks it enabled. On resume that alone closes the screen,
        // even though usage access is still MODE_DEFAULT.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, WindowChangeDetectingService.class).flattenToString());
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }
}
