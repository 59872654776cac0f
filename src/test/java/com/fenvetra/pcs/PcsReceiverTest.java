/*
 * Sends each broadcast PcsReceiver handles and follows it through to the service. Starts go to
 * Android as startService intents, which the test hands to a service controller itself. Each
 * transport's start or stop then shows up as an engine line carrying its type number. Wi-Fi
 * broadcasts act only while the wifiConnSupp preference is on.
 */
package com.fenvetra.pcs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Each broadcast PcsReceiver handles, through to the transport it starts or stops. */
public class PcsReceiverTest extends EngineTest {
    /**
     * One controller is reused, so every start intent reaches the same service instance.
     */
    private final ServiceController<PcsLocalService> service = Robolectric.buildService(PcsLocalService.class);

    /**
     * Idling the main looper runs the receiver on the broadcast just sent.
     */
    private void deliver(Intent broadcast) {
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the service the start intent the receiver gave Android, if any. */
    private boolean startRequested() {
        // getNextStartedService returns null when the receiver asked for no start.
        Intent start = shadowOf(app).getNextStartedService();
        if (start != null) {
            service.withIntent(start).startCommand(0, 1);
        }
        return start != null;
    }

    private Intent wifiNetwork(NetworkInfo.State state) {
        // Wraps a Wi-Fi NetworkInfo in the given state in the NETWORK_STATE_CHANGED extra.
        NetworkInfo network = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network);
    }

    private Intent bluetooth(int state) {
        return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
    }

    @Test
    public void eachActionStartsOrStopsItsTransport() {
        service.create();
        // Turns on Wi-Fi support. The second test shows that Wi-Fi broadcasts change nothing while
        // it is off.
        app.getSharedPreferences("com.fenvetra.pcs_preferences", 0).edit().putBoolean("wifiConnSupp", true).commit();

        deliver(new Intent("android.intent.action.MT_START_SERVER"));
        assertTrue(startRequested());
        await("MTPCS start 2");
        deliver(wifiNetwork(NetworkInfo.State.CONNECTED));
        assertTrue(startRequested());
        await("MTPCS start 4");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The started Wi-Fi transport posts a notification whose ticker text ends with the match
        // code that a fresh AlInfo computes.
        assertEquals("Wi-Fi PC service started, match code: " + new AlInfo(app).getWifiMatchCode(),
                shadowOf(notifications).getNotification(PcsLocalService.NOTIFICATION_ID).tickerText.toString());
        deliver(bluetooth(BluetoothAdapter.STATE_ON));
        assertTrue(startRequested());
        await("MTPCS start 3");

        // MT_STOP_SERVER stops type 2, a disabled Wi-Fi state stops type 4, and Bluetooth off
        // stops type 3. None of these needs a startService intent.
        deliver(new Intent("android.intent.action.MT_STOP_SERVER"));
        await("MTPCS stop 2");
        deliver(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        await("MTPCS stop 4");
        deliver(bluetooth(BluetoothAdapter.STATE_OFF));
        await("MTPCS stop 3");
    }

    @Test
    public void wifiChangesDoNothingWhileSupportIsOff() {
        deliver(wifiNetwork(NetworkInfo.State.CONNECTED));
        deliver(wifiNetwork(NetworkInfo.State.DISCONNECTED));
        // With support off, there must be no start request and no mobTimeStopServer broadcast,
        // whether Wi-Fi connects or disconnects.
        assertNull(shadowOf(app).getNextStartedService());
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertNotEquals("android.intent.action.mobTimeStopServer", sent.getAction());
        }
    }
}
