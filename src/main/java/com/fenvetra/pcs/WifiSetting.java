/*
 * Provides a settings screen that turns the Wi-Fi PC connection server on or off, shows a match
 * code while Wi-Fi is connected, lists remembered remote PCs from WifiDb, and lets the user answer
 * incoming connection requests. It binds to PcsLocalService to read the pending request and the id
 * of the connected PC. Broadcast receivers for network state, connection-status changes and
 * request actions refresh the screen. Dialog clicks write results to the service and to WifiDb,
 * then updatePcPoint re-reads one row to add, refresh or remove its list entry. The fields dialog,
 * pcsService and connPcId are shared by all these paths, and the receivers, onClick and
 * reqWifiConn do nothing while pcsService is null.
 */
package com.fenvetra.pcs;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

/**
 * Acts as the button listener for every WifiDialog it opens, so onClick handles both the PC detail
 * dialog and the incoming-request dialog.
 */
public class WifiSetting extends PreferenceActivity implements DialogInterface.OnClickListener
{
    
    /**
     * The only message code the handler acts on; requestConnReceiver posts it so that reqWifiConn
     * runs from the handler's queue.
     */
    private static final int REQUEST_WIFI_CONNECT_MSG = 1;
    
    /**
     * On each broadcast of this action, pcConnStateReceiver clears the mark on the old connected
     * PC and reads the new one from the service.
     */
    public static final String CONNECT_STATUS_CHANGED_ACTION = "mtpcs.intent.action.CONNECT_STATUS_CHANGED";
    
    /**
     * Heard only between onResume and onPause, because requestConnReceiver is registered and
     * unregistered there.
     */
    public static final String REQUEST_CONNECT_ACTION = "mtpcs.intent.action.REQUEST_WIFI_CONNECT";
    
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; binding is asynchronous, so
     * this is still null while onCreate runs.
     */
    private PcsLocalService pcsService = null;
    
    /**
     * pcId of the PC the service reports as connected over Wi-Fi; updatePcPoint compares against
     * it to set each entry's isConn, and the receivers treat null and "" alike as no connection.
     */
    private String connPcId = null;
    
    private CheckBoxPreference checkBox;
    
    private TextPreference matchCode;
    
    private PreferenceCategory pcPoints;
    
    private ConnectivityManager connMng;
    
    /**
     * The one dialog on screen, either a PC detail or a connection request; it stays referenced
     * after dismissal, so checks against it may see a closed dialog.
     */
    private WifiDialog dialog;
    
    private WifiDb wifiDb;
    
    private AlInfo info;
    
    /**
     * Attached in onResume and detached in onPause, so checkbox changes are acted on only while
     * the screen is in the foreground.
     */
    private CheckBoxListen checkBoxListen = new CheckBoxListen();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.wifi_settings);
        checkBox = (CheckBoxPreference) findPreference("wifiConnSupp");
        matchCode = (TextPreference) findPreference("wifiMatchCode");
        pcPoints = (PreferenceCategory) findPreference("pcPoints");
        connMng = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        
        info = new AlInfo(this);
        wifiDb = new WifiDb(this);
        
        // 设置WiFi连接支持核验码
        NetworkInfo.State states = connMng.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        
        // The checkbox holds its persisted value from earlier runs, so a screen opened with it
        // already on starts the server here if Wi-Fi is up; with it off, the match code is left as
        // loaded.
        if (checkBox.isChecked())
        {
            if (states == NetworkInfo.State.CONNECTED)
            {
                Intent svrIntent = new Intent(this, PcsLocalService.class);
                // MT_PCS_CONN_WIFI starts the Wi-Fi server; the same value in the stop broadcast
                // of CheckBoxListen stops it.
                svrIntent.putExtra(PcsLocalService.MT_PCS_CONN_TYPE, PcsLocalService.MT_PCS_CONN_WIFI);
                startService(svrIntent);
                
                matchCode.setSummary(R.string.wifiMatchCodeInfo);
                matchCode.setText(info.getWifiMatchCode());
            }
            else
            {
                matchCode.setSummary(R.string.wifiMatchCodeNoInfo);
            }
        }
        
        // Registered here and unregistered in onDestroy, so the match code keeps tracking Wi-Fi
        // while the screen is paused.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(netStateReceiver, filter);
        
        // Service-dependent setup waits for onServiceConnected, since the binding completes
        // asynchronously.
        bindService(new Intent(this, PcsLocalService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(pcConnStateReceiver, new IntentFilter(CONNECT_STATUS_CHANGED_ACTION));
        
        // Every entry starts with isConn false; the connected PC is marked once the service
        // connects and reports connPcId.
        loadPcPoints();
    }
    
    @Override
    protected void onResume()
    {
        checkBox.setOnPreferenceChangeListener(checkBoxListen);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(REQUEST_CONNECT_ACTION);
        registerReceiver(requestConnReceiver, filter);
        // Shows a request that arrived while paused; before binding completes this does nothing,
        // and onServiceConnected calls it again.
        reqWifiConn();
        
        super.onResume();
    }
    
    @Override
    protected void onPause()
    {
        checkBox.setOnPreferenceChangeListener(null);
        unregisterReceiver(requestConnReceiver);
        super.onPause();
    }
    
    @Override
    protected void onDestroy()
    {
        // Closing the dialog here keeps it from outliving the activity window.
        if (dialog != null)
        {
            dialog.dismiss();
        }
        
        unregisterReceiver(pcConnStateReceiver);
        unregisterReceiver(netStateReceiver);
        unbindService(serviceConnection);
        super.onDestroy();
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        boolean handled = false;
        
        // 切换到具体WiFi连接点的详细信息界面
        if (preference instanceof WifiPcPoint)
        {
            // Only one dialog is kept; a detail or request dialog already open is dropped first.
            if (dialog != null)
            {
                dialog.dismiss();
            }
            
            WifiPcPoint pcPoint = (WifiPcPoint) preference;
            // Null timer, time 0 and false, unlike the call in reqWifiConn, open it as a plain
            // detail dialog rather than a request.
            dialog = new WifiDialog(this, pcPoint, this, null, 0, false);
            dialog.show();
            handled = true;
        }
        else
        {
            handled = super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        
        return handled;
    }
    
    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        // Without a bound service, every button is ignored, including Apply and Delete on the
        // detail dialog.
        if (dialog != null && pcsService != null)
        {
            // The user type who is now being executed
            int userType = dialog.getUserType();
            WifiPcPoint pcPoint = dialog.getWifiPcPoint();
            
            if (dialog.isConnReq())
            {
                // Rejecting only reports E_REJECT; the database and list are left untouched.
                if (which == DialogInterface.BUTTON2)
                {
                    pcsService.setWifiConnReqRes(PcsLocalService.E_REJECT);
                }
                else
                {
                    int ret;
                    
                    if (which == DialogInterface.BUTTON3)
                    {
                        // A third-button press with USER_TYPE_NONE and a rejecting result is
                        // reported as E_TIMEOUT; the second button always reports E_REJECT.
                        if (userType == WifiDb.USER_TYPE_NONE && dialog.getRequestResult() == WifiDialog.CONN_REQUEST_REJECT)
                        {
                            ret = pcsService.setWifiConnReqRes(PcsLocalService.E_TIMEOUT);
                        }
                        else
                        {
                            ret = pcsService.setWifiConnReqRes(dialog.getRequestResult());
                        }
                    }
                    else
                    {
                        ret = pcsService.setWifiConnReqRes(dialog.getRequestResult());
                    }
                    
                    // Re-read after reporting the result, since an accepted request can change
                    // which PC is connected.
                    connPcId = pcsService.getWifiConnPcId();
                    
                    Long connTime = null;
                    
                    // A connect time is stored only when the user agreed and the service returned
                    // a non-negative code; otherwise null is passed.
                    if (dialog.getRequestResult() == WifiDialog.CONN_REQUEST_AGREE && ret >= 0)
                    {
                        connTime = System.currentTimeMillis();
                    }
                    
                    /*
                     * 1，如果远端PC不在列表里，则在列表和数据库中创建
                     * 2，如果远端PC在列表里，则在列表中更新，同时更新数据库
                     */
                    if (pcPoint.getId() == null && userType != WifiDb.USER_TYPE_NONE)
                    {
                        wifiDb.open();
                        wifiDb.insert(pcPoint.getPcId(), dialog.getPcName(), userType, connTime);
                        wifiDb.close();
                        
                        updatePcPoint(pcPoint.getPcId());
                    }
                    else if (pcPoint.getId() != null)
                    {
                        wifiDb.open();
                        
                        wifiDb.update(
                            pcPoint.getId(),
                            dialog.getPcName(),
                            (userType == WifiDb.USER_TYPE_NONE) ? -1 : userType,
                            connTime);
                        
                        wifiDb.close();
                        
                        updatePcPoint(pcPoint.getPcId());
                    }
                }
            }
            else if (which == DialogInterface.BUTTON1) // 应用
            {
                // Apply saves the edited name and user type, passing null as the connect time.
                wifiDb.open();
                wifiDb.update(pcPoint.getId(), dialog.getPcName(), userType, null);
                wifiDb.close();
                
                updatePcPoint(pcPoint.getPcId());
                
                // 如果当前该远端PC已经连接，而且用户类型为3，那么直接断开该远端PC的连接
                if (pcPoint.isConn() && userType == WifiDb.USER_TYPE_BLOCKED)
                {
                    Intent svrIntent = new Intent("android.intent.action.mobTimeStopServer");
                    svrIntent.putExtra(PcsLocalService.MT_PCS_CONN_TYPE, PcsLocalService.MT_PCS_CONN_WIFI_RESTART);
                    sendBroadcast(svrIntent);
                }
            }
            else if (which == DialogInterface.BUTTON3) // 删除
            {
                // A connected PC only triggers the stop broadcast; its row and list entry stay.
                // Only a PC that is not connected is deleted and removed at once.
                if (pcPoint.isConn())
                {
                    Intent svrIntent = new Intent("android.intent.action.mobTimeStopServer");
                    svrIntent.putExtra(PcsLocalService.MT_PCS_CONN_TYPE, PcsLocalService.MT_PCS_CONN_WIFI_RESTART);
                    sendBroadcast(svrIntent);
                }
                else
                {
                    wifiDb.open();
                    wifiDb.delete(pcPoint.getId());
                    wifiDb.close();
                    
                    updatePcPoint(pcPoint.getPcId());
                }
            }
        }
    }
    
    /**
     * Shows the pending connection request from the service, unless there is none, it is stale, or
     * the same request is already on screen.
     */
    private void reqWifiConn()
    {
        if (pcsService != null)
        {
            if (pcsService.hasWifiConnReq())
            {
                long reqTime = pcsService.getWifiConnReqTime();
                long nowTime = SystemClock.elapsedRealtime();
                
                // 如果当前时间距离请求发送的时间超过超时时间的话，那么就不显示对话框了
                if (nowTime - reqTime >= 15000L)
                {
                    return;
                }
                
                // 查询当前正在显示的WiFi客户端索引和即将显示的WiFi连接请求是否一致，
                // 如果是不一致的话，要退出原来的Dialog，显示新Dialog
                if (dialog != null)
                {
                    String pcId = pcsService.getWifiConnReqPcId();
                    
                    // The open dialog is kept only if it is a request dialog still awaiting
                    // confirmation for the same pcId; a detail dialog, an answered request or a
                    // different PC is dismissed and replaced.
                    if (!dialog.isConnReq()
                        || !dialog.waitUserConfirm()
                        || pcId == null
                        || !pcId.equals(dialog.getWifiPcPoint().getPcId()))
                    {
                        dialog.dismiss();
                    }
                    else
                    {
                        // 如果已经有一个内容相同WiFi连接请求的Dialog正在显示的话，
                        // 直接退出，不弹出新的窗口
                        return;
                    }
                }
                
                // Built from the service's pending request, with no user type and not connected,
                // so onClick treats it as an unclassified PC.
                WifiPcPoint pcPoint = new WifiPcPoint(
                    this,
                    pcsService.getWifiConnReqId(),
                    pcsService.getWifiConnReqPcId(),
                    pcsService.getWifiConnReqPcName(),
                    WifiDb.USER_TYPE_NONE,
                    null,
                    false);
                
                // Passing the service timer, reqTime and true marks this as a request dialog that
                // counts down from the request time.
                dialog = new WifiDialog(this, pcPoint, this, pcsService.getScheduledTimer(), reqTime, true);
                dialog.show();
            }
        }
    }
    
    /**
     * Makes one list entry match its database row, found by pcId. If a row exists, the entry is
     * refreshed or added; if the row is gone, the entry is removed. After a delete, for example,
     * the query finds no row and the entry disappears.
     */
    private void updatePcPoint(String pcId)
    {
        wifiDb.open();
        
        Cursor cur = wifiDb.query(pcId);
        
        if (cur == null)
        {
            wifiDb.close();
        }
        else
        {
            // 如果当前正在处理的连接点信息在Dialog上显示，则退出掉
            if (dialog != null && pcId.equals(dialog.getWifiPcPoint().getPcId()))
            {
                dialog.dismiss();
            }
            
            if (cur.moveToFirst())
            {
                int idColumn = cur.getColumnIndex("_id");
                int pcIdColumn = cur.getColumnIndex("pcId");
                int pcDescColumn = cur.getColumnIndex("pcDescription");
                int userTypeColumn = cur.getColumnIndex("userType");
                int dateColumn = cur.getColumnIndex("date");
                WifiPcPoint pcPoint;
                boolean isConn = false;
                
                // isConn comes from connPcId, so callers set or clear connPcId before calling; the
                // receivers null it first to redraw the old PC as disconnected.
                if (connPcId != null && connPcId.equals(pcId))
                {
                    isConn = true;
                }
                
                // The entry is looked up with pcId as its key; a miss means the PC is new to the
                // list.
                pcPoint = (WifiPcPoint) pcPoints.findPreference(pcId);
                
                if (pcPoint != null)
                {
                    pcPoint.update(cur.getString(pcDescColumn),
                        cur.getInt(userTypeColumn),
                        cur.getLong(dateColumn),
                        isConn);
                }
                else
                {
                    pcPoint = new WifiPcPoint(this,
                        cur.getString(idColumn),
                        cur.getString(pcIdColumn),
                        cur.getString(pcDescColumn),
                        cur.getInt(userTypeColumn),
                        cur.getLong(dateColumn),
                        isConn);
                    pcPoints.addPreference(pcPoint);
                }
            }
            else
            {
                WifiPcPoint pcPoint = (WifiPcPoint) pcPoints.findPreference(pcId);
                
                if (pcPoint != null)
                {
                    pcPoints.removePreference(pcPoint);
                }
            }
            
            cur.close();
            wifiDb.close();
        }
    }
    
    /**
     * Rebuilds the whole list from every database row, with each entry marked not connected.
     */
    private void loadPcPoints()
    {
        pcPoints.removeAll();
        wifiDb.open();
        
        Cursor cur = wifiDb.query();
        
        // With no cursor, the database is closed and the list stays empty after removeAll.
        if (cur == null)
        {
            wifiDb.close();
        }
        else
        {
            if (cur.moveToFirst())
            {
                int idColumn = cur.getColumnIndex("_id");
                int pcIdColumn = cur.getColumnIndex("pcId");
                int pcDescColumn = cur.getColumnIndex("pcDescription");
                int userTypeColumn = cur.getColumnIndex("userType");
                int dateColumn = cur.getColumnIndex("date");
                
                do
                {
                    WifiPcPoint pcPoint = new WifiPcPoint(this,
                        cur.getString(idColumn),
                        cur.getString(pcIdColumn),
                        cur.getString(pcDescColumn),
                        cur.getInt(userTypeColumn),
                        cur.getLong(dateColumn),
                        false);
                    pcPoints.addPreference(pcPoint);
                    
                } while (cur.moveToNext());
            }
            
            cur.close();
            wifiDb.close();
        }
    }
    
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is cast to PcsLocalService.PcsBinder, so this works only with that
            // service's binder.
            pcsService = ((PcsLocalService.PcsBinder) service).getService();
            
            connPcId = pcsService.getWifiConnPcId();
            
            // Marks the already-connected PC once binding completes, since loadPcPoints could not.
            if (connPcId != null && !connPcId.equals(""))
            {
                updatePcPoint(connPcId);
            }
            
            // Shows any request that arrived before the binding completed.
            reqWifiConn();
        }
        
        public void onServiceDisconnected(ComponentName className)
        {
            pcsService = null;
            
            // connPcId is cleared before the refresh so the last connected PC's entry is redrawn
            // as not connected.
            if (connPcId != null && !connPcId.equals(""))
            {
                String discPcId = connPcId;
                connPcId = null;
                updatePcPoint(discPcId);
            }
        }
    };
    
    /**
     * With the checkbox on, a connected Wi-Fi shows the match code and a disconnected one clears
     * it. Other states, such as connecting, leave it unchanged, and with the checkbox off nothing
     * changes.
     */
    private final BroadcastReceiver netStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            NetworkInfo.State states = connMng.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            
            if (action
                .equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) || action
                    .equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
            {
                if (checkBox.isChecked() && states == NetworkInfo.State.CONNECTED)
                {
                    matchCode.setSummary(R.string.wifiMatchCodeInfo);
                    matchCode.setText(info.getWifiMatchCode());
                }
                else if (checkBox.isChecked() && states == NetworkInfo.State.DISCONNECTED)
                {
                    matchCode.setSummary(R.string.wifiMatchCodeNoInfo);
                    matchCode.setText("");
                }
            }
            
        }
    };
    
    /**
     * Clears the old connected entry and then marks the new one. When the same PC stays connected,
     * it is redrawn twice and ends up marked connected.
     */
    private final BroadcastReceiver pcConnStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (action.equals(CONNECT_STATUS_CHANGED_ACTION))
            {
                if (pcsService != null)
                {
                    if (connPcId != null && !connPcId.equals(""))
                    {
                        String discPcId = connPcId;
                        connPcId = null;
                        updatePcPoint(discPcId);
                    }
                    
                    connPcId = pcsService.getWifiConnPcId();
                    
                    if (connPcId != null && !connPcId.equals(""))
                    {
                        updatePcPoint(connPcId);
                    }
                }
            }
        }
    };
    
    /**
     * The broadcast is not acted on directly; a message is posted so reqWifiConn runs later from
     * the handler's queue, and nothing is posted while the service is unbound.
     */
    private final BroadcastReceiver requestConnReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (action.equals(REQUEST_CONNECT_ACTION))
            {
                if (pcsService != null)
                {
                    Message msg = handler.obtainMessage();
                    msg.what = REQUEST_WIFI_CONNECT_MSG;
                    handler.sendMessage(msg);
                }
            }
        }
    };
    
    /**
     * Created as a field, so it runs on the looper of the thread that constructs the activity.
     */
    private final Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case REQUEST_WIFI_CONNECT_MSG:
                    reqWifiConn();
                    break;
                
                default:
                    break;
            }
            
            super.handleMessage(msg);
        }
    };
    
    /**
     * Starts or stops the Wi-Fi server when the user toggles the checkbox, and updates the
     * match-code display to match.
     */
    private class CheckBoxListen implements Preference.OnPreferenceChangeListener
    {
        public boolean onPreferenceChange(Preference preference, Object selection)
        {
            boolean enable = (Boolean) selection;
            NetworkInfo.State states = connMng.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            
            if (enable)
            {
                // Enabling starts the server only when Wi-Fi is connected; otherwise the summary
                // says the code is unavailable and the text is cleared.
                if (states == NetworkInfo.State.CONNECTED)
                {
                    Intent svrIntent = new Intent(preference.getContext(), PcsLocalService.class);
                    svrIntent.putExtra(PcsLocalService.MT_PCS_CONN_TYPE, PcsLocalService.MT_PCS_CONN_WIFI);
                    startService(svrIntent);
                    
                    matchCode.setSummary(R.string.wifiMatchCodeInfo);
                    matchCode.setText(info.getWifiMatchCode());
                }
                else
                {
                    matchCode.setSummary(R.string.wifiMatchCodeNoInfo);
                    matchCode.setText("");
                }
            }
            else if (!enable)
            {
                // Disabling sends the stop broadcast whatever the Wi-Fi state and clears the shown
                // code.
                Intent svrIntent = new Intent("android.intent.action.mobTimeStopServer");
                svrIntent.putExtra(PcsLocalService.MT_PCS_CONN_TYPE, PcsLocalService.MT_PCS_CONN_WIFI);
                sendBroadcast(svrIntent);
                
                matchCode.setSummary(R.string.wifiMatchCodeInfo);
                matchCode.setText("");
            }
            
            // Returning true accepts the change so the new value is persisted, which onCreate
            // reads on the next launch.
            return true;
        }
    }
}
