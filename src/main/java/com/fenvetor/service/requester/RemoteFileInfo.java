/*
 * Holds one remote file entry as public mutable fields, with no validation.
 */
package com.fenvetor.service.requester;

public class RemoteFileInfo {

    public String downloadUrl = "";
    public long size = 0;
    public String localName = "";
    public int prevState = -1;
    public boolean finished = false;

    /**
     * prevState is -1 for newly received files, or the saved state for files restored from XML.
     */
    public RemoteFileInfo(String downloadUrl, long size, String localName, boolean finished, int prevState) {
        this.downloadUrl = downloadUrl;
        this.size = size;
        this.localName = localName;
        this.finished = finished;
        this.prevState = prevState;
    }
}
