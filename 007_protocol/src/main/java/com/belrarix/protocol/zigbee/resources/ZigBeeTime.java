package com.belrarix.protocol.zigbee.resources;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A ZigBee UTC time: the seconds since 2000-01-01 00:00:00 UTC (ZigBee Cluster Library, UTCTime).
 * Its text is "yyyy-MM-dd HH:mm:ss" in UTC.
 */
public class ZigBeeTime implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 2000-01-01 00:00:00 UTC in milliseconds since 1970. */
	private static final long EPOCH_MILLIS = 946684800000L;
	private static final String TEXT_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private long seconds;

	/**
	 * The time now.
	 */
	public ZigBeeTime() {
		this(new Date());
	}

	public ZigBeeTime(Date date) {
		seconds = Math.floorDiv(date.getTime() - EPOCH_MILLIS, 1000L);
	}

	public int getZigBeeTimeSecs() {
		return (int) seconds;
	}

	public void setZigBeeTimeSecs(int seconds) {
		this.seconds = seconds & 0xFFFFFFFFL;
	}

	/**
	 * Sets the time to now plus the seconds.
	 */
	public void setToOffsetFromNow(int offsetSeconds) {
		seconds = new ZigBeeTime().seconds + offsetSeconds;
	}

	private Date toDate() {
		return new Date(EPOCH_MILLIS + seconds * 1000L);
	}

	/**
	 * @param text "yyyy-MM-dd HH:mm:ss", UTC, as {@link #toString()} writes it
	 * @return the time, or null if the text is no such time
	 */
	public static ZigBeeTime parse(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new ZigBeeTime(format().parse(text.trim()));
		} catch (ParseException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return format().format(toDate());
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat format = new SimpleDateFormat(TEXT_FORMAT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		return format;
	}
}
