/*
 * Exercises AlSmsPim against a stub SMS content provider. Records go in and come out as parallel
 * arrays of field names and string values, addressed by a luid that insert and list fill in. The
 * default time zone is pinned to Asia/Seoul for each test and restored afterwards, because dates
 * without a trailing Z are read as local time. list returns 1 per record and 0 when none are left.
 * read returns -1 for a removed luid, and insert returns -1 when a value is refused.
 */
package com.fenvetra.pcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PhoneProviders;

@RunWith(RobolectricTestRunner.class)
public class AlSmsPimTest {
    /**
     * This is the order in which list and read fill types, and the tests pass insert values in the
     * same order.
     */
    private static final String[] FIELDS = { "type", "address", "date", "read", "body" };

    /**
     * Holds the zone in force before the test, so tearDown can restore it and later tests are not
     * left on Seoul time.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private ContentResolver cr;
    private AlSmsPim sms;
    /**
     * One-element out-parameter: insert and list store the luid of the record they touched in
     * element 0.
     */
    private final String[] luid = new String[1];
    /**
     * Five slots, one for each name in FIELDS, filled by list and read.
     */
    private final String[] types = new String[5], values = new String[5];

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        // Registers the stub under both the sms and the mms-sms authorities, so queries to either
        // of them reach it.
        Robolectric.setupContentProvider(PhoneProviders.class, "sms;mms-sms");
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        sms = new AlSmsPim(cr);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Asks getInfo for the used count only, passing null for every output it skips. The call must
     * return 0.
     */
    private int used() {
        int[] used = new int[1];
        assertEquals(0, sms.getInfo(null, used, null, null, null));
        return used[0];
    }

    @Test
    public void insertListReadWriteRemoveClear() {
        assertEquals(0, sms.insert(luid, FIELDS, new String[] { "1", "01011112222", "20240301T101500Z", "0", "Hello" }));
        String first = luid[0];
        assertEquals(0, sms.insert(luid, FIELDS, new String[] { "2", "01033334444", "20240302T080000Z", "1", "Hi" }));
        String second = luid[0];

        // A draft the phone keeps without an address takes its thread's address.
        ContentValues draft = new ContentValues();
        draft.put("type", AlSmsPim.MESSAGE_TYPE_DRAFT);
        // The draft gets the first message's thread_id, so the only place its address can come
        // from is that thread.
        try (Cursor c = cr.query(Uri.parse("content://sms/" + first), new String[] { "thread_id" }, null, null, null)) {
            c.moveToFirst();
            draft.put("thread_id", c.getLong(0));
        }
        cr.insert(Uri.parse("content://sms"), draft);

        // list(true) restarts at the first record, and each list(false) returns the next one.
        assertEquals(1, sms.list(luid, types, values, true));
        assertEquals(first, luid[0]);
        assertArrayEquals(FIELDS, types);
        assertArrayEquals(new String[] { "1", "01011112222", "20240301T101500Z", "0", "Hello" }, values);
        assertEquals(1, sms.list(luid, types, values, false));
        assertEquals(second, luid[0]);
        assertEquals("01033334444", values[1]);
        // This third record is the draft, listed with the address of the first message's thread.
        assertEquals(1, sms.list(luid, types, values, false));
        assertEquals("01011112222", values[1]);
        assertEquals(0, sms.list(luid, types, values, false));

        // write changes only the named fields. The address and date keep their values, as the read
        // below shows.
        assertEquals(0, sms.write(second, new String[] { "read", "body" }, new String[] { "0", "Hi again" }));
        assertEquals(1, sms.read(second, types, values));
        assertArrayEquals(new String[] { "2", "01033334444", "20240302T080000Z", "0", "Hi again" }, values);

        assertEquals(0, sms.remove(first));
        assertEquals(-1, sms.read(first, types, values));
        int[] capa = new int[1], used = new int[1], free = new int[1];
        String[] did = new String[1];
        assertEquals(0, sms.getInfo(capa, used, free, did, null));
        // Three records (two inserts plus the draft) less one removal leaves 2 used, and free is
        // 2000 − 2 = 1998.
        assertArrayEquals(new int[] { 2000, 2, 1998 }, new int[] { capa[0], used[0], free[0] });
        assertEquals("ANDROID-ALSMSPIM", did[0]);
        assertEquals(0, sms.clear());
        // clear takes the draft too, so nothing is left.
        assertEquals(0, used());
    }

    @Test
    public void datesWithoutZAreLocalAndBadOnesAreRefused() {
        // A record may carry only a date. 20240301T101500 is read as Seoul time (UTC+9) and comes
        // back nine hours earlier, as 20240301T011500Z.
        assertEquals(0, sms.insert(luid, new String[] { "date" }, new String[] { "20240301T101500" }));
        assertEquals(1, sms.read(luid[0], types, values));
        assertEquals("20240301T011500Z", values[2]);
        // The malformed date fails the whole insert, so the body given before it is not stored
        // either, and the count stays at 1.
        assertEquals(-1, sms.insert(luid, new String[] { "body", "date" }, new String[] { "Bad", "20240301T10xx00Z" }));
        assertEquals(1, used());
    }
}
