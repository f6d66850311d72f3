/*
 * Table model whose columns are identified by type constants. The constructor builds a default
 * ordered list of ten types, leaving out only COL_ARTIST_NAME, removes any excluded types, and
 * registers the rest with TypedColumnTableModel in that order. Column names and cell values are
 * derived from each column's type, and cell values come from the TrackInfo at the row index. The
 * row count is the list's item count.
 */
package org.calmeza.panels.browser.tracklist;

import com.lorsavan.StrUtils;

import java.util.Vector;

import org.calmeza.common.TypedColumnTableModel;
import org.calmeza.models.TrackInfo;
import org.calmeza.models.TrackList;

public class TrackListTableModel extends TypedColumnTableModel {
	/**
	 * These are type IDs, not positions. A column's position comes from the order types were
	 * registered.
	 */
	public static final int COL_TITLE = 1;
	public static final int COL_ARTIST_NAME = 2;
	public static final int COL_FILESIZE_MB = 3;
	public static final int COL_BITRATE = 4;
	public static final int COL_DURATION_SEC = 5;
	public static final int COL_PRICE = 6;
	public static final int COL_PREVIEW_URL = 7;
	public static final int COL_COUNTER = 8;
	public static final int COL_DOWNLOAD_URL = 9;
	public static final int COL_ORDER_DATE = 10;
	public static final int COL_ALBUM_TITLE = 11;
	
	private TrackList trackList = null;
	private boolean includeOrderDate = false;
	private Vector<Integer> columnTypes = new Vector<Integer>();

	public TrackListTableModel(TrackList trackList) {
		this(trackList, null);
	}
	
	public TrackListTableModel(TrackList trackList, int[] excludeColumnTypes) {
		this.trackList = trackList;
	
		initColumnsMap();

		// Исключаем указанные колонки
		if (excludeColumnTypes != null) {
			for (int excludeType : excludeColumnTypes) {
				// Boxing calls Vector.remove(Object), which removes by value; remove(int) would
				// remove by index. A type that is absent, or listed twice, causes no error.
				columnTypes.remove(new Integer(excludeType));
			}
		}
		
		// The order matters: the default list is built, then exclusions are applied, and only the
		// remaining types are registered.
		initColumns();
	}
	
	private void initColumns() {
		for (int type : columnTypes) {
			addColType(type, true);
		}
	}
	
	private void initColumnsMap() {
		// This order is the default left-to-right column order.
		columnTypes.add(COL_COUNTER);
		columnTypes.add(COL_TITLE);
		columnTypes.add(COL_ALBUM_TITLE);
		columnTypes.add(COL_PREVIEW_URL);

		columnTypes.add(COL_FILESIZE_MB);
		columnTypes.add(COL_BITRATE);
		columnTypes.add(COL_DURATION_SEC);
		columnTypes.add(COL_PRICE);
		columnTypes.add(COL_ORDER_DATE);
		columnTypes.add(COL_DOWNLOAD_URL);
	}

	@Override
	public String getColumnName(int column) {
		int type = getColType(column);
		switch (type) {
			case COL_TITLE: {
				return "Title";
			}
			case COL_ALBUM_TITLE: {
				return "Album";
			}
			case COL_COUNTER: {
				return "#";
			}
			case COL_ARTIST_NAME: {
				return "Artist";
			}
			case COL_PREVIEW_URL: {
				return "Preview";
			}
			case COL_DOWNLOAD_URL: {
				return "Download";
			}
			case COL_FILESIZE_MB: {
				return "File size";
			}
			case COL_BITRATE: {
				return "Bitrate";
			}
			case COL_DURATION_SEC: {
				return "Time";
			}
			case COL_PRICE: {
				return "Traffic";
			}
			case COL_ORDER_DATE: {
				return "Order date";
			}
			default: {
				return "Undefined";
			}
		}
	}

	@Override
	public int getRowCount() {
		return trackList.getItemsCount();
	}

	@Override
	public int getColumnCount() {
		return getTypesCount();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		int type = getColType(columnIndex);
		TrackInfo track = trackList.getItem(rowIndex);
		switch (type) {
			case COL_TITLE: {
				return track.getArtist()+" - "+track.getTitle();
			}
			case COL_ALBUM_TITLE: {
				return track.getAlbumTitle();
			}
			case COL_COUNTER: {
				// Number across pages, assuming pages start at 1. For example, page 3 with a limit
				// of 20 gives 41 for row 0. The value is an Integer, which the renderer turns into
				// text with toString.
				return ((trackList.getPageNum()-1)*trackList.getPageLimit())+rowIndex+1;
			}
			case COL_ARTIST_NAME: {
				return track.getArtist();
			}
			case COL_FILESIZE_MB: {
				return StrUtils.getScaledSizeStr(track.getFileSize(), 2);
			}
			case COL_BITRATE: {
				// A bitrate of zero or less is shown as VBR; 320 gives "320 kbps".
				return (track.getBitrate() <= 0 ? "VBR" : String.format("%d kbps", track.getBitrate()));
			}
			case COL_DURATION_SEC: {
				return StrUtils.formatSeconds(track.getDurationSec(), false);
			}
			case COL_PREVIEW_URL: {
				// This placeholder text is not drawn, because the cell renderer shows only an icon
				// in the preview and download columns.
				return "[Preview]";
			}
			case COL_PRICE: {
				// Uses the default locale, so 1.5 becomes "1.50" or "1,50" depending on the
				// locale.
				return String.format("%.2f", track.getPrice());
			}
			case COL_ORDER_DATE: {
				return track.getOrderDate();
			}
			case COL_DOWNLOAD_URL: {
				return "[Download]";
			}
			default: {
				return "?";
			}
		}
	}
}
