/*
 * A Swing panel that browses a remote catalog by path objects and shows each result in a view
 * chosen by the path's class. Letter buttons, the genre list, the links, the pager, the
 * back/forward bar and the external CMD_BROWSE command all end in browseTo or onPageSelected.
 * These record the path in history, send a RemoteService request and remember its ID. DataHandler
 * drops replies whose ID is not the latest, parses the rest on the event thread and hands them to
 * the current view, retrying on unparseable XML. init must run before browsing, because the
 * request steps use the controller it stores.
 */
package org.calmeza.panels.browser;

import com.lorsavan.DynaGridLayout;
import com.lorsavan.IconMap;
import com.fenvetor.FenveTor;
import com.fenvetor.config.LocalConfig;
import com.fenvetor.gui.common.ContentPanelsList;
import com.fenvetor.gui.common.ContentViewPanel;
import com.fenvetor.gui.common.backforward.BackForwardTBar;
import com.fenvetor.gui.common.backforward.IHistoryEntity;
import com.fenvetor.gui.common.pager.PagerTBar;
import com.fenvetor.gui.dialogs.options.IConfigurable;
import com.fenvetor.gui.dialogs.options.IOptionsManager;
import com.fenvetor.gui.jfd.JFDPanel;
import com.fenvetor.panels.IContentPanel;
import com.fenvetor.panels.IPanelController;
import com.fenvetor.panels.PanelCommand;
import com.fenvetor.reporterr.ReportErr;
import com.fenvetor.service.PathElement;
import com.fenvetor.service.RemoteService;
import com.fenvetor.service.RemoteServiceAdapter;
import com.fenvetor.service.RemoteServiceListener;
import com.fenvetor.service.events.RemoteServiceEvent;
import com.fenvetor.webcache.WebCache;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.Properties;

import javax.swing.AbstractListModel;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.StdXMLBuilder;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLException;
import net.n3.nanoxml.XMLParserFactory;
import net.n3.nanoxml.XMLUtils;
import net.selvovia.download.Download;
import net.selvovia.download.DownloadAdapter;
import net.selvovia.download.DownloadEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXHyperlink;
import org.jdesktop.swingx.JXTaskPane;
import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;
import org.calmeza.common.GUITools;
import org.calmeza.config.RemoteConfigHelper;
import org.calmeza.models.GenreInfo;
import org.calmeza.models.GenreList;
import org.calmeza.panels.browser.charts.ChartPnl;
import org.calmeza.panels.browser.entitylist.EntityListPnl;
import org.calmeza.panels.browser.options.BrowserOptionsPnl;
import org.calmeza.panels.browser.options.FilenameGenerator;
import org.calmeza.panels.browser.paths.ChartPath;
import org.calmeza.panels.browser.paths.EntityListPath;
import org.calmeza.panels.browser.paths.PathLetter;
import org.calmeza.panels.browser.paths.ReleaseListPath;
import org.calmeza.panels.browser.releaselist.ReleaseListPnl;
import org.calmeza.panels.search.SearchPanel;

public class BrowserPanel extends JFDPanel implements IContentPanel, IConfigurable {

    private Log log = LogFactory.getLog(BrowserPanel.class);

    /**
     * Max auto-retries count
     */
    private static final int MAX_RETRY_COUNT = 3;


    /**
     * Command ID accepted by execute; its "path" parameter is cast to PathElement and passed to
     * browseTo.
     */
    public static final int CMD_BROWSE = 1;

    /**
     * Its action events go to FormHandler, which calls onPageSelected; renderData resets its page
     * count and current page after each reply.
     */
    private PagerTBar pagerTBar = null;

    /**
     * Holds browse history; browseTo and onPageSelected push paths onto it, and its action events
     * make onNavigatorPressed browse to whatever entry it reports as current.
     */
    private BackForwardTBar backForwardTBar;

    /**
     * fillCategoryList gives this list a model backed by GenreList and enables it together with
     * categoryGoBtn once genres exist.
     */
    private JList categoryLst = null;
    private JButton categoryGoBtn = null;

    // Panel - content place
    private JPanel contentPnl = null;


    private JButton searchBtn = null;
    private JComboBox searchEd;
    private JPanel pathPnl = null;

    /**
     * Hidden by fillCategoryList when the genre list holds no items.
     */
    private JXTaskPane categoriesTPnl = null;

    // currently rendered content
    private PathElement currentPath = null;
    /**
     * View now placed in contentPnl; showContentPanel compares against it by identity to skip
     * re-initializing, and DataHandler renders replies into it.
     */
    private ContentViewPanel currentPanel = null;

    /**
     * ID returned by the most recent RemoteService.requestData call, -1 before any request;
     * replies and errors carrying any other ID are ignored.
     */
    private int requestID = -1;

    private JLabel browseStatusLbl;
    private Icon tabIcon;


    /**
     * Both handlers are created as field initializers, which run before the constructor body, so
     * they already exist when initComponents registers them.
     */
    private FormHandler formHandler = new FormHandler();
    private DataHandler dataHandler = new DataHandler();

    /**
     * Null until init is called; requestCurrentPath, onPageSelected and DataHandler dereference
     * it.
     */
    private IPanelController panelCtrl = null;



    private Icon panelIcon = null;

    /**
     * Looked up by class name in init; doSearch sends search commands to it.
     */
    private IPanelController searchCtrl;
    private IPanelController downloaderCtrl;

    /**
     * Static, so every instance shares one map; init loads it from a properties resource, and it
     * is passed to each content view in showContentPanel.
     */
    private static IconMap skinIcons = new IconMap();

    /**
     * Maps path classes to view classes; it can read skinIcons here because static fields are set
     * before any instance field.
     */
    private ContentPanelsList contentPanels = new ContentPanelsList(skinIcons);

    /**
     * Reset to 0 by browseTo and raised by retry, capping automatic re-requests at MAX_RETRY_COUNT
     * per browse.
     */
    private int retryCount = 0;


    //////////////// PostInit Stuff

    static {

        // Runs once when the class is first loaded, so the core's web cache must already be
        // available then; it registers a "covers" region.
        WebCache cache = FenveTor.getCore().getWebCache();
        cache.addRegion(
                "covers",
                "covers",
                ".jpg",
                true
                );
    }

    ////////////////////////////////////////////////////////////////////////////
    ////////////////// Routines
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Initialize Panel-dependent things
     */
    public BrowserPanel() {
        // Components are built before the genre download starts, so categoryLst and categoryGoBtn
        // exist by the time the download listener queues fillCategoryList.
        initComponents();
        initGenres();

        // PathLetter and EntityListPath share EntityListPnl; showContentPanel looks up the view
        // through these links by the path's class.
        this.contentPanels.linkPathToPanel(PathLetter.class, EntityListPnl.class);
        this.contentPanels.linkPathToPanel(ReleaseListPath.class, ReleaseListPnl.class);
        this.contentPanels.linkPathToPanel(EntityListPath.class, EntityListPnl.class);
        this.contentPanels.linkPathToPanel(ChartPath.class, ChartPnl.class);
    }

    /**
     * Returns the same core cache that the static initializer registers the "covers" region in.
     */
    public static WebCache getWebCache() {
        return FenveTor.getCore().getWebCache();
    }

    private JXHyperlink getHyperlink(String name) {
        // Casts the named form component, so a name that is not a JXHyperlink throws
        // ClassCastException.
        return (JXHyperlink) getFormCreator().getComponent(name);
    }

    ////////////// Form Management

    public static IconMap getSkinIcons() {
        return skinIcons;
    }


    /**
     * Initializes JFormDesigner components placed on form
     */
    private void initComponents() {

        // A null preferred size makes Swing compute it from the panel's layout and content again.
        Component comp = getComponent("leftPnl");
        comp.setPreferredSize(null);

        contentPnl = getPanel("contentPnl");
        pathPnl = getPanel("pathPnl");
        JPanel contentToolbarPnl = getPanel("contentToolbarPnl");

        // Both toolbars report to formHandler, which tells them apart by event source.
        this.backForwardTBar = new BackForwardTBar();
        this.backForwardTBar.addActionListener(this.formHandler);
        JToolBar backForwardBar = this.backForwardTBar.getSelf();
        backForwardBar.setFloatable(false);

        this.pagerTBar = new PagerTBar();
        this.pagerTBar.addActionListener(this.formHandler);
        JToolBar pagerBar = this.pagerTBar.getSelf();
        pagerBar.setFloatable(false);

        // Added in this order, so back/forward appears ahead of the pager.
        contentToolbarPnl.add(backForwardBar);
        contentToolbarPnl.add(pagerBar);

        searchBtn = getButton("searchBtn");
        searchBtn.addActionListener(this.formHandler);

        searchEd = getComboBox("searchEd");
        // The combo uses the history model supplied by SearchPanel, and autocomplete below
        // suggests from those entries.
        searchEd.setModel(SearchPanel.getSearchHistoryModel());
        // The listener goes on the editor component because that is where typed keys arrive;
        // FormHandler.keyPressed checks for this same component.
        searchEd.getEditor().getEditorComponent().addKeyListener(this.formHandler);

        AutoCompleteDecorator.decorate(searchEd);

        categoriesTPnl = (JXTaskPane) getComponent("categoriesTPnl");

        // One handler serves the list's double-click and Enter key and the Go button, and all
        // three lead to browseGenre.
        CategoryPanelHandler catPanelHandler = new CategoryPanelHandler();
        categoryLst = getList("categoryLst");
        categoryLst.addMouseListener(catPanelHandler);
        categoryLst.addKeyListener(catPanelHandler);

        categoryGoBtn = getButton("categoryGoBtn");
        categoryGoBtn.addActionListener(catPanelHandler);

        browseStatusLbl = getLabel("browseStatusLbl");

        JPanel letterPnl = getPanel("letterPnl");
        fillLettersPnl(letterPnl);


        // --- Back action ---

        InputMap map = getSelf().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        // The binding uses the WHEN_IN_FOCUSED_WINDOW input map, so Backspace triggers the back
        // action whenever this panel's window has focus, not only when the panel does.
        ActionMap actMap = getSelf().getActionMap();
        actMap.put("browse_back", backForwardTBar.getBackAction());
        KeyStroke backspace = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0);
        map.put(backspace, "browse_back");


        // --- register listeners ---
        RemoteService.addRemoteServiceListener(dataHandler);

    }


    /**
     * Sets browse status label text
     *
     * @param text Status text
     */
    private void setBrowserStatusText(String text) {
        browseStatusLbl.setText(text);
    }

    /**
     * Accepts every event code and does nothing with it.
     */
    public void onEvent(int eventCode) {
    }


    ////////////////////////////////////////////////////////////////////////////
    ////////////////// IContentPanel implementation
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Initialize panel - get data from controller
     *
     * @param panelController panel controller
     */
    public void init(IPanelController panelController) {
        // Must come first, since the lookups below and the closing browseTo use this controller.
        panelCtrl = panelController;

        // Both controllers are looked up by fully qualified class name.
        searchCtrl = panelCtrl.getController("org.calmeza.panels.search.SearchPanel");
        downloaderCtrl = panelCtrl.getController("com.fenvetor.panels.downloader.DownloaderPanel");

        // Register options panel
        IOptionsManager mgr = FenveTor.getCore().getOptionsManager();
        mgr.registerOptionsPanel("General", BrowserOptionsPnl.class);

        Properties props = panelCtrl.getProperties();

        // A missing or empty "icons.filename" property falls back to the bundled browser icon
        // resource.
        String iconsFile = props.getProperty("icons.filename", null);
        if ((iconsFile == null) || iconsFile.equals("")) {
            iconsFile = "org/calmeza/res/icons/browser/icons.properties";
        }
        try {
            // If loading throws IOException the trace is only printed, panelIcon stays null and
            // the link icons are not set, but the initial browse below still runs.
            skinIcons.loadIconsFileRes(iconsFile);
            panelIcon = skinIcons.getIcon("panel.icon");

            updateSkinIcons();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The panel opens on the New Releases chart, the same path the New Releases link builds.
        PathElement path = new ChartPath("New Releases", ChartPath.NEW_RELEASES);
        browseTo(path);
    }

    /**
     * Fills categories list from XML
     *
     * @param data Input data
     *
     * @return TRUE on success, FALSE otherwise
     */
    private boolean initGenreList(String data) {
        // Creates the nanoxml parser reflectively by class name, which is why reflection
        // exceptions are caught. It returns true only when the root has a "genres" child; for
        // example a root wrapping one genres element loads and sorts the GenreList singleton.
        // Reflection failures show a report dialog, while malformed XML is only logged; both
        // return false.
        try {
            IXMLParser parser = XMLParserFactory.createXMLParser("net.n3.nanoxml.StdXMLParser", new StdXMLBuilder());
            IXMLReader reader = StdXMLReader.stringReader(data);
            parser.setReader(reader);

            IXMLElement rootNode = (IXMLElement) parser.parse();

            IXMLElement cats = rootNode.getFirstChildNamed("genres");
            if (cats == null) {
                return false;
            }
            GenreList genreList = GenreList.getInstance();
            genreList.loadFromXML(cats);
            genreList.sort();
            return true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            ReportErr.showReportDialog(e);
        } catch (InstantiationException e) {
            e.printStackTrace();
            ReportErr.showReportDialog(e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            ReportErr.showReportDialog(e);
        } catch (XMLException e) {
            log.error("Failed to load genre list");
        }
        return false;
    }

    private void initGenres() {

        // The genre list is fetched asynchronously at construction; the listener reacts to each
        // state change of the download.
        Download dl = new Download();
        dl.setSourceURL(RemoteConfigHelper.getGenreListUrl());
        dl.addDownloadListener(
                new DownloadAdapter() {
                    public void downloadStateChanged(DownloadEvent evt) {

                        // Only COMPLETED and ERROR leave this true; every other state skips the
                        // list refresh.
                        boolean updateList = true;
                        switch (evt.getState()) {
                            // download finished
                            case Download.COMPLETED:
                                boolean initCats = initGenreList(evt.getDownload().getContentString());
                                if (initCats) {
                                    break;
                                }
                            // download failed, or the downloaded list could not be parsed
                            case Download.ERROR:
                                log.error("Failed to load categories list.");

                                FenveTor.showErrorBox(
                                        "Failed to get data",
                                        "Failed to download categories list. This time browsing categories will be unavailable. You can restart software to reinitialize it.");
                                break;

                            default:
                                updateList = false;
                                break;
                        }
                        // The refresh runs after errors too; if GenreList then holds no items,
                        // fillCategoryList hides the categories pane instead of enabling the list.
                        if (updateList) {
                            // Posted to the event thread because the listener touches Swing
                            // components.
                            SwingUtilities.invokeLater(
                                    new Runnable() {
                                        public void run() {
                                            fillCategoryList();
                                        }
                                    });
                        }
                    }
                });
        dl.start();
    }

    /**
     * Fill category list
     */
    private void fillCategoryList() {
        // The model reads the GenreList singleton on every call rather than copying it, and its
        // indices are the GenreList indices that browseGenre uses; a genre titled "Rock" with 12
        // items shows as "Rock (12)".
        ListModel data = new AbstractListModel() {
            public int getSize() {
                return GenreList.getInstance().getItemsCount();
            }

            public Object getElementAt(int index) {
                GenreInfo info = GenreList.getInstance().getItem(index);
                return info.getTitle() + " (" + info.getItemsCount() + ")";
            }
        };

        // With no genres at all the whole categories pane is hidden, and the list and Go button
        // keep whatever enabled state they had.
        if (data.getSize() > 0) {
            categoryLst.setModel(data);
            categoryLst.setEnabled(true);
            categoryGoBtn.setEnabled(true);
        } else {
            categoriesTPnl.setVisible(false);
        }
    }

    /**
     * Fill lettersPnl with selectable buttons
     *
     * @param panel Panel to fill
     */
    private void fillLettersPnl(JPanel panel) {
        // Builds 27 buttons, A through Z plus "#", each 29 by 29 pixels with 1-pixel margins; each
        // button's action command is its own letter, which LettersHandler reads.
        DynaGridLayout dynaLayout = new DynaGridLayout(1, 1);
        LettersHandler lettersHandler = new LettersHandler();

        panel.removeAll();
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
        Insets insets = new Insets(1, 1, 1, 1);

        Dimension sizes = new Dimension(29, 29);

        dynaLayout.setPreferredCellSize(sizes);
        panel.setLayout(dynaLayout);

        for (int i = 0; i < letters.length(); i++) {
            // One character per step, so each button gets a one-letter label and command.
            String btnText = letters.substring(i, i + 1);
            JButton btn = new JButton(btnText);
            btn.setMargin(insets);
            btn.setPreferredSize(sizes);
            btn.setMinimumSize(sizes);
            btn.setFocusable(false);
            btn.setRolloverEnabled(true);
            btn.setActionCommand(btnText);
            btn.addActionListener(lettersHandler);
            panel.add(btn);
        }
    }


    /**
     * Shows the view for currentPath, sends its request, stores the new ID and marks the
     * controller busy, then updates the title and the loading status.
     */
    private void requestCurrentPath() {
        // A request still pending is marked not busy first, so the flag is then set only for the
        // new request.
        if (RemoteService.isWaitingData()) {
            panelCtrl.setBusy(false);
        }
        showContentPanel(currentPath);
        requestID = RemoteService.requestData(currentPath);
        panelCtrl.setBusy(true);
        updatePathLabels();

        // set progress image
        GUITools.setPagerTitleStatus(GUITools.PAGER_TITLE_LOADING, browseStatusLbl, null);
    }

    /**
     * Returns false without requesting once retryCount has reached MAX_RETRY_COUNT. After browseTo
     * sets it to 0, three unparseable replies re-request with counts 1, 2 and 3, and the fourth
     * returns false, so DataHandler shows the error status. An exception from the request is
     * reported and also returns false.
     */
    private boolean retry() {
        if (retryCount >= MAX_RETRY_COUNT) {
            return false;
        }
        try {
            retryCount++;
            requestCurrentPath();
            return true;
        } catch (Exception e) {
            ReportErr.showReportDialog(e);
            return false;
        }
    }

    /**
     * Do browse
     *
     * @param path Path to browse
     */
    public void browseTo(PathElement path) {
        // A null path throws IllegalArgumentException, which the catch below turns into a report
        // dialog, so callers never see the exception.
        try {
            if (path == null) {
                throw new IllegalArgumentException("Browse path object cannot be null");
            }
            // Each new browse gets a fresh retry budget, unlike a page change in onPageSelected.
            retryCount = 0;

            currentPath = path;
            // The path is pushed into history before the request is sent.
            backForwardTBar.go(path);
            requestCurrentPath();
        } catch (Exception ex) {
            ReportErr.showReportDialog(ex);
        }
    }

    /**
     * Show panel for specified path
     *
     * @param path Showing path
     */
    private void showContentPanel(PathElement path) {
        try {
            // Returns the view linked to the path's class.
            ContentViewPanel panel = this.contentPanels.getPanelForPath(path);

            // When the same view instance comes back, it is kept as it is, so init runs only when
            // switching to a different view and later paths of the same class are not passed to it
            // here.
            if (currentPanel == panel) {
                return;
            }

            panel.init(panelCtrl, skinIcons, path);

            // Off the event thread this only logs and still goes on with the Swing changes.
            if (!SwingUtilities.isEventDispatchThread()) {
                log.error("Not an event dispatch thread!!!");
            }

            // The outgoing view is hidden and told it lost visibility before being removed.
            if (currentPanel != null) {
                currentPanel.getSelf().setVisible(false);
                currentPanel.visibilityChanged(false);
            }

            currentPanel = panel;
            // Clears the content area so only the new view remains, placed at BorderLayout.CENTER.
            contentPnl.removeAll();

            contentPnl.add(panel.getSelf(), BorderLayout.CENTER);
            panel.getSelf().setVisible(true);
            panel.visibilityChanged(true);
        } catch (Exception ex) {
            ReportErr.showReportDialog(ex);
        }
    }

    /**
     * Update labels that stores path to currently browsing page
     */
    private void updatePathLabels() {
        // Rebuilds the title area as one bold 18-point label with the current path's title;
        // currentPath must be non-null here.
        PathElement path = currentPath;

        pathPnl.removeAll();

        JLabel link = new JLabel();

        link.setText(path.getTitle());

        Font curFont = link.getFont();
        link.setFont(new Font(curFont.getFontName(), Font.BOLD, 18));
        link.setPreferredSize(null);
        pathPnl.add(link);

        // updateUI refreshes the panel after its children change.
        pathPnl.updateUI();
    }

    ////////////////// Handlers

    private void onPageSelected(int page) {
        // Requests another page of the current path. The path is cloned and given the new page
        // number, so the history entry for the previous page is not changed. The clone is pushed
        // into history before the request. Unlike browseTo it neither resets retryCount nor
        // switches views.
        panelCtrl.setBusy(false);

        try {
            PathElement newPath = currentPath.clone();
            newPath.setPageNum(page);
            currentPath = newPath;
            backForwardTBar.go(newPath);


            requestID = RemoteService.requestData(currentPath);
            // A negative ID means the request was not sent; the error is logged and the busy flag
            // stays cleared.
            if (requestID < 0) {
                log.error("Failed to send request.");
            } else {
                panelCtrl.setBusy(true);
                // set progress image
                GUITools.setPagerTitleStatus(GUITools.PAGER_TITLE_LOADING, browseStatusLbl, null);
            }
        } catch (CloneNotSupportedException e) {
            // If cloning fails the trace is printed and currentPath and history stay unchanged.
            e.printStackTrace();
        }
    }


    /**
     * Called when new data received from web service
     *
     * @param panel   Content panel
     * @param rootElem Data
     */
    private void renderData(final ContentViewPanel panel, IXMLElement rootElem) {
        // The view parses the data first; only then are the title, the ready status (with the
        // current view's source data list) and the pager updated from the view's page count and
        // current page. Any exception is reported and the later steps are skipped.
        try {
            panel.renderData(rootElem);

            updatePathLabels();
            GUITools.setPagerTitleStatus(GUITools.PAGER_TITLE_READY, browseStatusLbl, this.currentPanel.getSourceDataList());
            this.pagerTBar.init(panel.getPagesCount(), panel.getCurrentPage());
        } catch (Exception ex) {
            ReportErr.showReportDialog(ex);
        }
    }

    private void doSearch(String query) {
        // Blank input does nothing: "  abc " is sent as "abc", and "   " trims to "" and returns.
        query = query.trim();
        if (query.equals("")) {
            return;
        }
        // The query goes to the search panel as a CMD_SEARCH command on the "subject" field, and
        // that panel is then brought forward.
        searchCtrl.execute(new PanelCommand(SearchPanel.CMD_SEARCH, "subject", query));
        searchCtrl.activate();
    }

    ////////////////////////////////////////////////////////////////////////////
    ////////////////// Class Definitions
    ////////////////////////////////////////////////////////////////////////////
    ///////////// Data Handler
    private class DataHandler extends RemoteServiceAdapter implements RemoteServiceListener {

        /**
         * Called by RemoteService. All handling is queued to the event thread, because it changes
         * Swing components and requestID is written there.
         */
        public void onDataReceived(final RemoteServiceEvent evt) {
            Runnable method = new Runnable() {
                public void run() {
                    // Responses to any request other than the latest one are dropped. requestID is
                    // overwritten on every new request, so a slow reply for a page the user has
                    // already left never reaches the current panel. It is set on this thread, so
                    // the check waits until a fast reply's request has recorded its ID.
                    if (evt.getRequestID() != requestID) {
                        return;
                    }
                    try {
                        // Busy is cleared before parsing; a retry after a parse failure sets it
                        // again through requestCurrentPath.
                        panelCtrl.setBusy(false);

                        // The response text is read from RemoteService, not from the event.
                        String content = RemoteService.getResponse();

                        IXMLElement elem = XMLUtils.parseXmlString(content);

                        if (currentPanel != null) {
                            renderData(currentPanel, elem);
                        } else {
                            log.error("Have no current panel for rendering data.");
                        }
                    } catch (XMLException e) {
                        // unparseable response: request again, show error status when retries are exhausted
                        if (!retry()) {
                            GUITools.setPagerTitleStatus(GUITools.PAGER_TITLE_ERROR, browseStatusLbl, null);
                        }
                    } catch (Exception e) {
                        ReportErr.showReportDialog(e);
                    }
                }
            };
            SwingUtilities.invokeLater(method);

        }

        /**
         * Runs on the caller's thread without being queued. For the latest request it only clears
         * the busy flag; no retry or error status follows.
         */
        public void onError(RemoteServiceEvent evt) {
            if (evt.getRequestID() != requestID) {
                return;
            }
            panelCtrl.setBusy(false);
        }
    }

    ///////////// Links handler
    protected void onArtistsLnkClicked(ActionEvent evt) {
        // The artist list starts at the letter "A".
        PathElement path = new EntityListPath(EntityListPath.LIST_ARTISTS, "A");
        browseTo(path);
    }

    protected void onTopDownloadsLnkClicked(ActionEvent evt) {
        PathElement path = new ChartPath("Top Downloads", ChartPath.TOP_DOWNLOADS);
        browseTo(path);
    }

    protected void onNewReleasesLnkClicked(ActionEvent evt) {
        PathElement path = new ChartPath("New Releases", ChartPath.NEW_RELEASES);
        browseTo(path);
    }

    protected void onMyDownloadsLnkClicked(ActionEvent evt) {
        // This local controller hides the panelCtrl field; the account panel is looked up by class
        // name and activated only if found.
        IPanelController panelCtrl = FenveTor.getCore().getPanelsManager().getPanel("org.calmeza.panels.account.AccountPanel");

        if (panelCtrl != null) {
            panelCtrl.activate();
        }
    }

    protected void onBrowseEntityListLnkClicked(ActionEvent evt) {

        // Only "artists_cmd" builds a path; any other command leaves path null and nothing is
        // browsed.
        String cmd = evt.getActionCommand();
        PathElement path = null;
        if (cmd.equals("artists_cmd")) {
            path = new EntityListPath(EntityListPath.LIST_ARTISTS, "A");
        }
        if (path != null) {
            browseTo(path);
        }
    }

    /**
     * After a back or forward action, browses to the entry the toolbar reports as current; a null
     * entry or one that is not a PathElement is ignored.
     */
    private void onNavigatorPressed() {
        IHistoryEntity entity = backForwardTBar.getCurrent();
        if (entity == null) {
            return;
        }
        if (entity instanceof PathElement) {
            browseTo((PathElement) entity);
        }
    }

    ///////////// Forms Handler

    /**
     * Handlers for objects on form
     */
    private class FormHandler extends KeyAdapter implements ActionListener {

        /**
         * Key pressed
         *
         * @param evt Event emitted
         */
        public void keyPressed(KeyEvent evt) {
            // Enter in the combo editor searches for the typed text, since getItem returns the
            // editor's contents rather than the list selection.
            Object source = evt.getSource();

            if (source == searchEd.getEditor().getEditorComponent() && evt.getKeyCode() == KeyEvent.VK_ENTER) {

                doSearch((String) searchEd.getEditor().getItem());
            }
        }


        /**
         * Action performed
         *
         * @param evt Event emitted
         */
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            // Sources are matched by identity against the toolbar wrappers themselves, which act
            // as their own event sources.
            Object source = evt.getSource();

            if (source == pagerTBar) {
                onPageSelected(pagerTBar.getCurrentPage());
            } else if (source == searchBtn) {
                doSearch((String) searchEd.getEditor().getItem());
            } else if (source == backForwardTBar) {
                onNavigatorPressed();
            }
        }
    }

    private class LettersHandler implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            String letter = evt.getActionCommand();
            // "#" stands for entries starting with a digit: pressing "#" browses the artist list
            // keyed "0-9", and any other button uses its letter as the key.
            if (letter.equals("#")) {
                letter = "0-9";
            }
            browseTo(new EntityListPath(EntityListPath.LIST_ARTISTS, letter));
        }
    }

    private class CategoryPanelHandler extends MouseAdapter implements MouseListener, ActionListener, KeyListener {


        /**
         * The list index equals the GenreList index, and the genre's ID becomes the key of an
         * artist list path.
         */
        private void browseGenre(int listItemID) {
            // With no genre selected (or an empty list) there is nothing to browse.
            if (listItemID < 0) {
                return;
            }

            GenreInfo info = GenreList.getInstance().getItem(listItemID);
            browseTo(new EntityListPath(EntityListPath.LIST_ARTISTS, info.getID()));
        }

        public void actionPerformed(ActionEvent evt) {
            if (evt.getSource() != categoryGoBtn) {
                return;
            }

            browseGenre(categoryLst.getSelectedIndex());
        }

        public void mouseClicked(MouseEvent evt) {
            if (evt.getSource() != categoryLst) {
                return;
            }

            // Only double-clicks browse. The genre comes from the click point, and locationToIndex
            // returns -1 on an empty list, which browseGenre ignores.
            if (evt.getClickCount() == 2) {
                int index = categoryLst.locationToIndex(evt.getPoint());
                browseGenre(index);
            }
        }

        public void keyPressed(KeyEvent e) {
            if (e.getSource() != categoryLst) {
                return;
            }

            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                browseGenre(categoryLst.getSelectedIndex());
            }
        }

        /**
         * Empty, but required because the class implements KeyListener while extending
         * MouseAdapter.
         */
        public void keyTyped(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
        }
    }

    /**
     * List types other than TYPE_ARTISTS and TYPE_GENRES have no icon and return null.
     */
    public static String listTypeToIconID(int listType) {
        switch (listType) {
            case EntityListPnl.TYPE_ARTISTS:
                return "item.artist";
            case EntityListPnl.TYPE_GENRES:
                return "item.genre";
            default:
                return null;
        }
    }

    /**
     * Called from init after skinIcons is loaded; it sets the icons of the top downloads and new
     * releases links.
     */
    private void updateSkinIcons() {
        ((JXHyperlink) getComponent("topDownloadsLnk")).setIcon(skinIcons.getIcon("browse.top_downloads"));
        ((JXHyperlink) getComponent("newReleasesLnk")).setIcon(skinIcons.getIcon("browse.new_releases"));
    }

    ////////////////// IContentPanel implementation

    /**
     * Returns panel title for display
     *
     * @return Panel's menu title
     */
    public String getMenuTitle() {
        return "Browser";
    }

    /**
     * Returns panel's menu(left) icon
     *
     * @return Panel's menu icon
     */
    public Icon getMenuIcon() {
        // Null until init loads the icon map, and stays null if that load fails.
        return panelIcon;
    }

    /**
     * Return component itself (JPanel usually)
     *
     * @return JPanel
     */
    public JPanel getComponent() {
        return getSelf();
    }

    /**
     * Called before the panel is left
     *
     * @return TRUE will prevent user from leaving this page
     */
    public boolean beforeClose() {
        // Returns false, so leaving this panel is never blocked.
        return false;
    }


    /**
     * Perform command
     *
     * @param cmd Command object
     *
     * @return TRUE on success, FALSE otherwise
     */
    public boolean execute(PanelCommand cmd) {
        // Any command other than CMD_BROWSE returns false. CMD_BROWSE returns true even when
        // browseTo fails, for example when "path" is null and only a report dialog results.
        switch (cmd.getCommandID()) {
            case CMD_BROWSE:
                final PathElement path = (PathElement) cmd.getParam("path");
                browseTo(path);
                return true;
            default:
                return false;
        }
    }

    public void configUpdated(LocalConfig cfg) {
        // Copies the download settings into the shared default FilenameGenerator: path, whether
        // subdirectories are added, and the subdirectory and filename templates.
        FilenameGenerator gen = FilenameGenerator.getDefault();

        gen.setDownloadPath(cfg.getDownloadPath());
        gen.setAddSubdirs(cfg.getBool("download.subdir.enabled"));
        gen.setSubdirTpl(cfg.get("download.subdir.tpl"));
        gen.setFilenameTpl(cfg.get("download.filename.tpl"));
    }
}
