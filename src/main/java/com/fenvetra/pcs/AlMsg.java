package com.fenvetra.pcs;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.ArrayList;

/** for android messaging interface: new incoming SMS and the results of the SMS it sends **/
public class AlMsg {
    private static final String TAG = "MobTime";

    private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
    private static final String SMS_SENT_ACTION = "com.fenvetra.pcs.SMS_SENT";

    private Context context;
    private Handler handler;
    /** Each sent PendingIntent has a request code of its own, so no send replaces another's id. */
    private int sentRequestCode;

    /** Both kinds of broadcast are posted to the service thread's handler. */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context con, Intent intent) {
            Message msg = handler.obtainMessage();

            if (SMS_RECEIVED_ACTION.equals(intent.getAction())) {
                Bundle bl = intent.getExtras();
                Object[] pdus = bl != null ? (Object[]) bl.get("pdus") : null;
                if (pdus == null) {
                    return;
                }
                SmsMessage[] msgs = new SmsMessage[pdus.length];
                for (int i = 0; i < pdus.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i], intent.getStringExtra("format"));
                }
                msg.what = PcsLocalService.MT_SMS_RECEIVED_NEW_MSG;
                msg.obj = msgs;
            } else {
                msg.what = PcsLocalService.MT_SMS_SENT_RESULT_MSG;
                msg.arg1 = getResultCode();
                msg.arg2 = intent.getIntExtra("part", 0);
                msg.obj = Long.valueOf(intent.getLongExtra("id", -1));
            }
            handler.sendMessage(msg);
        }
    };

    public AlMsg(Context con, Handler threadHandler) {
        context = con;
        handler = threadHandler;

        IntentFilter filter = new IntentFilter(SMS_RECEIVED_ACTION);
        filter.addAction(SMS_SENT_ACTION);
        context.registerReceiver(receiver, filter);
    }

    public void close() {
        if (context != null) {
            context.unregisterReceiver(receiver);
            context = null;
        }
    }

    /**
     * Sends body to address, split into parts as needed; each part's result comes back through
     * onSendResult with this id. Returns 0 once the SMS is handed to SmsManager, -1 on failure.
     */
    public int send(long id, String address, String body) {
        try {
            SmsManager smsMng = SmsManager.getDefault();
            ArrayList<String> parts = smsMng.divideMessage(body);
            ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();

            for (int i = 0; i < parts.size(); i++) {
                Intent sent = new Intent(SMS_SENT_ACTION);
                sent.putExtra("id", id);
                sent.putExtra("part", i);
                sentIntents.add(PendingIntent.getBroadcast(context, sentRequestCode++, sent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            smsMng.sendMultipartTextMessage(address, null, parts, sentIntents, null);
        } catch (Exception e) {
            Log.e(TAG, "exception while AlMsg send!", e);
            return -1;
        }
        return 0;
    }

    /** The parts of one incoming SMS reach the engine as one message. */
    public void onNewMsg(SmsMessage[] msgs) {
        if (msgs == null || msgs.length == 0 || msgs[0] == null) {
            return;
        }
        StringBuilder body = new StringBuilder();
        for (SmsMessage m : msgs) {
            body.append(m.getMessageBody());
        }
        newMsgInd(msgs[0].getOriginatingAddress(), body.toString(), msgs[0].getTimestampMillis());
    }

    /* Implemented in native code */
    public native void newMsgInd(String address, String body, long time);
    /** result is Activity.RESULT_OK or an SmsManager error code. */
    public native void onSendResult(int result, int part, long id);
}
