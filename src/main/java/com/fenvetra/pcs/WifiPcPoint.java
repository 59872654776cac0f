package com.fenvetra.pcs;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;

/**
 * One PC row. Connected rows sort before disconnected ones through the order values.
 */
public class WifiPcPoint extends Preference {
	private static final int ORDER_CONNECTION			= 1;
	private static final int ORDER_DISCONNECTION		= 2;
	private String id;
	private String pcId;
	private String pcName;
	private int userType;
	private Long lastConnTime;
	private boolean isConn;
	
	private ImageView userIcon;
	
	WifiPcPoint(
			Context context,
			String _id,
			String _pcId, 
			String pcConnName, 
			int pcUserType, 
			Long connTime, 
			boolean conn)
	{
		super(context);
		
		id = _id;
		pcId = _pcId;
		pcName = pcConnName;
		userType = pcUserType;
		lastConnTime = connTime;
		isConn = conn;
		
		setLayoutResource(R.layout.preference_wifi_pc_point);
		
		// The key is pcId, so rows are looked up by pcId and it should be unique on a screen.
		setKey(pcId);
		refresh();
	}

	@Override
	protected void onBindView(View view) {
		userIcon = (ImageView)view.findViewById(R.id.pcUserType);
		
		refresh();
		
		super.onBindView(view);
	}
	
	public void update(String pcConnName, int pcUserType, Long connTime, boolean conn) {
		pcName = pcConnName;
		userType = pcUserType;
		lastConnTime = connTime;
		isConn = conn;
		// The bound view may since show another row: the icon level is set at the next bind.
		userIcon = null;
		refresh();
		notifyChanged();
	}
	/**
	 * Sets title, summary and order, and the icon level once a bind has set userIcon.
	 * USER_TYPE_NONE keeps the current image level.
	 */
	private void refresh() {
		if (userIcon != null) {
			if (userType == WifiDb.USER_TYPE_COMMON) {
				userIcon.setImageLevel(0);
			} else if (userType == WifiDb.USER_TYPE_CREDIR) {
				userIcon.setImageLevel(1);
			} else if (userType == WifiDb.USER_TYPE_BLOCKED) {
				userIcon.setImageLevel(2);
			}
		}
		setTitle(pcName);
		if (isConn) {
			setOrder(ORDER_CONNECTION);
			setSummary(R.string.wifiPcStatusConn);
		} else {
			setOrder(ORDER_DISCONNECTION);
			setSummary(R.string.wifiPcStatusDisc);
		}
	}

	public String getId() 				{ return id; }
	public String getPcId() 			{ return pcId; }
	public String getPcName() 			{ return pcName; }
	public int getUserType() 			{ return userType; }
	public Long getLastConnTime()		{ return lastConnTime; }
	public boolean isConn() 			{ return isConn; }
	
}
