/*
 * One track read from XML: file and pricing data, title and artist, URLs, and an optional embedded
 * "album" element. The album getters prefer that embedded data. Otherwise they fall back to the
 * parent TrackList, which TrackList.loadFromXML attaches, and through it to the list's parent
 * release. With no parent list they return 0, "", or the track's own artist.
 */
package org.calmeza.models;

import com.fenvetor.service.data.DataEntity;
import com.fenvetor.service.data.DataEntityList;

import net.n3.nanoxml.IXMLElement;

public class TrackInfo extends DataEntity {
	
	private int id = 0; // -1 or 0 means error of parsing
	private boolean isParsingFailed = false;
	private long fileSize; // file size in bytes
	private int bitrate;
	private int durationSec;
	private float price;
	private String title;
	private String artistName;
	/**
	 * null before a load; getAlbumArtist treats null and "" alike and falls back.
	 */
	private String albumArtist = null;
	private String previewURL;
	private int position;
	private String albumTitle = "";
	private int albumYear = 0;
	private int albumID = 0;
	private String downloadURL = "";
	private String orderDate = "";

	/**
	 * clear runs here but not in the three-argument constructor, so a track built there has
	 * bitrate 0 and price 0 instead of -1.
	 */
	public TrackInfo() {
		clear();
	}

	public TrackInfo(String title, String artistName, int position) {
		this.title = title;
		this.artistName = artistName;
		this.position = position;
	}
	
	public boolean isParseError() {
		return isParsingFailed;
	}
	
	public String getTitle() {
		return title;
	}

	@Override
	public boolean loadFromXML(IXMLElement elem) {
		clear();
		id = elem.getIntAttr("id", 0);
		// For an id of 0 or below, the method returns before reading anything else, so the other
		// fields keep the values clear set.
		isParsingFailed = (id<1);
		if (isParsingFailed)
			return false;
		fileSize =   elem.getLongAttr("filesize", 0);
		bitrate =    elem.getIntAttr("bitrate", 0);
		durationSec= elem.getIntAttr("length", 0);
		price =      elem.getFloatAttr("price", -1);
		position =   elem.getIntAttr("position", 0);
		orderDate =  elem.getAttr("order_date", "");
		// Title and artist texts are trimmed, but the URLs are stored as read.
		title =      elem.getChildContent("title", "").trim();
		artistName = elem.getChildContent("org_artist", "").trim();
		albumArtist = elem.getChildContent("album_artist", "").trim();
		previewURL = elem.getChildContent("preview_url", "");
		downloadURL = elem.getChildContent("download_url", "");

		// Try to load album info
		IXMLElement infoElem = elem.getFirstChildNamed("album");
		if (infoElem!=null) {
			albumID = infoElem.getIntAttr("id", 0);
			albumYear = infoElem.getIntAttr("year", 0);
			albumTitle = infoElem.getContent();
		}
		
		return true;
	}

	/**
	 * Does not touch id, position, albumYear, albumArtist, downloadURL or orderDate; a successful
	 * load overwrites all of them except albumYear when there is no "album" child.
	 */
	public void clear() {
		fileSize = 0;
		bitrate = -1;
		durationSec = 0;
		price = -1;
		title = "";
		artistName = "";
		previewURL = "";
		albumTitle = "";
		albumID = 0;
	}

	public String getArtist() {
		return artistName;
	}
	
	public long getFileSize() {
		return fileSize;
	}
	
	public int getBitrate() {
		return bitrate;
	}
	
	public int getDurationSec() {
		return durationSec;
	}
	
	public float getPrice() {
		return price;
	}
	
	public String getFullTitle() {
		// For example, artist "Nina" and title "Blue" give "Nina - Blue".
		return String.format("%s - %s", getArtist(), getTitle());
	}
	
	public String getPreviewURL() {
		return previewURL;
	}
	
	public int getID() {
		return id;
	}
	
	public int getPosition() {
		return position;
	}

	public int getAlbumID() {
		// At first, try to get from built-in data
		if (albumID>0)
			return albumID;
		// Falls back to the release of the list this track was loaded into; the cast assumes that
		// list is a TrackList.
		DataEntityList parent = getParentList();
		if (parent==null) 
			return 0;
		return ((TrackList) parent).getReleaseID();
	}
	
	/**
	 * The choice depends on albumID, not albumTitle: an embedded album with id 0 still defers to
	 * the parent release's title.
	 */
	public String getAlbumTitle() {
		// At first, try to get from built-in data
		if (albumID>0)
			return albumTitle;
		DataEntityList parent = getParentList();
		if (parent==null) 
			return "";
		return ((TrackList) parent).getReleaseTitle();
	}

	public int getAlbumYear() {
		// At first, try to get from built-in data
		if (albumYear>0)
			return albumYear;
		// The embedded year is used only when positive; otherwise the parent release's year is
		// used, or 0.
		DataEntityList parent = getParentList();
		if (parent==null) 
			return 0;
		return ((TrackList) parent).getReleaseYear();
	}
	
	public String getDownloadURL() {
		return downloadURL;
	}
	
	public String getOrderDate() {
		return orderDate;
	}

	public String getAlbumArtist() {
		// At first, try to get from built-in data
		if (albumArtist!=null && !albumArtist.isEmpty())
			return albumArtist;
		DataEntityList parent = getParentList();
		if (parent==null) 
			return getArtist();
		// With a parent list, the release artist is returned, or "" when the list has no release;
		// without one, the track's own artist is used.
		return ((TrackList) parent).getReleaseArtist();
	}
}
