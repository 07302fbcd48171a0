/*
 * Keeps two SQLite tables of promoted apps, one with full details and one with a short list,
 * through a single shared SQLiteOpenHelper. Callers insert rows one at a time and rely on the
 * unique link column to reject duplicates. The read methods return only apps that are not
 * installed, judged by the package name taken from each store link. The clear methods empty a
 * table without dropping it, and a schema version change drops and recreates both tables.
 */
package fingerprint.applock;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import applist.fragment.adapter.AppItem;
import applock.master.AppLockUtils;

public class AppListManager extends SQLiteOpenHelper {

    /**
     * Names are set in the static block below, which runs at class initialization, so dbName is
     * ready before any constructor passes it to the superclass.
     */
    private static String dbName, historyTable, applistTable;

    // Table Columns names
    private static String appName, link, imageUrl, desc, shortDesc, icon;

    private static AppListManager instance = null;

    public AppListManager(Context context) {
        // Version 3; raising it triggers onUpgrade, which discards all stored rows.
        super(context, dbName, null, 3);
    }

    static {
        dbName = "dbGiftAds";
        historyTable = "AdsHistory";
        applistTable = "AdsApplist";

        appName = "appName";
        link = "link";
        imageUrl = "image_url";
        desc = "desc";
        shortDesc = "shortDesc";
        icon = "icon";
    }

    /**
     * Synchronized so that concurrent first calls create only one helper; storing the application
     * context keeps the helper from holding on to an activity.
     */
    public static synchronized AppListManager getInstance(Context ctx) {

        if (instance == null) {
            instance = new AppListManager(ctx.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The unique constraint on link is what makes a second insert of the same link throw, and
        // the insert methods swallow that exception.
        String cmd = "create table if not exists " + historyTable + " (id integer primary key,"
                + appName + " text not null,"
                + link + " text not null unique,"
                + imageUrl + " text not null,"
                + desc + " text not null,"
                + shortDesc + " text not null,"
                + icon + " text not null)";
        db.execSQL(cmd);

        // Using "if not exists" lets getAppList call onCreate again as a recovery step without
        // failing on a table that already exists.
        String createApplistTable = "create table if not exists " + applistTable + " (id integer primary key,"
                + appName + " text not null,"
                + link + " text not null unique,"
                + shortDesc + " text not null,"
                + icon + " text not null)";
        db.execSQL(createApplistTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration is done: any version change loses both tables' contents before they are
        // rebuilt.
        db.execSQL("DROP TABLE IF EXISTS " + historyTable);
        db.execSQL("DROP TABLE IF EXISTS " + applistTable);
        onCreate(db);
    }

    public ArrayList<?> getHistory(PackageManager packageManager) {
        ArrayList<AppEntry> ads = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Reads every row of the history table; the cursor is moved to the first row before the
        // loop, and an empty table makes isAfterLast true at once.
        Cursor cursor = db.rawQuery("select * from " + historyTable, new String[]{});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String mLink = cursor.getString(cursor
                    .getColumnIndex(link));
            // the package name follows "?id=" in the store link
            String appPackageName = mLink.substring(mLink.lastIndexOf("?id=") + 4, mLink.length());
            // appPackageName is the text after the last "?id=": a link ending
            // "?id=com.example.app" gives "com.example.app", and without "?id=" lastIndexOf
            // returns -1, so the substring starts at index 3. Installed apps are left out of the
            // result.
            if (!AppLockUtils.isAppInstalled(appPackageName, packageManager)) {
                // Arguments go in the order name, short description, description, icon, image URL,
                // link.
                ads.add(new AppEntry(cursor.getString(cursor
                        .getColumnIndex(appName)), cursor
                        .getString(cursor.getColumnIndex(shortDesc)), cursor
                        .getString(cursor.getColumnIndex(desc)), cursor
                        .getString(cursor.getColumnIndex(icon)), cursor
                        .getString(cursor.getColumnIndex(imageUrl)), mLink));
            }
            cursor.moveToNext();
        }
        cursor.close();


        return ads;
    }

    public void clearAppList() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes rows but keeps the table, so later inserts need no re-creation.
        db.execSQL("delete from " + applistTable);
    }

    public boolean insertAppListItem(String eAppName, String eLink, String eShortDesc, String eIconLink) {

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(appName, eAppName);
            contentValues.put(link, eLink);
            contentValues.put(shortDesc, eShortDesc);
            contentValues.put(icon, eIconLink);
            // insertOrThrow raises SQLException on a duplicate link; because it is caught here,
            // the method returns true whether or not the row was stored.
            db.insertOrThrow(applistTable, null, contentValues);
        } catch (SQLException e) {
            //Occurs on Duplicate entries of application links.
        }
        return true;
    }

    public boolean insertHistory(String eAppName, String eLink, String eImageUrl, String eDesc, String eShortDesc, String eIconLink) {

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(appName, eAppName);
            contentValues.put(link, eLink);
            contentValues.put(imageUrl, eImageUrl);
            contentValues.put(desc, eDesc);
            contentValues.put(shortDesc, eShortDesc);
            contentValues.put(icon, eIconLink);
            db.insertOrThrow(historyTable, null, contentValues);
        } catch (SQLException e) {
            //Occurs on Duplicate entries of application links.
        }
        return true;
    }

    public ArrayList<?> getAppList(PackageManager packageManager) {

        ArrayList<AppItem> apps = new ArrayList<>();

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from " + applistTable, new String[]{});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String mLink = cursor.getString(cursor.getColumnIndex(link));
                String appPackageName = mLink.substring(mLink.lastIndexOf("?id=") + 4, mLink.length());
                String eAppName = cursor.getString(cursor.getColumnIndex(appName));
                String eShortDesc = cursor.getString(cursor.getColumnIndex(shortDesc));
                String eIcon = cursor.getString(cursor.getColumnIndex(icon));
                if (!AppLockUtils.isAppInstalled(appPackageName, packageManager)) {
                    apps.add(new AppItem(true, eAppName, mLink, eShortDesc, eIcon));
                }
                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLiteException e) {
            // A query failure such as a missing table runs onCreate to create the tables, and the
            // method then returns whatever was collected before the error, often an empty list.
            onCreate(this.getWritableDatabase());
        }

        return apps;
    }

    public void clearHistory() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from " + historyTable);
    }
}
