package com.fenvetra.pcs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * This class does all the work for setting up and managing Bluetooth
 * connections with other devices. It has a thread that listens for
 * incoming connections and a thread that reads incoming data while
 * connected.
 */
public class Bluetooth {
    private static final String TAG = "MobTime";
    
    public static final int E_SYS_ERR   = -1;

    // service type info
    public static final int EVENT_TYPE_CONN = 1;
    public static final int EVENT_TYPE_DATA = 2;
    public static final int EVENT_TYPE_DISC = 3;
    
    // Name for the SDP record when creating server socket
    private static final String SERVICE_NAME = "MobTimePcs";
    
    // Serial Port Profile UUID
    private static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    
    // Member fields
    private Handler handler;
    private BluetoothSocket sock = null;
    private InputStream inStream;
    private OutputStream outStream;
    private ListenThread listenThread = null;
    private ReadThread readThread = null;
    
    /**
     * Constructor.
     */
    public Bluetooth(Handler threadHandler){
        handler = threadHandler;
    }

    /**
     * Process the message from the thread 
     * @param event
     * @param dataLen
     * @param data
     */
    public void onMsg(int event, int dataLen, Object data) {
        try {
            switch(event) {
            case EVENT_TYPE_CONN:
                if(sock != null) {
                    // Already connected; reject the new socket
                    ((BluetoothSocket)data).close();
                    return;
                }
                sock = (BluetoothSocket)data;
                inStream = sock.getInputStream();
                outStream = sock.getOutputStream();
                onEvent(EVENT_TYPE_CONN, null, 0);
                readThread = new ReadThread(inStream);
                readThread.start();
                break;
            case EVENT_TYPE_DATA:
                onEvent(EVENT_TYPE_DATA, (byte[])data, dataLen);
                break;
            case EVENT_TYPE_DISC:
                onEvent(EVENT_TYPE_DISC, null, 0);
                break;
            default:
                ;
            }
        } catch(Exception e) {
            Log.e(TAG, "exception while Bluetooth onMsg!", e);
        }
    }

    /**
     * Start the listen thread to begin listening for incoming
     * connections.
     */
    public void start() {
        // Start the thread to listen on a BluetoothServerSocket
        if(listenThread == null) {
            listenThread = new ListenThread();
            listenThread.start();
        }
    }

    /**
     * Stop the listen thread
     */
    public void stop() {
        if(listenThread != null) {
            listenThread.cancel();
            listenThread = null;
        }
    }
    
    /**
     * Write data to the connected socket.
     * @param out     The bytes to write
     */
    public int write(byte[] out) {
        try {
            if(sock == null || outStream == null) {
                return -1;
            }
            outStream.write(out);
        } catch (Exception e) {
            Log.e(TAG, "exception while Bluetooth write!", e);
            return -1;
        }
        return out.length;
    }
    /**
     * Close socket.
     */
    public void close() {
        try {
            if(sock != null) {
                if(inStream != null) {
                    inStream.close();
                    inStream = null;
                }
                if(outStream != null) {
                    outStream.close();
                    outStream = null;
                }
                sock.close();
                sock = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "exception while Bluetooth close!", e);
            sock = null;
        }
    }
    
    /**
     * This thread runs while listening for incoming connections.
     */
    private class ListenThread extends Thread {
        // The local server socket
        private final BluetoothServerSocket listenSock;
        public ListenThread() {
            // Use a temporary object that is later assigned to listenSock,
            // because listenSock is final
            BluetoothServerSocket tmp = null;

            try {
                tmp = BluetoothAdapter.getDefaultAdapter()
                         .listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
            } catch(Exception e) {
                Log.e(TAG, "exception while Bluetooth create ListenThread!", e);
            }
            listenSock = tmp;
        }

        public void run() {
            super.run();
            setName("BluetoothListenThread");
            
            // Keep accepting connections until the server socket fails
            while(true) {
                try {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    BluetoothSocket socket = listenSock.accept();
                    if(socket != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = PcsLocalService.MT_BLUETOOTH_MSG;
                        msg.arg1 = EVENT_TYPE_CONN;
                        msg.obj = socket;
                        handler.sendMessage(msg);
                    } 
                } catch(Exception e) {
                    Log.e(TAG, "exception while Bluetooth ListenThread run!", e);
                    break;
                }
            }
        }

        public void cancel() {
            try {
                listenSock.close();
            } catch (Exception e) {
                Log.e(TAG, "exception while Bluetooth ListenThread cancel!", e);
            }
        }
    }

    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming transmissions.
     */
    private class ReadThread extends Thread {
        private final InputStream inThreadStream;

        public ReadThread(InputStream in) {
            inThreadStream = in;
        }
        
        public void run() {
            super.run();
            setName("BluetoothReadThread");
            
            // Keep listening to the InputStream while connected
            while(true) {
                try {
                    byte[] buffer = new byte[4096];
                    int bytes = inThreadStream.read(buffer);
                    // The end of the stream is the PC closing its end
                    if(bytes < 0) {
                        throw new IOException("Bluetooth stream closed");
                    }
                    if(bytes > 0) {
                        Message msg = handler.obtainMessage();
                        msg.what = PcsLocalService.MT_BLUETOOTH_MSG;
                        msg.arg1 = EVENT_TYPE_DATA;
                        msg.arg2 = bytes;
                        msg.obj = buffer;
                        handler.sendMessage(msg);
                    }
                } catch(Exception e) {
                    Log.e(TAG, "exception while Bluetooth ReadThread run!", e);
                    try {
                        Message msg = handler.obtainMessage();
                        msg.what = PcsLocalService.MT_BLUETOOTH_MSG;
                        msg.arg1 = EVENT_TYPE_DISC;
                        handler.sendMessage(msg);
                    } catch(Exception e2) {}
                    break;
                }
            }
        }
    }
    
    /* Implemented in native code */
    public native void onEvent(int type, byte[] data, int dataLen);
}
