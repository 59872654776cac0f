/*
 * Exercises AlMms against the stub mms providers under Robolectric. Parts travel as file names in
 * the app's private files directory: write reads the named files into the store and read writes
 * them back, so the first test deletes the files in between to prove read rebuilds them byte for
 * byte. It covers write, dir, read, rewrite by luid and remove, then the box check, recipient
 * splitting, part types taken from file names and read's short-array error.
 */
package com.fenvetra.pcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PhoneProviders;

@RunWith(RobolectricTestRunner.class)
public class AlMmsTest {
    private static final String SMIL = "<smil><body><par dur=\"5000ms\"><img src=\"pic.jpg\"/></par></body></smil>";

    private Context context;
    private AlMms mms;
    /**
     * One-slot outputs filled by each dir and read call and reused across calls.
     */
    private final String[] luid = new String[1], sub = new String[1], from = new String[1], to = new String[1],
            time = new String[1];

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PhoneProviders.class, "mms;mms-sms");
        context = RuntimeEnvironment.getApplication();
        mms = new AlMms(context);
    }

    private void save(String name, byte[] data) throws Exception {
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(data);
        }
    }

    private byte[] load(String name) throws Exception {
        try (FileInputStream in = context.openFileInput(name)) {
            return in.readAllBytes();
        }
    }

    /** dir over one box, first row only; returns its result. */
    private int dir(int box) {
        // first is set, so each call restarts the listing; the size and date outputs are
        // discarded.
        return mms.dir(box, luid, sub, from, to, time, new int[1], new long[1], true);
    }

    @Test
    public void writeDirReadRewriteRemove() throws Exception {
        // Random bytes from a fixed seed give a repeatable binary part large enough to check a
        // byte-exact round trip.
        byte[] picture = new byte[15000];
        new Random(7).nextBytes(picture);
        save("smil.xml", SMIL.getBytes(StandardCharsets.UTF_8));
        save("note.txt", "Hello there".getBytes(StandardCharsets.UTF_8));
        save("pic.jpg", picture);
        String[] parts = { "smil.xml", "note.txt", "pic.jpg" };
        String[] types = { "application/smil", "text/plain", "image/jpeg" };
        // The inbox leaves out delivery reports (m_type 134).
        ContentValues report = new ContentValues();
        // Inserted straight into the store, bypassing write; the dir below must still return the
        // written message first.
        report.put("msg_box", AlMms.MESSAGE_BOX_INBOX);
        report.put("m_type", 134);
        context.getContentResolver().insert(Uri.parse("content://mms"), report);

        assertEquals(0, mms.write(AlMms.MESSAGE_BOX_INBOX, null, "Trip", "+821011112222", "01033334444,01055556666",
                1700000000L, parts, types));
        assertEquals(1, dir(AlMms.MESSAGE_BOX_INBOX));
        assertEquals("Trip", sub[0]);
        assertEquals("+821011112222", from[0]);
        assertEquals("01033334444,01055556666", to[0]);
        assertEquals("20231114T221320Z", time[0]);
        // Nothing was written to the sent box.
        assertEquals(0, dir(AlMms.MESSAGE_BOX_SENT));

        for (String name : parts) {
            context.deleteFile(name);
        }
        // Four slots for three parts: the spare slot stays null.
        String[] part = new String[4], partCt = new String[4];
        int[] count = new int[1];
        long[] date = new long[1];
        assertEquals(0, mms.read(luid[0], sub, from, to, date, part, partCt, count));
        assertEquals(3, count[0]);
        assertEquals(1700000000L, date[0]);
        assertArrayEquals(new String[] { "smil.xml", "note.txt", "pic.jpg", null }, part);
        assertArrayEquals(new String[] { "application/smil", "text/plain", "image/jpeg", null }, partCt);
        assertEquals(SMIL, new String(load("smil.xml"), StandardCharsets.UTF_8));
        assertEquals("Hello there", new String(load("note.txt"), StandardCharsets.UTF_8));
        assertArrayEquals(picture, load("pic.jpg"));

        String id = luid[0];
        // Writing with an existing luid rewrites that message in place, as the same luid from dir
        // shows.
        assertEquals(0, mms.write(AlMms.MESSAGE_BOX_INBOX, id, "Trip 2", "+821011112222", "01033334444", 1700000001L,
                parts, types));
        assertEquals(1, dir(AlMms.MESSAGE_BOX_INBOX));
        assertEquals(id, luid[0]);
        assertEquals("Trip 2", sub[0]);
        assertEquals("01033334444", to[0]);
        // With first unset, the next row is past the only message, giving 0.
        assertEquals(0, mms.dir(AlMms.MESSAGE_BOX_INBOX, luid, sub, from, to, time, new int[1], new long[1], false));
        assertEquals(0, mms.read(id, sub, from, to, date, part, partCt, count));
        assertEquals(3, count[0]);
        assertArrayEquals(picture, load("pic.jpg"));

        assertEquals(0, mms.remove(id));
        assertEquals(0, dir(AlMms.MESSAGE_BOX_INBOX));
    }

    @Test
    public void addressesSplitAndTypesComeFromFileNames() throws Exception {
        String[] parts = { "clip.3gp", "tune.MP3", "photo.jpg", "memo.txt" };
        for (String name : parts) {
            save(name, "one\r\ntwo".getBytes(StandardCharsets.UTF_8));
        }
        // MESSAGE_BOX_ALL is rejected as a target; all-null types make AlMms take each part's type
        // from its file name.
        assertEquals(AlMms.E_FORMAT, mms.write(AlMms.MESSAGE_BOX_ALL, null, "", "", "01033334444", 5L, parts, new String[4]));
        // Recipients may be split by semicolons; no sender leaves from empty.
        assertEquals(0, mms.write(AlMms.MESSAGE_BOX_DRAFTS, null, "Draft", "", "01033334444;01055556666", 5L, parts,
                new String[4]));
        assertEquals(1, dir(AlMms.MESSAGE_BOX_DRAFTS));
        assertEquals("", from[0]);
        assertEquals("01033334444,01055556666", to[0]);

        String[] part = new String[5], partCt = new String[5];
        int[] count = new int[1];
        // Arrays too short for the parts give E_NO_ENOUGH, and count still reports the four
        // needed.
        assertEquals(AlMms.E_NO_ENOUGH, mms.read(luid[0], sub, from, to, new long[1], new String[3], new String[3], count));
        assertEquals(4, count[0]);
        assertEquals(0, mms.read(luid[0], sub, from, to, new long[1], part, partCt, count));
        // Slot 0's type is null and the four files' types follow in slots 1 to 4; the upper-case
        // MP3 extension still maps to audio/mp3.
        assertArrayEquals(new String[] { null, "video/3gpp", "audio/mp3", "image/jpg", "text/plain" }, partCt);
        assertEquals("one\r\ntwo", new String(load("photo.jpg"), StandardCharsets.UTF_8));
        // The binary part keeps its CRLF, while the text/plain part comes back with LF only.
        assertEquals("one\ntwo", new String(load("memo.txt"), StandardCharsets.UTF_8));
    }
}
