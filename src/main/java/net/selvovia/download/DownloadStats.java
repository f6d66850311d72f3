/*
 * Tracks a download's sizes, its elapsed wall time and a speed estimate. Speed comes from a
 * sliding window of timestamped byte counts, each holding the bytes read since the previous point.
 * The mean of the per-point speeds gives bytes per second, and that mean drives the remaining-time
 * estimate. Points are recorded, and speed reported, only while the meter is started.
 */
package net.selvovia.download;

import java.util.LinkedList;

public class DownloadStats implements IDownloadStats
{
	private long downloadedSize = 0;		// how many data downloaded
	private int bytesPerSec = 0;			// current speed of download
	private long totalSize = 0;				// total size of data to download
	private long downloadStartTime = 0;
	private long downloadStopTime = -1;
	
	private void logd(String s)
	{
		System.out.println(s);
	}
	
	private class SpeedPoint
	{
		public long time;		// time point taken (ms)
		public long bytesRead;	// how much bytes were read since the last point
		public double speed;	// calculated from bytesRead and time difference with prev point
		
		public SpeedPoint(long time, long bytesRead, long prevTime)
		{
			this.time = time;
			this.bytesRead = bytesRead;
			// Bytes per second over the gap since the previous point, so 2000 bytes over 500 ms
			// gives 2000 / 0.5 = 4000.
			speed = (double)bytesRead / ((time - prevTime) / 1000f);
		}
	}

	private LinkedList<SpeedPoint> smPoints = new LinkedList<SpeedPoint>();	// speed meter points; used for average speed calculation
	/**
	 * Window size, so adding a 51st point drops the oldest one.
	 */
	private int pointsMaxSize = 50;
	private boolean speedMeterStarted = false;
	private long startTime = 0;
	
	public DownloadStats()
	{
		resetDownloadTime();
	}
	
	public long getDownloadedSize()
	{
		return downloadedSize;
	}
	
	public void setDownloadedSize(long value)
	{
		this.downloadedSize = value;
	}
	
	public long getBytesPerSec()
	{
		return Math.round(this.calcSpeedAvg());
	}
	
	public void setBytesPerSec(int value)
	{
		this.bytesPerSec = speedMeterStarted ? value : 0;
	}
	
	public long getTotalSize()
	{
		return this.totalSize;
	}
	
	public void setTotalSize(long size)
	{
		this.totalSize = size;
	}
	
	public void startSpeedMeter()
	{
		speedMeterStarted = true;
	}
	
	public void stopSpeedMeter()
	{
		speedMeterStarted = false;
	}
	
	public synchronized void resetSpeedMeter()
	{
		smPoints.clear();
		startTime = System.currentTimeMillis();
	}
	
	public synchronized void addSpeedMeterPoint(long bytesRead)
	{
		if (!speedMeterStarted)
			return;
		
		// The first point after resetSpeedMeter measures its gap from the reset time.
		long prevTime = smPoints.isEmpty() ? startTime : smPoints.getLast().time;
		long time = System.currentTimeMillis();
		// A point in the same millisecond as the previous one spans no time to measure a speed over.
		if (time == prevTime)
			return;
		smPoints.addLast(new SpeedPoint(time, bytesRead, prevTime));
		if (smPoints.size() > pointsMaxSize)
		{
			smPoints.removeFirst();
		}
	}
	
	/**
	 * Takes the plain mean of per-point speeds rather than total bytes over total time, so each
	 * point counts equally whatever its duration. Returns 0 when there are no points or the meter
	 * is stopped.
	 */
	public synchronized double calcSpeedAvg()
	{
		if (smPoints.isEmpty() || !speedMeterStarted)
			return 0;
		
		double speedSum = 0;
		for (SpeedPoint pt : smPoints)
		{
			speedSum += pt.speed;
		}
		
		return speedSum / smPoints.size();
	}
		
	/**
	 * Divides the remaining bytes by the average speed, so (10000 - 4000) / 2000 gives 3 seconds.
	 * Returns -1 when the meter is stopped or the speed is zero.
	 */
	public long getEstimatedTimeSec()
	{
		if (!speedMeterStarted)
			return -1;
		
		double speed = this.calcSpeedAvg();
		if (speed == 0)
			return -1;
		
		return Math.round((getTotalSize() - getDownloadedSize()) / speed);
	}
	
	/**
	 * Measures up to now until a stop time is recorded, rounded to whole seconds, so 2600 ms gives
	 * 3. Returns -1 before setDownloadStartTime is called.
	 */
	public long getElapsedTimeSec()
	{
		if (downloadStartTime < 0)
			return -1;
		
		long stopTime = downloadStopTime < 0 ? System.currentTimeMillis() : downloadStopTime;
		return Math.round((stopTime - downloadStartTime) / 1000f);  
	}
	
	public void resetDownloadTime()
	{
		downloadStartTime = -1;
		downloadStopTime = -1;
	}
	
	public void setDownloadStartTime()
	{
		downloadStartTime = System.currentTimeMillis();
		downloadStopTime = -1;
	}
	
	public void setDownloadStopTime()
	{
		downloadStopTime = System.currentTimeMillis();
	}
	
	public long getDownloadStartTime()
	{
		return downloadStartTime;
	}
}
