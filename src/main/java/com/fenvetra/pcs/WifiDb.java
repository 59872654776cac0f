package com.fenvetra.pcs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Wraps the single wifiConnInfo table. open() must succeed before insert, update, delete or query,
 * because only open() assigns db.
 */
public class WifiDb {
    public static final String KEY_ID          = "_id";
    public static final String KEY_PC_ID       = "pcId";
    public static final String KEY_PC_DESC     = "pcDescription";
    public static final String KEY_USER_TYPE   = "userType";
    public static final String KEY_DATE        = "date";

    /**
     * Stored in the userType column. WifiDialog and WifiPcPoint map spinner positions and icon
     * levels to these values.
     */
    public static final int USER_TYPE_NONE     = 0;
    public static final int USER_TYPE_COMMON   = 1;
    public static final int USER_TYPE_CREDIR   = 2;
    public static final int USER_TYPE_BLOCKED  = 3;

    private static final String TAG   = "MobTime";
    private static final String DB_NAME    = "data.db";
    private static final String DB_TABLE   = "wifiConnInfo";
    private static final int    DB_VERSION = 1;

    private static final String DEFAULT_SORT_ORDER = KEY_DATE + " DESC";

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE +
                " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "pcId TEXT, " +
                "pcDescription TEXT, " +
                "userType INTEGER, " +
                "date LONG);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Bumping DB_VERSION drops the table, so every stored row is lost.
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
            onCreate(db);
        }
    }

    private DatabaseHelper dbHelper;
    private final Context context;
    private SQLiteDatabase db;

    public WifiDb(Context ctx) {
        this.context = ctx;
        this.dbHelper = null;
    }

    /**
     * Returns 0 on success or when dbHelper is already set, and -1 when creating the helper or
     * opening the database throws.
     */
    public int open() {
        if (dbHelper == null) {
            try {
                dbHelper = new DatabaseHelper(context);
                db = dbHelper.getWritableDatabase();
            } catch (Exception e) {
                Log.e(TAG, "exception while WifiDb open!", e);
                dbHelper = null;
                return -1;
            }
        }
        return 0;
    }

    public void close() {
        try {
            if (dbHelper != null) {
                dbHelper.close();
                // Clearing dbHelper lets a later open() build a fresh helper.
                dbHelper = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "exception while WifiDb close!", e);
        }
    }

    /**
     * Returns the new row id, or -1 on failure.
     */
    public long insert(String pcId, String pcDescription, int userType, Long date) {
        long rowID;
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_PC_ID, pcId);
            cv.put(KEY_PC_DESC, pcDescription);
            cv.put(KEY_USER_TYPE, userType);
            cv.put(KEY_DATE, date);

            rowID = db.insert(DB_TABLE, null, cv);
        } catch (Exception e) {
            rowID = -1;
            Log.e(TAG, "exception while WifiDb insert!", e);
        }
        return rowID;
    }

    /**
     * Partial update of the row whose _id equals rowIndex. A null description, a negative userType
     * or a null date leaves that column unchanged. If all three are left out, the empty
     * ContentValues makes update throw, so -1 is returned. Otherwise it returns the number of rows
     * changed.
     */
    public long update(String rowIndex, String pcDescription, int userType, Long date) {
        long count;
        try {
            ContentValues cv = new ContentValues();
            if (pcDescription != null) {
                cv.put(KEY_PC_DESC, pcDescription);
            }
            if (userType >= 0) {
                cv.put(KEY_USER_TYPE, userType);
            }
            if (date != null) {
                cv.put(KEY_DATE, date);
            }

            count = db.update(DB_TABLE, cv, KEY_ID + "=?", new String[] {rowIndex});
        } catch (Exception e) {
            count = -1;
            Log.e(TAG, "exception while WifiDb update!", e);
        }
        return count;
    }

    /**
     * Returns the number of rows removed, or -1 on exception.
     */
    public long delete(String rowIndex) {
        long count;
        try {
            count = db.delete(DB_TABLE, KEY_ID + "=?", new String[] {rowIndex});
        } catch (Exception e) {
            count = -1;
            Log.e(TAG, "exception while WifiDb delete!", e);
        }
        return count;
    }

    /**
     * All rows, newest date first. Returns null if the query throws; the caller owns the cursor
     * and must close it.
     */
    public Cursor query() {
        Cursor cursor = null;
        try {
            cursor = db.query(DB_TABLE, null, null, null, null, null, DEFAULT_SORT_ORDER);
        } catch (Exception e) {
            Log.e(TAG, "exception while WifiDb query!", e);
        }
        return cursor;
    }

    /**
     * Distinct rows for one pcId, in no set order. Returns null on failure.
     */
    public Cursor query(String pcId) {
        Cursor cursor = null;
        try {
            cursor = db.query(true, DB_TABLE, null, KEY_PC_ID + "=?", new String[] {pcId},
                null, null, null, null);
        } catch (Exception e) {
            Log.e(TAG, "exception while WifiDb query one item!", e);
        }
        return cursor;
    }
}
