/*
 * Presents a ReleaseList as table rows whose columns are identified by type constants rather than
 * by position. The inherited typed-column support turns a column position into a type, so the
 * column order is the order of addColType calls in the constructor, minus any types removed later.
 * Most cells are formatted strings; the counter cell is an Integer.
 */
package org.calmeza.panels.browser.releaselist;

import org.calmeza.common.TypedColumnTableModel;
import org.calmeza.models.ReleaseInfo;
import org.calmeza.models.ReleaseList;

public class ReleaseListTableModel extends TypedColumnTableModel {
	
	/**
	 * These values are type keys, not column positions.
	 */
	public static final int COL_TITLE = 0;
	public static final int COL_YEAR = 1;
	public static final int COL_SOURCE = 2;
	public static final int COL_TRACKS_COUNT = 3;
	public static final int COL_PRICE = 4;
	public static final int COL_BITRATE = 5;
	public static final int COL_GENRE = 7;
	public static final int COL_COUNTER = 8;
	
	private ReleaseList releaseList = null;
	
	private boolean addArtistToTitle = false;
	
	
	public ReleaseListTableModel(ReleaseList releaseList) {
		// A null list is rejected at once, because every row and cell lookup goes through it.
		if(releaseList == null) {
			throw new RuntimeException("releaseList cannot be null");
		}
		
		this.releaseList = releaseList;
		
		// All eight types are registered, with the counter first.
		addColType(COL_COUNTER, true);
		addColType(COL_TITLE, true);
		addColType(COL_YEAR, true);
		addColType(COL_GENRE, true);
		addColType(COL_SOURCE, true);
		addColType(COL_BITRATE, true);
		addColType(COL_TRACKS_COUNT, true);
		addColType(COL_PRICE, true);
	}
	
	@Override
	public int getColumnCount() {
		return getTypesCount();
	}
	
	@Override
	public String getColumnName(int i) {
		int colType = getColType(i);
		
		switch(colType) {
		case COL_TITLE: return "Title";
		case COL_YEAR: return "Year";
		case COL_SOURCE: return "Source";
		case COL_TRACKS_COUNT: return "Tracks";
		case COL_PRICE: return "Traffic";
		case COL_BITRATE: return "Bitrate";
		case COL_GENRE: return "Genre";
		case COL_COUNTER: return "#";
		default: return "Unspecified";
		}
	}
	
	@Override
	public Object getValueAt(int row, int col) {
		int colType = getColType(col);
		
		ReleaseInfo info = releaseList.getItem(row);
		
		switch(colType) {
		case COL_TITLE: 
			// When enabled, the title reads as "Artist - Title".
			return addArtistToTitle?
					String.format("%s - %s", info.getArtist(), info.getTitle()):
					info.getTitle();
		case COL_YEAR: 
			// A year or track count of zero or less is shown as "?".
			return info.getYear() > 0?
					Integer.toString(info.getYear()):
					"?";
		case COL_SOURCE: return info.getSource();
		case COL_TRACKS_COUNT: 
			return info.getTracksCount() > 0?
					Integer.toString(info.getTracksCount()):
					"?";
		case COL_PRICE : 
			// Two decimals using the default locale, so 3.5 becomes "3.50" or "3,50".
			return String.format("%.2f", info.getPrice());
		case COL_BITRATE:
			// A bitrate of zero or less shows as "VBR"; 320 shows as "320 kbps".
			return info.getBitrate() <= 0?
					"VBR":
					String.format("%d kbps", info.getBitrate());					
		case COL_GENRE: return info.getGenre();
		// Numbers continue across pages. For example, on page 3 with a limit of 20, row 0 gives
		// (3-1)*20+0+1 = 41. A limit of 0 gives row+1.
		case COL_COUNTER: return (releaseList.getPageNum() - 1) * releaseList.getPageLimit() + row + 1;
		default: return "Unspecified";
		}
	}
	
	@Override
	public int getRowCount() {
		// The row count is the number of items in the loaded page, not the total count.
		return releaseList.getItemsCount();
	}

	public void setAddArtistToTitle(boolean addArtistToTitle) {
		this.addArtistToTitle  = addArtistToTitle;
	}
}
