package com.fenvetra.pcs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Two modes. For an incoming connection request it counts down on the OK button and offers reject,
 * block, agree or credir. For a known PC it edits the name and user type and offers disconnect or
 * delete.
 */
public class WifiDialog extends AlertDialog implements AdapterView.OnItemSelectedListener,
	DialogInterface.OnClickListener {
	
	/**
	 * Milliseconds allowed to answer a request, measured from reqConnTime on the elapsedRealtime
	 * clock.
	 */
	public static final int REQUEST_CONNECT_TIMEOUT = 15000;
	public static final int CONN_REQUEST_AGREE      = 0;
	/**
	 * Default result until an agree option is picked; also sent to the listener as which when the
	 * countdown runs out.
	 */
	public static final int CONN_REQUEST_REJECT     = -3;

	private static final int REQUEST_CONNECT_UPDATE_BUTTON_MSG = 1;
	
	private final WifiPcPoint pcInfo;
	private final boolean isConnReq;
	private final DialogInterface.OnClickListener clickListener;
	
	private long reqConnTime;
	private boolean waitConfirm;
	private int userType;
	private int reqRes;
	private Context context;
	private EditText pcNameEdit;
	private TextView desc;
	private Spinner spinner;
	private ScheduledThreadPoolExecutor timer;
	private ScheduledFuture<?> future;
	
	/**
	 * Created on the constructing (UI) thread, so timer ticks from the executor thread are moved
	 * here before they touch the button.
	 */
	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case REQUEST_CONNECT_UPDATE_BUTTON_MSG:
				// A tick can still be queued after cancel, so without this check a late tick would
				// update or reject a request that is already answered.
				if (waitConfirm) {
					setReqConnButton(false);
				}
				break;
				
			default:
				break;
			}

			super.handleMessage(message);
		}
	};
	
	/**
	 * reqTime must be a SystemClock.elapsedRealtime() value; timerExe and reqTime are used only
	 * when connReq is true.
	 */
	WifiDialog(Context context, WifiPcPoint pcPoint,
			DialogInterface.OnClickListener listener,
			ScheduledThreadPoolExecutor timerExe, long reqTime,
			boolean connReq) 
	{
		super(context);
		
		pcInfo = pcPoint;
		clickListener = listener;
		isConnReq = connReq;
		if (connReq) {
			userType = WifiDb.USER_TYPE_NONE;
			reqRes = CONN_REQUEST_REJECT;
			timer = timerExe;
			reqConnTime = reqTime;
		} else {
			userType = pcInfo.getUserType();
		}
	}

	// Shows the remaining seconds on the OK button; rejects the request once the timeout has passed.
	private void setReqConnButton(boolean first) {
		long now = SystemClock.elapsedRealtime();
		// Example: 3700 ms elapsed gives value 11300, so the label shows 12 and the first tick
		// comes after 300 ms, then every 1000 ms, which lands each change on a whole second. A
		// value of 11000 shows 11, with the first tick after 1000 ms.
		long value = REQUEST_CONNECT_TIMEOUT - (now - reqConnTime);
		long secondsLeft = value % 1000 > 0 ? value/1000+1 : value/1000;
		long firstDelay = value % 1000 > 0 ? value%1000 : 1000;
		
		// Timeout: stop ticks, show (0), report CONN_REQUEST_REJECT, then close. waitConfirm is
		// cleared first so onStop and onClick do nothing more.
		if (value <= 0) {
			waitConfirm = false;
			if (future != null) {
				future.cancel(false);
			}
			Button button = getButton(BUTTON_POSITIVE);
			if (button != null) {
				button.setText(context.getString(R.string.wifiMenuOk)+"(0)");
				button.setEnabled(false);
			}
	        clickListener.onClick(null, CONN_REQUEST_REJECT);
	        dismiss();
		} else {
			// The first call comes from onCreate, before the buttons exist, so setButton is used.
			// This dialog is the listener, so the click passes through onClick below.
			if (first) {
				setButton(BUTTON_POSITIVE,
						context.getString(R.string.wifiMenuOk)+"("+secondsLeft+")", this);
			
				future = timer.scheduleAtFixedRate(new Runnable() {
					@Override
					public void run() {
						Message msg = handler.obtainMessage();
						msg.what = REQUEST_CONNECT_UPDATE_BUTTON_MSG;
						handler.sendMessage(msg);
					}
				}, firstDelay, 1000, TimeUnit.MILLISECONDS);
			} else {
				Button button = getButton(BUTTON_POSITIVE);
				if (button != null) {
					button.setText(
							context.getString(R.string.wifiMenuOk)+"("+secondsLeft+")");
				}
			}
		}
	}
	
	/**
	 * Views and buttons are configured before super.onCreate, which builds the AlertDialog layout
	 * from setView and setButton.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String title = pcInfo.getPcName();

		context = getContext();
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.wifi_dialog, null);
		setView(layout);
		
		setInverseBackgroundForced(true);
		
		pcNameEdit = (EditText)layout.findViewById(R.id.pcNameEdit);
		spinner = (Spinner)layout.findViewById(R.id.userTypeSpinner);
		desc = (TextView)layout.findViewById(R.id.userTypeDesc);
		TextView reqConn = (TextView)layout.findViewById(R.id.reqConnDesc); 
		TextView status = (TextView)layout.findViewById(R.id.connStatus);
		TextView time = (TextView)layout.findViewById(R.id.connTime);
		
		setTitle(title);
		pcNameEdit.setText(title);
		waitConfirm = false;
		 
		if (isConnReq) {
			reqConn.setText(title + context.getString(R.string.wifiReqConnDesc));
			status.setVisibility(View.GONE);
			time.setVisibility(View.GONE);

			// The order must match request-mode positions in onItemSelected: 0 reject, 1 block, 2
			// agree, 3 credir.
			String[] items = {context.getString(R.string.wifiReqConnReject),
					context.getString(R.string.wifiReqConnBlocked),
					context.getString(R.string.wifiReqConnAgree),
					context.getString(R.string.wifiReqConnCredir)};
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
					android.R.layout.simple_spinner_item, items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setSelection(0);
			
			// Starting at reject means a timeout or an unchanged OK rejects the request.
			desc.setText(context.getString(R.string.wifiReqConnRejectDesc));
			reqRes = CONN_REQUEST_REJECT;
			
			waitConfirm = true;
			setReqConnButton(true);
		} else {
			reqConn.setVisibility(View.GONE);

			if (pcInfo.isConn()) {
				status.setText(context.getString(
						R.string.wifiPcStatus)+context.getString(
								R.string.wifiPcStatusConn));
			} else {
				status.setText(context.getString(
						R.string.wifiPcStatus)+context.getString(
								R.string.wifiPcStatusDisc));
			}
			// 0 means no recorded connection, and the time line stays empty. The time is shown in
			// GMT, and %2d pads with spaces, so January 5 prints as "- 1- 5".
			if (pcInfo.getLastConnTime() != 0) {
				Calendar gc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
				gc.setTimeInMillis(pcInfo.getLastConnTime());
				time.setText(context.getString(R.string.wifiConnTime)+
						String.format("%4d-%2d-%2d %2d:%2d:%2d",
								gc.get(Calendar.YEAR),
								gc.get(Calendar.MONTH)+1,
								gc.get(Calendar.DAY_OF_MONTH),
								gc.get(Calendar.HOUR_OF_DAY),
								gc.get(Calendar.MINUTE),
								gc.get(Calendar.SECOND)));
			}

			// The order must match edit-mode positions in onItemSelected: 0 common, 1 credir, 2
			// blocked.
			String[] items = {context.getString(R.string.wifiUserCommon),
					context.getString(R.string.wifiUserCredir),
					context.getString(R.string.wifiUserBlocked)};
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
					android.R.layout.simple_spinner_item, items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			if (userType == WifiDb.USER_TYPE_COMMON) {
				spinner.setSelection(0);
				desc.setText(context.getString(R.string.wifiUserCommonDesc));
			} else if (userType == WifiDb.USER_TYPE_CREDIR) {
				spinner.setSelection(1);
				desc.setText(context.getString(R.string.wifiUserCredirDesc));
			} else if (userType == WifiDb.USER_TYPE_BLOCKED) {
				spinner.setSelection(2);
				desc.setText(context.getString(R.string.wifiUserBlockedDesc));
			}
			
			// In edit mode the buttons call clickListener directly, without the waitConfirm guard.
			setButton(BUTTON_POSITIVE, context.getString(R.string.wifiMenuOk), clickListener);
			setButton(BUTTON_NEGATIVE, context.getString(R.string.wifiMenuCancel), clickListener);
			if (pcInfo.isConn()) {
				// Both labels send BUTTON_NEUTRAL, so the listener must check isConn() to tell
				// disconnect from delete.
				setButton(BUTTON_NEUTRAL, context.getString(R.string.wifiMenuDisc), clickListener);
			} else {
				setButton(BUTTON_NEUTRAL, context.getString(R.string.wifiMenuDelete), clickListener);
			}
		}
		spinner.setOnItemSelectedListener(this);
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStop() {
		// Stops the ticks without notifying the listener.
		if (waitConfirm) {
			waitConfirm = false;
			if (future != null) {
				future.cancel(false);
			}
		}
		
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Back during a request reports BUTTON_NEGATIVE, not CONN_REQUEST_REJECT.
		if (waitConfirm) {
			waitConfirm = false;
			if (future != null) {
				future.cancel(false);
			}
	        clickListener.onClick(null, BUTTON_NEGATIVE);
		}
		
		super.onBackPressed();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (waitConfirm) {
			waitConfirm = false;
			if (future != null) {
				future.cancel(false);
			}
			clickListener.onClick(dialog, which);
		}
	}
	

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (isConnReq) {
			if (position == 0) {
				reqRes = CONN_REQUEST_REJECT;
				userType = WifiDb.USER_TYPE_NONE;
				desc.setText(context.getString(R.string.wifiReqConnRejectDesc));
			} else if (position == 1) {
				reqRes = CONN_REQUEST_REJECT;
				userType = WifiDb.USER_TYPE_BLOCKED;
				desc.setText(context.getString(R.string.wifiReqConnBlockedDesc));
			} else if (position == 2) {
				reqRes = CONN_REQUEST_AGREE;
				userType = WifiDb.USER_TYPE_COMMON;
				desc.setText(context.getString(R.string.wifiReqConnAgreeDesc));
			} else if (position == 3) {
				reqRes = CONN_REQUEST_AGREE;
				userType = WifiDb.USER_TYPE_CREDIR;
				desc.setText(context.getString(R.string.wifiReqConnCredirDesc));
			}
		} else {
			if (position == 0) {
				userType = WifiDb.USER_TYPE_COMMON;
				desc.setText(context.getString(R.string.wifiUserCommonDesc));
			} else if (position == 1) {
				userType = WifiDb.USER_TYPE_CREDIR;
				desc.setText(context.getString(R.string.wifiUserCredirDesc));
			} else if (position == 2) {
				userType = WifiDb.USER_TYPE_BLOCKED;
				desc.setText(context.getString(R.string.wifiUserBlockedDesc));
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	public WifiPcPoint getWifiPcPoint() { return pcInfo; }
	public boolean isConnReq() { return isConnReq; }
	public boolean waitUserConfirm() { return waitConfirm; }

	/**
	 * Valid only after onCreate has run.
	 */
	public String getPcName() { return pcNameEdit.getText().toString(); }
	public int getUserType() { return userType; }
	public int getRequestResult() { return reqRes; }
	
}
