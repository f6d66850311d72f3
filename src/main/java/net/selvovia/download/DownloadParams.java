package net.selvovia.download;

/**
 * Connection settings of a download, in milliseconds.
 */
public class DownloadParams
{
	private int connectionTimeout = 30000;
	private int socketTimeout = 60000;

	public DownloadParams()
	{
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public int getSocketTimeout()
	{
		return socketTimeout;
	}
}
