/*
 * Drives AlMsg from both sides inside a started PcsLocalService. An SMS_RECEIVED broadcast
 * carrying a raw PDU must come out as an engine newMsgInd printed on the service thread. Two
 * outgoing sends must each get back their own result, even when the results arrive in reverse
 * order. Both tests read the engine lines and calling thread names that EngineTest captures.
 */
package com.fenvetra.pcs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;

import org.junit.Test;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/** SMS between the phone's telephony and the engine, through the service's AlMsg. */
public class AlMsgTest extends EngineTest {

    /** An SMS-DELIVER from 5551234, stamped 2024-01-01 12:00:00 UTC, saying "hi". */
    private static final byte[] PDU = {0x00, 0x04, 0x07, (byte) 0x81, 0x55, 0x15, 0x32, (byte) 0xF4, 0x00, 0x00,
            0x42, 0x10, 0x10, 0x21, 0x00, 0x00, 0x00, 0x02, (byte) 0xE8, 0x34};

    @Test
    public void incomingSmsReachesTheEngineOnTheServiceThread() {
        startService(PcsLocalService.MT_PCS_CONN_CABLE);
        // The PDU travels in the "pdus" array alongside the "3gpp" format. await then idles the
        // main looper until the receiver has run.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {PDU}).putExtra("format", "3gpp"));
        // The timestamp arrives as epoch milliseconds. The trailing thread name shows that the
        // indication was handed to the service thread and not delivered on the main thread.
        await("MTPCS newMsgInd 5551234 1704110400000 hi @MobTimePcsLocalService");
    }

    @Test
    public void eachSentSmsReportsItsOwnResult() throws Exception {
        // Robolectric has no SMS service, which divideMessage asks for the subscription.
        ShadowServiceManager.addBinderService("isms", ISms.class, () -> null);
        PcsLocalService service = startService(PcsLocalService.MT_PCS_CONN_CABLE);
        AlMsg msg = ReflectionHelpers.getField(service, "smsMsg");
        SmsManager sms = SmsManager.getDefault();

        msg.send(41, "5551234", "first");
        // The first message's sent intent is kept here, because the second send replaces the
        // shadow's last-sent parameters.
        android.app.PendingIntent first = shadowOf(sms).getLastSentMultipartTextMessageParams().getSentIntents().get(0);
        msg.send(42, "5551234", "second");
        // The second result fires first, and with an error, so each result must be matched to its
        // own message id. Activity.RESULT_OK is -1 and SmsManager.RESULT_ERROR_NO_SERVICE is 4,
        // giving "4 0 42" and "-1 0 41".
        shadowOf(sms).getLastSentMultipartTextMessageParams().getSentIntents().get(0).send(SmsManager.RESULT_ERROR_NO_SERVICE);
        first.send(Activity.RESULT_OK);

        await("MTPCS onSendResult 4 0 42 @MobTimePcsLocalService");
        await("MTPCS onSendResult -1 0 41 @MobTimePcsLocalService");
    }
}
