/*
 * Adapts one Download, created through DownloadManager, to the entity model: it maps the
 * download's state codes onto STATE_* values and reads speed, timing and dates from its
 * statistics. The fields completed, fileSize and downloaded hold values loaded from XML or
 * captured by the inner listener, and they take priority over the live download whenever set. The
 * output file and the shared cookie list are applied only when start is called. Listener events
 * call notifyDownloadChanged so the event support hears of each change.
 */
package net.selvovia.manager.model;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.n3.nanoxml.IXMLElement;
import net.selvovia.download.Download;
import net.selvovia.download.DownloadEvent;
import net.selvovia.download.DownloadListener;
import net.selvovia.manager.DownloadManager;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class DownloadInfo extends DownloadEntity {
	private static final String ENTITY_XML_IDENTIFIER = "download";
	private Download download = null;
	private long awaitedSize = 0;
	/**
	 * Shared by every instance; setGlobalCookies appends rather than replaces, and
	 * getGlobalCookies returns this live list.
	 */
	private static ArrayList<Cookie> globalCookies = new ArrayList<Cookie>();
	private String targetPath = "";
	private boolean completed = false;
	private long fileSize = 0;
	private long downloaded = 0;
	
	@Override
	public String getXmlElementName() {
		return ENTITY_XML_IDENTIFIER;
	}

	public DownloadInfo() {
		this("", null, "");
	}
	
	/**
	 * The listener is registered here, so every instance, including those built by the no-argument
	 * constructor for XML loading, mirrors download events into its fields. With a null output the
	 * target path stays empty.
	 */
	public DownloadInfo(String url, File output, String title) {
		super(title);
		download = DownloadManager.createDownload();
		download.setSourceURL(url);
		if (output != null) {
			download.setOutput(output);
			targetPath = output.getAbsolutePath();
		}
		download.addDownloadListener(new DownloadHandler());
	}
	
	public void setSourceURL(String url) {
		download.setSourceURL(url);
	}
	
	/**
	 * Only the stored path changes; the Download receives it as its output file at start.
	 */
	public void setOutputFileName(String outputFileName) {
		targetPath = outputFileName;
	}
	
	public static void setGlobalCookies(List<Cookie> cookies) {
		globalCookies.addAll(cookies);
	}
	
	public static List<Cookie> getGlobalCookies() {
		return globalCookies;
	}

	@Override
	public boolean isContainer() {
		return false;
	}
	
	/**
	 * Sets every cookie's domain to the URL's host, or to an empty string when the URL is
	 * malformed. Each cookie must be a BasicClientCookie or the cast throws ClassCastException.
	 * Because start passes the global list, each start rewrites the domains shared by all
	 * downloads.
	 */
	protected void fixCookies(List<Cookie> cookies, String urlStr) {
		String host = "";
		try {
			host = new URL(urlStr).getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		for (Cookie cookie : cookies) {
			((BasicClientCookie) cookie).setDomain(host);
		}
		
	}

	@Override
	public void start() {
		download.setOutput(new File(targetPath));
		fixCookies(getGlobalCookies(), download.getSourceURL());
		download.setCookies(getGlobalCookies());
		download.start();
	}

	@Override
	public void stop() {
		download.abort();
	}

	public void enqueue() {
		download.enqueue();
	}
	
	@Override
	public long getDownloadedSize() {
		// A positive stored count, from XML or from listener events, takes priority over the live
		// statistics.
		if (downloaded > 0) {
			return downloaded;
		}
		return download.getStats().getDownloadedSize();
	}
	
	// Maps Download state codes to STATE_* constants
	protected int convertState(int downloadState) {
		switch (downloadState) {
		case Download.ERROR: return STATE_ERROR;
		case Download.CONNECTING: return STATE_CONNECTING;
		case Download.DOWNLOADING: return STATE_DOWNLOADING;
		case Download.COMPLETED: return STATE_COMPLETED;
		case Download.STOPPED: return STATE_PAUSED;
		case Download.QUEUED: return STATE_QUEUED;
		}
		// Unknown codes give -1, which matches no STATE_* constant.
		return -1;
	}
	
	public int getState() {
		// The completed flag, set from XML or by the listener, overrides the live state.
		if (completed) {
			return STATE_COMPLETED;
		}
		return convertState(download.getState());
	}
	
	public String getErrorText() {
		return download.getErrorText();
	}
	
	public int getErrorCode() {
		return download.getErrorCode();
	}

	@Override
	public long getSpeed() {
		return download.isActive() ? download.getStats().getBytesPerSec() : 0;
	}

	@Override
	public long getSize() {
		long size = download.getFileSize();
		// Zero from the download falls back to fileSize, which comes from XML, setAwaitedSize or
		// the DOWNLOADING event.
		if (size == 0) {
			size = fileSize;
		}
		return size;
	}
	
	public void setAwaitedSize(long awaitedSize) {
		// Stored into fileSize, the value getSize falls back on.
		this.fileSize = awaitedSize;
	}

	@Override
	public long getEstimatedTime() {
		return download.getStats().getEstimatedTimeSec();
	}

	@Override
	public long getElapsedTime() {
		return download.getStats().getElapsedTimeSec();
	}

	@Override
	public String getTargetPath() {
		return targetPath;
	}
	
	@Override
	public long getDate() {
		return download.getStats().getDownloadStartTime();
	}
	
	public boolean isActive() {
		int state = getState();
		// Queued downloads count as active.
		return state == STATE_CONNECTING || state == STATE_DOWNLOADING || state == STATE_QUEUED;
	}
	
	public Download getDownloadObject() {
		return download;
	}
	
	@Override
	public void setCompleted() {
		completed = true;
	}

	@Override
	public boolean loadFromXML(IXMLElement elem) {
		String title = elem.getChildContent("title", null);
		String fileName = elem.getChildContent("path", "");
		// A path is required, so an element without one is rejected. A missing title defaults to
		// the path's file name, e.g. /tmp/a/file.zip gives file.zip.
		if (fileName == null || fileName.isEmpty()) {
			return false;
		}
		if (title == null) {
			title = new File(fileName).getName();
		}
		setTitle(title);
		if (elem.getBoolAttr("completed", false)) {
			setCompleted();
		}
		fileSize = elem.getLongAttr("size", 0L);
		downloaded = elem.getLongAttr("downloaded", 0L);
		targetPath = fileName;
		return true;
	}

	@Override
	public boolean saveToXML(IXMLElement elem) {
		elem.setChildContent("title", getTitle());
		elem.setChildContent("path", getTargetPath());
		// Attributes are written only when set, matching the false and 0 defaults that loadFromXML
		// applies.
		if (completed) {
			elem.setBoolAttr("completed", completed);
		}
		if (fileSize > 0) {
			elem.setLongAttr("size", fileSize);
		}
		if (downloaded > 0) {
			elem.setLongAttr("downloaded", downloaded);
		}
		return true;
	}
	
	/**
	 * Hook called by the listener after fields are updated and before change notification; it is
	 * empty here.
	 */
	protected void stateChanged(Download dl) {
	}
	
	private class DownloadHandler implements DownloadListener {

		@Override
		public void downloadStateChanged(DownloadEvent evt) {
			// Any state other than COMPLETED clears the flag, so a restarted download stops
			// reporting completed.
			completed = (evt.getState() == Download.COMPLETED);
			switch (evt.getState()) {
			case Download.DOWNLOADING:
				fileSize = evt.getDownload().getFileSize();
				break;
			case Download.COMPLETED:
				downloaded = evt.getDownload().getDownloadedSize();
				break;
			}
			DownloadInfo.this.stateChanged(evt.getDownload());
			notifyDownloadChanged();
		}

		@Override
		public void downloadProgressUpdated(DownloadEvent evt) {
			// Each progress event refreshes the stored count, which getDownloadedSize then prefers
			// over the statistics.
			downloaded = evt.getDownload().getDownloadedSize();
			notifyDownloadChanged();
		}
		
	}

	public int getHttpStatusCode() {
		return download.getHttpStatusCode();
	}
}
