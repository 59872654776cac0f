/*
 * Exercises AlCalPim against the stub calendar provider under Robolectric, with the default time
 * zone pinned to Asia/Seoul (UTC+9) so local and UTC dates can differ. One test runs insert, list,
 * read, write, remove, getInfo and clear in order. One checks how recurrence end times and
 * malformed times given in the PC's string form are stored. One writes rows straight into the
 * events table, as the phone would, and checks the PC form read back through seven-slot arrays.
 */
package com.fenvetra.pcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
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
public class AlCalPimTest {
    /**
     * Used only by phoneEvent to store rows directly, bypassing AlCalPim.
     */
    private static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
    /** 2024-01-01 09:00 UTC, 18:00 in Seoul. */
    private static final long START = 1704099600000L;

    /**
     * Taken at construction, before setUp replaces the default, so tearDown can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private ContentResolver cr;
    private AlCalPim cal;
    private final String[] lid = new String[1];
    private String[] types, values;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        Robolectric.setupContentProvider(PhoneProviders.class, "com.android.calendar");
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        // The stub store gets one calendar before AlCalPim is created.
        ContentValues calendar = new ContentValues();
        calendar.put("name", "Phone");
        cr.insert(Uri.parse("content://com.android.calendar/calendars"), calendar);
        cal = new AlCalPim(cr);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Fresh arrays each call keep values of an earlier read out of the result; types stays in its
     * field for later checks.
     */
    private String[] read(String id) {
        types = new String[7];
        values = new String[7];
        assertEquals(1, cal.read(id, types, values));
        return values;
    }

    /** An event as the phone's own calendar stores it, starting at START. */
    private String phoneEvent(int allDay, String duration, String rrule) {
        // No end column is stored, so the end read back comes from the duration.
        ContentValues event = new ContentValues();
        event.put("dtstart", START);
        event.put("allDay", allDay);
        event.put("duration", duration);
        event.put("rrule", rrule);
        event.put("hasAlarm", 0);
        return String.valueOf(ContentUris.parseId(cr.insert(EVENTS, event)));
    }

    @Test
    public void insertListReadWriteRemoveClear() {
        assertEquals(0, cal.insert(lid, new String[] { "title", "startTime", "endTime", "rule" },
                new String[] { "Standup", "20240101T090000Z", "20240101T093000Z", "FREQ=DAILY;UNTIL=20240110T000000Z" }));
        String standup = lid[0];
        assertEquals(0, cal.insert(lid, new String[] { "title", "desc", "local", "startTime", "endTime", "alarmTime" },
                new String[] { "Dentist", "Checkup", "Clinic", "20240105T140000Z", "20240105T150000Z", "20240105T134500Z" }));
        String dentist = lid[0];

        types = new String[7];
        values = new String[7];
        assertEquals(1, cal.list(lid, types, values, true));
        assertEquals(standup, lid[0]);
        // Absent fields leave their slot null and slot 5 holds the rule; the UNTIL given at 00:00
        // UTC comes back at the start's 09:00 UTC on the same day.
        assertArrayEquals(new String[] { "title", "desc", "local", "startTime", "endTime", "rule", null }, types);
        assertArrayEquals(new String[] { "Standup", null, null, "20240101T090000Z", "20240101T093000Z",
                "FREQ=DAILY;UNTIL=20240110T090000Z", null }, values);
        assertEquals(1, cal.list(lid, types, values, false));
        assertEquals(dentist, lid[0]);
        // A third call finds the end of the list and returns 0.
        assertEquals(0, cal.list(lid, types, values, false));

        assertArrayEquals(new String[] { "Dentist", "Checkup", "Clinic", "20240105T140000Z", "20240105T150000Z",
                "20240105T134500Z", null }, read(dentist));
        assertArrayEquals(new String[] { "title", "desc", "local", "startTime", "endTime", "alarmTime", null }, types);

        // Writing an alarmTime without a rule replaces the rule, as the read below shows.
        assertEquals(0, cal.write(standup, new String[] { "title", "startTime", "endTime", "alarmTime" },
                new String[] { "Standup moved", "20240102T100000Z", "20240102T110000Z", "20240102T095000Z" }));
        assertArrayEquals(new String[] { "Standup moved", null, null, "20240102T100000Z", "20240102T110000Z",
                "20240102T095000Z", null }, read(standup));

        assertEquals(0, cal.remove(dentist));
        assertEquals(-1, cal.read(dentist, new String[7], new String[7]));
        int[] capa = new int[1], used = new int[1], free = new int[1];
        String[] did = new String[1];
        assertEquals(0, cal.getInfo(capa, used, free, did, null));
        assertEquals(AlCalPim.ALCALPIM_CAPA, capa[0]);
        // Only the rewritten event remains after the remove.
        assertEquals(1, used[0]);
        assertEquals(AlCalPim.ALCALPIM_CAPA - 1, free[0]);
        assertEquals("ANDROID-ALCALPIM", did[0]);
        assertEquals(0, cal.clear());
        assertEquals(0, cal.list(lid, types, values, true));
    }

    @Test
    public void pcUntilTakesTheStartTimeOnItsLocalDateAndBadDatesAreHandled() {
        // 20:00 UTC on the 10th is already the 11th in Seoul; a local UNTIL keeps its date.
        assertEquals(0, cal.insert(lid, new String[] { "startTime", "endTime", "rule" },
                new String[] { "20240101T090000Z", "20240101T100000Z", "FREQ=DAILY;UNTIL=20240110T200000Z" }));
        // An endTime given on insert comes back unchanged.
        assertEquals("20240101T100000Z", read(lid[0])[4]);
        // The UNTIL at 20:00 UTC falls at 05:00 local on the next day; that local date with the
        // start's local 18:00 gives 09:00 UTC on the next day.
        assertEquals("FREQ=DAILY;UNTIL=20240111T090000Z", values[5]);
        assertEquals(0, cal.insert(lid, new String[] { "startTime", "rule" },
                new String[] { "20240101T090000Z", "FREQ=DAILY;UNTIL=20240110T000000" }));
        // An UNTIL without Z is local midnight; its date with the start's local 18:00 is 09:00 UTC
        // on that same day.
        assertEquals("FREQ=DAILY;UNTIL=20240110T090000Z", read(lid[0])[5]);

        // A time without Z is local; a bad time part is midnight; a bad date part fails the insert.
        assertEquals(0, cal.insert(lid, new String[] { "startTime", "endTime" },
                new String[] { "20240103T090000", "20240103TxxxxxxZ" }));
        // 09:00 without Z is Seoul time, so 00:00 UTC; the unreadable end time also becomes 00:00
        // UTC, equal to the start.
        assertEquals("20240103T000000Z", read(lid[0])[3]);
        assertEquals("20240103T000000Z", values[4]);
        assertEquals(-1, cal.insert(lid, new String[] { "title", "startTime" }, new String[] { "Bad", "2024AB01T090000Z" }));
        int[] used = new int[1];
        cal.getInfo(null, used, null, null, null);
        // Three inserts succeeded; the failed one added no event.
        assertEquals(3, used[0]);
    }

    @Test
    public void phoneDurationsAndUntilsBecomePcTimes() {
        // Start 09:00 UTC plus one day, two hours and thirty minutes ends at 11:30 UTC the next
        // day; the UNTIL at 23:59:59 UTC comes back as the 09:00 UTC start of that same day.
        assertEquals("20240102T113000Z", read(phoneEvent(0, "P1DT2H30M", "FREQ=DAILY;UNTIL=20240110T235959Z"))[4]);
        assertEquals("FREQ=DAILY;UNTIL=20240110T090000Z", values[5]);
        // P1W adds seven days; the UNTIL at 05:00 UTC comes before that day's 09:00 start, so
        // 09:00 UTC on the day before is given, and WKST is kept after it.
        assertEquals("20240108T090000Z", read(phoneEvent(0, "P1W", "FREQ=DAILY;UNTIL=20240110T050000Z;WKST=MO"))[4]);
        assertEquals("FREQ=DAILY;UNTIL=20240109T090000Z;WKST=MO", values[5]);
        // A leading minus subtracts, ending 30 minutes before the start.
        assertEquals("20240101T083000Z", read(phoneEvent(0, "-PT30M", null))[4]);
        // An unknown unit makes the duration 0; all-day times are written without Z.
        assertEquals("20240101T090000Z", read(phoneEvent(0, "P1X", null))[4]);
        assertArrayEquals(new String[] { "20240101T090000", "20240102T090000" },
                new String[] { read(phoneEvent(1, "P1D", null))[3], values[4] });
    }
}
