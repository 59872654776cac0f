/*
 * Drives PcsLocalService directly through onStartCommand, stop broadcasts and onDestroy, and
 * counts the engine lines each step produces. Starting a running transport again does not start it
 * twice. A stop broadcast ends only the transport it names, or restarts Wi-Fi. The service stops
 * itself after its last running transport ends.
 */
package com.fenvetra.pcs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** PcsLocalService's transports from start to stop, and the engine's calls back into it. */
public class ServiceLifecycleTest extends EngineTest {

    /**
     * Calls onStartCommand the way Android would, passing the type as the start id.
     */
    private void start(PcsLocalService service, int connType) {
        service.onStartCommand(new Intent(app, PcsLocalService.class).putExtra("connType", connType), 0, connType);
    }

    /**
     * The broadcast the service listens for, naming in connType the one transport to stop.
     */
    private void stopBroadcast(int connType) {
        app.sendBroadcast(new Intent("android.intent.action.mobTimeStopServer").putExtra("connType", connType));
    }

    /**
     * Counts every captured line so far that begins with the given text.
     */
    private long count(String call) {
        return engine.stream().filter(line -> line.startsWith(call)).count();
    }

    @Test
    public void eachTransportStartsOnceAndAllStopOnDestroy() {
        PcsLocalService service = startService(PcsLocalService.MT_PCS_CONN_CABLE);
        start(service, PcsLocalService.MT_PCS_CONN_CABLE);
        start(service, PcsLocalService.MT_PCS_CONN_BLUETOOTH);
        await("MTPCS start 3");
        // The repeated cable start is ignored, so "start 2" appears only once.
        assertEquals(1, count("MTPCS start 2"));
        // setJavaObj 1 and each of types 3 to 9 appear twice, once for each transport actually
        // started (cable and Bluetooth), always on the service thread. Type 2 never appears.
        assertEquals(2, count("MTPCS setJavaObj 1"));
        for (int type = 3; type <= 9; type++) {
            assertEquals(2, count("MTPCS setJavaObj " + type + " @MobTimePcsLocalService"));
        }
        assertEquals(0, count("MTPCS setJavaObj 2"));

        // Both calls come from the test thread, yet the engine must see them on the service
        // thread.
        service.notifyEvent(7, 1, 2);
        service.startTimer(5);
        await("MTPCS onAlApeEvent 7 1 2 @MobTimePcsLocalService");
        await("MTPCS onAlApeTime @MobTimePcsLocalService");

        // onDestroy prints exactly one stop line for each of types 2, 3 and 4.
        service.onDestroy();
        for (int type = 2; type <= 4; type++) {
            assertEquals(1, count("MTPCS stop " + type));
        }
    }

    @Test
    public void stopBroadcastStopsOneTransportOrRestartsWifi() {
        PcsLocalService service = startService(PcsLocalService.MT_PCS_CONN_WIFI);
        start(service, PcsLocalService.MT_PCS_CONN_CABLE);
        await("MTPCS start 2");

        // WIFI_RESTART stops Wi-Fi and starts it again while cable keeps running, giving two
        // "start 4" lines and no "stop 2".
        stopBroadcast(PcsLocalService.MT_PCS_CONN_WIFI_RESTART);
        await("MTPCS stop 4");
        settle(service);
        assertEquals(2, count("MTPCS start 4"));
        assertEquals(0, count("MTPCS stop 2"));

        // Stopping Wi-Fi on its own also prints stopWifiBdcst. The service keeps running because
        // cable is still up.
        stopBroadcast(PcsLocalService.MT_PCS_CONN_WIFI);
        await("MTPCS stopWifiBdcst");
        settle(service);
        assertEquals(2, count("MTPCS stop 4"));
        assertFalse(shadowOf(service).isStoppedBySelf());
        // With Wi-Fi stopped, a connection indication is answered with -3.
        service.wifiConnInd("Office", "pc-1");
        await("MTPCS setWifiConnRsp -3");
        // Cable is the last transport left, so stopping it makes the service stop itself.
        stopBroadcast(PcsLocalService.MT_PCS_CONN_CABLE);
        await("MTPCS stop 2");
        settle(service);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void failedStartEndsItsTransportAndTheServiceWhenNoneIsLeft() {
        PcsLocalService service = startService(PcsLocalService.MT_PCS_CONN_CABLE);
        // With the bluetooth field cleared, the Bluetooth start fails and reports "start 3
        // failed". Cable keeps the service alive.
        ReflectionHelpers.setField(service, "bluetooth", null);
        start(service, PcsLocalService.MT_PCS_CONN_BLUETOOTH);
        await("MTPCS start 3 failed");
        settle(service);
        assertFalse(shadowOf(service).isStoppedBySelf());

        // After a second failed Bluetooth start, stopping cable leaves nothing running, so the
        // service stops itself. Both failures were reported.
        start(service, PcsLocalService.MT_PCS_CONN_BLUETOOTH);
        stopBroadcast(PcsLocalService.MT_PCS_CONN_CABLE);
        await("MTPCS stop 2");
        settle(service);
        assertEquals(2, count("MTPCS start 3 failed"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
