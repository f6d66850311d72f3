/*
 * Runs a remote catalogue search and shows matching albums and tracks in two paged tabs. A subject
 * typed into the history-backed combo box goes to performSearch. performSearch builds a URL from
 * the subject and both page numbers and starts a Download. SearchDataHandler receives the
 * download's state changes and hands the result to the Swing event thread. There, updateResults
 * parses the XML into releaseList and releaseInfo, which the album and track tables read as their
 * data sources, and then refreshes the tab counts and pagers. init must run before any search,
 * because performSearch and the handler both call panelCtrl.
 */
package org.calmeza.panels.search;

import com.lorsavan.IconMap;
import com.lorsavan.SwingTools;
import com.fenvetor.FenveTor;
import com.fenvetor.gui.common.pager.PagerTBar;
import com.fenvetor.gui.jfd.JFDPanel;
import com.fenvetor.panels.IContentPanel;
import com.fenvetor.panels.IPanelController;
import com.fenvetor.panels.PanelCommand;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Properties;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLUtils;
import net.selvovia.download.Download;
import net.selvovia.download.DownloadEvent;
import net.selvovia.download.DownloadListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;
import org.calmeza.common.GUITools;
import org.calmeza.config.RemoteConfigHelper;
import org.calmeza.models.ReleaseInfo;
import org.calmeza.models.ReleaseList;
import org.calmeza.panels.browser.releaselist.ReleaseListPnl;
import org.calmeza.panels.browser.releaselist.ReleaseListTableModel;
import org.calmeza.panels.browser.tracklist.TrackListPnl;
import org.calmeza.panels.browser.tracklist.TrackListTableModel;

public class SearchPanel extends JFDPanel implements IContentPanel {

	private Log log = LogFactory.getLog(SearchPanel.class);
	
	/**
	 * Cap on stored subjects; when it is exceeded, the oldest entry is dropped from both the list
	 * and the model.
	 */
	private static final int SEARCH_HISTORY_MAX_SIZE = 20;
	
	/**
	 * Page sizes sent with every search request, one for each results tab.
	 */
	private static final int TRACKS_PER_PAGE = 100;
	private static final int ALBUMS_PER_PAGE = 100;

	public static final int CMD_SEARCH = 1;
		
	private PagerTBar albumsPager = null;
	private PagerTBar tracksPager = null;

	
	
	private JComboBox searchEd;
	
	private JButton searchBtn;

	private ReleaseListPnl releaseListPnl;
	
	private String subject = "";
	
	private IPanelController panelCtrl = null;
	
	private Icon panelIcon = null;
	private IconMap skinIcons = new IconMap();
	
	private ReleaseInfo releaseInfo = new ReleaseInfo();
	private ReleaseList releaseList = new ReleaseList();

	private JTabbedPane resultsTabs;

	private TrackListPnl trackListPnl;

	private JPanel albumsTabPnl;

	private JPanel tracksTabPnl;

	private JLabel albumsPagerTitleLbl;
	private JLabel tracksPagerTitleLbl;
	
	private Download download = null;
	private SearchDataHandler searchDataHandler = new SearchDataHandler();
	
	/**
	 * Holds the subjects oldest first, while historyModel shows them newest first;
	 * updateSearchSubjectList keeps the two in step.
	 */
	private LinkedList<String> searchHistory = new LinkedList<String>();
	/**
	 * Static, so every SearchPanel instance shares one combo model, created lazily by
	 * getSearchHistoryModel.
	 */
	private static DefaultComboBoxModel historyModel = null;

    public static ComboBoxModel getSearchHistoryModel() {
		if (historyModel == null) {
			historyModel = new DefaultComboBoxModel();
		}
		return historyModel;
	}

	
	public SearchPanel() {
		initComponents();
		initHandlers();
	}

	private void initComponents() {
	    searchEd = getComboBox("searchEd");
	    // The model must be created here, because updateSearchSubjectList uses historyModel
	    // directly and expects it to be non-null.
	    searchEd.setModel(getSearchHistoryModel());
	    searchBtn = getButton("searchBtn");
	    
	    resultsTabs = getTabbedPane("resultsTabs"); 
	    albumsTabPnl = getPanel("albumsTabPnl");
	    tracksTabPnl = getPanel("tracksTabPnl");
	    
	    JPanel albumResultsPnl = getPanel("albumResultsPnl");
	    JPanel trackResultsPnl = getPanel("trackResultsPnl");
	    
	    resultsTabs.setIconAt(resultsTabs.indexOfComponent(albumsTabPnl), 
	    		FenveTor.getSkinIcons().getIcon("release.small"));
	    resultsTabs.setIconAt(resultsTabs.indexOfComponent(tracksTabPnl), 
	    		FenveTor.getSkinIcons().getIcon("track.small"));
	    
	    // Both tables are bound once to the same releaseInfo track list and releaseList objects
	    // that loadDataFromXML later fills, so a refresh only needs updateData.
	    trackListPnl = new TrackListPnl(true);
		int[] exclude = {TrackListTableModel.COL_ORDER_DATE};
		trackListPnl.setExcludeColumns(exclude);
		trackListPnl.setDataSource(releaseInfo.getTrackList());
		trackResultsPnl.add(trackListPnl.getSelf(), BorderLayout.CENTER);
		
		releaseListPnl = new ReleaseListPnl();
		releaseListPnl.disableColumnType(ReleaseListTableModel.COL_PRICE);
		releaseListPnl.disableColumnType(ReleaseListTableModel.COL_TRACKS_COUNT);
		releaseListPnl.setAddArtistToTitle(true);
		releaseListPnl.setDataSource(releaseList);
		releaseListPnl.getSelf().setPreferredSize(null);
		
		releaseListPnl.setRedirectToBrowser(true);
		
		
		albumsPagerTitleLbl = getLabel("albumsPagerTitleLbl");
	    tracksPagerTitleLbl = getLabel("tracksPagerTitleLbl");
		
		albumResultsPnl.add(releaseListPnl.getSelf(), BorderLayout.CENTER);
		
		albumsPager = new PagerTBar();
		// Choosing a page in either pager runs the whole search again for the current subject.
		albumsPager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onAlbumPageSelected(albumsPager.getCurrentPage());
			}
		});
		JToolBar tb = albumsPager.getSelf();
		tb.setFloatable(false);
		getPanel("albumsPagerPnl").add(tb);
		
		
		tracksPager = new PagerTBar();
		tracksPager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onTrackPageSelected(tracksPager.getCurrentPage());
			}
		});
		tb = tracksPager.getSelf();
		tb.setFloatable(false);
		getPanel("tracksPagerPnl").add(tb);
	    
	}
	
	private void initHandlers() {
        // Enter searches using the editor's typed text (getItem), which may differ from the
        // selected item when the user has edited it.
        searchEd.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent evt) {
				if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
					performSearch(((String) searchEd.getEditor().getItem()));
				}
			}
		});
        AutoCompleteDecorator.decorate(searchEd);
	}

	/**
	 * Keeps the album tab on its current page while it fetches the chosen track page.
	 */
	private void onTrackPageSelected(int currentPage) {
		performSearch(subject, albumsPager.getCurrentPage(), currentPage);
	}


	private void onAlbumPageSelected(int currentPage) {
		performSearch(subject, currentPage, tracksPager.getCurrentPage());
	}
	
	public boolean performSearch(String subject) {
		return performSearch(subject, 1, 1);
	}
	

	/**
	 * Returns false only for a blank subject; it still returns true when the request fails to
	 * start, which is reported only through the ERROR label.
	 */
	public boolean performSearch(String subject, int albumsPage, int tracksPage) {
		subject = subject.trim();
		if (subject.equals("")) {
			return false;
		}

		// add record to the search history
		updateSearchSubjectList(subject);
		
		// A missing or still-active download is aborted and replaced, and the new one is
		// registered with the shared handler. An idle finished one is reused, so its listener is
		// not added twice.
		if (download == null || download.isActive()) {
			if (download != null) {
				download.abort();
			}
			download = new Download();
			download.addDownloadListener(searchDataHandler);
		}

		// Stored after trimming so that pager-driven searches repeat exactly this subject.
		this.subject = subject;
		panelCtrl.setBusy(true);
		try {
			searchEd.setSelectedItem(subject);
			download.setSourceURL(RemoteConfigHelper.getSearchUrl(subject, 
					albumsPage, ALBUMS_PER_PAGE, tracksPage, TRACKS_PER_PAGE));
			download.start();
			// LOADING is set after the download starts; every failure path uses ERROR and a
			// successful load uses READY.
			swingUpdatePagerLabels(GUITools.PAGER_TITLE_LOADING); 
		} catch (Exception ex) {
			ex.printStackTrace();
			swingUpdatePagerLabels(GUITools.PAGER_TITLE_ERROR);
			// Busy is cleared here because no download event will arrive to clear it.
			panelCtrl.setBusy(false);
		}
		
		return true;
	}
	
	/**
	 * Moves a repeated subject to the front rather than duplicating it. Example: with 20 entries
	 * and a new subject, the list grows to 21, removeFirst drops the oldest, and the model inserts
	 * the new subject at index 0 and removes its last element.
	 */
	private void updateSearchSubjectList(String subject) {
		int prevID = searchHistory.indexOf(subject); 
		if (prevID >= 0) {
			searchHistory.remove(prevID);
			historyModel.removeElement(subject);
		}
		searchHistory.addLast(subject);
		historyModel.insertElementAt(subject, 0);
		if (searchHistory.size() > SEARCH_HISTORY_MAX_SIZE) {
			searchHistory.removeFirst();
			historyModel.removeElementAt(historyModel.getSize()-1); 
		}
	}

	protected void onSearchBtnClicked(ActionEvent evt) {
		Object source = evt.getSource();
		if (source == searchBtn && searchEd.getSelectedItem() != null) {
			performSearch((String) searchEd.getSelectedItem());
		} 
	}


	public void onEvent(int eventCode) {
	}

	/**
	 * The icons file comes from the controller's properties, with a bundled default when the
	 * property is missing or empty. An IOException leaves panelIcon null, so getMenuIcon returns
	 * null.
	 */
	public void init(IPanelController panelControl) {
		panelCtrl = panelControl;

		Properties props = panelCtrl.getProperties();
		String iconsFile = props.getProperty("icons.filename", null);
		if (iconsFile == null || iconsFile.equals("")) {
			iconsFile = "org/calmeza/res/icons/search/icons.properties";
		}
		try {
			skinIcons.loadIconsFileRes(iconsFile);
			panelIcon = skinIcons.getIcon("panel.icon");
		} catch (IOException e) {
			e.printStackTrace();
		}

		releaseListPnl.init(panelControl, skinIcons, null);
	}

	public String getMenuTitle() {
		return "Search";
	}

	public Icon getMenuIcon() {
		return panelIcon;
	}

	public JPanel getComponent() {
		return getSelf();
	}

	public boolean beforeClose() {
		return false;
	}
	
	/**
	 * CMD_SEARCH is reported as handled even when the subject is empty and no search runs; any
	 * other command returns false.
	 */
	public boolean execute(PanelCommand cmd) {
		switch (cmd.getCommandID()) {
			case CMD_SEARCH:
				String subj = (String) cmd.getParam("subject");
				if (!subj.equals("")) {
					performSearch(subj);
				}
				return true;
		}
		return false;
	}
	
	
	/**
	 * Applies one status to both pager labels, each paired with its own result list.
	 */
	private void swingUpdatePagerLabels(final int status) {
		Runnable proc = new Runnable() {
			public void run() {
				GUITools.setPagerTitleStatus(status, 
						albumsPagerTitleLbl, releaseList);
				GUITools.setPagerTitleStatus(status, 
						tracksPagerTitleLbl, releaseInfo.getTrackList());
			}
		};
		SwingTools.invokeOptimal(proc);
		
	}
	

	
	/**
	 * Album count uses the list's total count, and the track count comes from releaseInfo.
	 */
	private void updateTabTitles() {
		int id = resultsTabs.indexOfComponent(albumsTabPnl);
		resultsTabs.setTitleAt(id, String.format("Albums (%d)", 
    			releaseList.getTotalCount() 
    			));
    	
		id = resultsTabs.indexOfComponent(tracksTabPnl);
		resultsTabs.setTitleAt(id, String.format("Tracks (%d)", 
    			releaseInfo.getTracksCount() 
    			));
    	
	}
	
	/**
	 * The response must carry a nonzero version attribute (a missing one reads as 0), a "releases"
	 * child and a "release" child. releaseList is loaded before "release" is checked, so a missing
	 * track section still leaves the album data replaced.
	 */
	private void loadDataFromXML(IXMLElement elem) {
		if (elem == null) {
			throw new RuntimeException("Info node is null.");
		}
		
		int version = elem.getIntAttr("version", 0);
		if (version == 0) {
			throw new RuntimeException("Wrong movies list data version.");
		}
		
		IXMLElement releasesListElem = elem.getFirstChildNamed("releases");
		
		if (releasesListElem == null) {
			throw new RuntimeException("Wrong release list format");
		}

		releaseList.loadFromXML(releasesListElem);

		IXMLElement releaseElem = elem.getFirstChildNamed("release");
		if (releaseElem == null) {
			throw new RuntimeException("Wrong track list format");
		}

		releaseInfo.loadFromXMLExt(releaseElem);
	}

	
	/**
	 * Each state is handled by posting a Runnable with invokeLater, so panel and label changes
	 * happen on the event thread.
	 */
	private class SearchDataHandler implements DownloadListener {
		public void downloadStateChanged(DownloadEvent evt) {
			switch (evt.getState()) {
				case Download.ERROR:
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							panelCtrl.setBusy(false);
							swingUpdatePagerLabels(GUITools.PAGER_TITLE_ERROR);
						}
					});
				break;
				
				case Download.COMPLETED:
					// The content is read before posting, so the Runnable captures the string
					// rather than the download.
					final String data = evt.getDownload().getContentString();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							updateResults(data);
						}
					});
				break;
				
				// STOPPED, as after abort(), only clears busy and leaves the labels as they were.
				case Download.STOPPED:
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							panelCtrl.setBusy(false);
						}
					});
				break;
				
			}
		}
		public void downloadProgressUpdated(DownloadEvent evt) {
			// do nothing
		}
	}
	
	/**
	 * Busy is cleared first, so it resets even when parsing fails. Any exception from parsing,
	 * loading or the refresh steps ends in the ERROR label.
	 */
	private void updateResults(String data) {
		panelCtrl.setBusy(false);
		
		try {
			IXMLElement elem = XMLUtils.parseXmlString(data);
			loadDataFromXML(elem);
			
			trackListPnl.updateData();
			releaseListPnl.updateData();
			
			updateTabTitles();
			
			// The pagers are rebuilt from the page count and current page that the response
			// reports, not from the pages that were requested.
			albumsPager.init(releaseListPnl.getPagesCount(), 
					releaseListPnl.getCurrentPage());
			tracksPager.init(releaseInfo.getTrackList().getPagesCount(), 
					releaseInfo.getTrackList().getPageNum());
			
			swingUpdatePagerLabels(GUITools.PAGER_TITLE_READY);
			
		} catch (Exception ex) {
			swingUpdatePagerLabels(GUITools.PAGER_TITLE_ERROR);
		}
		
	}
	
}
