package com.fenvetra.pcs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * for android SIM phonebook interface. Entries are read through content://icc/adn, whose rows
 * carry name and number and are known by their position (_id); the provider finds an entry to
 * change or delete by its name and number.
 */
public class AlPbSim {
    private static final String TAG = "MobTime";

    private static final Uri adnUri = Uri.parse("content://icc/adn");

    /** The account type under which the contacts provider keeps the SIM's contacts. */
    public static final String SIM_ACCOUNT_TYPE = "com.android.contacts.sim";

    /**
     * Fixed capacity reported by getInfo, whatever the SIM holds.
     */
    private final static int ALPBSIM_CAPA = 250;

    private ContentResolver cr = null;
    private Cursor cur = null;

    public AlPbSim(ContentResolver tmpCr) {
        cr = tmpCr;
        cur = null;
    }

    public void close() {
        if (cur != null) {
            cur.close();
            cur = null;
        }
        cr = null;
    }

    /** True only when the SIM phonebook answers a query. */
    public boolean isAvailable() {
        Cursor locCur = null;

        try {
            locCur = cr.query(adnUri, null, null, null, null);
        } catch (Exception e) {
            // A failed query is treated like a null cursor: unavailable.
            Log.e(TAG, "exception while AlPbSim isAvailable!", e);
        }
        if (locCur == null) {
            return false;
        }
        locCur.close();
        return true;
    }

    /** What AlPbMe2 needs to leave the SIM's contacts out of the phone's list. */
    public String getPbMeFilter() {
        return SIM_ACCOUNT_TYPE;
    }

    private int getItemInfo(Cursor c, String[] type, String[] value) {
        // At least two slots are needed; only the first two are written.
        if (type == null || value == null || type.length != value.length || type.length < 2) return -1;

        type[0] = "name";
        // Rows are read under name and number, while insert, update and delete key on tag and
        // number.
        value[0] = c.getString(c.getColumnIndex("name"));
        type[1] = "tel";
        value[1] = c.getString(c.getColumnIndex("number"));
        return 0;
    }

    /** Fills type and value from the entry luid; -1 when there is none. */
    private int readItem(String luid, String[] type, String[] value) {
        Cursor locCur = cr.query(adnUri, null, null, null, null);

        try {
            int idColumn = locCur.getColumnIndex("_id");
            while (locCur.moveToNext()) {
                // Ids are compared as strings, so only the exact text matches; the cursor closes
                // in finally even on the early return, and a null cursor throws to the caller's
                // catch.
                if (locCur.getString(idColumn).equals(luid)) {
                    return getItemInfo(locCur, type, value);
                }
            }
        } finally {
            locCur.close();
        }
        return -1;
    }

    private static String getValue(String[] type, String[] value, String name) {
        for (int i = 0; i < type.length; i++) {
            if (name.equals(type[i]) && value[i] != null) {
                return value[i];
            }
        }
        // A missing or null field gives an empty string, never null; a type array holding only
        // name gives the tel as empty.
        return "";
    }

    public int list(String[] luid, String[] type, String[] value, boolean first) {
        try {
            if (first) {
                if (cur != null) {
                    cur.close();
                }
                cur = cr.query(adnUri, null, null, null, null);
            }
            // Same protocol as AlPbMe2.list: 1 with an item, 0 at the end with cur closed, -1 on
            // error.
            if (!cur.moveToNext()) {
                cur.close();
                cur = null;
                return 0;
            }
            if (luid != null && luid.length > 0) {
                luid[0] = cur.getString(cur.getColumnIndex("_id"));
            }
            return getItemInfo(cur, type, value) < 0 ? -1 : 1;
        } catch (Exception e) {
            Log.e(TAG, "exception while AlPbSim list!", e);
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }
        return -1;
    }

    public int read(String luid, String[] type, String[] value) {
        try {
            return readItem(luid, type, value) < 0 ? -1 : 1;
        } catch (Exception e) {
            Log.e(TAG, "exception while AlPbSim read!", e);
        }
        return -1;
    }

    public int write(String luid, String[] type, String[] value) {
        try {
            String[] item = new String[2];
            // The throwaway type array only satisfies getItemInfo; item receives the entry's
            // current name and number, and -1 comes back if no row has this luid.
            if (readItem(luid, new String[2], item) < 0 || type.length != value.length) {
                return -1;
            }
            ContentValues values = new ContentValues();
            // tag and number pick the entry to change, newTag and newNumber are its contents; a
            // field left out becomes empty, so writing only a name clears the number.
            values.put("tag", item[0]);
            values.put("number", item[1]);
            values.put("newTag", getValue(type, value, "name"));
            values.put("newNumber", getValue(type, value, "tel"));
            return cr.update(adnUri, values, null, null) > 0 ? 0 : -1;
        } catch (Exception e) {
            Log.e(TAG, "exception while AlPbSim write!", e);
        }
        return -1;
    }

    /** The provider does not tell the new entry's position, so it is looked up: the last match. */
    public int insert(String[] luid, String[] type, String[] value) {
        Cursor locCur = null;

        try {
            if (luid == null || type.length != value.length) {
                return -1;
            }
            String name = getValue(type, value, "name");
            String number = getValue(type, value, "tel");
            ContentValues values = new ContentValues();
            values.put("tag", name);
            values.put("number", number);
            // A null URI from insert is taken as failure before any lookup.
            if (cr.insert(adnUri, values) == null) {
                return -1;
            }

            // Cleared first so no stale id survives; if no row matches, -1 is returned.
            luid[0] = null;
            locCur = cr.query(adnUri, null, null, null, null);
            while (locCur.moveToNext()) {
                if (name.equals(locCur.getString(locCur.getColumnIndex("name")))
                        && number.equals(locCur.getString(locCur.getColumnIndex("number")))) {
                    luid[0] = locCur.getString(locCur.getColumnIndex("_id"));
                }
            }
            locCur.close();
            return luid[0] == null ? -1 : 0;
        } catch (Exception e) {
            Log.e(TAG, "exception while AlPbSim insert!", e);
            if (locCur != null) locCur.close();
        }
        return -1;
    }

    private int delete(String name, String number) {
        // The provider finds the entry by tag and number; the result is 0 only when at least one
        // row was deleted.
        String where = "tag='" + name + "' AND number='" + number + "'";
        return cr.delete(adnUri, where, null) > 0 ? 0 : -1;
    }

    public int remove(String luid) {
        try {
            String[] item = new String[2];
            return readItem(luid, new String[2], item) < 0 ? -1 : delete(item[0], item[1]);
        } catch (Exception e) {
            Log.e(TAG, "exception while AlPbSim remove!", e);
        }
        return -1;
    }

    public int clear() {
        Cursor locCur = null;

        try {
            locCur = cr.query(adnUri, null, null, null, null);
            String[] item = new String[2];
            while (locCur.moveToNext()) {
                getItemInfo(locCur, new String[2], item);
                // Each row is deleted by its name and number while the same cursor is walked; a
                // failed delete is ignored and clear still gives 0.
                delete(item[0], item[1]);
            }
            locCur.close();
        } catch (Exception e) {
            Log.e(TAG, "exception while AlPbSim clear!", e);
            if (locCur != null) locCur.close();
            return -1;
        }
        return 0;
    }

    public int getInfo(int[] capa, int[] used, int[] freed, String[] did, String[] pimprof) {
        Cursor locCur = null;
        int counter;

        try {
            locCur = cr.query(adnUri, null, null, null, null);
            // freed is the fixed capacity minus this row count.
            counter = locCur.getCount();
            locCur.close();
        } catch (Exception e) {
            Log.e(TAG, "exception while AlPbSim getInfo!", e);
            if (locCur != null) locCur.close();
            return -1;
        }

        if (capa != null) capa[0] = ALPBSIM_CAPA;
        if (used != null) used[0] = counter;
        if (freed != null) freed[0] = ALPBSIM_CAPA - counter;
        if (did != null) did[0] = "ANDROID-ALPBSIM";

        return 0;
    }
}
