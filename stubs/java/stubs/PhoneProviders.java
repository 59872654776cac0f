/*
 * Stand-in for the phone's own content providers (sms, mms, mms-sms, com.android.calendar,
 * com.android.contacts and icc), which Robolectric does not have. It is not this product's code.
 * One in-memory SQLite database answers only the URIs, columns and operations that the project's
 * classes use, the way the phone's providers answer them; tests register it for the authorities
 * they need.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

public class PhoneProviders extends ContentProvider {
    private static final String[] TABLES = {
        "sms(_id INTEGER PRIMARY KEY, type INTEGER, address TEXT, date INTEGER, read INTEGER, body TEXT,"
                + " thread_id INTEGER)",
        "threads(_id INTEGER PRIMARY KEY, recipient_ids TEXT)",
        "canonical_addresses(_id INTEGER PRIMARY KEY, address TEXT)",
        "pdu(_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, msg_box INTEGER, read INTEGER, sub TEXT,"
                + " sub_cs INTEGER, ct_t TEXT, m_type INTEGER, v INTEGER, m_size INTEGER)",
        "addr(_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER)",
        "part(_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER, ct TEXT, cid TEXT, cl TEXT, fn TEXT, text TEXT,"
                + " chset INTEGER)",
        "calendars(_id INTEGER PRIMARY KEY, name TEXT)",
        "events(_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT,"
                + " dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER DEFAULT 0, hasAlarm INTEGER,"
                + " rrule TEXT, lastDate INTEGER, eventTimezone TEXT, deleted INTEGER DEFAULT 0)",
        "reminders(_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)",
        "raw_contacts(_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, deleted INTEGER DEFAULT 0)",
        "data(_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER)",
        "adn(name TEXT, number TEXT, emails TEXT)"
    };

    private SQLiteOpenHelper helper;
    /** The data of each content://mms/part/<id>. */
    private final Map<Long, byte[]> partData = new HashMap<>();

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : TABLES) {
                    db.execSQL("CREATE TABLE " + table);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Table, key column and key value a URI names; the key value is null for a whole table. */
    private static String[] target(Uri uri) {
        List<String> s = uri.getPathSegments();
        String first = s.isEmpty() ? "" : s.get(0);
        String last = s.isEmpty() ? null : s.get(s.size() - 1);
        switch (uri.getAuthority()) {
            case "sms":
                return new String[] { "sms", "_id", last };
            case "mms-sms": // conversations/<thread>/recipients, canonical-address/<id>
                return new String[] { first.equals("conversations") ? "threads" : "canonical_addresses", "_id", s.get(1) };
            case "mms":
                if (first.equals("drafts")) return new String[] { "pdu", "msg_box", "3" };
                if (first.equals("part")) return new String[] { "part", "_id", last };
                if (s.size() == 2) return new String[] { last, last.equals("addr") ? "msg_id" : "mid", first };
                return new String[] { "pdu", "_id", last };
            default: // calendars, events, reminders, raw_contacts, data; an _id may follow
                return new String[] { first, "_id", s.size() > 1 ? s.get(1) : null };
        }
    }

    private static String where(String[] target, String selection) {
        if (target[2] == null) return selection;
        return target[1] + "=?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] args(String[] target, String[] args) {
        if (target[2] == null) return args;
        return Stream.concat(Stream.of(target[2]), args == null ? Stream.empty() : Arrays.stream(args))
                .toArray(String[]::new);
    }

    /** The _id of the row whose column holds value, made when there is none. */
    private static long rowId(SQLiteDatabase db, String table, String column, String value) {
        try (Cursor c = db.query(table, new String[] { "_id" }, column + "=?", new String[] { value }, null, null, null)) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        ContentValues values = new ContentValues();
        values.put(column, value);
        return db.insert(table, null, values);
    }

    /** Changes, or with change null deletes, the first SIM entry with this name and number. */
    private static int adn(SQLiteDatabase db, String tag, String number, ContentValues change) {
        String where = "rowid=(SELECT min(rowid) FROM adn WHERE name=? AND number=?)";
        String[] args = { tag, number };
        return change == null ? db.delete("adn", where, args) : db.update("adn", change, where, args);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        List<String> recipients = uri.getQueryParameters("recipient");
        if (!recipients.isEmpty()) { // mms-sms threadID: the recipients' thread, made when new
            StringBuilder ids = new StringBuilder();
            for (String address : recipients) {
                ids.append(ids.length() > 0 ? " " : "").append(rowId(db, "canonical_addresses", "address", address));
            }
            long thread = rowId(db, "threads", "recipient_ids", ids.toString());
            return db.query("threads", projection, "_id=?", new String[] { String.valueOf(thread) }, null, null, null);
        }
        if (uri.getAuthority().equals("icc")) { // _id is the entry's position
            return db.rawQuery("SELECT name, number, emails, (SELECT count(*) FROM adn b WHERE b.rowid < adn.rowid) AS _id"
                    + " FROM adn ORDER BY rowid", null);
        }
        String[] t = target(uri);
        return db.query(t[0], projection, where(t, selection), args(t, args), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (uri.getAuthority().equals("icc")) {
            ContentValues entry = new ContentValues();
            entry.put("name", values.getAsString("tag"));
            entry.put("number", values.getAsString("number"));
            db.insert("adn", null, entry);
            return Uri.parse("content://icc/adn/0");
        }
        String table = target(uri)[0];
        long id = db.insert(table, null, values);
        if (!table.equals("part")) return ContentUris.withAppendedId(uri, id);
        // The part's data streams in and out through its URI. A provider's openFile would hand out a
        // ParcelFileDescriptor, whose close Robolectric cannot run on Java 17 without
        // --add-opens java.base/java.io, so the streams are given to the resolver directly.
        Uri part = Uri.parse("content://mms/part/" + id);
        ShadowContentResolver resolver = Shadows.shadowOf(getContext().getContentResolver());
        resolver.registerOutputStreamSupplier(part, () -> new ByteArrayOutputStream() {
            @Override
            public void close() {
                partData.put(id, toByteArray());
            }
        });
        resolver.registerInputStreamSupplier(part, () -> new ByteArrayInputStream(partData.getOrDefault(id, new byte[0])));
        return part;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (uri.getAuthority().equals("icc")) {
            ContentValues change = new ContentValues();
            change.put("name", values.getAsString("newTag"));
            change.put("number", values.getAsString("newNumber"));
            return adn(db, values.getAsString("tag"), values.getAsString("number"), change);
        }
        String[] t = target(uri);
        return db.update(t[0], values, where(t, selection), args(t, args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (uri.getAuthority().equals("icc")) { // selection: tag='x' AND number='y'
            ContentValues where = new ContentValues();
            for (String pair : selection.split(" AND ")) {
                String[] keyValue = pair.split("=", 2);
                where.put(keyValue[0].trim(), keyValue[1].trim().replaceAll("^'(.*)'$", "$1"));
            }
            return adn(db, where.getAsString("tag"), where.getAsString("number"), null);
        }
        String[] t = target(uri);
        if (t[0].equals("raw_contacts")) { // a normal caller's delete only marks the raw contact
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            return db.update(t[0], deleted, where(t, selection), args(t, args));
        }
        return db.delete(t[0], where(t, selection), args(t, args));
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets null as its type here, while the phone's sms and contacts providers
        // report a MIME type.
        return null;
    }
}
