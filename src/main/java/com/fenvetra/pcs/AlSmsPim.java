/*
 * Reads and edits the device's SMS store through a ContentResolver, using the sms provider, plus
 * the mms-sms provider for conversation addresses and thread ids. Each message travels as parallel
 * type/value string arrays named type, address, date, read and body, with dates turned into
 * compact UTC text on read and back into epoch milliseconds on save. list walks all messages with
 * one cursor held in a field, so a pass starts with first set to true and goes on with false;
 * close releases that cursor.
 */
package com.fenvetra.pcs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class AlSmsPim {
    public static final int MESSAGE_TYPE_ALL = 0;
    public static final int MESSAGE_TYPE_INBOX = 1;
    public static final int MESSAGE_TYPE_SENT = 2;
    public static final int MESSAGE_TYPE_DRAFT = 3;
    public static final int MESSAGE_TYPE_OUTBOX = 4;
    public static final int MESSAGE_TYPE_FAILED = 5;// for failed outgoing messages
    public static final int MESSAGE_TYPE_QUEUED = 6;// for messages to send later

    private static final String TAG = "MobTime";

    private static final Uri smsUri = Uri.parse("content://sms");
    
    private ContentResolver cr = null;
    /**
     * Cursor shared across list calls: list(true) opens it, and the end of the rows, an exception
     * or close() closes it and sets it back to null.
     */
    private Cursor cur = null;
    
    public AlSmsPim(ContentResolver tmpCr){
        cr = tmpCr;
        cur = null;
        
        return;
    }
    
    /**
     * After this the resolver is null, so later calls fail inside their try blocks and return -1.
     */
    public void close(){
        if(cur != null) {
            cur.close();
            cur = null;
        }
        cr = null;

        return;
    }
    
    /**
     * Finds the phone number for a conversation when the message row has none: the thread's
     * recipients row gives a recipient id, and the canonical-address table maps that id to an
     * address; null if either lookup finds no row or anything throws.
     */
    private String getItemAddress(int threadId) {
        Cursor locCur = null;
        long address_id = -1;
        String address = null;

        try {
            locCur = cr.query(Uri.parse("content://mms-sms/conversations/"+threadId+"/recipients"),
                            null, null, null, null);
            if(locCur.moveToFirst()){
                int recipient_ids_column = locCur.getColumnIndex("recipient_ids");
                String recipient_ids = locCur.getString(recipient_ids_column);

                // parseLong needs the whole recipient_ids text to be one number; any other text
                // throws and the catch returns null.
                address_id = Long.parseLong(recipient_ids);
            }
            locCur.close();
            locCur = null;

            // address_id stays -1 when the thread had no recipients row, which skips the second
            // query.
            if(address_id >= 0) {
                locCur = cr.query(Uri.parse("content://mms-sms/canonical-address/"+address_id),
                                null, null, null, null);
                if(locCur.moveToFirst()){
                    int address_column = locCur.getColumnIndex("address");
                    address = locCur.getString(address_column);
                }
                locCur.close();
                locCur = null;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "exception while AlSmsPim getItemAddress!", e);
            if(locCur!=null) locCur.close();
            address = null;
        }

        return address;
    }

    /**
     * Fills type and value from the cursor's current row in a fixed order of five fields and
     * returns 0; it returns -1 when either array is null, their lengths differ, or they hold fewer
     * than five slots (the index error is caught).
     */
    private int getItemInfo(Cursor cur, String[] type, String[] value){
        int       index       = 0;
        
        if(type==null || value==null)return -1;
        if(type.length!=value.length)return -1;
        
        try {
            int msgType_column = cur.getColumnIndex("type");
            int addr_column = cur.getColumnIndex("address");
            int date_column = cur.getColumnIndex("date");
            int read_column = cur.getColumnIndex("read");
            int body_column = cur.getColumnIndex("body");
            int thread_column = cur.getColumnIndex("thread_id");
            
            type[index] = "type";
            value[index] = cur.getString(msgType_column);
            index++;

            type[index] = "address";
            value[index] = cur.getString(addr_column);
            // A null or empty address column falls back to the thread's recipient lookup, which
            // can still give null.
            if(value[index]==null || value[index].equals("")){
                value[index] = getItemAddress(cur.getInt(thread_column));
            }
            index++;

            type[index] = "date";
            // Prints the stored milliseconds in GMT as a four-digit year, then two digits each for
            // month, day, hour, minute and second, with a T between date and time and a trailing
            // Z; the month gets +1 because Calendar months start at zero.
            Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            c.setTimeInMillis(cur.getLong(date_column));
            value[index] = String.format("%04d%02d%02dT%02d%02d%02dZ", c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH)+1, c.get(Calendar.DATE),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
            index++;

            type[index] = "read";
            value[index] = cur.getString(read_column);
            index++;
            
            type[index] = "body";
            value[index] = cur.getString(body_column);
            index++;
        }
        catch (Exception e) {
            Log.e(TAG, "exception while AlSmsPim getItemInfo!", e);
            return -1;
        }

        return 0;
    }
    
    /**
     * Reads the text made by getItemInfo by fixed positions: characters 0-3 year, 4-5 month, 6-7
     * day, the T at 8 skipped, then 9-10 hour, 11-12 minute and 13-14 second. Text shorter than
     * eight characters or with non-digits there throws, and setItemInfo catches it.
     */
    private long iso8601DateToMillisecond(String date){
        Calendar c;
        int year=0, month=0, day=0;
        int hour=0, minute=0, second=0;

        year = Integer.parseInt(date.substring(0, 4));
        month = Integer.parseInt(date.substring(4, 6));
        day = Integer.parseInt(date.substring(6, 8));
        // Text of 8 to 14 characters keeps only the date, so the time stays at midnight.
        if(date.length()>=15){
            hour = Integer.parseInt(date.substring(9, 11));
            minute = Integer.parseInt(date.substring(11, 13));
            second = Integer.parseInt(date.substring(13, 15));
        }
        
        // A trailing Z means UTC; without it the fields are read in the device's default time
        // zone.
        if(date.endsWith("Z")) {
            c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        }
        else {
            c = new GregorianCalendar();
        }
        
        // clear() zeroes the millisecond field, which set() leaves alone, so equal text always
        // gives equal results.
        c.clear();
        c.set(year, month-1, day, hour, minute, second);
        return c.getTimeInMillis();
    }
    
    /**
     * Asks the mms-sms threadID URI for the conversation id of one address; -1 when the cursor is
     * null or empty or the query throws.
     */
    private long getThreadId(String address){
        Cursor locCur = null;
        long thread_id = -1;

        try {
            Uri.Builder uriBuilder = Uri.parse("content://mms-sms/threadID").buildUpon();
            uriBuilder.appendQueryParameter("recipient", address);
            
            locCur = cr.query(uriBuilder.build(), new String[] {"_id"},
                    null, null, null);
            if (locCur != null) {
                if (locCur.moveToFirst()) {
                    thread_id = locCur.getLong(0);
                }
                locCur.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "exception while AlSmsPim getThreadId!", e);
            if(locCur!=null) locCur.close();
            thread_id = -1;
        }

        return thread_id;
    }

    /**
     * Builds ContentValues from the pairs and either inserts a new row, storing its id as text in
     * luid[0], or updates the row whose id is luid[0]. Returns 0 on success and -1 on bad arrays,
     * a negative id or any exception, a bad date string included.
     */
    private int setItemInfo(String[] luid, String[] type, String[] value, boolean insertOrUpdate) {
        Long luidLong = null;
        
        try {
            if(type==null || value==null)return -1;
            if(type.length!=value.length)return -1;

            ContentValues values = new ContentValues();
            for(int i = 0; i < value.length; i++){
                // Entries with an empty name, or a name other than the five known fields, add
                // nothing.
                if(type[i]==null || type[i].equals(""))continue;

                if(type[i].equals("type")){
                    values.put("type", value[i]);
                }
                else if(type[i].equals("address")){
                    values.put("address", value[i]);
                        
                    /** look up the conversation thread of the address */
                    long thread_id = getThreadId(value[i]);
                    // Without a found conversation the row gets no thread_id from this code.
                    if (thread_id >= 0) {
                        values.put("thread_id", thread_id);
                    }
                }
                else if(type[i].equals("date")){
                    // A null or empty date is stored as SQL NULL instead of being parsed.
                    if(value[i]!=null && !value[i].equals("")){
                        values.put("date", iso8601DateToMillisecond(value[i]));
                    }
                    else{
                        values.putNull("date");
                    }
                }
                else if(type[i].equals("read")){
                    values.put("read", value[i]);
                }
                else if(type[i].equals("body")){
                    values.put("body", value[i]);
                }
            }
            
            if(insertOrUpdate) {
                //insert sms with ContentResolver
                Uri oneSmsUri = cr.insert(smsUri, values);
                // The new row id is the last URI segment: a returned URI ending in /42 gives
                // luid[0] = "42".
                luidLong = ContentUris.parseId(oneSmsUri);
                
                if(luidLong < 0) return -1;
                luid[0] = String.valueOf(luidLong);
            }
            else {
                //update sms with ContentResolver
                Uri oneSmsUri = Uri.withAppendedPath(smsUri, luid[0]);
                cr.update(oneSmsUri, values, null, null);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "exception while AlSmsPim setItemInfo!", e);
            return -1;
        }

        return 0;
    }
    
    /**
     * Returns the next message as luid plus pairs: 1 when a row was read, 0 once no rows remain,
     * -1 on failure. Calling with first false before a first-true call, or after a pass ended,
     * meets a null cursor and the catch gives -1.
     */
    public int list(String[] luid, String[] type, String[] value, boolean first) {
        int    ret = 0;
        
        String[] queryFields = new String[] {
            "_id",
            "type",
            "address",
            "date",
            "read",
            "body",
            "thread_id"
        };
        
        try {
            if (first) {
                if(cur != null){
                    cur.close();
                    cur = null;
                }

                cur = cr.query(smsUri, queryFields, null, null, "_id ASC");
                if (!cur.moveToFirst()) {
                    if(cur != null) {
                        cur.close();
                        cur = null;
                    }
                    return ret;
                }
            }
            else {
                if(!cur.moveToNext()) {
                    if(cur != null) {
                        cur.close();
                        cur = null;
                    }
                    return ret;
                }
            }

            // queryFields[0] is _id; luid is optional and only written when it has a slot.
            int index = cur.getColumnIndex(queryFields[0]);
            if(luid!=null && luid.length>0){
                luid[0] = cur.getString(index);
            }
            ret = getItemInfo(cur, type, value);

            // getItemInfo's 0 becomes 1 so a caller can tell a delivered row apart from the 0 that
            // marks the end.
            return ret<0?-1:1;
        }
        catch (Exception e) {
            Log.e(TAG, "exception while AlSmsPim list!", e);
            if(cur != null) {
                cur.close();
                cur = null;
            }
        }

        return -1;
    }
    
    /**
     * Fetches one message through its row URI; 1 when found and filled, otherwise -1.
     */
    public int read(String luid, String[] type, String[] value) {
        int    ret = -1;
        Cursor locCur = null;
        
        String[] queryFields = new String[] {
            "_id",
            "type",
            "address",
            "date",
            "read",
            "body",
            "thread_id"
        };
        
        try {
            //query sms by uri
            Uri oneSmsUri = Uri.withAppendedPath(smsUri, luid);
            // Get query result
            locCur = cr.query(oneSmsUri, queryFields, null, null, null);
            if(locCur.moveToFirst()) {
                ret = getItemInfo(locCur, type, value);
                locCur.close();
            }
            else {
                ret = -1;
                locCur.close();
            }
        }
        catch (Exception e) {
            Log.e(TAG, "exception while AlSmsPim read!", e);
            ret = -1;
            if(locCur!=null)locCur.close();
        }

        return ret<0?-1:1;
    }
    
    /**
     * Update only; unlike read, success here is 0, not 1.
     */
    public int write(String luid, String[] type, String[] value) {
        return setItemInfo(new String[]{luid}, type, value, false);
    }

    public int insert(String[] luid, String[] type, String[] value) {
        return setItemInfo(luid, type, value, true);
    }
    
    /**
     * The deleted count is ignored, so an unknown id still returns 0.
     */
    public int remove(String luid) {
        try {
          //Delete sms by uri
          Uri oneSmsUri = Uri.withAppendedPath(smsUri, luid);
          cr.delete(oneSmsUri, null, null);
        }
        catch (Exception e) {
            Log.e(TAG, "exception while AlSmsPim remove!", e);
            return -1;
        }
        
        return 0;
    }
    
    public int clear() {
        try {
            //Delete all sms
            cr.delete(smsUri, null, null);
        }
        catch (Exception e) {
            Log.e(TAG, "exception while AlSmsPim clear!", e);
            return -1;
        }

        return 0;
    }
    
    private final static int ALSMSPIM_CAPA = 2000;
    
    /**
     * Counts every _id row to report capacity, used and free slots plus a fixed device id, filling
     * slot 0 of each non-null array. With 150 messages used is 150 and freed 1850; above 2000
     * messages freed goes negative. Returns -1 when counting fails.
     */
    public int getInfo(int[] capa, int[] used, int[] freed, String[] did, String[] pimprof) {
        //for freed, used, capa
        Cursor locCur = null;
        String[] projection = new String[] {
                "_id"
        };
        int counter;
        
        try {
            locCur = cr.query(smsUri, projection, null, null, null);
            counter = locCur.getCount();
            locCur.close();
        }
        catch (Exception e) {
            Log.e(TAG, "exception while AlSmsPim getInfo!", e);
            counter = -1;
            if(locCur!=null)locCur.close();
        }
        
        if(counter < 0){
            return -1;
        }
        
        if(capa != null) capa[0] = ALSMSPIM_CAPA;
        if(used != null) used[0] = counter;
        if(freed != null) freed[0] = ALSMSPIM_CAPA - counter;
        if(did != null) did[0] = "ANDROID-ALSMSPIM";
        
        return 0;
    }
}
