package com.fenvetra.pcs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AlMms 
{
	private static final String TAG = "MobTime";
	public static final int MESSAGE_BOX_ALL = 0;
	public static final int MESSAGE_BOX_INBOX = 1;
	public static final int MESSAGE_BOX_SENT = 2;
	public static final int MESSAGE_BOX_DRAFTS = 3;
	public static final int MESSAGE_BOX_OUTBOX = 4;
	public static final int E_SYS_ERR = -1;
	public static final int E_FORMAT = -2;
	public static final int E_NO_ENOUGH = -3;
	
	private static final int MANTYPE_UNKNOWN = 0;
	private static final int MANTYPE_HTC = 1;
	
	private Context context = null;
	private Cursor cur = null;
	private int manType;
	
	public AlMms(Context ct)
	{
		context  = ct;
		cur = null;
		manType = MANTYPE_UNKNOWN;
		
		try
		{
			// The whole table is queried only to inspect its columns, and the cursor is closed
			// right away. A null cursor throws on getColumnIndex and lands in the catch, which
			// leaves MANTYPE_UNKNOWN.
			cur = context.getContentResolver().query(Uri.parse("content://mms/"), null, null, null, "_id ASC");
			if (cur.getColumnIndex("htc_category") >= 0)
			{
				// htc uses this column to store mms type
				manType = MANTYPE_HTC;
			}
			else
			{
				manType = MANTYPE_UNKNOWN;
			}
			
			cur.close();
			cur = null;
		}
		catch (Exception e)
		{
			Log.i(TAG, "exception while AlMms create", e);

			if (cur != null)
			{
				cur.close();
				cur = null;
			}
			
			manType = MANTYPE_UNKNOWN;
		}
	}
	
	public void close()
	{
		if (cur != null)
		{
			cur.close();
			cur = null;
		}
		
		// With the context dropped, later dir, read and remove calls throw inside their try and
		// return -1.
		context = null;
	}
	
	/**
	 * Returns one message per call: 1 with the out arrays filled, 0 when the box is exhausted and
	 * -1 on error. Start with first=true; each later call with first=false advances cur. A call
	 * with first=false before any first call, or after a 0 or -1 result closed cur, throws on the
	 * null cursor and returns -1.
	 */
	public int dir(int msgBox, String[] luid, String[] sub, String[] from, String[] to, String[] time, int[] read, long[] mmssize, boolean first)
	{
		Cursor c = null;
		final String[] PROJECTION = new String[] { "_id", "date", "read", "sub", "m_size", "m_type" };
		
		try
		{
			if (first)
			{
				if (cur != null)
				{
					cur.close();
					cur = null;
				}
				
				Uri uri;
				
				// Drafts are queried through the drafts URI but are still filtered by msg_box.
				if (msgBox == MESSAGE_BOX_DRAFTS)
				{
					uri = Uri.parse("content://mms/drafts/");
				}
				else
				{
					uri = Uri.parse("content://mms/");
				}
				
				String select = "msg_box=" + msgBox;
				// The inbox listing leaves out rows whose m_type is 134.
				if (msgBox == MESSAGE_BOX_INBOX)
				{
					select = "msg_box=" + msgBox + " AND m_type!=134";
				}

				cur = context.getContentResolver().query(uri, PROJECTION, select, null, "_id ASC");
	
				if (!cur.moveToFirst())
				{
					cur.close();
					cur = null;
	
					return 0;
				}
			}
			else if (!cur.moveToNext())
			{
				cur.close();
				cur = null;
	
				return 0;
			}
			
			luid[0] = cur.getString(cur.getColumnIndex("_id"));
			sub[0] = cur.getString(cur.getColumnIndex("sub"));
			read[0] = cur.getInt(cur.getColumnIndex("read"));
			mmssize[0] = cur.getLong(cur.getColumnIndex("m_size"));
			
			GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			// The date column is in seconds, so it is multiplied by 1000 and formatted in GMT; 0
			// becomes 19700101T000000Z.
			calendar.setTimeInMillis(cur.getLong(cur.getColumnIndex("date")) * 1000);
			time[0] = String.format("%04d%02d%02dT%02d%02d%02dZ", calendar.get(Calendar.YEAR),
	                calendar.get(Calendar.MONTH) + 1,
	                calendar.get(Calendar.DAY_OF_MONTH),
	                calendar.get(Calendar.HOUR_OF_DAY),
	                calendar.get(Calendar.MINUTE),
	                calendar.get(Calendar.SECOND));
			
			from[0] = "";
			to[0] = "";
			// Address rows of type 151 are joined with commas into to[0], and rows of type 137
			// into from[0] unless they hold the insert-address-token placeholder; rows of other
			// types are ignored.
			c = context.getContentResolver().query(Uri.parse("content://mms/" + luid[0] + "/addr"), new String[] {"address", "type"}, null, null, null);
			if (c.moveToFirst())
			{
				while (true)
				{
					if (c.getInt(1) == 151)
					{
						if (to[0].equals(""))
						{
							to[0] = c.getString(0);
						}
						else
						{
							to[0] += "," + c.getString(0);
						}
					}
					else if (c.getInt(1) == 137)
					{
						if (!c.getString(0).equals("insert-address-token"))
						{
							if (from[0].equals(""))
							{
								from[0] = c.getString(0);
							}
							else
							{
								from[0] += "," + c.getString(0);
							}
						}
					}
					
					if (!c.moveToNext())
					{
						break;
					}
				}
			}
			
			c.close();
			
			return 1;
		}
		catch (Exception e)
		{
			Log.e(TAG, "exception while AlMms dir!", e);

			if (cur != null)
			{
				cur.close();
				cur = null;
			}
			
			if (c != null)
			{
				c.close();
			}
	
			return -1;
		}
	}
	
	/**
	 * Fills sub, time and the from and to lists in the same way as dir(), then saves each part as
	 * a file in private storage. File names go into part and content types into partCt. part[0] is
	 * kept for the SMIL file, other parts start at index 1, and partCount reports the slots
	 * needed. Returns 0, E_NO_ENOUGH when part is too short, or -1.
	 */
	public int read(String luid, String[] sub, String[] from, String[] to, long[] time, String[] part, String[] partCt, int[] partCount)
	{
		InputStream is = null;
		OutputStream os = null;
		Cursor c = null;

		try
		{
			Uri msgUri = Uri.parse("content://mms/" + luid);
			c = context.getContentResolver().query(msgUri, new String[] { "date", "sub" }, null, null, null);
			if (!c.moveToFirst())
			{	
				c.close();

				return -1;
			}
			
			sub[0] = c.getString(c.getColumnIndex("sub"));
			// The raw date column is returned without conversion, unlike the formatted string from
			// dir().
			time[0] = c.getLong(c.getColumnIndex("date"));
			from[0] = "";
			to[0] = "";
			c.close();
			c = null;
			
			Uri addrUri = Uri.parse("content://mms/" + luid + "/addr");
			c = context.getContentResolver().query(addrUri, new String[] { "address", "type" }, null, null, null);
			if (c.moveToFirst())
			{
				while (true)
				{
					if (c.getInt(1) == 151)
					{
						if (to[0].equals(""))
						{
							to[0] = c.getString(0);
						}
						else
						{
							to[0] += "," + c.getString(0);
						}
					}
					else if (c.getInt(1) == 137)
					{
						if (!c.getString(0).equals("insert-address-token"))
						{
							if (from[0].equals(""))
							{
								from[0] = c.getString(0);
							}
							else
							{
								from[0] += "," + c.getString(0);
							}
						}
					}
					
					if (!c.moveToNext())
					{
						break;
					}
				}
			}
			
			c.close();
			c = null;
			
			Uri partUri = Uri.parse("content://mms/" + luid + "/part");
			c = context.getContentResolver().query(partUri, new String[] { "_id", "ct", "cl", "fn", "text" }, null, null, null);
			
			// partCount is set before the size check, so it still carries the row count when
			// this check returns E_NO_ENOUGH.
			partCount[0] = c.getCount();
			if (c.getCount() > part.length)
			{
				c.close();
				
				return E_NO_ENOUGH;
			}
			
			int i = 0;
			
			if (c.moveToFirst())
			{
				final int PART_ID = c.getColumnIndex("_id");
				final int PART_CT = c.getColumnIndex("ct");
				final int PART_CL = c.getColumnIndex("cl");
				final int PART_FN = c.getColumnIndex("fn");
				final int PART_TEXT = c.getColumnIndex("text");
				byte[] buf = new byte[10240];
				int len;
				// i starts at 1 because index 0 belongs to the SMIL part.
				i = 1;
				
				while (true)
				{
					String ct = c.getString(PART_CT);
					String cl = c.getString(PART_CL);
					String fn = c.getString(PART_FN);
					
					if (ct.equals("application/smil"))
					{
						// A SMIL part with no content location is saved under the name smil.xml.
						if (cl == null || cl.equals(""))
						{
							cl = "smil.xml";
						}
						
						part[0] = cl;
						partCt[0] =  ct;
					}
					else
					{
						if (cl == null || cl.equals(""))
						{
							// A non-SMIL part with neither cl nor fn is logged and skipped, and no
							// file or slot is used for it.
							if (fn == null || fn.equals(""))
							{
								Log.i(TAG, "AlMms read part failed, content type:" + ct);
								
								if (c.moveToNext())
								{
									continue;
								}
								else
								{
									break;
								}
							}
							
							cl = fn;
						}

						// Only the text after the last '/' is kept, so a location of images/a.jpg
						// is saved as the file a.jpg.
						int index = cl.lastIndexOf('/');
						
						if (index >= 0)
						{
							cl = cl.substring(index + 1);
						}
						
						// part[0] is reserved for the SMIL file and other parts fill from index 1, so
						// without SMIL the parts need one slot more than the row count.
						if (i >= part.length)
						{
							partCount[0] = c.getCount() + 1;
							c.close();
							
							return E_NO_ENOUGH;
						}
						part[i] = cl;
						partCt[i] = ct;
						i++;
					}
					
					// MODE_PRIVATE replaces an existing file of the same name, so two parts with
					// the same final name leave only the later part's bytes.
					os = context.openFileOutput(cl, Context.MODE_PRIVATE);
					if (ct.equals("text/plain") || ct.equals("application/smil"))
					{
						String body = c.getString(PART_TEXT); 
						os.write(body.getBytes(), 0, body.getBytes().length);
					}
					else
					{
						Uri u = Uri.parse("content://mms/part/" + c.getString(PART_ID));
						is = context.getContentResolver().openInputStream(u);
						for (len = is.read(buf); len >= 0; len = is.read(buf))
						{
							os.write(buf, 0, len);
						}
						is.close();
						is = null;
					}
					os.close();
					os = null;
					
					if (c.moveToNext())
					{
						continue;
					}
					else
					{
						break;
					}
				}
			}
			
			c.close();
			c = null;
			
			// Without a SMIL part, the slots used can exceed the row count: three non-SMIL rows
			// fill slots 1 to 3, i ends at 4 and partCount becomes 4.
			if (i > partCount[0])
			{
				partCount[0] = i;
			}

			return 0;
		}
		catch (Exception e)
		{
			Log.e(TAG, "exception while AlMms read!", e);

			if (c != null)
			{
				c.close();
			}

			try 
			{
				if (is != null)
				{
					is.close();
				}
			}
			catch (Exception e2)
			{}
			
			try 
			{
				if (os != null)
				{
					os.close();
				}
			}
			catch (Exception e2)
			{}
	
			return -1;
		}
	}
	
	/**
	 * Splits on commas when a comma appears after the first character, otherwise on semicolons
	 * under the same test, and otherwise returns the whole string as one entry. Empty pieces are
	 * kept, so "a,,b" gives a, "", b, while ",a" has its only separator at index 0 and comes back
	 * unsplit.
	 */
	private ArrayList<String> parseAddress(String address)
	{
		ArrayList<String> ret = new ArrayList<String>();
		int at;
		char token;
		
		if (address.indexOf(',') > 0)
		{
			token = ',';
			at = 0;

			while ( true ) 
			{
				int ast = address.indexOf(token, at);
				
				if (ast > 0)
				{
					ret.add( address.substring( at, ast ) );
					at = ast + 1;
				}
				else
				{
					break;
				}
			}

			ret.add( address.substring( at, address.length() ) );
		}
		else if (address.indexOf(';') > 0)
		{
			token = ';';
			at = 0;

			while ( true ) 
			{
				int ast = address.indexOf(token, at);
				
				if (ast > 0)
				{
					ret.add( address.substring( at, ast ) );
					at = ast + 1;
				}
				else
				{
					break;
				}
			}

			ret.add( address.substring( at, address.length() ) );
		}
		else
		{
			ret.add(address);
		}

		return ret;
	}
	
	private long getThreadId(ArrayList<String> al)
	{
		Cursor cursor = null;
		
		try 
		{
			long threadId = -1;
			Uri.Builder builder = Uri.parse("content://mms-sms/threadID").buildUpon();

			for (String recipient : al) 
			{
				builder.appendQueryParameter("recipient", recipient);
			}

			cursor = context.getContentResolver().query(builder.build(), new String[] {"_id"}, null, null, null);
			if (cursor != null) 
			{
				if (cursor.moveToFirst()) 
				{
					threadId = cursor.getLong(0);
				}

				cursor.close();
			}

			return threadId;
		}
		catch (Exception e)
		{
			Log.e("guotest", "exception while AlMms getThreadId!", e);

			if (cursor != null)
			{
				cursor.close();
			}
	
			return -1;
		}
		
	}
	
	/**
	 * Returns true only when the first par element is followed by a start tag, that is, when it
	 * has a child element. An empty par, no par, a null stream or a parse error gives false.
	 */
	private boolean parseSmil(InputStream is)
	{
		if (is != null)
		{
			try
			{
		        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		        factory.setNamespaceAware(true);
		        XmlPullParser xpp = factory.newPullParser();
		        xpp.setInput(is, null);
		        int eventType = xpp.getEventType();
		        
		        while (eventType != XmlPullParser.END_DOCUMENT)
		        {
		        	switch (eventType)
		        	{
			        	case XmlPullParser.START_TAG: 
			        	{
			        		Log.i(TAG, "start_tag is " + xpp.getName());
	
			        		if (xpp.getName().equals("par"))
			        		{
			        			if (xpp.nextTag() == XmlPullParser.END_TAG) 
			        			{
			        				return false;
				        		}
			        			else
			        			{
			        				return true;
			        			}
			        		}
			        	}
		        	}
	
		        	eventType = xpp.next();
		        }
			}
			catch (Exception e)
			{
				Log.i(TAG, "exception while parse smil", e);
			}
		}
		
		return false;
	}
	
	private String getType(String file)
	{
		// The match is on the lower-cased name, so extensions are not case-sensitive; an unknown
		// extension gives an empty string.
		String name = file.toLowerCase();
		
		if (name.endsWith(".txt"))
		{
			return "text/plain";
		}
		else if (name.endsWith(".jpeg"))
		{
			return "image/jpeg";
		}
		else if (name.endsWith(".jpg"))
		{
			return "image/jpg";
		}
		else if (name.endsWith(".gif"))
		{
			return "image/gif";
		}
		else if (name.endsWith(".bmp"))
		{
			return "image/vnd.wap.wbmp";
		}
		else if (name.endsWith(".png"))
		{
			return "image/png";
		}
		else if (name.endsWith(".aac"))
		{
			return "audio/aac";
		}
		else if (name.endsWith(".amr"))
		{
			return "audio/amr";
		}
		else if (name.endsWith(".imy"))
		{
			return "audio/imelody";
		}
		else if (name.endsWith(".mid"))
		{
			return "audio/mid";
		}
		else if (name.endsWith(".midi"))
		{
			return "audio/midi";
		}
		else if (name.endsWith(".mp3"))
		{
			return "audio/mp3";
		}
		else if (name.endsWith(".mpeg3"))
		{
			return "audio/mpeg3";
		}
		else if (name.endsWith(".mpeg"))
		{
			return "audio/mpeg";
		}
		else if (name.endsWith(".mpg"))
		{
			return "audio/mpg";
		}
		else if (name.endsWith(".mp4"))
		{
			return "video/mp4";
		}
		else if (name.endsWith(".3gp"))
		{
			return "video/3gpp";
		}
		else if (name.endsWith(".3g2"))
		{
			return "video/3gpp2";
		}
		else if (name.endsWith(".vcf"))
		{
			return "text/x-vcard";
		}
		else if (name.endsWith(".vcs"))
		{
			return "text/x-vCalendar";
		}
		else if (name.endsWith(".vnt"))
		{
			return "text/x-vNote";
		}
		else if (name.endsWith(".vts"))
		{
			return "text/x-vtodo";
		}
		else
		{
			return "";
		}
	}
	
	/**
	 * Stores a message built from private files named in part, using the types in partCt, which is
	 * indexed alongside part, or types guessed from the extension. The thread is looked up from
	 * the from addresses for the inbox and from the to addresses for sent, drafts and outbox. Any
	 * other box, or a failed lookup, returns E_FORMAT. If luid names a row in msgBox, that row is
	 * updated and its address and part rows are deleted and rewritten; otherwise a row is inserted
	 * and luid becomes its new id.
	 */
	public int write(int msgBox, String luid, String sub, String from, String to, long time, String[] part, String[] partCt)
	{
		InputStream is = null;
		OutputStream os = null;
		Cursor cur = null;
		
		try
		{
			ArrayList<String> fromList = parseAddress(from);
			ArrayList<String> toList = parseAddress(to);
			
			long threadId;
			
			if (msgBox == MESSAGE_BOX_INBOX)
			{
				threadId = getThreadId(fromList);
			}
			else if ((msgBox == MESSAGE_BOX_SENT) || (msgBox == MESSAGE_BOX_DRAFTS) || (msgBox == MESSAGE_BOX_OUTBOX))
			{
				threadId = getThreadId(toList);
			}
			else
			{
				return E_FORMAT;
			}

			if (threadId < 0)
			{
				return E_FORMAT;
			}

			ContentValues data = new ContentValues();
			data.put("thread_id", threadId);
			data.put("date", time);
			data.put("msg_box", msgBox);
			data.put("read", "1");
			data.put("sub", sub);
			data.put("sub_cs", 106);
			data.put("ct_t", "application/vnd.wap.multipart.related");
			data.put("m_type", 128);
			data.put("v", 18);

			// On providers with htc_category, the first SMIL part is parsed. If there is no SMIL
			// part, or its first par has no child element, ct_t is switched to multipart.mixed.
			if (manType == MANTYPE_HTC)
			{
				FileInputStream fis = null;
				
				for (int i = 0; i < part.length; i++)
				{
					if ((part[i] == null) || (part[i].equals("")))
					{
						continue;
					}
					
					String ct = partCt[i];
					if ((ct == null) || (ct.equals("")))
					{
						ct = getType(part[i]);
					}

					if (ct.equals("application/smil"))
					{
						fis = context.openFileInput(part[i]);
						break;
					}
				}
				
				if ( parseSmil(fis) )
				{
					if (fis != null)
					{
						fis.close();
						fis = null;
					}
				}
				else
				{
					if (fis != null)
					{
						fis.close();
						fis = null;
					}
					
					Log.i(TAG, "AlMms : write mms has no Frame");
					data.put("ct_t", "application/vnd.wap.multipart.mixed");
				}
			}
			 
			cur = context.getContentResolver().query(Uri.parse("content://mms/" + luid), new String[] { "_id" }, "msg_box=" + msgBox, null, null);
			// A null cursor and an empty result both lead to an insert.
			boolean isInsert = cur == null || !cur.moveToFirst();

			if (cur != null)
			{
				cur.close();
				cur = null;
			}

			if (isInsert)
			{
				Uri uri = context.getContentResolver().insert(Uri.parse("content://mms"), data);
				luid = String.valueOf(ContentUris.parseId(uri));
			}
			else
			{
				context.getContentResolver().update(Uri.parse("content://mms/" + luid), data, null, null);
				context.getContentResolver().delete(Uri.parse("content://mms/" + luid + "/addr"), null, null);
				context.getContentResolver().delete(Uri.parse("content://mms/" + luid + "/part"), null, null);
			}
			boolean notNull = false;
			for (String a : fromList)
			{
				if ((a == null) || (a.equals("")))
				{
					continue;
				}
				
				notNull = true;
				data.clear();
				data.put("msg_id", luid);
				data.put("address", a);
				data.put("type", 137);
				data.put("charset", 106);
				context.getContentResolver().insert(Uri.parse("content://mms/" + luid + "/addr"), data);
			}
			
			// When no from address is usable, a single insert-address-token row of type 137 is
			// still written.
			if (!notNull)
			{
				data.clear();
				data.put("msg_id", luid);
				data.put("address", "insert-address-token");
				data.put("type", 137);
				data.put("charset", 106);
				context.getContentResolver().insert(Uri.parse("content://mms/" + luid + "/addr"), data);
			}

			// Unlike the from list, empty entries in the to list are still inserted.
			for (String a : toList)
			{
				data.clear();
				data.put("msg_id", luid);
				data.put("address", a);
				data.put("type", 151);
				data.put("charset", 106);
				context.getContentResolver().insert(Uri.parse("content://mms/" + luid + "/addr"), data);
			}
			
			for (int i = 0; i < part.length; i++)
			{
				if ((part[i] == null) || (part[i].equals("")))
				{
					continue;
				}
				
				String ct = partCt[i];
				if ((ct == null) || (ct.equals("")))
				{
					ct = getType(part[i]);
				}

				is = context.openFileInput(part[i]);
				
				// Each UTF-8 byte becomes one char of the same value, the same result as reading
				// the bytes as ISO-8859-1, so an ASCII name comes back unchanged.
				byte[] src = part[i].getBytes("UTF-8");
				byte[] dst = new byte[src.length * 2];
				for (int j = 0; j < src.length; j++)
				{
					dst[(j * 2) + 1] = src[j];
				}
				
				String name = new String(dst, "UNICODE");
				// The content id is the name without its last extension, in angle brackets: a.jpg
				// gives <a>.
				int index = name.lastIndexOf('.');
				String cid;
				
				if (index >= 0)
				{
					cid = "<" + name.substring(0, index) + ">";
				}
				else
				{
					cid = "<" + name + ">";
				}
					
				data.clear();
				data.put("mid", luid);

				// SMIL parts get seq -1 and the fixed cid <smil> and cl smil.xml whatever their
				// file name; all other parts get seq 0.
				if (ct.equals("application/smil"))
				{
					data.put("seq", -1);
					data.put("ct", "application/smil");
					data.put("cid", "<smil>");
					data.put("cl",  "smil.xml");
				}
				else
				{
					data.put("seq", 0);
					data.put("ct", ct);
					data.put("cid", cid);
					data.put("cl", name);
				}
				
				if (ct.equals("application/smil"))
				{
					// The whole file is taken with one read into a buffer sized by available().
					byte[] buf = new byte[is.available()];
	
					is.read(buf);
					data.put("text", new String(buf));
				}
				else if (ct.equals("text/plain"))
				{
					byte[] buf = new byte[is.available()];
	
					is.read(buf);
					data.put("chset", 106);
					String body = new String(buf);
					// Windows CRLF line ends in text bodies are turned into LF.
					data.put("text", body.replace("\r\n", "\n"));
				}

				Uri uri = context.getContentResolver().insert(Uri.parse("content://mms/" + luid + "/part"), data);
				// Binary parts are written through the new part row's stream, so the row must be
				// inserted first to get its uri.
				if (!ct.equals("application/smil") && !ct.equals("text/plain"))
				{
					os = context.getContentResolver().openOutputStream(uri);
					byte[] buf = new byte[10240];
					int len;
					
					for (len = is.read(buf); len >= 0; len = is.read(buf))
					{
						os.write(buf, 0, len);
					}
					os.close();
					os = null;
				}
				is.close();
				is = null;
			}
		
			return 0;
		}
		catch (Exception e)
		{
			Log.e(TAG, "exception while AlMms insert!", e);

			if (cur != null)
			{
				cur.close();
			}

			try 
			{
				if (is != null)
				{
					is.close();
				}
			}
			catch (Exception e2)
			{}
			
			try 
			{
				if (os != null)
				{
					os.close();
				}
			}
			catch (Exception e2)
			{}
	
			return -1;
		}
	}
	
	public int remove(String luid)
	{
		try
		{
			// The delete count is not checked, so 0 is returned even when no row matched luid.
			Uri uri = Uri.parse("content://mms/" + luid);
			context.getContentResolver().delete(uri, null, null);
			
			return 0;
		}
		catch (Exception e)
		{
			Log.e(TAG, "exception while AlMms remove!", e);

			return -1;
		}
	}
}
