/*
 * Ordered list of RemoteFileInfo entries. DownloadRequest clears and refills it, and treats a
 * count of exactly one as a single-file download at index 0.
 */
package com.fenvetor.service.requester;

import java.util.Vector;

/**
 * Contains a list of RemoteFileInfo objects.
 */
public class RemoteFileList {

    private Vector<RemoteFileInfo> fileList = new Vector<RemoteFileInfo>();

    public RemoteFileList() {
    }

    public void clear() {
        fileList.clear();
    }

    public int getCount() {
        return fileList.size();
    }

    /**
     * An out-of-range index throws from Vector.get rather than returning null.
     */
    public RemoteFileInfo getFileInfo(int i) {
        return fileList.get(i);
    }

    /**
     * Appends without a duplicate check.
     */
    public void addFile(String downloadUrl, long size, String localName, boolean finished, int prevState) {
        fileList.add(new RemoteFileInfo(downloadUrl, size, localName, finished, prevState));
    }
}
