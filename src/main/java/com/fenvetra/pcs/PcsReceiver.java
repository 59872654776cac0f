/*
 * Turns system and custom broadcasts into start or stop requests for PcsLocalService, each tagged
 * with a connection type: cable for the two custom start/stop actions, Wi-Fi for Wi-Fi state and
 * network changes, and Bluetooth for adapter on/off. Starting goes through startService, while
 * stopping sends a separate broadcast that carries the same type extra. Wi-Fi events only act when
 * the wifiConnSupp preference is set.
 */
package com.fenvetra.pcs;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

public class PcsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Cable start and stop arrive as the custom MT_START_SERVER and MT_STOP_SERVER actions.
        if(action.equals("android.intent.action.MT_START_SERVER")) {
            Intent svrIntent = new Intent(context, PcsLocalService.class);
            svrIntent.putExtra(PcsLocalService.MT_PCS_CONN_TYPE, PcsLocalService.MT_PCS_CONN_CABLE);
            context.startService(svrIntent);
        }
        else if(action.equals("android.intent.action.MT_STOP_SERVER")) {
            // Stopping goes out as a broadcast rather than stopService, with the cable type in the
            // extra.
            Intent svrIntent = new Intent("android.intent.action.mobTimeStopServer");
            svrIntent.putExtra(PcsLocalService.MT_PCS_CONN_TYPE, PcsLocalService.MT_PCS_CONN_CABLE);
            context.sendBroadcast(svrIntent);
        }
        else if(action.equals("android.net.wifi.WIFI_STATE_CHANGED") ||
                action.equals("android.net.wifi.STATE_CHANGE")) {
            // The preference defaults to false, so Wi-Fi changes are ignored until it is set to
            // true.
            boolean isSupp = context.getSharedPreferences("com.fenvetra.pcs_preferences", 0).getBoolean("wifiConnSupp", false);
            // Supplies the match code appended to the Wi-Fi start notification.
            AlInfo info = new AlInfo(context);
            Bundle extras = intent.getExtras();
            boolean toStart = false, toStop = false;
            
            if(isSupp && extras != null){
                // Wi-Fi being switched off stops the service, but switching it on alone does not
                // start it; a start waits for the network to reach CONNECTED.
                if(action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {
                    int wifiState = extras.getInt(WifiManager.EXTRA_WIFI_STATE);
                    if(wifiState == WifiManager.WIFI_STATE_DISABLED) {
                        toStop = true;
                    }
                }
                else if(action.equals("android.net.wifi.STATE_CHANGE")) {
                    NetworkInfo nwInfo = (NetworkInfo)extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
                    NetworkInfo.State state = nwInfo.getState();
                    
                    // In-between states such as CONNECTING leave both flags false, so nothing is
                    // sent.
                    if((state == NetworkInfo.State.CONNECTED)) {
                        toStart = true;
                    }
                    else if(state == NetworkInfo.State.DISCONNECTED) {
                        toStop = true;
                    }
                }
            }
            
            if(toStart) {
                Intent svrIntent = new Intent(context, PcsLocalService.class);
                svrIntent.putExtra(PcsLocalService.MT_PCS_CONN_TYPE, PcsLocalService.MT_PCS_CONN_WIFI);
                context.startService(svrIntent);
                // The notification text is the localized start message followed by the match code.
                PcsLocalService.statusBarNotifications(context, context.getString(R.string.wifiServiceStartNotification)+info.getWifiMatchCode());
            }
            else if(toStop) {
                Intent svrIntent = new Intent("android.intent.action.mobTimeStopServer");
                svrIntent.putExtra(PcsLocalService.MT_PCS_CONN_TYPE, PcsLocalService.MT_PCS_CONN_WIFI);
                context.sendBroadcast(svrIntent);
            }
        }
        else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            Bundle extras = intent.getExtras();
            
            if(extras != null) {
                // Only the settled ON and OFF states act; TURNING_ON and TURNING_OFF are ignored.
                int state = extras.getInt(BluetoothAdapter.EXTRA_STATE);
                if(state == BluetoothAdapter.STATE_ON) {
                    Intent svrIntent = new Intent(context, PcsLocalService.class);
                    svrIntent.putExtra(PcsLocalService.MT_PCS_CONN_TYPE, PcsLocalService.MT_PCS_CONN_BLUETOOTH);
                    context.startService(svrIntent);
                }
                else if(state == BluetoothAdapter.STATE_OFF) {
                    Intent svrIntent = new Intent("android.intent.action.mobTimeStopServer");
                    svrIntent.putExtra(PcsLocalService.MT_PCS_CONN_TYPE, PcsLocalService.MT_PCS_CONN_BLUETOOTH);
                    context.sendBroadcast(svrIntent);
                }
            }
        }
    }
}
