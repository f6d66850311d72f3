package com.fenvetor.service.requester;

import com.fenvetor.FenveTor;

import java.io.File;
import java.util.Vector;

import net.n3.nanoxml.IXMLElement;
import net.selvovia.download.Download;
import net.selvovia.manager.IDMEventSupport;
import net.selvovia.manager.model.DownloadEntity;
import net.selvovia.manager.model.DownloadGroup;
import net.selvovia.manager.model.DownloadInfo;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stands in for a download while its file list is unknown. Once files are received, calls go
 * either to the single downloadInfo or to the group's children.
 */
public class DownloadRequest extends DownloadGroup {

	private Log log = LogFactory.getLog(DownloadRequest.class);

	private static final String ENTITY_XML_IDENTIFIER = "movie";

	private int sourceID = 0;

	// Initial information we have, before the remoteFileList is received
	private long size = -1;
	/**
	 * A value of -1 means unknown. updateRequestInfo sets size only once and derives processedSize
	 * from it.
	 */
	private long processedSize = -1;

	// Holds the file list coming from the remote service, before mutating to becoming
	// a functional download.
	private RemoteFileList remoteFileList = new RemoteFileList();

	// Helper download object for storing, maintaining download data
	private DownloadInfo downloadInfo = null;

	// Is this request ready to be saved / handled as a download, root, parent, or just a singular file?
	private boolean mutated;

	private int errorCode = 0;
	private String errorText = "";

	private class LoadedFileInfo {
		public String path;
		public long size;
		public String url;
		public boolean finished;
		public int prevState;

		public LoadedFileInfo(String path, long size, String url, boolean finished, int prevState) {
			this.path = path;
			this.size = size;
			this.url = url;
			this.finished = finished;
			this.prevState = prevState;
		}
	}
	/**
	 * Filled by loadFromXML. suggestFileName reuses these paths, so a reloaded request keeps
	 * writing to the same files.
	 */
	private Vector<LoadedFileInfo> loadedFileList = new Vector<LoadedFileInfo>();

	// Set true once the remote file list is known. After that, the files info is kept in
	// the remoteFileList variable, and always when this variable is true it means:
	// (1) either it is a single request, downloadInfo holds the info (and
	// the structure behaves like a single DownloadInfo entity)
	// (2) or it is a parent node (multiple files), downloadInfo is null (and
	// the structure behaves like a parent DownloadInfo, with many childs).
	private boolean filesReceived = false;

	public DownloadRequest() {
		this(null, 0, "");
	}

	public DownloadRequest(IDMEventSupport eventSupport, int sourceID, String title) {
		super(eventSupport, title);
		this.sourceID = sourceID;

		// Manages download getCount, getRemoteFileList etc. until remote file info is acquired
		filesReceived = false;
		setMutated(false);
	}

	public String getXmlElementName() {
		return ENTITY_XML_IDENTIFIER;
	}

	public RemoteFileList getRemoteFileList() {
		return remoteFileList;
	}

	//.......................................................................

	// Until the request is mutated into a real download, the methods below report
	// the request's own state. Mutation itself is (1) receiving remote file info (2) filling
	// the DownloadInfo(s) with correct data (3) copying download descriptors (paths, urls, sizes)
	// from the remoteFileList structure to the already existing info objects, or creating new ones.

	// This is always true IF the user is NOT dealing with multiple files/requests
	// (the downloadInfo variable holds some data also)
	public boolean isSingleFile() {
		// Depends only on remoteFileList, so the answer changes whenever loadRemoteFileList
		// refills that list.
		return (remoteFileList.getCount() == 1);
	}

	public int getCount() {
		// A single file request exposes only the downloadInfo
		if (filesReceived && isSingleFile())
			return 1;
		return super.getCount();
	}

	public int getCountFlat() {
		if (filesReceived && isSingleFile())
			return 1;
		return super.getCountFlat();
	}

	// Returns a single piece, the downloadInfo, for single file requests
	public DownloadEntity get(int index) {
		if (filesReceived && isSingleFile() && index == 0)
			return downloadInfo;
		return super.get(index);
	}
	public DownloadEntity getFlat(int index) {
		if (filesReceived && isSingleFile() && index == 0)
			return downloadInfo;
		return super.getFlat(index);
	}

	public boolean isContainer() {
		return filesReceived && !isSingleFile();
	}

	public void enqueue() {
		if (!filesReceived) {
			// Before files are received, only STATE_PAUSED moves to STATE_QUEUED. Any other state is left
			// unchanged.
			if (getState() == STATE_PAUSED)
				setState(STATE_QUEUED);
			return;
		}
		if (isSingleFile())
			downloadInfo.enqueue();
		else // It is a folder
			super.enqueue();
	}


	public void start() {
		if (!filesReceived) {
			// Enter running state
			if (getState() != STATE_PROCESSING) {
				setState(STATE_PROCESSING);
				// Notifies through the virtual parent's event support, and only when the state
				// actually changes.
				getVirtualParent().getEventSupport().downloadChanged(this);
			}
			return;
		}

		if (isSingleFile())
			downloadInfo.start();
		else // It is a folder
			super.start();
	}

	public void stop() {
		if (filesReceived) {
			if (isSingleFile())
				downloadInfo.stop();
			else // It is a folder
				super.stop();
		}
	}

	public long getDownloadedSize() {
		if (filesReceived) {
			return isSingleFile() ? downloadInfo.getDownloadedSize() : super.getDownloadedSize();
		}
		return processedSize;
	}

	public long getSpeed() {
		if (filesReceived) {
			return isSingleFile() ? downloadInfo.getSpeed() : super.getSpeed();
		}
		return 0;
	}

	public long getSize() {
		if (filesReceived) {
			return isSingleFile() ? downloadInfo.getSize() : super.getSize();
		}
		return size;
	}

	public long getEstimatedTime() {
		if (filesReceived) {
			return isSingleFile() ? downloadInfo.getEstimatedTime() : super.getEstimatedTime();
		}
		return 0;
	}

	public long getElapsedTime() {
		if (filesReceived) {
			return isSingleFile() ? downloadInfo.getElapsedTime() : super.getElapsedTime();
		}
		return 0;
	}

	public int getState() {
		// Unlike the other getters, this one also requires mutated, because downloadInfo exists
		// before mutateRequest has filled it.
		if (filesReceived && mutated) {
			return isSingleFile() ? downloadInfo.getState() : super.getState();
		}
		return state;
	}

	private void resetError() {
		errorCode = 0;
		errorText = "";
	}

	public void setError(int id, String msg) {
		errorCode = id;
		errorText = msg;
		setState(STATE_ERROR);
		getEventSupport().downloadChanged(this);
	}

	public int getErrorCode() {
		// An error set on the request itself wins over the single download's error. A code of 0
		// means no error.
		if (errorCode != 0)
			return errorCode;
		else if (mutated && isSingleFile())
			return downloadInfo.getErrorCode();
		return errorCode;
	}

	public String getErrorText() {
		if (errorCode != 0)
			return errorText;
		else if (mutated && isSingleFile())
			return downloadInfo.getErrorText();
		return errorText;
	}

	// ......................................................................

	public int getSourceID() {
		return sourceID;
	}

	public boolean updateRequestInfo(long size, String status, float percent) {
		// Take the size only if it has not been set yet
		boolean result = false;
		// Size is taken only if it is positive and not yet known. Percent is then converted
		// against it: 25.0 percent of 2000 gives 500. A percent that arrives before any size is
		// ignored.
		if (size > 0 && this.size < 0) {
			this.size = size;
			result = true;
		}
		if (percent >= 0 && this.size > 0) {
			processedSize = Math.round((percent / 100.0) * this.size);
			result = true;
		}
		// status must not be null.
		if (status.equals("completed")) {
			setState(STATE_COMPLETED);
			result = true;
		}
		// Fires one notification for any combination of the changes above.
		if (result == true)
			notifyDownloadChanged();
		return result;
	}


	public boolean isFilesReceived() {
		return filesReceived;
	}

	private void setFilesReceived(boolean filesReceived) {
		this.filesReceived = filesReceived;
		if (filesReceived) {
			// Create the one && only download object, of which properties will be managed by this class.
			if (isSingleFile() && downloadInfo == null) {
				downloadInfo = new DownloadInfo();
				add(downloadInfo);
			}
		}
	}

	public boolean isMutated() {
		return mutated;
	}

	private void setMutated(boolean mutated) {
		this.mutated = mutated;
	}

	// "/\*?<>|: -> '--____--
	private String fixFilename(String filename) {
		// Each character is replaced by the character at the same position in replaceTo, and both
		// strings are 9 long: "a:b?" becomes "a-b_".
		String replaceFrom = "\"/\\*?<>|:";
		String replaceTo = "'--____--";
		for (int i=0; i < replaceFrom.length(); i++)
			filename = filename.replace(replaceFrom.charAt(i), replaceTo.charAt(i));
		return filename;
	}

	/**
	 * Reuses a previously loaded file path that ends with the given local name,
	 * otherwise builds the path inside the download directory.
	 * @param dlPath download directory
	 * @param localName file name
	 * @return file path
	 */
	private String suggestFileName(String dlPath, String localName) {
		for (LoadedFileInfo info : loadedFileList) {
			int pos = info.path.indexOf(localName);
			// A stored path is reused only when the first occurrence of localName ends it, as
			// "/d/a.avi" does for "a.avi". The first matching entry wins.
			if (pos >= 0 && pos + localName.length() == info.path.length())
				return info.path;
		}
		return FilenameUtils.concat(dlPath, localName);
	}

	public boolean mutateRequest(String dlPath) {
		if (remoteFileList.getCount() == 0) {
			// With no file info, this returns false and changes nothing.
			return false;
		} else if (remoteFileList.getCount() == 1) {
			RemoteFileInfo finfo = remoteFileList.getFileInfo(0);
			String fileName = suggestFileName(dlPath, finfo.localName);
			// Fills the downloadInfo created by setFilesReceived, so that call must come first.
			downloadInfo.setSourceURL(finfo.downloadUrl);
			downloadInfo.setOutputFileName(fileName);
			downloadInfo.setTitle(finfo.localName);
			downloadInfo.setAwaitedSize(finfo.size);
			if (finfo.finished) downloadInfo.setCompleted();

		} else { // Add all those files inside a new folder
			// Several files go into a subfolder named after the title, with characters that are
			// not allowed in file names replaced.
			String dir = fixFilename(getTitle());
			dlPath = FilenameUtils.concat(dlPath, dir);
			setTargetPath(dlPath);

			for (int i=0; i < remoteFileList.getCount(); i++) {
				RemoteFileInfo finfo = remoteFileList.getFileInfo(i);
				String fileName = suggestFileName(dlPath, finfo.localName);
				File f = new File(fileName);
				DownloadInfo dl = new DownloadInfo(finfo.downloadUrl, f, finfo.localName);
				dl.setAwaitedSize(finfo.size);
				if (finfo.finished)
					dl.setCompleted();

				// Children are appended, never replaced.
				add(dl);
			}
		}
		// Set only after the download objects are filled, because getState and saveToXML read them
		// once this is true.
		mutated = true;
		modified();
		return true;
	}

	public String getTargetPath() {
		if (filesReceived) {
			return isSingleFile() ? downloadInfo.getTargetPath() : super.getTargetPath();
		}
		return "";
	}

	public boolean isActive() {
		if (filesReceived) {
			return isSingleFile() ? downloadInfo.isActive() : super.isActive();
		}
		return state == STATE_PROCESSING;
	}

	public boolean isStopped() {
		if (filesReceived) {
			return isSingleFile() ? downloadInfo.isStopped() : super.isStopped();
		}
		return state != STATE_PROCESSING;
	}

	public boolean loadFromXML(IXMLElement elem) {
		// Cleared so that paths from an earlier load are not reused.
		loadedFileList.clear();

		sourceID = elem.getIntAttr("id", -1);
		String title = elem.getChildContent("title", "Unknown title");
		setTitle(title);

		IXMLElement filesElem = elem.getFirstChildNamed("files");
		if (filesElem != null) {
			Vector<IXMLElement> files = filesElem.getChildrenNamed("file");
			for (IXMLElement fileElem : files) {
				boolean finished = fileElem.getBoolAttr("completed", false);
				int prevState = fileElem.getIntAttr("state", STATE_PAUSED);
				long size = fileElem.getLongAttr("size", 0);
				String fullPath = fileElem.getChildContent("path", "");
				// Holds the source URL in Base64, as saveDownloadToXML writes it. Both sides use
				// the platform default charset.
				byte[] b = Base64.decodeBase64(fileElem.getChildContent("hash", ""));
				String sourceUrl = new String(b);
				loadedFileList.add(new LoadedFileInfo(fullPath, size, sourceUrl, finished, prevState));
			}
			// Only a non-empty files element marks the request as received and mutated. The
			// download folder comes from the local config.
			if (loadedFileList.size() > 0) {
				// Can finally fill the remote file list
				remoteFileList.clear();
				for (LoadedFileInfo fileInfo : loadedFileList)
					remoteFileList.addFile(fileInfo.url, fileInfo.size, FilenameUtils.getName(fileInfo.path), fileInfo.finished, fileInfo.prevState);
				setFilesReceived(true);
				mutateRequest(FenveTor.getCore().getLocalConfig().getDownloadPath());
			}
		} else if (sourceID > 0) {
			// No 'files' element specified but sourceID known. Enter pending downloads state.
			setState(STATE_QUEUED);
		}
		return true;
	}

	private void saveDownloadToXML(IXMLElement target, DownloadInfo info) {
		target.setLongAttr("size", info.getSize());
		Download dl = info.getDownloadObject();
		// "completed" is written only for STATE_COMPLETED. When loading, a missing attribute reads as
		// false.
		if (info.getState() == STATE_COMPLETED)
			target.setBoolAttr("completed", true);
		target.setIntAttr("state", info.getState());
		IXMLElement hashElem = target.appendElement("hash");
		byte[] b = Base64.encodeBase64(dl.getSourceURL().getBytes(), false);
		hashElem.setContent(new String(b));
		IXMLElement elem = target.appendElement("path");
		elem.setContent(info.getTargetPath());
	}

	public boolean saveToXML(IXMLElement elem) {
		elem.setName(ENTITY_XML_IDENTIFIER);
		elem.setIntAttr("id", getSourceID());
		elem.setChildContent("title", getTitle());

		// A request that is not mutated saves only its id and title, so reloading goes through the
		// sourceID branch.
		if (isFilesReceived() && mutated) {
			IXMLElement filesElem = elem.appendElement("files");
			if (isSingleFile()) {
				IXMLElement fileElem = filesElem.appendElement("file");
				saveDownloadToXML(fileElem, downloadInfo);
			} else {
				for (int i=0; i < getCount(); i++) {
					DownloadEntity entity = get(i);
					// Only direct DownloadInfo children are saved.
					if (entity instanceof DownloadInfo) {
						IXMLElement fileElem = filesElem.appendElement("file");
						saveDownloadToXML(fileElem, (DownloadInfo)entity);
					}
				}
			}
		}
		return true;
	}

	public int loadRemoteFileList(IXMLElement sourceElem) {
		IXMLElement filesElem = sourceElem.getFirstChildNamed("fileset");
		// With no fileset element, this returns 0 and leaves the current list untouched.
		if (filesElem == null) return 0;

		int filesCount = 0;
		remoteFileList.clear();
		Vector filesInfo = filesElem.getChildrenNamed("file");
		for (Object aFilesInfo : filesInfo) {
			IXMLElement fElem = (IXMLElement) aFilesInfo;
			String url = fElem.getAttr("url", "");
			long size = fElem.getLongAttr("size", 0);
			String localName = fElem.getContent();

			// Entries are skipped when the URL is empty, the size is 0, the name is empty, the
			// name has a prefix such as "/" or "C:", or normalize rejects it, as with "../x".
			if (url.equals("")) continue;
			if (size == 0) continue;
			if (localName.equals("")) continue;
			if (FilenameUtils.getPrefixLength(localName) != 0) continue;
			if (FilenameUtils.normalize(localName) == null) continue;

			remoteFileList.addFile(url, size, localName, false, -1);
			filesCount++;
		}
		// Set only when at least one file was accepted, and never reset to false here.
		if (filesCount > 0) {
			// Set it TRUE as soon as possible - instead of doing this in DownloadRequestPinger
			setFilesReceived(true);
		}
		return filesCount;
	}



}
