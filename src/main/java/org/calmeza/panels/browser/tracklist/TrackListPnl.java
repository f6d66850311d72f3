/*
 * Panel that shows a TrackList in a JXTable taken by name from a prebuilt form layout. It can add
 * a release-info panel below the table in a split pane. setDataSource builds a new table model and
 * installs it, then sets column widths and the hover highlighters. The mouse handler reads that
 * model and list to change the cursor and to act on clicks in the preview, download and album
 * columns. setExcludeColumns only affects the next setDataSource call, and setDataSource has to
 * run before the table receives mouse events.
 */
package org.calmeza.panels.browser.tracklist;

import com.fenvetor.FenveTor;
import com.fenvetor.gui.jfd.JFDPanel;
import com.fenvetor.gui.widgets.WidgetManager;
import com.fenvetor.service.RemoteService;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.AbstractHighlighter;
import org.jdesktop.swingx.decorator.IconHighlighter;
import org.calmeza.common.DownloadTools;
import org.calmeza.common.SwingXTools;
import org.calmeza.common.TypedColumnTableModel;
import org.calmeza.models.TrackInfo;
import org.calmeza.models.TrackList;
import org.calmeza.panels.browser.releaseinfo.ReleaseInfoPnl;
import org.calmeza.widgets.previewplayer.MusicPlayerPnl;

public class TrackListPnl extends JFDPanel {
	private Log log = LogFactory.getLog(TrackListPnl.class);
	private JXTable trackListTbl;
	private TrackList trackList = null;
	private TrackListTableModel trackListModel = null;
	private Vector<Integer> disabledColumnTypes = new Vector<Integer>();
	/**
	 * Starts true, so the first setScrollEnabled(true) call changes nothing.
	 */
	private boolean scrollEnabled = true;
	private JScrollPane trackListScrl = null;
	private Icon playHoverIcon = null;
	private Icon downloadHoverIcon = null;
	private AbstractHighlighter previewHighlighter = null;
	private AbstractHighlighter downloadHighlighter = null;
	private int[] excludeColumns = null;
	/**
	 * Starts true, so the constructor's setAlbumPanelEnabled(true) returns at once and the form's
	 * split layout is kept. Passing false rebuilds the panel without the split pane.
	 */
	private boolean albumPanelEnabled = true;
	private JSplitPane splitPane = null;
	private JPanel rootPanel;
	/**
	 * Becomes true after the first time the album panel is opened. From then on the divider width
	 * is no longer subtracted in showAlbumInfo.
	 */
	private boolean splitOpened = false;

	public TrackListPnl(boolean showAlbumPanel) {
		playHoverIcon = FenveTor.getSkinIcons().getIcon("play.hover");
		downloadHoverIcon = FenveTor.getSkinIcons().getIcon("download.hover");
		
		initComponents();

		// Создаём нижний албомный компонент
		if (showAlbumPanel) {
			// albumPnl exists only in this mode. showAlbumInfo returns early when the panel is
			// disabled, so the null field is not used.
			albumPnl = new ReleaseInfoPnl();
			splitPane.setBottomComponent(albumPnl.getSelf());
		}

		// Задаём режим панели
		setAlbumPanelEnabled(showAlbumPanel);
	}

	/**
	 * Исключает перечисленные колонки из списка в момент создания модели данных
	 * @param excludeColTypes список констант колонок для исключения
	 */
	public void setExcludeColumns(int[] excludeColTypes) {
		excludeColumns = excludeColTypes;
	}

	private void initComponents() {
		trackListTbl = (JXTable) getComponent("trackListTbl");
		trackListScrl = getScrollPane("trackListScrl");
		rootPanel = getPanel("rootPanel");
		splitPane = getSplitPane("splitPane");

		// Устанавливаем рендереры
		TrackListCellRenderer renderer = new TrackListCellRenderer();
		trackListTbl.setDefaultRenderer(Object.class, renderer);
		// Фабрика, позволяющая создавать колонки с гиперссылкой
		trackListTbl.setColumnFactory(new TrackListColumnFactory());
		
		TableMouseHandler mouseHandler = new TableMouseHandler();
		trackListTbl.addMouseListener(mouseHandler);
		trackListTbl.addMouseMotionListener(mouseHandler);
	}

	/**
	 * Устанавливает дополнительные параметры табицы
	 */
	public void updateTableColumnsParameters() {
		// Исключаем отключённые колонки
		for (int type : disabledColumnTypes) {
			// Runs after the model is built and before setModel, so removed types never become
			// table columns.
			trackListModel.removeColType(type);
		}
	}
	
	public void setDataSource(TrackList trackList) {
		this.trackList = trackList;
		
		// Создаём новую модель данных для изменившегося трек-листа
		trackListModel = new TrackListTableModel(trackList, excludeColumns);
		updateTableColumnsParameters();
		// setModel rebuilds the columns through the column factory. The width settings below must
		// come after it so they apply to the new columns.
		trackListTbl.setModel(trackListModel);
		
		boolean strict = false;
		
		SwingXTools.setColWidth(trackListTbl, TrackListTableModel.COL_TITLE, 100, strict);
		SwingXTools.setColWidths(trackListTbl, TrackListTableModel.COL_COUNTER, 35, 60);

		SwingXTools.setColWidth(trackListTbl, TrackListTableModel.COL_BITRATE, 16, strict);
		SwingXTools.setColWidth(trackListTbl, TrackListTableModel.COL_DURATION_SEC, 12, strict);
		SwingXTools.setColWidth(trackListTbl, TrackListTableModel.COL_FILESIZE_MB, 16, strict);
		SwingXTools.setColWidth(trackListTbl, TrackListTableModel.COL_PRICE, 12, strict);
		SwingXTools.setColWidth(trackListTbl, TrackListTableModel.COL_PREVIEW_URL, 12, strict);
		SwingXTools.setColWidth(trackListTbl, TrackListTableModel.COL_DOWNLOAD_URL, 12, strict);
		SwingXTools.setColWidth(trackListTbl, TrackListTableModel.COL_ORDER_DATE , 24, strict);

		// Old highlighters are removed before new ones are added, otherwise they would stack up.
		// New predicates are needed because each one looks up its column index from the model
		// current when it is created.
		if (previewHighlighter != null) trackListTbl.removeHighlighter(previewHighlighter);
		previewHighlighter = new IconHighlighter(new ColumnCellHighlightPredicate(trackListTbl, TrackListTableModel.COL_PREVIEW_URL), playHoverIcon);
		trackListTbl.addHighlighter(previewHighlighter);
		if (downloadHighlighter != null) trackListTbl.removeHighlighter(downloadHighlighter);
		downloadHighlighter = new IconHighlighter(new ColumnCellHighlightPredicate(trackListTbl, TrackListTableModel.COL_DOWNLOAD_URL), downloadHoverIcon);
		trackListTbl.addHighlighter(downloadHighlighter);
	}
	
	public void updateData() {
		// Repaints all rows after the same TrackList changes in place. No new model or columns are
		// created.
		trackListModel.fireTableDataChanged();
	}

	public void setScrollEnabled(boolean enabled) {
		if (scrollEnabled == enabled) return;

		scrollEnabled = enabled;

		if (enabled) {
			rootPanel.removeAll();
			rootPanel.add(trackListScrl);
			trackListScrl.setViewportView(trackListTbl);
		} else {
			// With no scroll pane, JTable does not attach its header by itself, so the header is
			// added manually above the table.
			trackListScrl.setViewportView(null);
			rootPanel.removeAll();
			rootPanel.add(trackListTbl, BorderLayout.CENTER);
			rootPanel.add(trackListTbl.getTableHeader(), BorderLayout.NORTH);
		}
	}
	
	// Управление видимостью нижнего албомного панеля
	private ReleaseInfoPnl albumPnl = null;
	/**
	 * Switches between the split layout, with the album panel below the table, and the table panel
	 * alone. Repeat calls with the same value do nothing.
	 */
	private void setAlbumPanelEnabled(boolean enabled) {
		if (albumPanelEnabled == enabled) return;
		albumPanelEnabled = enabled;

		// Если панель включена
		if (enabled) {
			// Делаем панель разделяемой
			getSelf().removeAll();
			getSelf().add(splitPane, BorderLayout.CENTER);
			splitPane.removeAll();
			splitPane.setBottomComponent(albumPnl.getSelf());
			splitPane.setTopComponent(rootPanel);
			// A resize weight of 1.0 gives all extra space to the table. Moving the divider as far
			// as it goes leaves the album panel closed until showAlbumInfo opens it.
			splitPane.setResizeWeight(1.0);
			splitPane.setDividerLocation(Integer.MAX_VALUE);
		} else {
			// Делаем панель не разделяемой
			splitPane.removeAll();
			getSelf().removeAll();
			getSelf().add(rootPanel, BorderLayout.CENTER);
		}
	}
	
	// Класс для обработки нажатий и движений мыши в таблице
	private class TableMouseHandler extends MouseAdapter {
		private Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
		private Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		
		public TableMouseHandler() {		
		}
		
		@Override
		public void mouseMoved(MouseEvent e) {
			Cursor currentCursor = trackListTbl.getCursor();
			Cursor cursor = defaultCursor;
			// columnAtPoint returns -1 outside all columns, and then the default cursor is kept.
			int colID = trackListTbl.columnAtPoint(e.getPoint());
			if (colID >= 0) {
				switch (trackListModel.getColType(trackListTbl.convertColumnIndexToModel(colID))) {
					case TrackListTableModel.COL_PREVIEW_URL:
					case TrackListTableModel.COL_DOWNLOAD_URL:
					case TrackListTableModel.COL_ALBUM_TITLE: {
						cursor = handCursor;
					}
				}
			}
			
			// The cursor is changed only when it differs, so ordinary mouse moves do not reset it
			// on every event.
			if (currentCursor != cursor) {
				trackListTbl.setCursor(cursor);
			}
		}
		
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1) return;
			
			Point pt = e.getPoint();
			int viewRow = trackListTbl.rowAtPoint(pt);
			if (viewRow < 0) return;
			// The list is indexed in model order, so a sorted or filtered view row must be
			// converted before it is used with trackList.
			int modelRow = trackListTbl.convertRowIndexToModel(viewRow);
			if (modelRow < 0) return;
			TypedColumnTableModel model = (TypedColumnTableModel)trackListTbl.getModel();
			int colType = model.getColType(trackListTbl.convertColumnIndexToModel(trackListTbl.columnAtPoint(pt)));
			TrackInfo info = trackList.getItem(modelRow);
			switch (colType) {
				case TrackListTableModel.COL_PREVIEW_URL: {
					previewTrack(info);
					break;
				}
				case TrackListTableModel.COL_DOWNLOAD_URL: {
					DownloadTools.addTrackDownload(RemoteService.getDownloadManager(), info);
					break;
				}
				case TrackListTableModel.COL_ALBUM_TITLE: {
					showAlbumInfo(info);
					break;
				}
			}
		}
	}
	
	private void showAlbumInfo(TrackInfo info) {
		if (!albumPanelEnabled) return;
		
		// Показываем албомный панель
		int maxPos = splitPane.getMaximumDividerLocation();
		if (!splitOpened) maxPos -= splitPane.getDividerSize();

		if (splitPane.getDividerLocation() >= maxPos) {
			splitPane.setDividerLocation(.6);
			splitOpened = true;
		}
		
		albumPnl.loadReleaseInfo(info.getAlbumID());				
	}

	// Воспроизведение отрывка
	private void previewTrack(TrackInfo info) {
		WidgetManager wgMgr = FenveTor.getCore().getWidgetManager();
		// The player widget is found by its registered name. It is stopped before the new URL is
		// played, so an earlier preview does not keep running.
		MusicPlayerPnl playerPnl = (MusicPlayerPnl)wgMgr.getWidgetObject("previewPlayer");
		playerPnl.getPlayer().stop();
		playerPnl.getPlayer().playFromURL(info.getPreviewURL(), info.getFullTitle());
	}
}
