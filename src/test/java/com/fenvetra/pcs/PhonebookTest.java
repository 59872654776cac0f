/*
 * Runs both phonebook stores against stub providers: AlPbMe2 over contacts in phone memory, and
 * AlPbSim over the SIM's icc provider. Both take and return records as parallel type and value
 * arrays keyed by a luid. Both walk their records with list(true), then list(false) until it
 * returns 0, and report capacity through getInfo. The phone store is built with the SIM store's
 * account filter, so contacts stored under that account type are hidden from it.
 */
package com.fenvetra.pcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PhoneProviders;

@RunWith(RobolectricTestRunner.class)
public class PhonebookTest {
    private ContentResolver cr;
    private final String[] luid = new String[1];
    /**
     * Four slots; the ones a record does not fill read back as null.
     */
    private final String[] types = new String[4], values = new String[4];
    /**
     * One-element out-parameters that getInfo fills.
     */
    private final int[] capa = new int[1], used = new int[1], free = new int[1];
    private final String[] did = new String[1];

    @Before
    public void setUp() {
        cr = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void phoneMemory() {
        // Only the contacts authority is registered here, so the SIM is reported unavailable.
        Robolectric.setupContentProvider(PhoneProviders.class, "com.android.contacts");
        AlPbSim sim = new AlPbSim(cr);
        assertFalse(sim.isAvailable());
        AlPbMe2 pb = new AlPbMe2(cr, sim.getPbMeFilter());

        // A contact the phone keeps for the SIM is left out of the phone-memory list.
        ContentValues simContact = new ContentValues();
        simContact.put("account_type", sim.getPbMeFilter());
        // This contact is inserted straight through the resolver, so pb never hands out its luid,
        // and list must skip it.
        cr.insert(Uri.parse("content://com.android.contacts/raw_contacts"), simContact);

        // Fields may arrive in any order; list returns them as name, then tel, then email.
        assertEquals(0, pb.insert(luid, new String[] { "email", "tel", "name" },
                new String[] { "kim@example.com", "01011112222", "Kim" }));
        String kim = luid[0];
        // Both tel values are kept, and list returns them in the order they were given.
        assertEquals(0, pb.insert(luid, new String[] { "name", "tel", "tel" },
                new String[] { "Lee", "01033334444", "0215550000" }));
        String lee = luid[0];

        assertEquals(1, pb.list(luid, types, values, true));
        assertEquals(kim, luid[0]);
        assertArrayEquals(new String[] { "name", "tel", "email", null }, types);
        assertArrayEquals(new String[] { "Kim", "01011112222", "kim@example.com", null }, values);
        assertEquals(1, pb.list(luid, types, values, false));
        assertEquals(lee, luid[0]);
        assertArrayEquals(new String[] { "Lee", "01033334444", "0215550000", null }, values);
        assertEquals(0, pb.list(luid, types, values, false));

        assertEquals(0, pb.write(kim, new String[] { "name", "tel" }, new String[] { "Kim Min", "01099998888" }));
        // Fresh arrays are used so values left over from the earlier list cannot satisfy the
        // check.
        String[] kimTypes = new String[4], kimValues = new String[4];
        assertEquals(1, pb.read(kim, kimTypes, kimValues));
        // The email is gone, so write replaces Kim's record with exactly the given fields.
        assertArrayEquals(new String[] { "Kim Min", "01099998888", null, null }, kimValues);

        assertEquals(0, pb.remove(lee));
        assertEquals(-1, pb.read(lee, types, values));
        assertEquals(0, pb.getInfo(capa, used, free, did, null));
        // Only Kim remains, and the hidden SIM-account contact is not counted: used 1, free 2000 −
        // 1 = 1999.
        assertArrayEquals(new int[] { 2000, 1, 1999 }, new int[] { capa[0], used[0], free[0] });
        assertEquals("ANDROID-ALPBME", did[0]);
        assertEquals(0, pb.clear());
        assertEquals(0, pb.list(luid, types, values, true));
    }

    @Test
    public void sim() {
        // Only the icc authority is registered, which is enough for isAvailable to return true.
        Robolectric.setupContentProvider(PhoneProviders.class, "icc");
        AlPbSim pb = new AlPbSim(cr);
        assertTrue(pb.isAvailable());

        assertEquals(0, pb.insert(luid, new String[] { "tel", "name" }, new String[] { "01011112222", "Kim" }));
        // SIM luids are index strings that count up from "0" in insert order.
        assertEquals("0", luid[0]);
        assertEquals(0, pb.insert(luid, new String[] { "name", "tel" }, new String[] { "Lee", "01033334444" }));
        assertEquals("1", luid[0]);

        // SIM records hold only name and tel, so two slots are enough.
        String[] simTypes = new String[2], simValues = new String[2];
        assertEquals(1, pb.list(luid, simTypes, simValues, true));
        assertEquals("0", luid[0]);
        assertArrayEquals(new String[] { "name", "tel" }, simTypes);
        assertArrayEquals(new String[] { "Kim", "01011112222" }, simValues);
        assertEquals(1, pb.list(luid, simTypes, simValues, false));
        assertArrayEquals(new String[] { "1", "Lee", "01033334444" }, new String[] { luid[0], simValues[0], simValues[1] });
        assertEquals(0, pb.list(luid, simTypes, simValues, false));

        assertEquals(0, pb.write("1", new String[] { "name", "tel" }, new String[] { "Lee Jun", "01055556666" }));
        assertEquals(1, pb.read("1", simTypes, simValues));
        assertArrayEquals(new String[] { "Lee Jun", "01055556666" }, simValues);

        // Removing entry "0" makes the edited entry the first one listed.
        assertEquals(0, pb.remove("0"));
        assertEquals(1, pb.list(luid, simTypes, simValues, true));
        assertArrayEquals(new String[] { "Lee Jun", "01055556666" }, simValues);
        assertEquals(0, pb.getInfo(capa, used, free, did, null));
        // The SIM store reports a capacity of 250; one entry in use leaves 249.
        assertArrayEquals(new int[] { 250, 1, 249 }, new int[] { capa[0], used[0], free[0] });
        assertEquals("ANDROID-ALPBSIM", did[0]);
        assertEquals(0, pb.clear());
        assertEquals(0, pb.list(luid, simTypes, simValues, true));
    }
}
