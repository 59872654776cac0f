/*
 * Reports device facts to a caller through getters and one-element out arrays: build fields, the
 * telephony device id, the Wi-Fi MAC and IPv4 address, the screen size, and cached battery and
 * signal levels. The constructor only looks up the Wi-Fi and telephony services. open() starts the
 * signal listener and the battery receiver, which write sigLevel and batteryLevel, and close()
 * stops them. Until a callback fires after open(), getBattery and getNetSignal report 0.
 */
package com.fenvetra.pcs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class AlInfo
{
	private int sigLevel = 0;
	private int batteryLevel = 0;
	private Context context;
	private WifiManager wifiMng;
	private TelephonyManager tm;
	
	private final PhoneStateListener sigLevelListener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthChanged(int asu) {
        	if (asu < 0)
        	{
        		AlInfo.this.sigLevel = 0;
        	}
        	else if (asu > 31)
    		{
    			AlInfo.this.sigLevel = 100;
    		}
    		else
    		{
    			AlInfo.this.sigLevel = asu * 100 / 31;
    		}
            super.onSignalStrengthChanged(asu);
        }
	};
	
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) 
          {
        	  // Stores the level extra as delivered, or 0 when it is absent; the intent's scale
        	  // extra is not read.
        	  AlInfo.this.batteryLevel = intent.getIntExtra("level", 0);
          }
    };
	
	public AlInfo(Context con)
	{
		context = con;
        wifiMng = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        tm   = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	public int open()
	{
		tm.listen(sigLevelListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
    	context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		return 0;
	}
	
	public int close()
	{
		tm.listen(sigLevelListener, PhoneStateListener.LISTEN_NONE);
        context.unregisterReceiver(batteryReceiver);
		return 0;
	}
	
	public String getMan()
	{
		return android.os.Build.MANUFACTURER;
	}

	public String getModel()
	{
		return android.os.Build.MODEL;
	}

	public int getSdkVersion()
	{
		return android.os.Build.VERSION.SDK_INT;
	}
	
	public String getPlatformVersion()
	{
		return android.os.Build.VERSION.RELEASE;
	}
	
	public int getBattery(int[] battery, int[] status) 
	{
		if (battery != null)
		{
			battery[0] = batteryLevel;
		}
		if (status != null)
		{
			// Status is reported as 1 whatever the battery is doing.
			status[0] = 1;
		}
		return 0;
	}
	
	public int getNetSignal(int[] level)
	{
		if (level != null)
		{
			level[0] = sigLevel;
		}
		
		return 0;
	}
	
	public String getImei()
	{
		return tm.getDeviceId();
	}
	
	public String getWifiMac()
	{
		return wifiMng.getConnectionInfo().getMacAddress();
	}
	
	public String getWifiIp()
	{
		int ip = wifiMng.getConnectionInfo().getIpAddress(); 
		return String.format("%d.%d.%d.%d",(ip & 0xff),(ip >> 8 & 0xff),(ip >> 16 & 0xff),(ip >> 24 & 0xff));
	}
	
	public String getWifiMatchCode()
	{
		String imei = getImei();
		int ip = wifiMng.getConnectionInfo().getIpAddress();
		String mac = wifiMng.getConnectionInfo().getMacAddress();

		try
		{
			// Reads id characters 10 to 13 as a decimal number and prints it in hex, then the last
			// IP octet in hex: "1234" with octet 100 gives "4d264". A non-numeric substring
			// throws, skips the MAC branch and ends in the octet-only result.
			if ((imei != null) && (imei.length() >= 15))
			{
				return String.format("%x%x",Integer.parseInt(imei.substring(10, 14)),(ip >> 24 & 0xff)); 
			}
			else if ((mac != null) && (mac.length() >= 12))
			{
				return String.format("m%s%x",mac.substring(mac.length() - 2),(ip >> 24 & 0xff));
			}
		}
		catch (Exception e)
		{}
		
		return String.format("%x",(ip >> 24 & 0xff)); 
	}
	
	public String getDevProf()
	{
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return String.format("[LCD]\r\nWidth=%d\r\nHeight=%d\r\n", dm.widthPixels, dm.heightPixels);
	}
}
