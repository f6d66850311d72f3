package net.selvovia.download;

/**
 * Read-only view of a download's size, speed and timing figures.
 */
public interface IDownloadStats
{
	/* downloaded size */
	public long getDownloadedSize();
	/* size of file */
	public long getTotalSize();
	/* speed */
	public long getBytesPerSec();
	/* estimated time */
	public long getEstimatedTimeSec();
	/* elapsed time */
	public long getElapsedTimeSec();
	/* download start timestamp */
	public long getDownloadStartTime();
}
