/*
 * Tests the WifiSetting preference screen against a WifiDb seeded with two PCs. These are pc-1,
 * Office, stored as USER_TYPE_COMMON with date 1000, and pc-2, Home, stored as USER_TYPE_CREDIR
 * with date 2000. The tests cover the list's order and icons, the support switch and the match
 * code it shows while Wi-Fi is up, and the dialog opened by tapping a stored PC. Taps go to
 * ListView positions, so they depend on the row order: 0 switch, 1 match code, 2 category header,
 * 3 Home, 4 Office. Results are read back from WifiDb, the row's title and summary, and the
 * broadcasts and started services that ShadowApplication records.
 */
package com.fenvetra.pcs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The settings screen, the support switch and match code, the known-PC dialog. */
public class WifiSettingTest extends EngineTest {
    private PcsLocalService service;
    private WifiSetting activity;

    @Before
    public void setUp() {
        WifiDb db = new WifiDb(app);
        db.open();
        db.insert("pc-1", "Office", WifiDb.USER_TYPE_COMMON, 1000L);
        db.insert("pc-2", "Home", WifiDb.USER_TYPE_CREDIR, 2000L);
        db.close();
        // Creates the service without starting it; each test opens the screen itself, some after
        // first changing the network or phone state.
        service = Robolectric.buildService(PcsLocalService.class).create().get();
    }

    private void launch() {
        activity = openScreen(service);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setWifi(NetworkInfo.State state) {
        // Any state other than CONNECTED is reported with detailed state DISCONNECTED, and the
        // network counts as Wi-Fi in both cases.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /** Clicks row position of the screen's list, as a tap does. */
    private void tap(int position) {
        ListView list = activity.getListView();
        // The position doubles as the id; the child at that index is the matching row only while
        // the list is not scrolled.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    private Preference row(String pcId) {
        return ((PreferenceCategory) activity.findPreference("pcPoints")).findPreference(pcId);
    }

    /** The stored pcDescription and userType of pcId, or null when it has no row. */
    private String[] stored(String pcId) {
        WifiDb db = new WifiDb(app);
        db.open();
        Cursor cur = db.query(pcId);
        // Columns are read by index 2 and 3, so reordering WifiDb's columns breaks this helper;
        // values come back as strings, for example USER_TYPE_CREDIR as "2".
        String[] row = cur.moveToFirst() ? new String[] {cur.getString(2), cur.getString(3)} : null;
        cur.close();
        db.close();
        return row;
    }

    /** How many stop broadcasts for connType have been sent. */
    private long stopBroadcasts(int connType) {
        // The tests count connType 4 for the support switch's Wi-Fi server and 6 for a PC's
        // disconnect; an intent without the extra reads as 0 and never matches either.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.mobTimeStopServer".equals(i.getAction())
                        && i.getIntExtra("connType", 0) == connType)
                .count();
    }

    private String text(int id) {
        // Reads the newest dialog, so it must follow the tap that opened it.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void screenShowsSwitchMatchCodeAndStoredPcs() {
        launch();
        assertNotNull(activity.findPreference("wifiConnSupp"));
        assertTrue(activity.findPreference("wifiMatchCode") instanceof TextPreference);
        assertEquals(2, ((PreferenceCategory) activity.findPreference("pcPoints")).getPreferenceCount());

        // Rows after the switch, the match code and the category: newest first.
        ListView list = activity.getListView();
        assertEquals("Home", ((TextView) list.getChildAt(3).findViewById(android.R.id.title)).getText().toString());
        assertEquals("Disconnected", ((TextView) list.getChildAt(3).findViewById(android.R.id.summary)).getText().toString());
        // Home, stored as type 2, shows icon level 1, so the drawable level is not the userType
        // number itself.
        assertEquals(1, ((ImageView) list.getChildAt(3).findViewById(R.id.pcUserType)).getDrawable().getLevel());
        assertEquals("Office", ((TextView) list.getChildAt(4).findViewById(android.R.id.title)).getText().toString());
        assertEquals(0, ((ImageView) list.getChildAt(4).findViewById(R.id.pcUserType)).getDrawable().getLevel());
    }

    @Test
    public void supportSwitchStartsWifiServerAndShowsMatchCode() {
        // Grants the permission and sets the IMEI that the match code below is taken from, then
        // marks Wi-Fi connected.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("490154203237518");
        setWifi(NetworkInfo.State.CONNECTED);
        launch();
        TextPreference matchCode = (TextPreference) activity.findPreference("wifiMatchCode");
        // Drops the starts made during launch, so getNextStartedService returns the one caused by
        // the switch.
        shadowOf(app).clearStartedServices();

        // Row 0 is the support switch; turning it on starts PcsLocalService with connType 4.
        tap(0);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PcsLocalService.class.getName(), started.getComponent().getClassName());
        assertEquals(4, started.getIntExtra("connType", 0));
        assertEquals(app.getString(R.string.wifiMatchCodeInfo), matchCode.getSummary().toString());
        // IMEI digits 10 to 13 ("3751") in hex, then the last address octet (0) in hex.
        assertEquals("ea70", ((TextView) activity.getListView().getChildAt(1).findViewById(R.id.textInfo)).getText().toString());

        setWifi(NetworkInfo.State.DISCONNECTED);
        // Losing Wi-Fi arrives as the NETWORK_STATE_CHANGED broadcast, after which the summary
        // switches to the no-info text.
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        idle();
        assertEquals(app.getString(R.string.wifiMatchCodeNoInfo), matchCode.getSummary().toString());

        // The second tap turns the switch off: one stop broadcast for connType 4, and the code
        // text is emptied.
        tap(0);
        assertEquals(1, stopBroadcasts(4));
        assertEquals("", ((TextView) activity.getListView().getChildAt(1).findViewById(R.id.textInfo)).getText().toString());
    }

    @Test
    public void supportSwitchWithoutWifiShowsNoInfo() {
        setWifi(NetworkInfo.State.DISCONNECTED);
        launch();
        shadowOf(app).clearStartedServices();
        // With Wi-Fi down, the switch starts no service and the match code keeps the no-info
        // summary.
        tap(0);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.wifiMatchCodeNoInfo),
                activity.findPreference("wifiMatchCode").getSummary().toString());
    }

    @Test
    public void knownPcDialogSavesCancelsAndDeletes() {
        launch();
        // Row 4 is Office (pc-1); its stored date of 1000 ms shows as one second past the epoch,
        // in space-padded fields.
        tap(4);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Office", text(R.id.pcNameEdit));
        assertEquals("Status: Disconnected", text(R.id.connStatus));
        assertEquals("Last connected: 1970- 1- 1  0: 0: 1", text(R.id.connTime));
        ((TextView) dialog.findViewById(R.id.pcNameEdit)).setText("Lab");
        Spinner types = (Spinner) dialog.findViewById(R.id.userTypeSpinner);
        // In this dialog, selection 2 is the blocked type, which is stored as "3"; the description
        // text follows the selection.
        types.setSelection(2);
        idle();
        assertEquals(app.getString(R.string.wifiUserBlockedDesc), text(R.id.userTypeDesc));
        // OK stores both the new name and the new type, and retitles the list row.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new String[] {"Lab", "3"}, stored("pc-1"));
        assertEquals("Lab", row("pc-1").getTitle().toString());
        // Not connected, so nothing is dropped.
        assertEquals(0, stopBroadcasts(6));

        tap(3);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.pcNameEdit)).setText("Ignored");
        // Cancel keeps the stored row even though the name field was edited.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertArrayEquals(new String[] {"Home", "2"}, stored("pc-2"));

        tap(3);
        // For a PC that is not connected, the neutral button deletes it from WifiDb and from the
        // list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertNull(stored("pc-2"));
        assertNull(row("pc-2"));
    }

    @Test
    public void connectedPcIsDroppedWhenBlockedAndDisconnectedNotDeleted() {
        Intent start = new Intent(app, PcsLocalService.class).putExtra("connType", 4);
        // Starts the service directly with connType 4, as the support switch does, before the
        // screen opens.
        service.onStartCommand(start, 0, 1);
        launch();
        service.wifiConnInd("Home", "pc-2"); // stored as credir: let in at once
        idle();
        assertEquals("Connected", row("pc-2").getSummary().toString());

        tap(3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.wifiMenuDisc), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // While pc-2 is connected, the neutral button reads Disconnect; it broadcasts one stop for
        // connType 6 and keeps the PC stored.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(1, stopBroadcasts(6));
        assertNotNull(stored("pc-2"));
        assertEquals("Disconnected", row("pc-2").getSummary().toString());

        // Reconnects pc-2, then blocks it through the dialog; saving a blocked type for a
        // connected PC sends a second stop and stores type "3".
        service.wifiConnInd("Home", "pc-2");
        idle();
        tap(3);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.userTypeSpinner)).setSelection(2);
        idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, stopBroadcasts(6));
        assertEquals("3", stored("pc-2")[1]);
    }
}
