/*
 * Shows one page of releases in a JXTable and, when a row is selected, loads that release's
 * details into an info panel on the other side of a split pane. renderData parses an XML element
 * into the ReleaseList and refreshes the table. setDataSource builds a fresh
 * ReleaseListTableModel, drops the disabled column types and applies column widths. The
 * innerChange flag keeps the selection listener quiet while the list reloads. The split pane
 * starts with the info side hidden and is opened by the first selection that resolves to a
 * release.
 */
package org.calmeza.panels.browser.releaselist;

import com.lorsavan.IconMap;
import com.fenvetor.gui.common.ContentViewPanel;
import com.fenvetor.gui.common.DataRenderer;
import com.fenvetor.panels.IPanelController;
import com.fenvetor.service.PathElement;
import com.fenvetor.service.RemoteService;
import com.fenvetor.service.RemoteServiceAdapter;
import com.fenvetor.service.data.DataEntityList;
import com.fenvetor.service.events.RemoteServiceEvent;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLException;
import net.n3.nanoxml.XMLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.TableColumnExt;
import org.calmeza.common.SwingXTools;
import org.calmeza.config.RemoteConfigHelper;
import org.calmeza.models.ReleaseInfo;
import org.calmeza.models.ReleaseList;
import org.calmeza.panels.browser.releaseinfo.ReleaseInfoPnl;

public class ReleaseListPnl extends ContentViewPanel implements DataRenderer {

	private Log log = LogFactory.getLog(ReleaseListPnl.class);

	// Links to GUI components
	private JXTable	releaseListTbl	= null;
	private ReleaseInfoPnl releaseInfoPnl = null;
	private JScrollPane listScrl = null;
	private JPanel infoPnl = null;
	private JSplitPane panelSpl ;

	private JPopupMenu releaseListMenu = null;

	private TableModel model = new DefaultTableModel();

	// Links to data and services

	private ReleaseList releaseList = null;

	/**
	 * Compared with the request ID of each remote-service event in DataHandler; events with any
	 * other ID are ignored.
	 */
	private int	infoRequestID = -1;
	/**
	 * Model row of the release last sent to the info panel.
	 */
	private int infoModelIndex  = -1;
	/**
	 * True while renderData replaces the list, so that clearing the selection does not start a
	 * detail load for a row that is about to disappear.
	 */
	private boolean innerChange = false;

	private SelectionHandler selectHandler = new SelectionHandler();
	private DataHandler dataHandler = new DataHandler();

	private IPanelController downloaderCtrl = null;

	private ReleaseListTableModel releaseListModel;

	/**
	 * Applied only when setDataSource builds a new model, so disableColumnType takes effect only
	 * at the next setDataSource call. The constructor already calls setDataSource once with an
	 * empty list.
	 */
	private Vector<Integer> disabledColumnTypes = new Vector<Integer>();

	/**
	 * Also copied into the model only by setDataSource.
	 */
	private boolean addArtistToTitle = false;

	private boolean splitOpened = false;

	public ReleaseListPnl() {
		// initComponents must run first, because setDataSource installs the model on the table it
		// looks up.
		initComponents();
		setDataSource(new ReleaseList());
	}

	private void initComponents() {

		releaseListTbl = (JXTable)getComponent("releaseListTbl");
		ReleaseListCellRenderer renderer = new ReleaseListCellRenderer();
		releaseListTbl.setDefaultRenderer(Object.class, renderer);

		this.infoPnl = getPanel("infoPnl");
		this.listScrl = getScrollPane("listScrl");
		this.panelSpl = getSplitPane("panelSpl");

		// A resize weight of 1 gives all extra space to the list side. Together with the far-right
		// divider, the info panel stays hidden until expandAlbumInfo moves the divider.
		panelSpl.setResizeWeight(1);
		// The divider is set to extreme far
		panelSpl.setDividerLocation(Integer.MAX_VALUE);

		releaseInfoPnl = new ReleaseInfoPnl();
		infoPnl.add(releaseInfoPnl.getSelf(), BorderLayout.CENTER);

		Highlighter hl = HighlighterFactory.createAlternateStriping();
		releaseListTbl.addHighlighter(hl);

		releaseListTbl.addMouseListener(new TableMouseListener());
		releaseListTbl.getSelectionModel().addListSelectionListener(selectHandler);

		// Registered with RemoteService so that DataHandler sees request responses.
		RemoteService.addRemoteServiceListener(dataHandler);
	}

	@Override
	public void init(IPanelController panelCtrl, IconMap skinIcons, PathElement panelPath) {
		super.init(panelCtrl, skinIcons, panelPath);

		downloaderCtrl = panelCtrl.getController("com.fenvetor.panels.downloader.DownloaderPanel");

		releaseInfoPnl.setOwnerController(panelCtrl);
	}

	public void disableColumnType(int colType) {
		disabledColumnTypes.add(colType);
	}

	private void setColWidth(int colType, int width) {
		setColWidth(colType, width, false);
	}

	/**
	 * In strict mode the minimum and maximum widths are set equal to the preferred width, which
	 * pins the column. A column type that is not in the model is skipped silently.
	 */
	private void setColWidth(int colType, int width, boolean strict) {
		TableColumnExt colExt = getColumnExt(colType);
		if(colExt == null) return;

		colExt.setPreferredWidth(width);

		if(strict) {
			colExt.setMaxWidth(width);
			colExt.setMinWidth(width);
		}
	}

	private TableColumnExt getColumnExt(int colType) {
		int index = getViewColumnIndex(colType);
		if(index < 0) return null;

		return releaseListTbl.getColumnExt(index);
	}

	/**
	 * Maps a type to its model index and then to its view position. Returns -1 when the type was
	 * removed from the model.
	 */
	private int getViewColumnIndex(int colType) {
		int index = releaseListModel.getColIndex(colType);
		if(index < 0) return -1;

		return releaseListTbl.convertColumnIndexToView(index);
	}

	@Override
	public DataEntityList getSourceDataList() {
		return releaseList;
	}

	@Override
	public void renderData(IXMLElement elem) throws RuntimeException {
		if(elem == null) {
			throw new RuntimeException("Info node is null.");
		}

		// Each failure branch below resets the flag before it throws, so later selections are not
		// ignored.
		this.innerChange = true;

		int version = elem.getIntAttr("version", 0);
		if(version == 0) {
			this.innerChange = false;
			throw new RuntimeException("Wrong release list data version.");
		}

		IXMLElement releasesListElem = elem.getFirstChildNamed("releases");
		if(releasesListElem == null) {
			this.innerChange = false;
			throw new RuntimeException("Wrong release list format");
		}

		// The selection is cleared before the new rows load, so no selected index points at an old
		// row. The info panel and the scroll position are then reset for the new page.
		this.releaseListTbl.getSelectionModel().clearSelection();
		this.releaseList.loadFromXML(releasesListElem);
		this.releaseListModel.fireTableDataChanged();
		this.releaseInfoPnl.showMessagePanel(ReleaseInfoPnl.NO_INFO_STR);
		this.listScrl.getVerticalScrollBar().setValue(0);

		this.innerChange = false;
	}

	@Override
	public int getPagesCount() {
		int pageLimit = releaseList.getPageLimit();
		// A page limit of 0 means the list is not paged, so it counts as one page.
		if(pageLimit == 0) return 1;
		// The float cast avoids integer division. For example, 45 items with a limit of 20 give
		// 2.25, which ceil turns into 3 pages.
		return (int)Math.ceil((float)releaseList.getTotalCount()/pageLimit);
	}

	@Override
	public int getCurrentPage() {
		return releaseList.getPageNum();
	}

	private ReleaseInfo getSelectedReleaseInfo() {
		ListSelectionModel model = releaseListTbl.getSelectionModel();

		int viewRow = model.getMinSelectionIndex();
		if(viewRow < 0) return null;

		// The first selected view row is converted to a model row because sorting can change the
		// row order. Returns null when nothing is selected.
		return releaseList.getItem(releaseListTbl.convertRowIndexToModel(viewRow));
	}

	@Override
	public String getTitle() {
		return releaseList.getTitle();
	}

	public void setRedirectToBrowser(boolean b) {
		releaseInfoPnl.setRedirectToBrowser(b);
	}


	public int getPageLimit() {
		return 20;
	}


	protected void onDownloadItClicked(ActionEvent evt) {
		ReleaseInfo releaseInfo = getSelectedReleaseInfo();
		if(releaseInfo == null) return;
		
		throw new RuntimeException("NOT IMPLEMENTED!!!");
	}

	private void onBeforeMenuPopup(PopupMenuEvent evt) {
		ReleaseInfo releaseInfo = getSelectedReleaseInfo();
		if(releaseInfo == null) return;
		
		throw new RuntimeException("NOT IMPLEMENTED!!!");
	}

	public void setDataSource(ReleaseList releaseList) {
		this.releaseList = releaseList;
		releaseListModel = new ReleaseListTableModel(releaseList);
		releaseListModel.setAddArtistToTitle(addArtistToTitle);

		// Disabled types are removed before setModel, so the table creates columns only for the
		// types that remain.
		for (int type : disabledColumnTypes) {
			releaseListModel.removeColType(type);
		}

		releaseListTbl.setModel(releaseListModel);

		SwingXTools.setColWidths(releaseListTbl, ReleaseListTableModel.COL_COUNTER, 40, 80);

		SwingXTools.setColWidth(releaseListTbl, ReleaseListTableModel.COL_TITLE, 400);
		SwingXTools.setColWidth(releaseListTbl, ReleaseListTableModel.COL_PRICE, 40);
		SwingXTools.setColWidth(releaseListTbl, ReleaseListTableModel.COL_SOURCE, 80);
		SwingXTools.setColWidth(releaseListTbl, ReleaseListTableModel.COL_TRACKS_COUNT, 40);
		
		SwingXTools.setColWidth(releaseListTbl, ReleaseListTableModel.COL_YEAR, 60, true);
	}

	public void updateData() {
		// Repaints the rows after the current ReleaseList has been changed from outside this
		// panel.
		releaseListModel.fireTableDataChanged();
	}

	public void setAddArtistToTitle(boolean addArtistToTitle) {
		this.addArtistToTitle = addArtistToTitle;
	}

	private class DataHandler extends RemoteServiceAdapter {

		@Override
		public void onDataReceived(RemoteServiceEvent evt) {
			// Only the response to this panel's own info request is handled.
			if(evt.getRequestID() != infoRequestID) return;

			try {
				String dataStr = RemoteService.getResponse();

				IXMLElement dataElem = XMLUtils.parseXmlString(dataStr);

				throw new RuntimeException("NOT IMPLEMENTED!!!");
			} catch (XMLException e) {
				e.printStackTrace();
			}
		}
	}

	private class TableMouseListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			if(SwingUtilities.isRightMouseButton(e) ) {
				JTable table = (JTable)e.getSource();
				Point p = e.getPoint();
				int row = table.rowAtPoint(p);
				// A press outside any row or column gives -1 and selects nothing.
				int col = table.columnAtPoint(p);
				if(col == -1 || row == -1) return;

				// A right click selects the row under the pointer, so that getSelectedReleaseInfo
				// refers to the row that was clicked.
				table.setRowSelectionInterval(row, row);
			}
		}
	}

	private void expandAlbumInfo() {
		// The split counts as closed when the divider sits at or beyond the threshold.
		int maxPos = panelSpl.getMaximumDividerLocation();

		if(splitOpened == false) {
			// Before the first opening, the threshold is lowered by the divider width. For
			// example, a maximum of 800 and a divider of 5 give 795.
			maxPos -= panelSpl.getDividerSize();
		}

		if(panelSpl.getDividerLocation() >= maxPos) {

			// Gives the list 60% of the split; a divider the user has already moved away from the
			// edge is left where it is.
			panelSpl.setDividerLocation(0.6);
			splitOpened = true;
		}
	}

	private class SelectionHandler implements ListSelectionListener {

		@Override
		public void valueChanged(ListSelectionEvent evt) {
			// Events still adjusting and events during a reload are skipped, so each selection
			// triggers at most one load.
			if(evt.getValueIsAdjusting()) return;
			if(innerChange) return;

			ListSelectionModel lsm = (ListSelectionModel)evt.getSource();

			int selIndex = lsm.getMinSelectionIndex();
			// An empty selection, or an index with no release behind it, shows the no-info message
			// instead of details.
			if(selIndex < 0) {
				releaseInfoPnl.showMessagePanel(ReleaseInfoPnl.NO_INFO_STR);
				return;
			}

			int releaseIndex = releaseListTbl.convertRowIndexToModel(selIndex);

			ReleaseInfo info = releaseList.getItem(releaseIndex);
			if(info == null) {
				releaseInfoPnl.showMessagePanel(ReleaseInfoPnl.NO_INFO_STR);
				return;
			}

			expandAlbumInfo();

			// The detail URL is built from the release ID and loaded together with the list entry.
			String url = RemoteConfigHelper.getReleaseInfoUrl(info.getReleaseID());
			releaseInfoPnl.loadReleaseInfo(info, url);
			infoModelIndex = releaseIndex;
		}
	}
}
