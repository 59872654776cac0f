/*
 * Bridges the Android calendar content provider and an external PC-side peer by exchanging each
 * event as parallel arrays of type names and string values. The constructor picks one of two
 * provider authorities and a calendar id, and every later call uses those URIs; close drops the
 * resolver, after which calls fail into their catch blocks and return -1. list keeps one cursor
 * across calls, opened by an isFirst call and advanced by each later call. getItemInfo turns a row
 * into type/value pairs, while write and insert turn pairs back into columns, converting between
 * epoch milliseconds and compact ISO 8601 strings and adjusting recurrence UNTIL times.
 */
package com.fenvetra.pcs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** for android calapim api interface **/
public class AlCalPim {

    /** android calapim ALCALPIM_CAPA */
    public static final int ALCALPIM_CAPA = 2000;
 
    private static final String TAG = "MobTime";

    private ContentResolver cr;
    /**
     * Event cursor kept open between list calls; an isFirst call replaces it, and reaching the
     * end, an exception in list, or close releases it.
     */
    private Cursor cur;
    /**
     * Id of the first calendar row returned by the constructor's query, or null if none; it is put
     * into every event that write and insert send.
     */
    private String calendarId;
    private Uri eventsUri;
    private Uri remindersUri;
    /**
     * True only when the newer authority was chosen; queries then add "deleted=0" so rows marked
     * deleted are not listed, read, cleared or counted.
     */
    private boolean hasDeleted;

    /** AlCalPim constructor */
    public AlCalPim(ContentResolver c) {
    	Cursor calCur = null;
        String[] calProj = new String[] {
        		"_id",
        		"name"
        		};
    	
        cr = c;
        cur = null;
    	calendarId = null;

    	try {
			// The older authority is tried first and limited to selected calendars; only if that
			// query returns null is the newer authority tried, without a filter. If both return
			// null, the URIs stay null and later calls fail inside their try blocks.
			calCur = cr.query(Uri.parse("content://calendar/calendars"), calProj, "selected=1", null, null);
    		if (calCur != null) {
		    	if (calCur.moveToFirst()) {
		    		int idId = calCur.getColumnIndex("_id");
		    		calendarId = calCur.getString(idId);
		    	}
				calCur.close();
				calCur = null;

				hasDeleted = false;
		    	eventsUri = Uri.parse("content://calendar/events");
		    	remindersUri = Uri.parse("content://calendar/reminders");
    		}
			else {
    			calCur = cr.query(Uri.parse("content://com.android.calendar/calendars"), calProj, null, null, null);
    			if (calCur != null) {
			    	if (calCur.moveToFirst()) {
			    		int idId = calCur.getColumnIndex("_id");
			    		calendarId = calCur.getString(idId);
			    	}
					calCur.close();
					calCur = null;

					hasDeleted = true;
			    	eventsUri = Uri.parse("content://com.android.calendar/events");
			    	remindersUri = Uri.parse("content://com.android.calendar/reminders");
    			}
    		}
    	} catch(Exception e) {
    		Log.e(TAG, "exception while AlCalPim create!",e);
    		if (calCur != null) 
    			calCur.close();
    	}
    }

    /** AlCalPim close */
    public void close(){
    	if (cur != null)				// AlCalPim List 자원 제거
    		{cur.close(); cur = null;}
    	calendarId = null;
    	cr = null;
    }

    /**
     * Turns a duration such as "PT1H30M" into milliseconds by collecting digits and adding them,
     * scaled, when a unit letter arrives. Tracing "PT1H30M": P and T clear, 1 then H adds
     * 3,600,000, 30 then M adds 1,800,000, giving 5,400,000. 'M' always counts as minutes. An
     * empty string gives 0.
     */
    private long decDurationStr(String decStr) {
    	long timeMS = 0;
    	long timeVS = 0;
    	int signVS = 1;
    	int idx;
    	int strLen;

		strLen = decStr.length();
		for (idx = 0; idx < strLen; idx++){
			int curCh;

			curCh = decStr.codePointAt(idx);
			// A sign is honoured only as the first character; elsewhere '+' or '-' falls to the
			// final branch and zeroes the result.
			if ((idx == 0) && ((curCh == '+') || (curCh == '-'))) {
				if (curCh == '-')
					signVS = -1;
				else
					signVS = 1;
			}
			else if ((curCh == 'P') || (curCh == 'T')) {
				timeVS = 0;							// clear
			}
			else if (('0' <= curCh) && (curCh <= '9')) {
				timeVS = (timeVS * 10) + (curCh - '0');
			}
			else if (curCh == 'W') {
				timeMS += timeVS * 7 * 24 * 60 * 60 * 1000;	// weeks
				timeVS = 0;							// clear
			}
			else if (curCh == 'D') {
				timeMS += timeVS * 24 * 60 * 60 * 1000;		// days
				timeVS = 0;							// clear
			}
			else if (curCh == 'H') {
				timeMS += timeVS * 60 * 60 * 1000;	// hours
				timeVS = 0;							// clear
			}
			else if (curCh == 'M') {
				timeMS += timeVS * 60 * 1000;		// minutes
				timeVS = 0;							// clear
			}
			else if (curCh == 'S') {
				timeMS += timeVS * 1000;			// seconds
				timeVS = 0;							// clear
			}
			else {
				// Any character outside the handled set makes the whole duration 0.
				timeMS = 0;
				break;
			}
		}

		timeMS *= signVS;
		
    	return timeMS; 
    }

    /** mobile(android) UNTIL => pc UNTIL */ 
    private String changeToPcUntil(String ruleStr, long stmill) {
    	// Expects a 16-character UNTIL value (yyyyMMddTHHmmssZ); a shorter tail makes substring
    	// throw. It moves UNTIL to the start's GMT time of day on or before the original instant.
    	// With a 09:00 GMT start, an UNTIL at 23:59:59Z moves to 09:00 that day, while one at
    	// 05:00Z moves to 09:00 the previous day.
    	int idx = ruleStr.indexOf("UNTIL=");
    	if (idx >= 0) {
    		idx += "UNTIL=".length();
			String untilStr = ruleStr.substring(idx, idx +15+1);
    		long utmill = iso8601DateToMillisecond(untilStr);
    		// The remainder of epoch milliseconds by one day is the GMT time of day, for
    		// non-negative values.
    		long stTime = (stmill % (24 * 60 * 60 * 1000));
    		long utTime = (utmill % (24 * 60 * 60 * 1000));
    		if (utTime != stTime) {
    			if (utTime > stTime) {
    				utmill = utmill - utTime + stTime;
    			}
    			else {
    				utmill = utmill - (24 * 60 * 60 * 1000) - utTime + stTime;
    			}

    			Calendar calTime = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
	    		calTime.setTimeInMillis(utmill);
    			String newUtStr = String.format("%04d%02d%02dT%02d%02d%02dZ",
    				calTime.get(Calendar.YEAR),
    				calTime.get(Calendar.MONTH)+1,
    				calTime.get(Calendar.DAY_OF_MONTH),
    				calTime.get(Calendar.HOUR_OF_DAY),
    				calTime.get(Calendar.MINUTE),
    				calTime.get(Calendar.SECOND)
    				);
    			// String.replace swaps every occurrence of the old UNTIL text, not just the one
    			// after "UNTIL=".
    			ruleStr = ruleStr.replace(untilStr,newUtStr);
			}				    			
    	}
		return ruleStr;
    }

    /** pc UNTIL => mobile(android) UNTIL */ 
    private String changeToMobileUntil(String ruleStr, long stmill) {
    	// Keeps the UNTIL date but sets its time of day to the start's local time, then rewrites
    	// the result as GMT with a trailing 'Z'. A 'Z' at offset 15 marks a GMT UNTIL, whose date
    	// is taken after conversion to the local zone; otherwise the first eight characters are
    	// used as the date.
    	int idx = ruleStr.indexOf("UNTIL=");
    	if (idx >= 0) {
    		// stmill is -1 when no start time was parsed before the rule, which gives the local
    		// time of day one millisecond before the epoch.
    		Calendar stTime = new GregorianCalendar();
    		stTime.setTimeInMillis(stmill);

    		String untilStr;
    		String newUtStr;
    		
    		idx += "UNTIL=".length();
    		if (ruleStr.startsWith("Z", idx+15)) {
    			// GMT until: local date + stTime
    			untilStr = ruleStr.substring(idx, idx +15+1);
	    		long utmill = iso8601DateToMillisecond(untilStr);
    			Calendar utTime = new GregorianCalendar();
    			utTime.setTimeInMillis(utmill);
	    		newUtStr = String.format("%04d%02d%02dT%02d%02d%02d",
	    			utTime.get(Calendar.YEAR),
	    			utTime.get(Calendar.MONTH)+1,
	    			utTime.get(Calendar.DAY_OF_MONTH),
	    			stTime.get(Calendar.HOUR_OF_DAY),
	    			stTime.get(Calendar.MINUTE),
	    			stTime.get(Calendar.SECOND)
	    			);
    		}
    		else {
    			// local until: date + stTime
    			untilStr = ruleStr.substring(idx, idx +15);
    			newUtStr = untilStr.substring(0, 8) +
    				String.format("T%02d%02d%02d",
	    				stTime.get(Calendar.HOUR_OF_DAY),
	    				stTime.get(Calendar.MINUTE),
	    				stTime.get(Calendar.SECOND)
	    				);
    		}

    		// date + gmt stTime + 'Z'
    		long utmill = iso8601DateToMillisecond(newUtStr);
			// newUtStr has no 'Z' at this point, so iso8601DateToMillisecond read it in the
			// default zone; formatting in GMT yields the UTC form.
			Calendar calTime = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    		calTime.setTimeInMillis(utmill);
			newUtStr = String.format("%04d%02d%02dT%02d%02d%02dZ",
				calTime.get(Calendar.YEAR),
				calTime.get(Calendar.MONTH)+1,
				calTime.get(Calendar.DAY_OF_MONTH),
				calTime.get(Calendar.HOUR_OF_DAY),
				calTime.get(Calendar.MINUTE),
				calTime.get(Calendar.SECOND)
				);
			ruleStr = ruleStr.replace(untilStr,newUtStr);
    	}

		return ruleStr;
    }
    
    /**
     * Fills slots 0 to 4 with title, desc, local, startTime and endTime, then puts the optional
     * rule and alarmTime in the next free slots. The arrays need seven entries when both are
     * present, or the write throws. Slots past the last one written keep whatever the caller had.
     * It returns 0, or -1 for bad arrays or a failed reminder query.
     */
    private int getItemInfo(Cursor acur, String[] types, String[] values) {
    	Cursor reminderCur =null;

		if ((types == null) || (values == null) ||
			(types.length != values.length)) 
				return -1;

		int titleId = acur.getColumnIndex("title");
		int descriptionId = acur.getColumnIndex("description");
		int eventLocationId = acur.getColumnIndex("eventLocation");
		int dtStartId = acur.getColumnIndex("dtstart");
		int dtEndId = acur.getColumnIndex("dtend");
		int hasAlarmId = acur.getColumnIndex("hasAlarm");
		int rruleId = acur.getColumnIndex("rrule");
		int durationId = acur.getColumnIndex("duration");
		int idId = acur.getColumnIndex("_id");
		long stmill, edmill;

		String dateFormat = "%04d%02d%02dT%02d%02d%02d";    		
		// Timed events get a trailing 'Z'; all-day events do not, though both are formatted from
		// the same GMT calendar.
		if (acur.getInt(acur.getColumnIndex("allDay")) == 0) {
			dateFormat = "%04d%02d%02dT%02d%02d%02dZ";
		}
							    		
		types[0] = "title";
		values[0] = acur.getString(titleId);
		types[1] = "desc";
		values[1] = acur.getString(descriptionId);
		types[2] = "local";
		values[2] = acur.getString(eventLocationId);

		Calendar calTime = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		
		types[3] = "startTime";
		stmill = acur.getLong(dtStartId);
		calTime.setTimeInMillis(stmill);
		values[3] = String.format(dateFormat,
			calTime.get(Calendar.YEAR),
			calTime.get(Calendar.MONTH)+1,
			calTime.get(Calendar.DAY_OF_MONTH),
			calTime.get(Calendar.HOUR_OF_DAY),
			calTime.get(Calendar.MINUTE),
			calTime.get(Calendar.SECOND));

		types[4] = "endTime";
		// A duration column wins over dtend: the end becomes dtstart plus the parsed duration, so
		// "PT1H" gives an end one hour after the start.
		String stDurStr = acur.getString(durationId);
		if (stDurStr != null) {
    		stmill += decDurationStr(stDurStr);
    		calTime.setTimeInMillis(stmill);
    		values[4] = String.format(dateFormat,
    				calTime.get(Calendar.YEAR),
    				calTime.get(Calendar.MONTH)+1,
    				calTime.get(Calendar.DAY_OF_MONTH),
    				calTime.get(Calendar.HOUR_OF_DAY),
    				calTime.get(Calendar.MINUTE),
    				calTime.get(Calendar.SECOND));
		}
		else {
			edmill = acur.getLong(dtEndId);
	    	calTime.setTimeInMillis(edmill);
	    	values[4] = String.format(dateFormat,
    				calTime.get(Calendar.YEAR),
    				calTime.get(Calendar.MONTH)+1,
    				calTime.get(Calendar.DAY_OF_MONTH),
    				calTime.get(Calendar.HOUR_OF_DAY),
    				calTime.get(Calendar.MINUTE),
    				calTime.get(Calendar.SECOND));
		}

		int nextIdx = 5;		// optional fields follow the fixed ones
		String ruleTmp = acur.getString(rruleId);
		if (ruleTmp != null) {
			types[nextIdx] = "rule";
			// dtstart is read again because stmill may already include the duration.
			stmill = acur.getLong(dtStartId);
    		values[nextIdx] = changeToPcUntil(ruleTmp, stmill);
    		nextIdx++;
		}

		// Only the first reminder row is used; the alarm is the start minus its minutes, so a
		// 10:00 start with 15 minutes gives 09:45.
		if (acur.getLong(hasAlarmId) != 0) {
			String idValue = acur.getString(idId);
			try {
				reminderCur = cr.query(remindersUri, null,  "event_id="+idValue, null, null);
				// A null cursor makes this throw, which the catch turns into -1.
				if (reminderCur.moveToFirst()) {
					int minutesId = reminderCur.getColumnIndex("minutes");

					types[nextIdx] = "alarmTime";
					stmill = acur.getLong(dtStartId) - reminderCur.getInt(minutesId) * 60 * 1000;
					calTime.setTimeInMillis(stmill);
					values[nextIdx] = String.format(dateFormat,
						calTime.get(Calendar.YEAR),
						calTime.get(Calendar.MONTH)+1,
						calTime.get(Calendar.DAY_OF_MONTH),
						calTime.get(Calendar.HOUR_OF_DAY),
						calTime.get(Calendar.MINUTE),
						calTime.get(Calendar.SECOND));
				}
				reminderCur.close();
	        } catch(Exception e) {
	        	Log.e(TAG, "exception while AlCalPim read reminder!",e);
	        	if (reminderCur != null) 
	        		reminderCur.close();
	        	return -1;
	        }
		}
		
        return 0;        
    }
    
    /** AlCalPim Item List */
	public int list(String[] lids, String[] types, String[] values, boolean isFirst) {
    	try {
	    	if (isFirst) {
	    		if (cur != null)			// AlCalPim List 연속조건(초기화)
	    			{cur.close(); cur = null;}
    			cur = cr.query(eventsUri, null, hasDeleted ? "deleted=0" : null , null, null);
    			if (!cur.moveToFirst()){	// AlCalPim List 마지막 데이터 시 종료
		    		cur.close();			// AlCalPim List 자원 제거
		    		cur = null;
		    		return 0;
    			}
	    	} else {
	    		if (!cur.moveToNext()){		// AlCalPim List 마지막 데이터 시 종료
	    			cur.close();			// AlCalPim List 자원 제거
	    			cur = null;
	    			return 0;
	    		}
	    	}

	    	int idId = cur.getColumnIndex("_id");
			// lids is optional; when given, slot 0 receives the event's _id.
			if (lids != null && lids.length > 0)	{
				lids[0] = cur.getString(idId);
			}

			// When conversion fails the cursor stays open, so the next non-first call continues
			// with the following row.
			if(getItemInfo(cur, types, values) < 0)
				return -1;
			
    	} catch(Exception e) {
    		Log.e(TAG, "exception while AlCalPim list!",e);
    		if (cur != null){				// AlCalPim List 자원 제거
    			cur.close();
        		cur = null;
    		}
    		return -1;
    	}

		return 1;    	
    }

    /** AlCalPim Item Read */
    public int read(String lid, String[] types, String[] values) {
    	Cursor acur = null;
    	
    	try {
    		Uri  acuri = Uri.withAppendedPath(eventsUri, lid);
        	acur = cr.query(acuri, null,  hasDeleted ? "deleted=0" : null, null, null);
        	
        	if (!acur.moveToFirst()) {
        		acur.close();
    			return -1;
        	}

			int ires;
			ires = getItemInfo(acur, types, values);
    		acur.close();
			if (ires < 0)
				return -1;
    		
        } catch(Exception e) {
        	Log.e(TAG, "exception while AlCalPim read!",e);
        	if (acur != null) 
        		acur.close();
        	return -1;
        }

        return 1;
    }

	/**
	 * Reads yyyyMMdd plus an optional THHmmss starting at index 9; an unparsable time quietly
	 * becomes midnight, while a bad date throws to the caller. A trailing 'Z' selects GMT,
	 * otherwise the default zone. An eight-character date gives midnight local time.
	 */
	private long iso8601DateToMillisecond(String date) {
   		GregorianCalendar cal;
   		int second = 0, minute =0, hour = 0;
    	int year = Integer.parseInt(date.substring(0, 4));
    	int month = Integer.parseInt(date.substring(4, 6));
    	int day = Integer.parseInt(date.substring(6, 8));
    	if (date.length() >= 15) {
    		try {
        		hour = Integer.parseInt(date.substring(9, 11));
        		minute = Integer.parseInt(date.substring(11, 13));
        		second = Integer.parseInt(date.substring(13, 15));
    		} catch (Exception e){
    		}
    	}
   		if (date.endsWith("Z")) {
   			cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
   		} else {
   			cal = new GregorianCalendar();
   		}
   		// Clearing first zeroes the milliseconds and any fields left from creation time, so equal
   		// strings give equal results.
   		cal.clear();
    	cal.set(year, month-1, day, hour, minute, second);
    	return cal.getTimeInMillis();
    }
    
    /** AlCalPim Item write */
    public int write(String lid, String[] types, String[] values) {
        long dtstart = -1, dtend = -1, alarmTime = -1;
        boolean hasAlarm = false, hasRecurring = false;
    	
        try {
    	    if ((lid == null) || (types.length != values.length)) // 예외처리
    	    	return -1;

    		ContentValues cv = new ContentValues();			// 전달하기 위한 콘테이너
    		cv.put("calendar_id", calendarId);
    		cv.put("allDay", 0);
    		cv.putNull("lastDate");

    		Cursor scur;									// 임시 콘테이너
    		Uri  scuri = Uri.withAppendedPath(eventsUri, lid);
    		scur = cr.query(scuri, new String[] { "eventTimezone" }, null, null, null);
			if (scur.moveToFirst()) {
				cv.put("eventTimezone", scur.getString(0));
    		} else
			    cv.put("eventTimezone", TimeZone.getDefault().getID());
			scur.close();

        	for(int i = 0; i < values.length; i++){
        		// Unlike insert, empty values pass this check, so an empty title, desc or local is
        		// stored as an empty string.
        		if ((types[i] == null) || (values[i] == null) || (types[i].equals(""))) 
            		continue;
	        	if (types[i].equals("title")){
	        		cv.put("title", values[i]);
	        	} else if (types[i].equals("desc")) {
	        		cv.put("description", values[i]);
	        	} else if (types[i].equals("local")) {
	        		cv.put("eventLocation", values[i]);
	        	} else if (types[i].equals("startTime")) {
	        		if (values[i] == null || values[i].equals("")) {
	        			cv.putNull("dtstart");
	        		} else {
	        			dtstart = iso8601DateToMillisecond(values[i]);
	        			cv.put("dtstart", dtstart);
	        		}
	        	} else if (types[i].equals("endTime")) {
	        		if (values[i] != null && !values[i].equals("")) {
	        			dtend = iso8601DateToMillisecond(values[i]);
	        			cv.put("dtend", dtend);
	        		}
	        	} else if (types[i].equals("alarmTime")) {
	        		if (values[i] != null && !values[i].equals("")) {
	        			hasAlarm = true;
	        			alarmTime = iso8601DateToMillisecond(values[i]);
	        			cv.put("hasAlarm", 1);
	        		}
	        	} else if (types[i].equals("rule")) {
	        		if (values[i] != null && !values[i].equals("")) {
	        			hasRecurring = true;
	        			cv.put("rrule", changeToMobileUntil(values[i], dtstart));
	        		}
	        	}
        	}

        	// With no end, the end is set to the start; with neither, dtend is null.
        	if (dtend < 0) {
	    		if (dtstart < 0) {
	    			cv.putNull("dtend");
	    		} else {
	    			dtend = dtstart;
	    			cv.put("dtend", dtend);
	    		}
        	}
       		// Recurring events store a duration in seconds instead of an end: a 09:00 start and
       		// 10:30 end give "P5400S".
       		if (hasRecurring && (dtstart >= 0) && (dtend >= dtstart)) {
       			cv.put("duration", "P"+((dtend - dtstart)/1000)+"S");
       			cv.remove("dtend");
       			cv.putNull("dtend");
       		}
       		else {
       			cv.putNull("duration");
       		}

       		if (!hasAlarm) {
       			cv.put("hasAlarm", 0);
       		}
       		if (!hasRecurring) {
       			cv.putNull("rrule");
       		}
       		
        	// Existing reminders are deleted first, so the event ends with at most the one
        	// reminder added below.
        	cr.delete(remindersUri, "event_id=?", new String[] { lid });
       		
        	scuri = Uri.withAppendedPath(eventsUri, lid);
        	cr.update(scuri, cv, null, null);

        	if (hasAlarm) {
        		cv.clear();
        		cv.put("event_id", lid);
        		// Minutes before the start, truncated: an alarm 15 minutes early gives 15, and an
        		// alarm after the start gives a negative value.
        		cv.put("minutes", (dtstart - alarmTime)/(60 * 1000));
        		cv.put("method", 1);
            	cr.insert(remindersUri, cv);
        	}

        } catch(Exception e) {
        	Log.e(TAG, "exception while AlCalPim write!",e);
        	return -1;
        }

		return 0;
    }

    /** AlCalPim Item insert */
    public int insert(String[] lids, String[] types, String[] values) {
        long dtstart = -1, dtend = -1, alarmTime = -1;
        boolean hasAlarm = false, hasRecurring = false;

    	try {
    	    if ((lids == null) || 
    	    	(types.length != values.length)) // 예외처리
    	    	return -1;

    		ContentValues cv = new ContentValues();			// 전달하기 위한 콘테이너
    		cv.put("calendar_id", calendarId);
    		cv.put("allDay", 0);
    		cv.putNull("lastDate");
		    cv.put("eventTimezone", TimeZone.getDefault().getID());
			
        	for(int i = 0; i < values.length; i++){
        		if ((types[i] == null) || (values[i] == null) || 
        			(types[i].equals("")) || (values[i].equals(""))) 
            		continue;
	        	if (types[i].equals("title")){
	        		cv.put("title", values[i]);
	        	} else if (types[i].equals("desc")) {
	        		cv.put("description", values[i]);
	        	} else if (types[i].equals("local")) {
	        		cv.put("eventLocation", values[i]);
	        	} else if (types[i].equals("startTime")) {
	        		if (values[i] == null || values[i].equals("")) {
	        			cv.putNull("dtstart");
	        		} else {
	        			dtstart = iso8601DateToMillisecond(values[i]);
	        			cv.put("dtstart", dtstart);
	        		}
		    	} else if (types[i].equals("endTime")) {
		    		if (values[i] != null && !values[i].equals("")) {
	        			dtend = iso8601DateToMillisecond(values[i]);
	        			cv.put("dtend", dtend);
	        		}
	        	} else if (types[i].equals("alarmTime")) {
	        		if (values[i] != null && !values[i].equals("")) {
	        			hasAlarm = true;
	        			alarmTime = iso8601DateToMillisecond(values[i]);
	        			cv.put("hasAlarm", 1);
	        		}
	        	} else if (types[i].equals("rule")) {
	        		if (values[i] != null && !values[i].equals("")) {
	        			hasRecurring = true;
	        			cv.put("rrule", changeToMobileUntil(values[i], dtstart));
	        		}
	        	}
        	}

        	if (dtend < 0) {
	    		if (dtstart < 0) {
	    			cv.putNull("dtend");
	    		} else {
	    			dtend = dtstart;
	    			cv.put("dtend", dtend);
	    		}
        	}
       		if (hasRecurring && (dtstart >= 0) && (dtend >= dtstart)) {
       			cv.put("duration", "P"+((dtend - dtstart)/1000)+"S");
       			cv.remove("dtend");
       			cv.putNull("dtend");
       		}
       		else {
       			cv.putNull("duration");
       		}

       		if (!hasAlarm) {
       			cv.put("hasAlarm", 0);
       		}
       		if (!hasRecurring) {
       			cv.putNull("rrule");
       		}

        	Uri ctruri = cr.insert(eventsUri, cv);

        	// The id comes from the last path segment of the URI the provider returns; a null URI
        	// throws and gives -1.
        	long newID = ContentUris.parseId(ctruri);
        	if(newID < 0)
        		return -1;

        	lids[0] = String.valueOf(newID);

        	if (hasAlarm) {
        		cv.clear();
        		cv.put("event_id", lids[0]);
        		cv.put("minutes", (dtstart - alarmTime)/(60 * 1000));
        		cv.put("method", 1);
            	cr.insert(remindersUri, cv);
        	}

        } catch(Exception e) {
        	Log.e(TAG, "exception while AlCalPim insert!",e);
        	return -1;
        }

		return 0;
    }

    /** AlCalPim Item remove */
    public int remove(String lid) {
    	try {
    		Uri  ctruri = Uri.withAppendedPath(eventsUri, lid);
        	cr.delete(ctruri, null, null);
        } catch(Exception e) {
        	Log.e(TAG, "exception while AlCalPim remove!",e);
            return -1;
        }
        return 0;
    }

	/** AlCalPim All Item remove */
    public int clear() {
    	Cursor ccur = null;
    	ArrayList<String> idList = new ArrayList<String>();

        String[] xprojection = new String[] {
        		"_id",
        		"calendar_id"
        		};

		try {
	    	int idId;
	    	String idValue;
			ccur = cr.query(eventsUri, xprojection, hasDeleted ? "deleted=0" : null, null, null);
			if (ccur.moveToFirst()) {
				idId = ccur.getColumnIndex("_id");
				do {
					idValue = ccur.getString(idId);
	    			idList.add(idValue);
				} while (ccur.moveToNext());
			}
    		ccur.close();
    		ccur = null;

       		// If a delete throws partway, the events already deleted stay deleted and -1 is
       		// returned.
       		for(String id : idList) {
       			Uri ctruri = Uri.withAppendedPath(eventsUri, id);
       			cr.delete(ctruri, null, null);
       		}
			idList.clear();
			
		} catch(Exception e) {
			Log.e(TAG, "exception while AlCalPim clear!",e);
    		if (ccur != null)	
    			ccur.close();
			return -1;
		}
        return 0;
    }

    /** AlCalPim capacity and usage information */
    public int getInfo(int[] capa, int[] using, int[] free, String[] did, String[] prof) {
    	Cursor ccur = null;
    	int count = 0;

        String[] xprojection = new String[] {
        		"_id",
        		"calendar_id"
        		};

    	try {
	    	ccur = cr.query(eventsUri, xprojection, hasDeleted ? "deleted=0" : null, null, null);
	    	count = ccur.getCount();
			ccur.close();
	    } catch(Exception e) {
	    	Log.e(TAG, "exception while AlCalPim getInfo!",e);
    		if (ccur != null)	
    			ccur.close();
	        return -1;
	    }
    	
    	if (capa != null) {
    		capa[0] = ALCALPIM_CAPA;
    	}
    	if (using != null) {
    		using[0] = count;
    	}
    	if (free != null) {
    		free[0] = ALCALPIM_CAPA - count;
    	}
    	if (did != null) {
    		did[0] = "ANDROID-ALCALPIM";
    	}

    	return 0;
    }
}
