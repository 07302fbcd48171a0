/*
 * Drives the lock screen, the gift screen and the main app list against StandInServer, and checks
 * that the offered apps it serves reach the stored history, the lock-screen gallery, the gift list
 * and the main list's ad rows. setUp starts the server, clears the AppListManager singleton, saves
 * a PIN lock and installs the notes package before each test. Every step that starts fetches is
 * followed by settle, because results land only after AsyncTask workers finish and the main looper
 * drains what they posted. Tests choose how the fetches are answered through the standin.vendor
 * system property, which tearDown clears.
 */
package fingerprint.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import applist.fragment.adapter.AppItem;
import applist.fragment.adapter.AppListAdapter;
import applist.fragment.adapter.AppsFragment;
import applock.master.AppLockActivity;

import com.wazirdevs.fingerprintlock.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Robolectric simulates activities, shared preferences and the package manager inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class GiftAppsTest {

    // apps.json holds Photo Vault, Quick Notes, Phone Cleaner and this app's own entry;
    // Quick Notes is installed below, so only these two are offered.
    private static final List<String> OFFERED = Arrays.asList("Photo Vault", "Phone Cleaner");
    /**
     * Expected data of the VIEW intent fired when the second gift row, Phone Cleaner, is tapped.
     */
    private static final String CLEANER_LINK = "https://play.google.com/store/apps/details?id=example.appvendor.cleaner";

    private Application app;

    @Before
    public void setUp() throws Exception {
        // The server is started before any activity is built, so the fetches those activities
        // launch can reach it.
        app = RuntimeEnvironment.getApplication();
        StandInServer.start();
        // AppListManager is a process-wide singleton: give each test its own, on its own files
        Field instance = AppListManager.class.getDeclaredField("instance");
        // setAccessible lets the reflective write go through whatever the field's access level is.
        instance.setAccessible(true);
        // The null receiver marks a static field, so the history and the lists see nothing left
        // from an earlier test.
        instance.set(null, null);
        // commit, unlike apply, writes before it returns, so activities built right after read
        // these values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isPasswordSet", true)
                .putBoolean("isPin", true).putString("password", "1234").putBoolean("isFinger", false).commit();
        // A PackageInfo carrying only a package name is enough for the shadow package manager to
        // list it as installed.
        PackageInfo notes = new PackageInfo();
        notes.packageName = "example.appvendor.notes";
        shadowOf(app.getPackageManager()).installPackage(notes);
    }

    @After
    public void tearDown() {
        // System properties live for the whole JVM, so an answer chosen by one test would
        // otherwise leak into the next.
        System.clearProperty("standin.vendor");
    }

    /** Runs the main looper until no AsyncTask is running and nothing is left to post. */
    private static void settle() throws InterruptedException {
        // The cast gives access to the active count and the queue of AsyncTask's shared pool.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // At most 500 rounds of about 10 ms each; if work is still pending after that it returns
        // quietly and the following assertions show the gap.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // All three must hold together; a result a worker posts after the idle call would
            // otherwise be missed.
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle())
                return;
            Thread.sleep(10);
        }
    }

    private AppLockActivity openLockScreen() throws InterruptedException {
        // setup runs create, start and resume, which start the fetches that settle then waits out.
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class,
                new Intent(app, AppLockActivity.class).putExtra("fromMain", true)).setup().get();
        settle();
        return lock;
    }

    private List<String> history() {
        List<String> titles = new ArrayList<>();
        // getHistory's elements are cast to AppEntry, and only titles are kept, so the result
        // compares with OFFERED in order.
        for (Object entry : AppListManager.getInstance(app).getHistory(app.getPackageManager()))
            titles.add(((AppEntry) entry).title);
        return titles;
    }

    private AppsFragment openMainList() throws InterruptedException {
        // Setting up MainActivity creates AppsFragment, reached afterwards through its static
        // instance field.
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return AppsFragment.instance;
    }

    private List<String> adRows(AppsFragment list) {
        // refreshList rebuilds the adapter before it is read; only rows flagged isAd are kept, so
        // app and header rows are skipped.
        list.refreshList();
        List<String> labels = new ArrayList<>();
        AppListAdapter adapter = list.adapter;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AppItem item = adapter.getItem(i);
            if (item.isAd)
                labels.add(item.label);
        }
        return labels;
    }

    @Test
    public void lockScreenFillsHistoryFromStandInAndGalleryFromHistory() throws Exception {
        openLockScreen();
        assertEquals(OFFERED, history());

        // The next lock screen shows the stored history in its gallery, after a blank first cell
        Adapter gallery = ((Gallery) openLockScreen().findViewById(R.id.adGallery)).getAdapter();
        // Three cells: the blank one at position 0 plus the two history entries.
        assertEquals(3, gallery.getCount());
        assertEquals("Photo Vault", ((AppEntry) gallery.getItem(1)).title);
        assertEquals("Phone Cleaner", ((AppEntry) gallery.getItem(2)).title);
    }

    @Test
    public void giftButtonListsHistoryAndTapOpensStoreLink() throws Exception {
        openLockScreen();
        // The first lock screen fills the history; the gift button on the second one then starts
        // GiftActivity.
        openLockScreen().findViewById(R.id.btnGift).performClick();
        // getNextStartedActivity removes the intent it returns, so later calls see only newer
        // starts.
        Intent giftIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(GiftActivity.class.getName(), giftIntent.getComponent().getClassName());

        // The click only records the intent, so it is replayed here to actually build
        // GiftActivity.
        GiftActivity gift = Robolectric.buildActivity(GiftActivity.class, giftIntent).setup().get();
        RecyclerView list = (RecyclerView) gift.findViewById(R.id.recyclerview);
        settle();
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Phone Cleaner", ((TextView) row.findViewById(R.id.tvGiftName)).getText().toString());
        assertEquals("Free up space", ((TextView) row.findViewById(R.id.tvGiftDesc)).getText().toString());
        // The icon comes from the stand-in through Glide
        ImageView icon = (ImageView) row.findViewById(R.id.ivGiftIcon);
        // Glide loads off the main thread; up to 300 polls of 10 ms, idling the looper each time
        // so its delivery runs.
        for (int i = 0; i < 300 && icon.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(icon.getDrawable());

        row.performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(CLEANER_LINK, store.getDataString());
        assertTrue(gift.isFinishing());
    }

    @Test
    public void mainListAdRowsComeFromStandIn() throws Exception {
        assertEquals(OFFERED, adRows(openMainList()));
    }

    @Test
    public void unreachableOrMalformedAnswerLeavesListsAsTheyWere() throws Exception {
        // Good answers fill the history and ad rows first, so each bad answer is checked against a
        // known state.
        openLockScreen();
        AppsFragment list = openMainList();
        // Three bad answers: server unreachable, a body that is not JSON, and success 1 with an
        // app entry carrying only a name.
        for (String answer : new String[]{"down", "<html>busy</html>", "{\"success\":1,\"apps\":[{\"name\":\"x\"}]}"}) {
            System.setProperty("standin.vendor", answer);
            openLockScreen();
            // The answer is the assertion message, so a failure names the case that broke.
            assertEquals(answer, OFFERED, history());
            list.loadAds();
            settle();
            assertEquals(answer, OFFERED, adRows(list));
        }
    }

    @Test
    public void unreachableOrUnsuccessfulVendorReportsTheFailure() throws Exception {
        AppLockActivity activity = openLockScreen();
        // A one-element array lets the anonymous listener change the count.
        final int[] failures = {0};
        AdLoadListener listener = new AdLoadListener() {
            public void onLoaded(ArrayList<?> ads) {
            }

            public void onLoadFailed() {
                failures[0]++;
            }
        };
        // Two answers times two fetch tasks: four failures are expected.
        for (String answer : new String[]{"down", "{\"success\":0}"}) {
            System.setProperty("standin.vendor", answer);
            // wait for both fetches themselves: a worker thread just started is not yet counted as active
            AsyncTask<?, ?, ?> nativeFetch = new NativeAppListFetchTask(activity, listener, "applock_applist_ads").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            AsyncTask<?, ?, ?> fetch = new AppListFetchTask(activity, listener, "applock_applist").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // get blocks until the background work returns; settle then runs whatever the tasks
            // posted to the main looper.
            nativeFetch.get();
            fetch.get();
            settle();
        }
        assertEquals(4, failures[0]);
    }

    @Test
    public void hideAdSkipsGiftsAndAds() throws Exception {
        // hideAd is stored before any screen opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("hideAd", true).commit();
        assertEquals(View.GONE, openLockScreen().findViewById(R.id.btnGift).getVisibility());
        // An empty history shows the lock screen stored no fetched apps.
        assertEquals(0, history().size());
        assertEquals(0, adRows(openMainList()).size());
    }
}
