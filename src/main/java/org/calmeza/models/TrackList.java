/*
 * A list of TrackInfo items read from "track" children, optionally tied to the ReleaseInfo that
 * owns it. After loading, each track gets this list as its parent list, so tracks can reach
 * release-level data through the getReleaseX methods. Those methods return "" or 0 when no release
 * is attached.
 */
package org.calmeza.models;

import com.fenvetor.service.data.DataEntityList;

import net.n3.nanoxml.IXMLElement;

public class TrackList extends DataEntityList<TrackInfo> {

	private String title;
	private ReleaseInfo parentRelease = null;
	
	public TrackList() {
		super();
	}
	
	/**
	 * Used by ReleaseInfo.getTrackList so the list knows its release from the start.
	 */
	public TrackList(ReleaseInfo parentRelease) {
		this();
		this.parentRelease = parentRelease;
	}

	@Override
	protected TrackInfo createItem() {
		return new TrackInfo();
	}

	public String getTitle() {
		return title;
	}

	@Override
	public void clear() {
		super.clear();
		title = "";
	}

	@Override
	public boolean loadFromXML(IXMLElement elem)	throws RuntimeException {
		// Resets the items and the title before the base class reads the element, so a reload does
		// not mix in earlier tracks.
		clear();
		super.loadFromXML(elem);
		loadChildEntities(elem, "track");
		// Set parent list to each track item for access track list properties
		for (int i=0; i<getItemsCount(); i++)
			getItem(i).setParentList(this);
		return true;
	}

	public ReleaseInfo getParentRelease() {
		return parentRelease;
	}

	public void setParentRelease(ReleaseInfo rel) {
		parentRelease = rel;
	}

	public String getReleaseTitle() {
		if (parentRelease!=null)
			return parentRelease.getTitle();
		return "";
	}

	public String getReleaseArtist() {
		if (parentRelease!=null)
			return parentRelease.getArtist();
		return "";
	}

	public int getReleaseID() {
		if (parentRelease!=null)
			return parentRelease.getReleaseID();
		return 0;
	}

	public int getReleaseYear() {
		if (parentRelease!=null)
			return parentRelease.getYear();
		return 0;
	}

}
