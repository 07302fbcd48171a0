/*
 * One SQLite table, keyed by package name, holds an integer state per package. addApp and
 * updateLockState share one insert path and differ only in how they treat an existing row.
 * getLockedPackages reads back the packages whose state is 1, and getInstance hands out one shared
 * helper built on the application context.
 */
package applock.master;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;

/**
 * Stores the lock state of each package: 1 locked, 0 unlocked.
 */
public class AppLockManager extends SQLiteOpenHelper {

    private static final String table = "LockState", packageName = "packageName", state = "state";

    /**
     * Shared through getInstance; the public constructor still allows separate helpers on the same
     * database file.
     */
    private static AppLockManager instance = null;

    public AppLockManager(Context context) {
        super(context, "dbAppLock", null, 1);
    }

    public static synchronized AppLockManager getInstance(Context ctx) {
        if (instance == null) {
            // The application context is used so the singleton holds no activity.
            instance = new AppLockManager(ctx.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + table + " (" + packageName + " text primary key, " + state + " integer not null)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void updateLockState(String pkg, int lockState) {
        // REPLACE overwrites the existing primary-key row: addApp("a", 1) followed by
        // updateLockState("a", 0) leaves 0.
        insert(pkg, lockState, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Inserts only when the package has no row yet, so a stored state is kept.
     */
    public void addApp(String pkg, int lockState) {
        // Example: addApp("a", 1) followed by addApp("a", 0) leaves 1.
        insert(pkg, lockState, SQLiteDatabase.CONFLICT_IGNORE);
    }

    private void insert(String pkg, int lockState, int conflict) {
        ContentValues values = new ContentValues();
        values.put(packageName, pkg);
        values.put(state, lockState);
        getWritableDatabase().insertWithOnConflict(table, null, values, conflict);
    }

    public HashSet<String> getLockedPackages() {
        HashSet<String> locked = new HashSet<>();
        // The bound "1" is matched against the integer state column; when no row is locked, the
        // returned set is empty.
        Cursor cursor = getReadableDatabase().query(table, new String[]{packageName}, state + " = ?",
                new String[]{"1"}, null, null, null);
        while (cursor.moveToNext()) {
            locked.add(cursor.getString(0));
        }
        cursor.close();
        return locked;
    }
}
