/*
 * Carries a request ID and a Download with the event source, plus an optional PathElement. Values
 * are set only by the constructors and have no setters.
 */
package com.fenvetor.service.events;

import com.fenvetor.service.PathElement;

import java.util.EventObject;

import net.selvovia.download.Download;

public class RemoteServiceEvent extends EventObject {

    private int requestID = -1;
    private PathElement path = null;
    private Download download = null;

    /**
     * The path stays null with this constructor, so getPath callers must handle null.
     */
    public RemoteServiceEvent(Object source, int requestID, Download dl) {
        super(source);
        this.requestID = requestID;
        download = dl;
    }

    public RemoteServiceEvent(Object source, int requestID, PathElement path, Download dl) {
        super(source);
        this.requestID = requestID;
        this.path = path;
        download = dl;
    }

    public int getRequestID() {
        return requestID;
    }

    public PathElement getPath() {
        return path;
    }

	public Download getDownload() {
		return download;
	}
}
