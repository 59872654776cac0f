/*
 * Fills Robolectric's build, telephony, Wi-Fi, battery and file-system shadows with fixed values,
 * then checks what AlInfo and AlFs report from them. AlInfo is opened before the battery broadcast
 * and the signal callback, so both reach it through the receiver and the telephony listener it has
 * registered. It is closed at the end.
 */
package com.fenvetra.pcs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.net.InetAddress;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

/** What AlInfo and AlFs tell the engine about the phone. */
public class DeviceInfoTest extends EngineTest {

    @Test
    @Config(qualifiers = "w400dp-h700dp-mdpi")
    public void phoneDescribesItself() throws Exception {
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setModel("Model 7");
        ShadowBuild.setVersionRelease("15");
        // The permission is granted so the device id can be read through TelephonyManager.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("490154203237518");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("00:11:22:33:44:55");
        shadowOf(wifi).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, 0, 2, 100}));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        AlInfo info = new AlInfo(app);
        info.open();
        // Idling the main looper delivers the battery broadcast to the receiver that open
        // registered.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        shadowOf(Looper.getMainLooper()).idle();
        // The signal value goes straight to the listener that AlInfo registered with telephony.
        shadowOf(telephony).getListener().onSignalStrengthChanged(15);
        int[] battery = new int[1], status = new int[1], signal = new int[1];
        info.getBattery(battery, status);
        info.getNetSignal(signal);

        assertEquals("Maker Model 7 35 15", info.getMan() + " " + info.getModel() + " " + info.getSdkVersion() + " " + info.getPlatformVersion());
        assertArrayEquals(new int[] {80, 1, 48}, new int[] {battery[0], status[0], signal[0]});
        assertEquals("490154203237518", info.getImei());
        assertEquals("00:11:22:33:44:55", info.getWifiMac());
        assertEquals("192.0.2.100", info.getWifiIp());
        assertEquals("ea764", info.getWifiMatchCode());
        shadowOf(telephony).setDeviceId(null);
        // Clearing the device id changes the match code, so the code depends on whether an IMEI is
        // present.
        assertEquals("m5564", info.getWifiMatchCode());
        assertEquals("[LCD]\r\nWidth=400\r\nHeight=700\r\n", info.getDevProf());
        info.close();
    }

    @Test
    public void memoryInfoCountsBytesOfPhoneAndCard() {
        // Registers the data directory with 1000000 blocks, 250000 free and 200000 available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 250000, 200000);
        // A read-only card still counts as present, so the Card1 lines appear.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 100, 100);

        // Each size is blocks × 4096. Phone capacity is 1000000 × 4096 = 4096000000. Free uses the
        // 200000 available blocks, not the 250000 free ones, giving 819200000. Used is capacity
        // minus that, 3276800000. The card's 1000 and 100 blocks give 4096000, 409600 and 3686400
        // the same way.
        assertEquals("[File]\r\nPhoneCapa=4096000000\r\nPhoneUsed=3276800000\r\nPhoneFree=819200000\r\n"
                + "Card1Capa=4096000\r\nCard1Used=3686400\r\nCard1Free=409600\r\n", new AlFs().getMemoryInfo());
    }
}
