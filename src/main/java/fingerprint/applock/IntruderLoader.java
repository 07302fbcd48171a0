package fingerprint.applock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import applist.fragment.adapter.IntruderItem;

/**
 * Intruder photo records (path, time, app name), kept in SQLite in saving order.
 */
public class IntruderLoader extends SQLiteOpenHelper {

    private static final String dbName = "dbIntruder", intruderTable = "Intruders";

    // Table Columns names
    private static final String path = "path", time = "time", appName = "appName";

    private OnItemChosenListener listener;

    public IntruderLoader(Context context) {
        super(context, dbName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + intruderTable + " (id integer primary key,"
                + path + " text not null,"
                + time + " text not null,"
                + appName + " text not null)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + intruderTable);
        onCreate(db);
    }

    /**
     * The listener hears onItemChosen(path, time, app) after each save.
     */
    public void setListener(OnItemChosenListener listener) {
        this.listener = listener;
    }

    public void saveIntruder(String ePath, String eTime, String eAppName) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(path, ePath);
        contentValues.put(time, eTime);
        contentValues.put(appName, eAppName);
        db.insert(intruderTable, null, contentValues);
        db.close();
        if (listener != null)
            listener.onItemChosen(ePath, eTime, eAppName);
    }

    public ArrayList<IntruderItem> getIntruders() {
        ArrayList<IntruderItem> intruders = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(intruderTable, new String[]{path, time, appName}, null, null, null, null, "id");
        while (cursor.moveToNext()) {
            intruders.add(new IntruderItem(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
        }
        cursor.close();
        db.close();
        return intruders;
    }

    public void removeRecord(String ePath) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(intruderTable, path + " = ?", new String[]{ePath});
        db.close();
    }
}
