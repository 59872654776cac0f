/*
 * Feeds Wi-Fi connection requests into PcsLocalService.wifiConnInd and checks each outcome. The
 * outcomes are an answer given in the request dialog, a stored block or trust that skips the
 * dialog, and the two timeouts. Each test waits through await for the reply code the engine
 * receives. As these tests pair them, 0 goes with an accepted PC, -3 with a blocked one and -2
 * with a timeout. The tests then check the PC's row in the pcPoints list and in WifiDb. The main
 * looper is idled after each step, so work posted to it has run before anything is asserted.
 */
package com.fenvetra.pcs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceCategory;
import android.widget.Button;
import android.widget.Spinner;

import java.time.Duration;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Wi-Fi connection requests, from the engine's wifiConnInd to its answer and the PC list. */
public class WifiRequestTest extends EngineTest {
    private PcsLocalService service;
    private WifiSetting screen;

    private void openScreen() {
        // Starts the service for connection type MT_PCS_CONN_WIFI and opens WifiSetting on it; the
        // test that checks only the service calls startService alone.
        service = startService(PcsLocalService.MT_PCS_CONN_WIFI);
        screen = openScreen(service);
    }

    /**
     * Seeds a known PC with date 1000, so a later time above 1000 shows that the request updated
     * it.
     */
    private void storePc(String pcId, String name, int userType) {
        WifiDb db = new WifiDb(app);
        db.open();
        db.insert(pcId, name, userType, 1000L);
        db.close();
    }

    private WifiPcPoint listed(String pcId) {
        // Null when pcId has no row in the pcPoints category, as after a timeout.
        return (WifiPcPoint) ((PreferenceCategory) screen.findPreference("pcPoints")).findPreference(pcId);
    }

    /** Picks a choice in the request dialog and presses its counting OK button. */
    private void answer(int choice) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Checking OK(15) first proves the countdown has not yet ticked when the choice is made.
        assertEquals("OK(15)", ok.getText().toString());
        ((Spinner) dialog.findViewById(R.id.userTypeSpinner)).setSelection(choice);
        // Lets any listener fired by the new selection run before OK is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unknownPcAgreedInTheDialogIsStoredAndListedConnected() {
        openScreen();
        service.wifiConnInd("Office", "pc-1");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(WifiSetting.REQUEST_CONNECT_ACTION, shadowOf(app).getBroadcastIntents().get(0).getAction());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Office asks to connect over Wi-Fi",
                shadowOf(notifications).getNotification(PcsLocalService.NOTIFICATION_ID).tickerText.toString());
        // Choice 2 accepts the PC; the stored row below shows it as USER_TYPE_COMMON.
        answer(2);

        await("MTPCS setWifiConnRsp 0");
        assertTrue(listed("pc-1").isConn());
        WifiDb db = new WifiDb(app);
        db.open();
        Cursor row = db.query("pc-1");
        assertTrue(row.moveToFirst());
        assertEquals(WifiDb.USER_TYPE_COMMON, row.getInt(row.getColumnIndex("userType")));
        // A fresh row must carry the current time, not the 1000 that storePc would use.
        assertTrue(row.getLong(row.getColumnIndex("date")) > 1000L);
        row.close();
        db.close();
    }

    @Test
    public void pcBlockedInTheDialogIsRefusedNextTimeWithoutAsking() {
        openScreen();
        service.wifiConnInd("Stranger", "pc-2");
        shadowOf(Looper.getMainLooper()).idle();
        // Choice 1 blocks the PC: the reply is -3, and the PC is still stored and listed as
        // blocked.
        answer(1);
        await("MTPCS setWifiConnRsp -3");
        assertEquals(WifiDb.USER_TYPE_BLOCKED, listed("pc-2").getUserType());
        assertFalse(listed("pc-2").isConn());

        // Clears the engine log, the dialogs and the broadcasts, so the second request's checks
        // see only what it causes.
        engine.clear();
        ShadowDialog.reset();
        shadowOf(app).clearBroadcastIntents();
        service.wifiConnInd("Stranger", "pc-2");
        await("MTPCS setWifiConnRsp -3");
        // The stored block answers at once, with no dialog, no request broadcast and no pending
        // request.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertFalse(service.hasWifiConnReq());
    }

    @Test
    public void trustedPcIsLetInWithoutAskingUntilItsLinkDrops() {
        storePc("pc-3", "Home", WifiDb.USER_TYPE_CREDIR);
        openScreen();
        service.wifiConnInd("Home", "pc-3");

        await("MTPCS setWifiConnRsp 0");
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(listed("pc-3").isConn());
        assertTrue(listed("pc-3").getLastConnTime() > 1000L);
        // Once the link comes up, getWifiConnPcId names the admitted PC; the drop on the same link
        // number 5 clears it and the row's connected state.
        service.linkConnInd(5, "1.0", null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pc-3", service.getWifiConnPcId());

        service.linkDiscInd(5, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(listed("pc-3").isConn());
        assertNull(service.getWifiConnPcId());
    }

    @Test
    public void dialogCountdownRunningOutTimesTheRequestOut() {
        openScreen();
        service.wifiConnInd("Office", "pc-1");
        // Fifteen seconds of looper time bring the dialog's countdown to OK(0). The service's own
        // timeout sits on its ScheduledThreadPoolExecutor, which the looper clock does not drive,
        // so the head task is taken off and run by hand.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        ScheduledThreadPoolExecutor timer = service.getScheduledTimer();
        Runnable tick = timer.getQueue().peek();
        // Removed before running, so the pool cannot run it a second time.
        timer.remove(tick);
        tick.run();
        await("MTPCS setWifiConnRsp -2");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("OK(0)", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // A timed-out PC is neither stored nor listed.
        assertNull(listed("pc-1"));
    }

    @Test
    public void unansweredRequestTimesOut() throws Exception {
        // No screen is opened here, so the timeout is checked on the service alone.
        service = startService(PcsLocalService.MT_PCS_CONN_WIFI);
        service.wifiConnInd("Office", "pc-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.hasWifiConnReq());

        ScheduledThreadPoolExecutor timer = service.getScheduledTimer();
        Runnable timeout = timer.getQueue().peek();
        timer.remove(timeout);
        timeout.run();
        await("MTPCS setWifiConnRsp -2");
        assertFalse(service.hasWifiConnReq());
    }
}
