/*
 * Runs the service's Bluetooth transport against Robolectric's shadow RFCOMM sockets. The test
 * pulls the listen socket out of the transport's listener thread, connects fake PCs to it, and
 * moves data through the shadow streams. Engine events appear as printed lines: 1 after a
 * connection, 2 with length and bytes after data, and 3 after the PC goes away.
 */
package com.fenvetra.pcs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** A PC on RFCOMM, with the Bluetooth transport of the service started. */
public class BluetoothTest extends EngineTest {

    /**
     * Simulates a remote device at that address connecting, and returns the phone-side socket.
     */
    private BluetoothSocket connect(BluetoothServerSocket server, String address) {
        return shadowOf(server).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    }

    /**
     * True once the shadow socket's state field reads CLOSED.
     */
    private boolean closed(BluetoothSocket socket) {
        return ReflectionHelpers.getField(shadowOf(socket), "state").toString().equals("CLOSED");
    }

    @Test
    public void onePcAtATimeExchangesDataUntilItDisconnects() throws Exception {
        PcsLocalService service = startService(PcsLocalService.MT_PCS_CONN_BLUETOOTH);
        Bluetooth bluetooth = ReflectionHelpers.getField(service, "bluetooth");
        BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(bluetooth, "listenThread"), "listenSock");

        BluetoothSocket pc = connect(server, "00:11:22:33:44:55");
        await("MTPCS onEvent 1 0");
        BluetoothSocket second = connect(server, "00:11:22:33:44:66");
        // Polls for up to about five seconds, because the second connection is turned away on the
        // transport's own thread.
        for (int i = 0; i < 5000 && !closed(second); i++) {
            Thread.sleep(1);
        }
        assertTrue(closed(second));
        // The first PC stays connected while the second one is refused.
        assertTrue(pc.isConnected());

        // Bytes written to the feeder arrive on the phone side's input stream.
        OutputStream toPhone = shadowOf(pc).getInputStreamFeeder();
        toPhone.write("hello".getBytes());
        toPhone.flush();
        await("MTPCS onEvent 2 5 hello @MobTimePcsLocalService");
        // write returns the number of bytes sent, here 2.
        assertEquals(2, bluetooth.write("ok".getBytes()));
        InputStream fromPhone = shadowOf(pc).getOutputStreamSink();
        assertEquals('o', fromPhone.read());
        assertEquals('k', fromPhone.read());

        // Closing the feeder ends the phone's input stream, which the transport reports as event
        // 3.
        toPhone.close();
        await("MTPCS onEvent 3");
        // settle lets the service thread finish closing before the socket is checked.
        settle(service);
        assertFalse(pc.isConnected());
        // Clears the earlier lines so the next await can only match the new connection's event.
        engine.clear();
        BluetoothSocket next = connect(server, "00:11:22:33:44:77");
        await("MTPCS onEvent 1 0");
        assertTrue(next.isConnected());
    }
}
