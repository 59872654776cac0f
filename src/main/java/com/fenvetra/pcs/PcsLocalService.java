/*
 * Runs an Android background service that brings up a native PC-connection server over cable,
 * Bluetooth or Wi-Fi and routes the server's work and events between threads. onStartCommand and a
 * stop broadcast run on the main thread: they set one start flag per link and post start, stop or
 * restart messages to a dedicated handler thread, where every init/start/stop/exit native call
 * runs. A second handler thread runs the native Wi-Fi broadcast. Callback methods such as
 * wifiConnInd and linkDiscInd post back to serviceHandler on the main thread, which owns the link
 * flags and the pending Wi-Fi connection record and stops the service once no link is active.
 * onDestroy blocks until the worker thread reports that all links are stopped.
 */
package com.fenvetra.pcs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PcsLocalService extends Service
{
    private final static String TAG = "MobTime";

    /**
     * Key of the start/stop intent extra and its values; WIFI_RESTART is only acted on by the
     * stop-server broadcast receiver, and ALL is what an intent without extras defaults to.
     */
    public final static String MT_PCS_CONN_TYPE = "connType";
    public final static int MT_PCS_CONN_ALL = 1;
    public final static int MT_PCS_CONN_CABLE = 2;
    public final static int MT_PCS_CONN_BLUETOOTH = 3;
    public final static int MT_PCS_CONN_WIFI = 4;
    public final static int MT_PCS_CONN_CABLE_OR_WIFI = 5;
    public final static int MT_PCS_CONN_WIFI_RESTART = 6;

    /**
     * Public "what" codes for messages other classes post to threadHandler (AlMsg and Bluetooth
     * are given that handler in onCreate); they must stay distinct from the other codes
     * ThreadHandler switches on (1 to 9).
     */
    public final static int MT_BLUETOOTH_MSG = 8;
    public final static int MT_SMS_SENT_RESULT_MSG = 6;
    public final static int MT_SMS_RECEIVED_NEW_MSG = 7;
    
    /**
     * Type keys passed to setJavaObj when the PIM and system helper objects are handed to the
     * native layer after init.
     */
    public final static int PIM_PB_ME = 1;
    public final static int PIM_PB_SIM = 2;
    public final static int PIM_CALENDAR = 3;
    public final static int PIM_SMS = 4;
    public final static int MSG = 5;
    public final static int MMS = 6;
    public final static int SYS_INFO = 7;
    public final static int FILE_SYS = 8;
    public final static int APP_MNG = 9;
    private final static int MT_ALAP_EVENT_MSG = 4;
    private final static int MT_ALAP_TIME_MSG = 5;

    /**
     * Negative results sent as the arg1 of MT_WIFI_CONN_RSP_MSG; 0 means the Wi-Fi connection is
     * accepted.
     */
    public final static int E_SYS_ERR = -1;
    public final static int E_TIMEOUT = -2;
    public final static int E_REJECT = -3;

    /**
     * Codes for ThreadHandler; the MT_PCSSVR_* codes below reuse the same numbers but go only to
     * serviceHandler, and MT_WIFI_START_BROADCAST_MSG only to WifiThreadHandler, so each set only
     * has to be unique within its own handler.
     */
    private final static int MT_APP_START_MSG = 1;
    private final static int MT_APP_RESTART_MSG = 2;
    private final static int MT_APP_STOP_MSG = 3;

    private final static int MT_PCSSVR_STARTFAIL_MSG = 1;
    private final static int MT_PCSSVR_STOP_MSG = 2;
    private final static int MT_PCSSVR_WIFI_CONN_MSG = 3;
    private final static int MT_PCSSVR_WIFI_DISC_MSG = 4;
    private final static int MT_PCSSVR_WIFI_CONN_TIMEOUT_MSG = 5;

    private final static int MT_WIFI_START_BROADCAST_MSG = 1;

    private final static int MT_WIFI_CONN_RSP_MSG = 9;

    public final static int NOTIFICATION_ID = 1;

    private PowerManager powerMng = null;
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager wifiMng = null;
    WifiManager.WifiLock wifiLock = null;
    WifiManager.MulticastLock wifiMultLock = null;

    /**
     * onDestroy waits on exitLock until the worker thread sets serverStop after tearing down all
     * links; volatile because the two run on different threads.
     */
    private final Object exitLock = new Object();
    private volatile boolean serverStop;

    /**
     * One flag per link, read and written on the main thread; a flag is set before the start
     * message is posted and cleared only when serviceHandler sees a stop or start-failure message,
     * so a repeated start request for a running link is ignored.
     */
    private boolean cableStart;
    private boolean btStart;
    private boolean wifiStart;

    private final IBinder binder = new PcsBinder();
    /**
     * The current or pending Wi-Fi peer; null means no peer, waitConfirm true means the user still
     * has to accept it.
     */
    private WifiConnInfo wifiConnInfo = null;
    /**
     * Pending 17-second confirmation timeout for a Wi-Fi request; cancelled when the user answers
     * or the link disconnects.
     */
    private ScheduledFuture<?> wifiConnFuture;
    private ScheduledFuture<?> apeFuture;
    /**
     * Single-thread scheduler shared by the Wi-Fi timeout and the native one-shot timer; it is
     * also handed out through getScheduledTimer.
     */
    private ScheduledThreadPoolExecutor timer;
    private volatile Looper threadLooper;
    private volatile ThreadHandler threadHandler;
    private volatile Looper wifiThreadLooper;
    private volatile WifiThreadHandler wifiThreadHandler;

    private AlInfo info;
    private AlFs fs;
    private WifiDb wifiDb;
    private AlPbSim pbSim;
    private AlPbMe2 pb;
    private AlCalPim cal;
    private AlSmsPim sms;
    private AlMsg smsMsg;
    private AlMms mms;
    private AppMng appMng;
    private Bluetooth bluetooth;

    /**
     * Returned from onBind so that clients in the same process can call this service directly.
     */
    public class PcsBinder extends Binder
    {
       PcsLocalService getService()
       {
          return PcsLocalService.this;
       }
    }

    /**
     * Snapshot of a PC asking to connect over Wi-Fi; id and pcName are filled from WifiDb when the
     * PC is known, and realTime is the elapsedRealtime at the moment of the request.
     */
    private final class WifiConnInfo
    {
        public String id;
        public String pcId;
        public String pcName;
        public long realTime;
        public boolean waitConfirm;
    }

    /**
     * Runs on the "MobTimePcsLocalService" thread, so every native server call is serialized there
     * and never blocks the main thread.
     */
    private final class ThreadHandler extends Handler
    {
        public ThreadHandler(Looper looper)
        {
            super(looper);
        }

        public void handleMessage(Message msg)
        {
            int pcsRet;

            switch(msg.what)
            {
                case MT_APP_START_MSG:
                    // Only the three single-link types start a server; ALL and the combined or
                    // restart types are ignored here.
                    if((msg.arg1 == MT_PCS_CONN_CABLE) || (msg.arg1 == MT_PCS_CONN_BLUETOOTH) || (msg.arg1 == MT_PCS_CONN_WIFI))
                    {
                        // On success the helper objects are registered with the native layer
                        // before start, so the server can use them as soon as it runs.
                        pcsRet = init();

                        if(pcsRet >= 0)
                        {
                            setJavaObj(PIM_PB_ME, pb);
                            // The SIM phonebook is registered only when the SIM reports it
                            // available; otherwise no PIM_PB_SIM object is set.
                            if(pbSim.isAvailable())
                            {
                                setJavaObj(PIM_PB_SIM, pbSim);
                            }
                            setJavaObj(PIM_CALENDAR, cal);
                            setJavaObj(PIM_SMS, sms);
                            setJavaObj(MSG, smsMsg);
                            setJavaObj(MMS, mms);
                            setJavaObj(SYS_INFO, info);
                            setJavaObj(FILE_SYS, fs);
                            setJavaObj(APP_MNG, appMng);

                            // The Bluetooth helper is passed only for a Bluetooth link; cable and
                            // Wi-Fi get null.
                            pcsRet = start(msg.arg1, msg.arg1 == MT_PCS_CONN_BLUETOOTH ? bluetooth : null);

                            // A failed start is followed by exit, which undoes the init that
                            // succeeded; if init itself fails, exit is not called.
                            if(pcsRet < 0)
                            {
                                exit(); 
                            }
                        }

                        // Any failure, of init or of start, is reported to the main thread so the
                        // link's start flag is cleared and the service can stop itself.
                        if(pcsRet < 0)
                        {
                            Message svrMsg = serviceHandler.obtainMessage();
                            svrMsg.what = MT_PCSSVR_STARTFAIL_MSG;
                            svrMsg.arg1 = msg.arg1;
                            serviceHandler.sendMessage(svrMsg);
                        }
                    }
                    break;
                case MT_APP_RESTART_MSG:
                    if((msg.arg1 == MT_PCS_CONN_CABLE) || (msg.arg1 == MT_PCS_CONN_BLUETOOTH) || (msg.arg1 == MT_PCS_CONN_WIFI))
                    {
                        // A restart tears the link down with stop and exit first, then repeats the
                        // full start sequence with the same failure reporting.
                        stop(msg.arg1);
                        exit();

                        pcsRet = init();

                        if(pcsRet >= 0)
                        {
                            setJavaObj(PIM_PB_ME, pb);
                            if(pbSim.isAvailable())
                            {
                                setJavaObj(PIM_PB_SIM, pbSim);
                            }
                            setJavaObj(PIM_CALENDAR, cal);
                            setJavaObj(PIM_SMS, sms);
                            setJavaObj(MSG, smsMsg);
                            setJavaObj(MMS, mms);
                            setJavaObj(SYS_INFO, info);
                            setJavaObj(FILE_SYS, fs);
                            setJavaObj(APP_MNG, appMng);

                            pcsRet = start(msg.arg1, msg.arg1 == MT_PCS_CONN_BLUETOOTH ? bluetooth : null);

                            if(pcsRet < 0)
                            {
                                exit();
                            }
                        }

                        if(pcsRet < 0)
                        {
                            Message svrMsg = serviceHandler.obtainMessage();
                            svrMsg.what = MT_PCSSVR_STARTFAIL_MSG;
                            svrMsg.arg1 = msg.arg1;
                            serviceHandler.sendMessage(svrMsg);
                        }
                    }
                    break;
                case MT_APP_STOP_MSG:
                    if((msg.arg1 == MT_PCS_CONN_CABLE) || (msg.arg1 == MT_PCS_CONN_BLUETOOTH) || (msg.arg1 == MT_PCS_CONN_WIFI))
                    {
                        // After the native stop, the main thread is told so it can clear the flag,
                        // release Wi-Fi locks and maybe stop the service.
                        stop(msg.arg1);
                        exit();

                        Message svrMsg = serviceHandler.obtainMessage();
                        svrMsg.what = MT_PCSSVR_STOP_MSG;
                        svrMsg.arg1 = msg.arg1;
                        serviceHandler.sendMessage(svrMsg);
                    }
                    else if(msg.arg1 == MT_PCS_CONN_ALL)
                    {
                        // Stopping ALL is only sent from onDestroy, which is blocked waiting on
                        // exitLock; holding the lock here makes the serverStop write and notifyAll
                        // visible to that wait.
                        synchronized(exitLock)
                        {
                            stop(MT_PCS_CONN_CABLE);
                            stop(MT_PCS_CONN_BLUETOOTH);
                            stop(MT_PCS_CONN_WIFI);
                            exit();
                            exit();
                            exit();
                            
                            // No stop message goes to serviceHandler in this branch, because its
                            // main thread is the one blocked in onDestroy.
                            serverStop = true;
                            exitLock.notifyAll();
                        }
                    }
                    break;
                case MT_ALAP_EVENT_MSG:
                    // The message id travels boxed in obj because arg1 and arg2 already carry r1
                    // and r2.
                    onAlApeEvent(((Integer)(msg.obj)).intValue(), msg.arg1, msg.arg2);
                    break;
                case MT_ALAP_TIME_MSG:
                    onAlApeTime();
                    break;
                case MT_SMS_SENT_RESULT_MSG:
                    // obj carries a Long whose value is passed to onSendResult with arg1 and arg2.
                    smsMsg.onSendResult(msg.arg1, msg.arg2, ((Long)(msg.obj)).longValue());
                    break;
                case MT_SMS_RECEIVED_NEW_MSG:
                    smsMsg.onNewMsg((SmsMessage[])msg.obj);
                    break;
                case MT_BLUETOOTH_MSG:
                    bluetooth.onMsg(msg.arg1, msg.arg2, msg.obj);
                    break;
                // Delivers the accept or reject result for a Wi-Fi connection to the native layer
                // from this thread, whichever thread decided it.
                case MT_WIFI_CONN_RSP_MSG:
                    setWifiConnRsp(msg.arg1);
                    break;
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Created with the no-argument Handler constructor during construction, so it is bound to the
     * main looper on which the service is created and all link-flag changes happen there.
     */
    private final Handler serviceHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case MT_PCSSVR_STARTFAIL_MSG:
                case MT_PCSSVR_STOP_MSG:
                    if(msg.arg1 == MT_PCS_CONN_CABLE)
                    {
                        cableStart = false;
                    }
                    else if(msg.arg1 == MT_PCS_CONN_BLUETOOTH)
                    {
                        btStart = false;
                    }
                    else if(msg.arg1 == MT_PCS_CONN_WIFI)
                    {
                        // Stopping Wi-Fi also drops any peer or pending request and releases the
                        // three locks taken in onStartCommand; each field is nulled so onDestroy
                        // does not release it a second time.
                        wifiStart = false;
                        onWifiDisc();

                        if(wifiMultLock != null)
                        {
                            wifiMultLock.release();
                            wifiMultLock = null;
                        }

                        if(wifiLock != null)
                        {
                            wifiLock.release();
                            wifiLock = null;
                        }

                        if(wakeLock != null)
                        {
                            wakeLock.release();
                            wakeLock = null;
                        }
                    }
                    else if(msg.arg1 == MT_PCS_CONN_ALL)
                    {
                        cableStart = false;
                        btStart = false;
                        wifiStart = false;
                    }

                    // The service stops itself only when no link is still running; for example,
                    // stopping cable while Bluetooth is up leaves the service alive.
                    if(!cableStart && !btStart && !wifiStart)
                    {
                        stopSelf();
                    }
                    break;
                case MT_PCSSVR_WIFI_CONN_MSG:
                {
                    // A connection request while Wi-Fi is not started is rejected at once without
                    // touching the database.
                    if(!wifiStart)
                    {
                        Message svrMsg = threadHandler.obtainMessage();
                        svrMsg.what = MT_WIFI_CONN_RSP_MSG;
                        svrMsg.arg1 = E_REJECT;
                        threadHandler.sendMessage(svrMsg);
                    }
                    else
                    {
                        // The new request replaces any previous record and starts as waiting for
                        // confirmation with no database id.
                        wifiConnInfo = (WifiConnInfo)msg.obj;
                        wifiConnInfo.id = null;
                        wifiConnInfo.waitConfirm = true;

                        wifiDb.open();

                        // Looks the PC up by pcId; when no row is found, id stays null and pcName
                        // keeps the value given in wifiConnInd.
                        Cursor cur = wifiDb.query(wifiConnInfo.pcId);

                        if((cur != null) && cur.moveToFirst())
                        {
                            // A known PC takes its stored id and description, overriding the name
                            // from the request.
                            wifiConnInfo.id = cur.getString(cur.getColumnIndex("_id"));
                            int userType = cur.getInt(cur.getColumnIndex("userType"));
                            wifiConnInfo.pcName = cur.getString(cur.getColumnIndex("pcDescription"));
                            if(cur != null)
                            {
                                cur.close();
                                cur = null;
                            }

                            // A PC of type USER_TYPE_CREDIR is accepted without asking: its record
                            // is updated with the current time, a status broadcast and
                            // notification are sent, and result 0 goes to the native layer.
                            if(userType == WifiDb.USER_TYPE_CREDIR)
                            {
                                wifiConnInfo.waitConfirm = false;
                                wifiDb.update(wifiConnInfo.id, null, -1, System.currentTimeMillis());
                                sendBroadcast(new Intent("mtpcs.intent.action.CONNECT_STATUS_CHANGED"));
                                statusBarNotifications(PcsLocalService.this, wifiConnInfo.pcName
                                                                                 + getString(R.string.wifiConnNotification));

                                Message svrMsg = threadHandler.obtainMessage();
                                svrMsg.what = MT_WIFI_CONN_RSP_MSG;
                                svrMsg.arg1 = 0;
                                threadHandler.sendMessage(svrMsg);
                            }
                            else if(userType == WifiDb.USER_TYPE_BLOCKED)
                            {
                                // A blocked PC is rejected and forgotten; the break leaves the
                                // whole case, so the database is closed here rather than below.
                                Message svrMsg = threadHandler.obtainMessage();
                                svrMsg.what = MT_WIFI_CONN_RSP_MSG;
                                svrMsg.arg1 = E_REJECT;
                                threadHandler.sendMessage(svrMsg);
                                wifiDb.close();
                                wifiConnInfo = null;
                                break;
                            }
                        }

    	                // cur is non-null here only when the query returned an empty cursor,
    	                // because a matched cursor was already closed and set to null above.
    	                if (null != cur){
    	                    cur.close(); 
    	                }
                        wifiDb.close();

                        // An unknown PC, or a known one of any other user type, still waits: the
                        // UI is asked to confirm, and if nobody answers within 17000 ms the
                        // timeout message below rejects it.
                        if(wifiConnInfo.waitConfirm)
                        {
                            sendBroadcast(new Intent("mtpcs.intent.action.REQUEST_WIFI_CONNECT"));
                            statusBarNotifications(PcsLocalService.this, wifiConnInfo.pcName
                                                                             + getString(R.string.wifiConnReqNotification));

                            wifiConnFuture = timer.schedule(new Runnable()
                                                            {
                                                                public void run()
                                                                {
                                                                    Message msg = serviceHandler.obtainMessage();
                                                                    msg.what = MT_PCSSVR_WIFI_CONN_TIMEOUT_MSG;
                                                                    serviceHandler.sendMessage(msg);
                                                                }
                                                            }
                                                            , 17000L, TimeUnit.MILLISECONDS);
                        }
                    }
                    break;
                }
                case MT_PCSSVR_WIFI_DISC_MSG:
                    onWifiDisc();
                    break;
                case MT_PCSSVR_WIFI_CONN_TIMEOUT_MSG:
                    // The timeout acts only if the request is still waiting; after
                    // setWifiConnReqRes or a disconnect it does nothing.
                    if((wifiConnInfo != null) && wifiConnInfo.waitConfirm)
                    {
                        Message svrMsg = threadHandler.obtainMessage();
                        svrMsg.what = MT_WIFI_CONN_RSP_MSG;
                        svrMsg.arg1 = E_TIMEOUT;
                        threadHandler.sendMessage(svrMsg);
                        wifiConnInfo = null;
                    }
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Runs on the separate "MobTimePcsWifiService" thread, so the native Wi-Fi broadcast does not
     * hold up the server thread.
     */
    private final class WifiThreadHandler extends Handler
    {
        public WifiThreadHandler(Looper looper)
        {
            super(looper);
        }

        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case MT_WIFI_START_BROADCAST_MSG:
                    startWifiBdcst(info);
                    break;
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Registered in onCreate on the main thread; it turns a stop intent into messages for the
     * server thread, without clearing the start flags itself.
     */
    private final BroadcastReceiver stopServerReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Bundle bl = intent.getExtras();
            // ALL is the default only when there are no extras; a bundle without the key yields 0.
            // Neither value matches any branch below, so nothing is stopped.
            int connType = MT_PCS_CONN_ALL;

            if(action.equals("android.intent.action.mobTimeStopServer"))
            {
                if(bl != null)
                {
                    connType = bl.getInt(MT_PCS_CONN_TYPE);
                }

                // A cable or Bluetooth stop is sent only if that link was started, so a duplicate
                // stop intent is ignored.
                if(((connType == MT_PCS_CONN_CABLE) && cableStart)
                   || ((connType == MT_PCS_CONN_BLUETOOTH) && btStart))
                {
                    Message msg = threadHandler.obtainMessage();
                    msg.what = MT_APP_STOP_MSG;
                    msg.arg1 = connType;
                    threadHandler.sendMessage(msg);
                }
                else if((connType == MT_PCS_CONN_WIFI) && wifiStart)
                {
                    // When a Wi-Fi peer is present and cable is running, the cable link is stopped
                    // too before Wi-Fi is stopped.
                    if((wifiConnInfo != null) && cableStart)
                    {
                        Message msg = threadHandler.obtainMessage();
                        msg.what = MT_APP_STOP_MSG;
                        msg.arg1 = MT_PCS_CONN_CABLE;
                        threadHandler.sendMessage(msg);
                    }

                    Message msg = threadHandler.obtainMessage();
                    msg.what = MT_APP_STOP_MSG;
                    msg.arg1 = connType;
                    threadHandler.sendMessage(msg);
                }
                else if((connType == MT_PCS_CONN_WIFI_RESTART) && wifiStart)
                {
                    // The restart path stops cable in the same way, then restarts the Wi-Fi server
                    // and drops the current peer, but leaves the broadcast and locks in place.
                    if((wifiConnInfo != null) && cableStart)
                    {
                        Message msg = threadHandler.obtainMessage();
                        msg.what = MT_APP_STOP_MSG;
                        msg.arg1 = MT_PCS_CONN_CABLE;
                        threadHandler.sendMessage(msg);
                    }

                    Message msg = threadHandler.obtainMessage();
                    msg.what = MT_APP_RESTART_MSG;
                    msg.arg1 = MT_PCS_CONN_WIFI;
                    threadHandler.sendMessage(msg);
                    onWifiDisc();
                }

                // wifiStart is still true here because it is cleared only later on the main
                // thread, so the Wi-Fi broadcast is stopped for a plain Wi-Fi stop but not for a
                // restart.
                if((connType == MT_PCS_CONN_WIFI) && wifiStart)
                {
                    stopWifiBdcst(info);
                }
            }
        }
    };

    /**
     * Entry points of the native server from the MTPCS library; all except stopWifiBdcst in
     * onDestroy and the receiver are called only from the two worker threads.
     */
    public native void exit();
    public native int init();
    public native int setJavaObj(int type, Object obj);
    public native int start(int type, Bluetooth btObj);
    public native void stop(int type);
    public native void onAlApeEvent(int msgId, int r1, int r2);
    public native void onAlApeTime();
    public native void setWifiConnRsp(int res);
    public native int startWifiBdcst(AlInfo sysInfo);
    public native void stopWifiBdcst(AlInfo sysInfo);

    /**
     * Loads the native library when the class is loaded, before any native method above can be
     * called.
     */
    static
    {
        System.loadLibrary("MTPCS");
    }

    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    public String getWifiConnPcId()
    {
        // Returns the PC id only for an accepted connection; while a request is pending or absent
        // it returns null.
        return (wifiConnInfo != null) && !wifiConnInfo.waitConfirm ? wifiConnInfo.pcId : null;
    }

    public ScheduledThreadPoolExecutor getScheduledTimer()
    {
        return timer;
    }

    public boolean hasWifiConnReq()
    {
        // The getters below describe only a request that is still pending and return null or -1
        // otherwise.
        return wifiConnInfo != null ? wifiConnInfo.waitConfirm : false;
    }

    public String getWifiConnReqId()
    {
        return (wifiConnInfo != null) && wifiConnInfo.waitConfirm ? wifiConnInfo.id : null;
    }

    public String getWifiConnReqPcId()
    {
        return (wifiConnInfo != null) && wifiConnInfo.waitConfirm ? wifiConnInfo.pcId : null;
    }

    public String getWifiConnReqPcName()
    {
        return (wifiConnInfo != null) && wifiConnInfo.waitConfirm ? wifiConnInfo.pcName : null;
    }

    public long getWifiConnReqTime()
    {
        return (wifiConnInfo != null) && wifiConnInfo.waitConfirm ? wifiConnInfo.realTime : -1;
    }

    /**
     * Records the user's answer to a pending request: it cancels the timeout, marks the request
     * answered and posts the result to the server thread. It returns 0 when a request was pending
     * and -1 when there was none.
     */
    public int setWifiConnReqRes(int res)
    {
        if((wifiConnInfo != null) && wifiConnInfo.waitConfirm)
        {
            if(wifiConnFuture != null)
            {
                wifiConnFuture.cancel(false);
                wifiConnFuture = null;
            }

            wifiConnInfo.waitConfirm = false;
            Message msg = threadHandler.obtainMessage();
            msg.what = MT_WIFI_CONN_RSP_MSG;
            msg.arg1 = res;
            threadHandler.sendMessage(msg);
            
            // A rejection discards the record; an acceptance keeps it with waitConfirm false, so
            // getWifiConnPcId then reports the connected PC.
            if(res < 0)
            {
                wifiConnInfo = null;
            }

            return 0;
        }

        return -1;
    }

    /**
     * Clears the Wi-Fi peer, announces the status change and cancels a pending timeout; it does
     * nothing when there is no peer, so repeated calls are harmless.
     */
    private void onWifiDisc()
    {
        if(wifiConnInfo != null)
        {
            wifiConnInfo = null;
            sendBroadcast(new Intent("mtpcs.intent.action.CONNECT_STATUS_CHANGED"));

            if(wifiConnFuture != null)
            {
                wifiConnFuture.cancel(false);
                wifiConnFuture = null;
            }
        }
    }

    /**
     * Every call reuses NOTIFICATION_ID, so a new message replaces the previous one instead of
     * stacking.
     */
    public static void statusBarNotifications(Context context, String text)
    {
        NotificationManager notifiMng = (NotificationManager)(context.getSystemService(NOTIFICATION_SERVICE));

        Notification notification = new Notification(R.drawable.icon, text, System.currentTimeMillis());

        // Tapping the notification opens WifiSetting; CLEAR_TOP and SINGLE_TOP reuse an existing
        // instance, and NEW_TASK is required because the context may not be an activity.
        Intent wifiSetIntent = new Intent(context, WifiSetting.class);
        wifiSetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent wifiSetPendIntent = PendingIntent.getActivity(context, 0, wifiSetIntent, 0);

        // Plays the default sound and removes the notification once it is tapped.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(context, context.getString(R.string.app_name), text, wifiSetPendIntent);

        notifiMng.notify(NOTIFICATION_ID, notification);
    }

    public void onCreate()
    {
        super.onCreate();
        
        // Both worker threads and their handlers are created first, because AlMsg and Bluetooth
        // are constructed with threadHandler just below.
        HandlerThread thread = new HandlerThread("MobTimePcsLocalService");
        thread.start();
        threadLooper = thread.getLooper();
        threadHandler = new ThreadHandler(threadLooper);

        HandlerThread wifiThread = new HandlerThread("MobTimePcsWifiService");
        wifiThread.start();
        wifiThreadLooper = wifiThread.getLooper();
        wifiThreadHandler = new WifiThreadHandler(wifiThreadLooper);

        // The device phonebook gets its filter from the SIM phonebook object, so pbSim must exist
        // before pb.
        pbSim = new AlPbSim(getContentResolver());
        pb = new AlPbMe2(getContentResolver(), pbSim.getPbMeFilter());
        cal = new AlCalPim(getContentResolver());
        sms = new AlSmsPim(getContentResolver());
        smsMsg = new AlMsg(this, threadHandler);
        mms = new AlMms(this);
        info = new AlInfo(this);
        fs = new AlFs();
        appMng = new AppMng(this);
        bluetooth = new Bluetooth(threadHandler);
        wifiDb = new WifiDb(this);
        info.open();
        timer = new ScheduledThreadPoolExecutor(1);

        cableStart = false;
        btStart = false;
        wifiStart = false;

        powerMng = (PowerManager)getSystemService(POWER_SERVICE);
        wifiMng = (WifiManager)getSystemService(WIFI_SERVICE);

        // The stop receiver is registered last, once threadHandler and the flags it reads are
        // ready.
        registerReceiver(stopServerReceiver, new IntentFilter("android.intent.action.mobTimeStopServer"));
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // An intent without extras means ALL, which matches none of the branches below, so only a
        // single link type starts anything.
        Bundle bl = intent.getExtras();
        int connType = MT_PCS_CONN_ALL;

        if(bl != null)
        {
            connType = bl.getInt(MT_PCS_CONN_TYPE);
        }

        // Each call starts at most one link, and only if that link is not already running.
        if((connType == MT_PCS_CONN_CABLE) && !cableStart)
        {
            cableStart = true;

            Message msg = threadHandler.obtainMessage();
            msg.what = MT_APP_START_MSG;
            msg.arg1 = connType;
            threadHandler.sendMessage(msg);
        }
        else if((connType == MT_PCS_CONN_WIFI) && !wifiStart)
        {
            wifiStart = true;
   
            try
            {
                // Sets the Wi-Fi sleep policy to never so the radio stays up with the screen off;
                // a failure to write the setting is only logged, and startup goes on.
                int state = Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);

                if(state != Settings.System.WIFI_SLEEP_POLICY_NEVER)
                {
                    Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
                }
            }
            catch(Exception e)
            {
                Log.e(TAG, "exception while set wifi sleep policy!", e);
            }

            // Wake, Wi-Fi and multicast locks keep the CPU and radio alive and let multicast
            // packets in while the Wi-Fi server runs; they are released when Wi-Fi stops or fails
            // and in onDestroy.
            wakeLock = powerMng.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();
            wifiLock = wifiMng.createWifiLock(TAG);
            wifiLock.acquire();
            wifiMultLock = wifiMng.createMulticastLock(TAG);
            wifiMultLock.acquire();

            // The broadcast starts on its own thread, independent of whether the server start on
            // threadHandler succeeds.
            Message wifiMsg = wifiThreadHandler.obtainMessage();
            wifiMsg.what = MT_WIFI_START_BROADCAST_MSG;
            wifiThreadHandler.sendMessage(wifiMsg);

            Message msg = threadHandler.obtainMessage();
            msg.what = MT_APP_START_MSG;
            msg.arg1 = connType;
            threadHandler.sendMessage(msg);
        }
        else if((connType == MT_PCS_CONN_BLUETOOTH) && !btStart)
        {
            btStart = true;

            Message msg = threadHandler.obtainMessage();
            msg.what = MT_APP_START_MSG;
            msg.arg1 = connType;
            threadHandler.sendMessage(msg);
        }

        // The system redelivers the last start intent if it restarts the service after killing it.
        return START_REDELIVER_INTENT;
    }

    public void onDestroy()
    {
        super.onDestroy();
        
        // Teardown waits only if some link is running; otherwise there is nothing for the server
        // thread to stop.
        if(cableStart || btStart || wifiStart)
        {
            if(wifiStart)
            {
                stopWifiBdcst(info);
                onWifiDisc();
            }

            // serverStop is reset before the ALL stop is posted, so the wait below cannot end
            // early on a value left over from an earlier teardown.
            serverStop = false;
            Message msg = threadHandler.obtainMessage();
            msg.what = MT_APP_STOP_MSG;
            msg.arg1 = MT_PCS_CONN_ALL;
            threadHandler.sendMessage(msg);

            // Blocks the main thread until the server thread has stopped and exited every link; an
            // interrupt is swallowed and the loop rechecks the flag.
            synchronized (exitLock) 
            {
                while(!serverStop) 
                {
                    try 
                    {
                        exitLock.wait();
                    } 
                    catch (Exception e) 
                    {
                    }
                }
            }

            cableStart = false;
            btStart = false;
            wifiStart = false;
        }

        unregisterReceiver(stopServerReceiver);

        // The loopers are quit only after that wait, so no native call is still running; messages
        // still queued are dropped, and shutdownNow cancels pending timers.
        threadLooper.quit();
        wifiThreadLooper.quit();
        timer.shutdownNow();

        cal.close();
        cal = null;
        sms.close();
        sms = null;
        smsMsg.close();
        smsMsg = null;
        mms.close();
        mms = null;
        info.close();
        info = null;

        // Releases whatever Wi-Fi locks were not already released by a Wi-Fi stop message.
        if(wifiMultLock != null)
        {
            wifiMultLock.release();
            wifiMultLock = null;
        }

        if(wifiLock != null)
        {
            wifiLock.release();
            wifiLock = null;
        }

        if(wakeLock != null)
        {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Posts the request to the main thread instead of handling it here, so wifiConnInfo and the
     * flags are only changed there; it always returns 0.
     */
    public int wifiConnInd(String pcName, String pcId)
    {
        WifiConnInfo pcInfo = new WifiConnInfo();
        pcInfo.pcName = pcName;
        pcInfo.pcId = pcId;
        pcInfo.realTime = SystemClock.elapsedRealtime();

        Message msg = serviceHandler.obtainMessage();
        msg.what = MT_PCSSVR_WIFI_CONN_MSG;
        msg.obj = pcInfo;
        serviceHandler.sendMessage(msg);

        return 0;
    }

    public int linkConnInd(int linkType, String ver, String ieIntf, String ieSupport)
    {
        return 0;
    }

    /**
     * Only linkType 5 is forwarded, as a Wi-Fi disconnect; other types are ignored. It always
     * returns 0.
     */
    public int linkDiscInd(int linkType, int reason, String reserve1, String reserve2)
    {
        if(linkType == 5)
        {
            Message msg = serviceHandler.obtainMessage();
            msg.what = MT_PCSSVR_WIFI_DISC_MSG;
            serviceHandler.sendMessage(msg);
        }

        return 0;
    }

    /**
     * The sync begin and end indications are acknowledged with 0 and take no action.
     */
    public int syncBegInd(String pimType)
    {
        return 0;
    }

    public int syncEndInd(String pimType)
    {
        return 0;
    }

    /**
     * Queues the event for onAlApeEvent on the server thread.
     */
    public void notifyEvent(int msgId, int r1, int r2)
    {
        Message msg = threadHandler.obtainMessage();
        msg.what = MT_ALAP_EVENT_MSG;
        msg.arg1 = r1;
        msg.arg2 = r2;
        msg.obj = new Integer(msgId);
        threadHandler.sendMessage(msg);
    }

    /**
     * One-shot timer: any earlier pending run is cancelled first, so only the latest request
     * fires, and it posts MT_ALAP_TIME_MSG after mSeconds milliseconds.
     */
    public void startTimer(long mSeconds)
    {
        Runnable apTime = new Runnable()
                              {
                                  public void run()
                                  {
                                      Message msg = threadHandler.obtainMessage();
                                      msg.what = MT_ALAP_TIME_MSG;
                                      threadHandler.sendMessage(msg);
                                  }
                              };

        if(apeFuture != null)
        {
            apeFuture.cancel(false);
        }

        apeFuture = timer.schedule(apTime, mSeconds, TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels the pending run if it has not fired yet; the future is kept, and cancelling it again
     * later does nothing.
     */
    public void stopTimer()
    {
        if(apeFuture != null)
        {
            apeFuture.cancel(false);
        }
    }
}
