/*
 * Bridges the phone-memory contacts of the contacts provider to a flat interface of a luid plus
 * parallel type and value arrays. The selection built in the constructor is shared by list, read,
 * clear and getInfo, so those four see the same raw contacts. write, insert and remove reach a raw
 * contact by its id alone, without that selection. list keeps its cursor in cur between calls, so
 * a walk must start with first set. getItemInfo turns data rows into type/value pairs, and
 * setItemInfo turns pairs back into rows.
 */
package com.fenvetra.pcs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;

/**
 * for android phone-memory phonebook interface. A contact is a raw contact (its _id is the luid)
 * with data rows: one name, and a tel or email field repeated once per value. Raw contacts of the
 * account type given as filter (the SIM's) are left out.
 */
public class AlPbMe2 {
    private static final String TAG = "MobTime";

    /**
     * Fixed capacity reported by getInfo; freed is this minus the live count, with no floor at
     * zero.
     */
    private final static int ALPBME_CAPA = 2000;

    private ContentResolver cr = null;
    /**
     * Cursor of the listing in progress; null before the first list call and after a walk ends or
     * fails.
     */
    private Cursor cur = null;
    private String selection;
    private String[] selectionArgs;

    public AlPbMe2(ContentResolver tmpCr, String simFilter) {
        cr = tmpCr;
        cur = null;
        if (simFilter != null) {
            // The IS NULL branch is needed because in SQL a NULL account type compared with != is
            // not true, so phone-only contacts would drop out; with SIM_ACCOUNT_TYPE as filter,
            // contacts with no account and those of any other account are kept.
            selection = RawContacts.DELETED + "=0 AND (" + RawContacts.ACCOUNT_TYPE + " IS NULL OR "
                    + RawContacts.ACCOUNT_TYPE + "!=?)";
            selectionArgs = new String[] { simFilter };
        } else {
            selection = RawContacts.DELETED + "=0";
            selectionArgs = null;
        }
    }

    public void close() {
        if (cur != null) {
            cur.close();
            cur = null;
        }
        cr = null;
    }

    private Cursor queryContacts() {
        return cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, selection, selectionArgs, "_id ASC");
    }

    /** Fills name, then every tel, then every email, as far as the arrays reach. */
    private int getItemInfo(String luid, String[] type, String[] value) {
        // The arrays are parallel and must match in length; a mismatch gives -1 before any query.
        if (type == null || value == null || type.length != value.length) return -1;

        ArrayList<String> types = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        // kinds and fields are parallel: the mimetype at index k is reported under the field name
        // at index k.
        String[] kinds = { StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE };
        String[] fields = { "name", "tel", "email" };

        Cursor locCur = cr.query(Data.CONTENT_URI, new String[] { Data.MIMETYPE, Data.DATA1 },
                Data.RAW_CONTACT_ID + "=?", new String[] { luid }, Data._ID + " ASC");
        try {
            for (int k = 0; k < kinds.length; k++) {
                // The cursor is rewound for each kind, so output is grouped as name, tel, email
                // whatever the row order; rows stored as email, tel, name come out as name, tel,
                // email, and rows of one kind stay in _id order.
                for (boolean more = locCur.moveToFirst(); more; more = locCur.moveToNext()) {
                    if (kinds[k].equals(locCur.getString(0))) {
                        types.add(fields[k]);
                        values.add(locCur.getString(1));
                    }
                }
            }
        } finally {
            locCur.close();
        }

        // Fields beyond the array length are dropped and slots past the last field keep what they
        // held, so callers need fresh arrays; a contact with no data rows still gives 0.
        for (int i = 0; i < types.size() && i < type.length; i++) {
            type[i] = types.get(i);
            value[i] = values.get(i);
        }
        return 0;
    }

    private void setItemInfo(String luid, String[] type, String[] value) {
        ContentValues cv = new ContentValues();

        for (int i = 0; i < type.length; i++) {
            // Null slots and empty values are skipped, so after write's delete an empty value
            // leaves that field out.
            if (type[i] == null || value[i] == null || value[i].equals("")) continue;

            cv.clear();
            cv.put(Data.RAW_CONTACT_ID, luid);
            if (type[i].equals("name")) {
                cv.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            } else if (type[i].equals("tel")) {
                cv.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                // Tel is always stored as mobile and email as home; getItemInfo does not read the
                // kind back.
                cv.put(Phone.TYPE, Phone.TYPE_MOBILE);
            } else if (type[i].equals("email")) {
                cv.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
                cv.put(Email.TYPE, Email.TYPE_HOME);
            } else {
                continue;
            }
            cv.put(Data.DATA1, value[i]);
            // The insert result is not checked; only a thrown exception reaches the caller.
            cr.insert(Data.CONTENT_URI, cv);
        }
    }

    /**
     * Returns 1 with an item, 0 at the end of the list and -1 on error; after 0 or -1 cur is null,
     * so a further call with first unset throws inside the try and yields -1.
     */
    public int list(String[] luid, String[] type, String[] value, boolean first) {
        try {
            if (first) {
                if (cur != null) {
                    cur.close();
                }
                cur = queryContacts();
            }
            if (!cur.moveToNext()) {
                cur.close();
                cur = null;
                return 0;
            }
            String id = cur.getString(0);
            if (luid != null && luid.length > 0) {
                luid[0] = id;
            }
            // The cursor has already moved on, so an entry whose arrays fail the check is passed
            // over by the next call.
            return getItemInfo(id, type, value) < 0 ? -1 : 1;
        } catch (Exception e) {
            Log.e(TAG, "exception while AlPbMe2 list!", e);
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }
        return -1;
    }

    public int read(String luid, String[] type, String[] value) {
        Cursor locCur = null;

        try {
            // The id URI is combined with the filter, so a deleted contact or one of the filtered
            // account reads as missing.
            locCur = cr.query(Uri.withAppendedPath(RawContacts.CONTENT_URI, luid), new String[] { RawContacts._ID },
                    selection, selectionArgs, null);
            // The cursor only proves the contact exists and is closed before getItemInfo opens its
            // own.
            boolean found = locCur.moveToFirst();
            locCur.close();
            if (found && getItemInfo(luid, type, value) >= 0) {
                return 1;
            }
        } catch (Exception e) {
            Log.e(TAG, "exception while AlPbMe2 read!", e);
            if (locCur != null) locCur.close();
        }
        return -1;
    }

    /** The contact's data rows are replaced by the given fields. */
    public int write(String luid, String[] type, String[] value) {
        try {
            if (luid == null || type.length != value.length) return -1;

            // All data rows go first, then the given fields are inserted; an exception partway
            // leaves only the rows inserted so far.
            cr.delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + "=?", new String[] { luid });
            setItemInfo(luid, type, value);
        } catch (Exception e) {
            Log.e(TAG, "exception while AlPbMe2 write!", e);
            return -1;
        }
        return 0;
    }

    public int insert(String[] luid, String[] type, String[] value) {
        try {
            if (luid == null || type.length != value.length) return -1;

            ContentValues cv = new ContentValues();
            // Null account name and type make a phone-only raw contact, which the filter's IS NULL
            // branch keeps in list.
            cv.putNull(RawContacts.ACCOUNT_NAME);
            cv.putNull(RawContacts.ACCOUNT_TYPE);
            long newId = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, cv));
            if (newId < 0) return -1;

            luid[0] = String.valueOf(newId);
            setItemInfo(luid[0], type, value);
        } catch (Exception e) {
            Log.e(TAG, "exception while AlPbMe2 insert!", e);
            return -1;
        }
        return 0;
    }

    public int remove(String luid) {
        try {
            // Deleting by id gives 0 even when no row matched.
            cr.delete(Uri.withAppendedPath(RawContacts.CONTENT_URI, luid), null, null);
        } catch (Exception e) {
            Log.e(TAG, "exception while AlPbMe2 remove!", e);
            return -1;
        }
        return 0;
    }

    /** Ids are gathered before any delete, as AlCalPim does. */
    public int clear() {
        Cursor locCur = null;
        ArrayList<String> idList = new ArrayList<String>();

        try {
            locCur = queryContacts();
            while (locCur.moveToNext()) {
                idList.add(locCur.getString(0));
            }
            locCur.close();
            locCur = null;

            // Only contacts passing the filter are deleted, so the SIM account's contacts survive
            // clear.
            for (String id : idList) {
                cr.delete(Uri.withAppendedPath(RawContacts.CONTENT_URI, id), null, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "exception while AlPbMe2 clear!", e);
            if (locCur != null) locCur.close();
            return -1;
        }
        return 0;
    }

    public int getInfo(int[] capa, int[] used, int[] freed, String[] did, String[] pimprof) {
        Cursor locCur = null;
        int counter;

        try {
            locCur = queryContacts();
            // getCount under the list selection makes used equal the number of items list returns;
            // pimprof is never written.
            counter = locCur.getCount();
            locCur.close();
        } catch (Exception e) {
            Log.e(TAG, "exception while AlPbMe2 getInfo!", e);
            if (locCur != null) locCur.close();
            return -1;
        }

        if (capa != null) capa[0] = ALPBME_CAPA;
        if (used != null) used[0] = counter;
        if (freed != null) freed[0] = ALPBME_CAPA - counter;
        if (did != null) did[0] = "ANDROID-ALPBME";

        return 0;
    }
}
