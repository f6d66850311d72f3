/*
 * Describes one release. loadFromXML fills the release attributes, title, artist and genre from an
 * XML element. loadFromXMLExt also loads the nested "tracks" element into the owned TrackList.
 * That list is created lazily and points back to this release, so tracks can ask for their album's
 * title, artist, id and year. Cover thumbnails are set from outside and are never touched by
 * loading or clearing.
 */
package org.calmeza.models;

import com.fenvetor.service.data.DataEntity;

import java.awt.Image;

import net.n3.nanoxml.IXMLElement;

public class ReleaseInfo extends DataEntity {
	
	private boolean isParsingFailed = false;
	private int id;
	private int year;
	private String sourceStr;
	private int tracksCount;
	private float price;
	private String coverURL;
	private String title;
	private int artistID;
	private String artistName;
	private int genreID;
	private String genreName;
	/**
	 * Stays null until getTrackList first runs; clear calls getTrackList, so it exists after any
	 * load.
	 */
	private TrackList trackList = null;
	private Image thumbIcon = null;
	private int bitrate = 0;
	
	public ReleaseInfo() {
	}

	/**
	 * Skips clear, so fields not set here keep Java defaults, such as null strings, and the track
	 * list is built only on first use.
	 */
	public ReleaseInfo(String title, String artist, int year) {
		this.title = title;
		this.artistName = artist;
		this.year = year;
	}
	
	@Override
	public boolean loadFromXML(IXMLElement elem) {
		
		// Resets everything except bitrate and the thumbnail; bitrate is overwritten just below.
		clear();
		
		id = elem.getIntAttr("id", 0);
		year = elem.getIntAttr("year", 0);
		bitrate = elem.getIntAttr("bitrate", 0);
		sourceStr = elem.getAttr("source", "");
		tracksCount = elem.getIntAttr("tracks", 0);
		// -1 means no price was given.
		price = elem.getFloatAttr("price", -1);
		coverURL = elem.getAttr("cover", "");
		title = elem.getChildContent("title", "");

		IXMLElement infoElem = elem.getFirstChildNamed("artist");
		// Without an "artist" child, the artist id and name keep their cleared values of 0 and "",
		// and the same holds for genre below.
		if (infoElem!=null) {
			artistID = infoElem.getIntAttr("id", 0);
			artistName = infoElem.getContent();
		}

		infoElem = elem.getFirstChildNamed("genre");
		if (infoElem!=null) {
			genreID = infoElem.getIntAttr("id", 0);
			genreName = infoElem.getContent();
		}

		return true;
	}
	
	/** This method tries to load extended info with track list and parent release info */
	public boolean loadFromXMLExt(IXMLElement elem) {
		
		boolean res = loadFromXML(elem);
		if (!res)
			return false;

		IXMLElement tracks = elem.getFirstChildNamed("tracks");
		if (tracks!=null) {
			// The field is used directly because loadFromXML already ran clear, which created the
			// list through getTrackList.
			trackList.loadFromXML(tracks);
			// The list was constructed with this release as parent already; the call keeps that
			// link explicit after loading.
			trackList.setParentRelease(this);
		}
		return true;
	}

	private void clear() {
		id = 0;
		year = 0;
		sourceStr = "";
		tracksCount = 0;
		price = -1;
		coverURL = "";
		title = "";
		artistID = 0;
		artistName = "";
		genreID = 0;
		genreName = "";
		getTrackList().clear();
	}

	public String getTitle() {
		return title;
	}
	public int getYear() {
		return year;
	}
	public String getSource() {
		return sourceStr;
	}
	/**
	 * For example, if no tracks are loaded and the "tracks" attribute said 12, this returns 12;
	 * once 10 tracks are loaded, it returns 10.
	 */
	public int getTracksCount()  {
		// Prefer the count of the loaded track list over the reported count
		int count = getTrackList().getTotalCount();
		if (count>0)
			return count;
		return tracksCount;
	}
	public float getPrice() {
		return price;
	}
	public String getGenre() {
		return genreName;
	}
	public int getReleaseID() {
		return id;
	}

	public boolean isParseError() {
		return isParsingFailed;
	}

	public int getArtistID() {
		return artistID;
	}
	
	public String getArtist() {
		return artistName;
	}
	
	public int getGenreID() {
		return genreID;
	}
	
	public String getCoverURL() {
		return coverURL;
	}

	public TrackList getTrackList() {
		if (trackList==null)
			trackList = new TrackList(this);
		return trackList;
	}

	public void setCoverThumb(Image thumbIcon) {
		this.thumbIcon = thumbIcon;
	}

	public Image getCoverThumb() {
		return thumbIcon;
	}

	public int getBitrate() {
		return bitrate;
	}

}
