package com.belrarix.amm.common;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Timestamp class.
 * This timestamp has second resolution, but in spite of this is based on UNIX 
 * time, i.e. millisecond resolution. The time is stored as milliseconds.
 * This is alike java.util.Calendar (and java.util.Date) and can be transformed 
 * to/from those two. 
 */
public class Timestamp implements Comparable<Timestamp>, Serializable
{
	private static final long serialVersionUID = 1095689011189545562L;
	private final static long SEC_FROM1970_TO_2000 = 946684800;
	
	/** Number of bytes when sent to/from Zigbee net. */
	public static int LENGTH = 4;
	
	/** Local time zone. */
	public static TimeZone tz;
	
	private static SimpleDateFormat dateFormat;
	private static SimpleDateFormat dateFormatWOSecs;
	private static SimpleDateFormat dateFormatMillis;
	
	private long myTime;
	
	/* ========== Static methods ==========*/
	public static TimeZone getTimeZone()
	{
		// Defaults to CET on first use. A zone assigned to the public tz field before then is
		// kept.
		if (tz == null)	// Init
		{
			try
			{
				tz = TimeZone.getTimeZone("CET"); 
			}
			catch (Exception e)	{ }
		}
		return tz;
	}
	
	
	public static Timestamp getFromString(String s)
	{
		// Stays null when s is null or no format matches.
		Timestamp ts = null;
		if (s != null && s != "")
		{
			// Try to parse in all formats with and without timezone
			// with millis
			try
			{
				// Formats are tried from most to least precise. A shorter pattern can match the
				// start of a longer string and drop its seconds or millis, so it must only be
				// tried after the longer ones fail.
				Date d = Timestamp.getDateFormatMillis(true).parse(s);
				ts = new Timestamp(d);
			}
			catch (Exception e)
			{
				// no exception handling
				try
				{
					Date d = Timestamp.getDateFormat(true).parse(s);
					ts = new Timestamp(d);
				}
				catch (Exception ee)
				{
					// no exception handling
					try
					{
						Date d = Timestamp.getDateFormatWOSecs(true).parse(s);
						ts = new Timestamp(d);
					}
					catch (Exception eee)
					{
						// no exception handling
					}
				}
			}
			
			// This chain runs only when the one above found no match, so a zoned result is kept.
			if (ts == null)
			try
			{
				Date d = Timestamp.getDateFormatMillis(false).parse(s);
				ts = new Timestamp(d);
			}
			catch (Exception e)
			{
				// no exception handling
				try
				{
					Date d = Timestamp.getDateFormat(false).parse(s);
					ts = new Timestamp(d);
				}
				catch (Exception ee)
				{
					// no exception handling
					try
					{
						Date d = Timestamp.getDateFormatWOSecs(false).parse(s);
						ts = new Timestamp(d);
					}
					catch (Exception eee)
					{
						// no exception handling
					}
				}
			}
		}
		return ts;
	}
	
	private static synchronized SimpleDateFormat getDateFormat(boolean withTimezone)
	{
		// Every call builds a new formatter and replaces the static field, so the caller uses the
		// instance returned here.
		if (withTimezone) dateFormat = new SimpleDateFormat(	"yyyy-MM-dd HH:mm:ss z");
		else dateFormat = new SimpleDateFormat(	"yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(Timestamp.getTimeZone());
		return dateFormat;
	}
	
	private static synchronized SimpleDateFormat getDateFormatWOSecs(boolean withTimezone)
	{
		if (withTimezone) dateFormatWOSecs = new SimpleDateFormat(	"yyyy-MM-dd HH:mm z");
		else dateFormatWOSecs = new SimpleDateFormat(	"yyyy-MM-dd HH:mm");
		dateFormatWOSecs.setTimeZone(Timestamp.getTimeZone());
		return dateFormatWOSecs;
	}
	
	private static synchronized SimpleDateFormat getDateFormatMillis(boolean withTimezone)
	{
		if (withTimezone) dateFormatMillis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS z");
		else dateFormatMillis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		dateFormatMillis.setTimeZone(Timestamp.getTimeZone());
		return dateFormatMillis;
	}
	
	/* ========== Object methods ==========*/	
	
	/** Create with now as time */
	public Timestamp()
	{
		this(Calendar.getInstance());
	}
	
	/** Create with specific time as millis since 1970 */
	public Timestamp(long timeAsMillis)
	{
		myTime = timeAsMillis;
	}
	
	/** Create with specific time */
	public Timestamp(Date d)
	{
		Calendar c = Calendar.getInstance();
		// A null Date gives the current time.
		if(d!=null) c.setTime(d);
		setFromCalendar(c);
	}
	
	/** Create with specific time */
	public Timestamp(Calendar c)
	{
		if (c == null)
			c = Calendar.getInstance();
		setFromCalendar(c);
	}
	
	private void setFromCalendar(Calendar c)
	{
		Calendar intern = Calendar.getInstance();
		intern.setTimeZone(getTimeZone());
		intern.setTimeInMillis(c.getTimeInMillis());
		myTime = intern.getTimeInMillis();
	}
	
	/** Fill from byte array, they are expected to be UNIX time in seconds
	 * @return next free index in buf
	 */
	public int fillFromBytes(byte[] buf, int index)
	{
		// With fewer than LENGTH bytes left, nothing is read and index comes back unchanged.
		if (buf != null && (buf.length - index) >= LENGTH)
		{
			myTime = Tools.getLongFromBytes(buf, index, LENGTH, true) * 1000; // *1000 to go from sec to millis
			index += LENGTH;
		}
		return index;
	}
	
	
	/** Insert bytes into a byte array at index. Note that this does not fill any "empty" gaps 
	 * @return next free index after insert
	 */
	public int insertBytes(byte[] buf, int index)
	{
		// Integer division drops the millis, e.g. 1999 ms is sent as 1 s.
		long unix1970time = myTime / 1000;	// /1000 to go from millis to sec
		Tools.insertLongAsBytes(unix1970time, buf, index, LENGTH, true);
		index += LENGTH;
		return index;
	}
	
	public byte[] getAsBytes()
	{
		byte[] buf = new byte[LENGTH];
		insertBytes(buf, 0);
		return buf;
	}
	
	public byte[] getAsZigbeeTimeBytes()
	{
		byte[] buf = new byte[LENGTH];
		// Shifts to seconds counted from 2000-01-01 00:00 UTC, e.g. 946684801000 ms gives 1.
		long time2000 = ( myTime / 1000) - SEC_FROM1970_TO_2000;
		Tools.insertLongAsBytes(time2000, buf, 0, LENGTH, true); 
		return buf;
	}
	
	public void ToZigbeeTime()
	{
		// Reads myTime as counted from 2000 and shifts it to 1970, dropping sub-second parts, e.g.
		// 1500 becomes 946684801000.
		myTime = (( myTime / 1000) + SEC_FROM1970_TO_2000) * 1000;
	}
	
	public Calendar getAsCalendar()
	{
		Calendar c = Calendar.getInstance();
		c.setTimeZone(getTimeZone());
		c.setTimeInMillis(myTime);
		return c;
	}
	
	public long getTimeInMillis() {	return myTime; }
	
	public int hashCode()
	{
		return (int)(myTime ^ (myTime >>> 32));
	}
	
	public boolean equals(Object o)
	{
		return (o!=null && o instanceof Timestamp && equals((Timestamp)o));
	}
	
	public boolean equals(Timestamp t)
	{
		// Equality depends only on the millisecond value.
		return t!=null && (this == t || myTime==t.myTime);
	}
	
	public String toString()
	{
		// Uses the JVM default zone, not tz.
		return new Date(getTimeInMillis()).toString();
	}
	
	public String toString(boolean includeMillis)
	{
		if (includeMillis)
			return Timestamp.getDateFormatMillis(true).format(getAsCalendar().getTime());
		return Timestamp.getDateFormat(true).format(getAsCalendar().getTime());
	}

	@Override
	public int compareTo(Timestamp other)
	{
		int ret = -1;
		if (other==null) // Argh, that other is null
			ret = -1;
		else if (other == this || myTime == other.myTime)
			ret = 0;
		else if (myTime > other.myTime)
			ret = 1;
		return ret;
	}
}
