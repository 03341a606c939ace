/*
 * Holds one meter timer slot: start and interval times for reading, logging and reporting, plus an
 * id limited to 1 through 6, with 0 for anything else. Equality compares all seven fields, and the
 * hash averages the six times.
 */
package com.belrarix.amm.gateway;

public class MeterTimer
{

	/**
	 * 0 whenever the supplied id was outside 1 through 6.
	 */
	private int id;
	private int readMeterStartTime;
	private int readMeterIntervalTime;
	private int logMeterStartTime;
	private int logMeterIntervalTime;
	private int reportMeterStartTime;
	private int reportMeterIntervalTime;

	public MeterTimer()
	{
		// All times are zero and the id is 0.
		this(0, 0, 0, 0, 0, 0, 0);
	}

	/**
	 * The parameters run interval then start for log, read and report, which is not the field
	 * order; a swapped argument goes unnoticed because all are int.
	 */
	public MeterTimer(int id, int logMeterIntervalTime, int logMeterStartTime, int readMeterIntervalTime, int readMeterStartTime, int reportMeterIntervalTime, int reportMeterStartTime)
	{
		// Goes through setId so the range rule applies at construction too.
		setId(id);

		this.readMeterIntervalTime = readMeterIntervalTime;
		this.readMeterStartTime = readMeterStartTime;

		this.logMeterIntervalTime = logMeterIntervalTime;
		this.logMeterStartTime = logMeterStartTime;

		this.reportMeterIntervalTime = reportMeterIntervalTime;
		this.reportMeterStartTime = reportMeterStartTime;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		// Example: 4 is kept, while 7 or -1 becomes 0, so timers built with ids 7 and 9 have equal
		// ids.
		this.id = id >= 1 && id <= 6 ? id : 0;
	}

	public int getReadMeterStartTime()
	{
		return readMeterStartTime;
	}

	public void setReadMeterStartTime(int readMeterStartTime)
	{
		this.readMeterStartTime = readMeterStartTime;
	}

	public int getReadMeterIntervalTime()
	{
		return readMeterIntervalTime;
	}

	public void setReadMeterIntervalTime(int readMeterIntervalTime)
	{
		this.readMeterIntervalTime = readMeterIntervalTime;
	}

	public int getLogMeterStartTime()
	{
		return logMeterStartTime;
	}

	public void setLogMeterStartTime(int logMeterStartTime)
	{
		this.logMeterStartTime = logMeterStartTime;
	}

	public int getLogMeterIntervalTime()
	{
		return logMeterIntervalTime;
	}

	public void setLogMeterIntervalTime(int logMeterIntervalTime)
	{
		this.logMeterIntervalTime = logMeterIntervalTime;
	}

	public int getReportMeterStartTime()
	{
		return reportMeterStartTime;
	}

	public void setReportMeterStartTime(int reportMeterStartTime)
	{
		this.reportMeterStartTime = reportMeterStartTime;
	}

	public int getReportMeterIntervalTime()
	{
		return reportMeterIntervalTime;
	}

	public void setReportMeterIntervalTime(int reportMeterIntervalTime)
	{
		this.reportMeterIntervalTime = reportMeterIntervalTime;
	}

	@Override
	public int hashCode()
	{
		// Integer average of the six times, e.g. 10, 20, 30, 40, 50, 60 sum to 210, giving 35. The
		// id is left out, and the sum wraps in int arithmetic before dividing.
		return (readMeterStartTime + readMeterIntervalTime + logMeterStartTime + logMeterIntervalTime + reportMeterStartTime + reportMeterIntervalTime) / 6;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean result = obj != null;
		if (result)
		{
			if (obj instanceof MeterTimer)
			{
				MeterTimer meterTimer = MeterTimer.class.cast(obj);
				result = equals(meterTimer);
			}
			else
			{
				result = false;
			}
		}
		return result;
	}

	public boolean equals(MeterTimer meterTimer)
	{
		// The first field that differs makes the result false; equal on all seven gives true.
		boolean result = true;
		if (id != meterTimer.getId())
		{
			result = false;
		}
		else if (readMeterStartTime != meterTimer.getReadMeterStartTime())
		{
			result = false;
		}
		else if (readMeterIntervalTime != meterTimer.getReadMeterIntervalTime())
		{
			result = false;
		}
		else if (logMeterStartTime != meterTimer.getLogMeterStartTime())
		{
			result = false;
		}
		else if (logMeterIntervalTime != meterTimer.getLogMeterIntervalTime())
		{
			result = false;
		}
		else if (reportMeterStartTime != meterTimer.getReportMeterStartTime())
		{
			result = false;
		}
		else if (reportMeterIntervalTime != meterTimer.getReportMeterIntervalTime())
		{
			result = false;
		}
		return result;
	}

	@Override
	public String toString()
	{
		// Prints only the id, e.g. "3", so timers with the same id and different times print
		// alike.
		return String.valueOf(id);
	}
}
