/*
 * Shows the download manager's groups and items in a tree table, with a toolbar, a right-click
 * popup and a collapsible info panel for the selected entry. Download manager events reach
 * DownloadManagerHandler, which passes each update to SwingTools.invokeOptimal, where the
 * DownloaderModel is updated, the buttons are re-enabled and completed top-level groups are
 * collapsed again. Toolbar buttons and popup items share the same Action objects, and those
 * actions call the remote download manager for the current tree selection. The constructor builds
 * the components, then the handlers, then sets the button states. init, called afterwards, loads
 * the skin icons into those actions and adds a File menu entry.
 */
package com.fenvetor.panels.downloader;

import com.lorsavan.IconMap;
import com.lorsavan.StrUtils;
import com.lorsavan.SwingTools;
import com.fenvetor.FenveTor;
import com.fenvetor.common.ColumnInfo;
import com.fenvetor.common.ColumnList;
import com.fenvetor.config.RemoteConfig;
import com.fenvetor.gui.jfd.JFDPanel;
import com.fenvetor.gui.main.MenuManager;
import com.fenvetor.panels.IContentPanel;
import com.fenvetor.panels.IPanelController;
import com.fenvetor.panels.PanelCommand;
import com.fenvetor.panels.downloader.data.CellRenderer;
import com.fenvetor.panels.downloader.data.DownloaderModel;
import com.fenvetor.panels.downloader.data.TreeCellRenderer;
import com.fenvetor.panels.downloader.subpanels.InfoPnl;
import com.fenvetor.service.RemoteService;
import com.fenvetor.service.requester.RequestDownloadManager;

import java.awt.Desktop;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.selvovia.download.DownloadEvent;
import net.selvovia.download.DownloadListener;
import net.selvovia.manager.DownloadManager;
import net.selvovia.manager.DownloadManagerEvent;
import net.selvovia.manager.DownloadManagerListener;
import net.selvovia.manager.model.DownloadEntity;
import net.selvovia.manager.model.DownloadGroup;
import net.selvovia.manager.model.DownloadInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXCollapsiblePane;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.table.ColumnFactory;
import org.jdesktop.swingx.table.TableColumnExt;
import org.jdesktop.swingx.treetable.TreeTableModel;

//=================================================================================================
public class DownloaderPanel extends JFDPanel implements IContentPanel
{
    //---------------------------------------------------------------------------------------------
    private Log log = LogFactory.getLog(DownloaderPanel.class);
    /**
     * Listener for per-download state and progress events; each event finds the download under the
     * root group and refreshes its row and the rows of its ancestors.
     */
    private DownloadHandler downloadHandler = new DownloadHandler();
    // UI props
    private Icon tabIcon = null;
    /**
     * Tree table of the download hierarchy; its tree selection model is the input for every
     * selection-based action, for button enabling and for the info panel.
     */
    private JXTreeTable downloadsLst = null;
    /**
     * Model built over the download manager's root group; it also holds the column list and the
     * flat/tree display mode.
     */
    private DownloaderModel dlListModel = null;
    /**
     * Each action backs both a toolbar button and a popup item, so one setEnabled call updates
     * both widgets.
     */
    private Action startAct, stopAct, deleteAct, startAllAct, stopAllAct;
    private JButton startBtn, stopBtn, deleteBtn, startAllBtn, stopAllBtn;
    private JToggleButton treeViewBtn;
    private JToggleButton showInfoBtn;
    private JXCollapsiblePane infoPnlWrapper;
    private InfoPnl infoPnl;
    //---
    private IPanelController panelCtrl;
    private Icon panelIcon;
    /**
     * Shared with the tree renderer and the info panel, which get this same instance in
     * initComponents, before init loads icons into it.
     */
    private IconMap skinIcons = new IconMap();
    private TreeCellRenderer treeRenderer = null;
    /**
     * Wraps updateButtons so swingUpdateButtons can hand the same Runnable to invokeOptimal
     * without creating a new object per call.
     */
    private Runnable updateButtonsProc = null;
    /**
     * Held as a field because init attaches the same listener to the File menu entry that the
     * toolbar open-folder button uses.
     */
    private ActionListener openDownloadFolderHandler = null;
    private JPopupMenu downloaderPopup;
    private AbstractAction openContainingFolderAct;
    //---------------------------------------------------------------------------------------------


    public DownloaderPanel()
    {
        // Must run first: initHandlers binds actions to the buttons fetched here and adds
        // listeners to downloadsLst.
        initComponents();
        initHandlers();

        // With nothing selected yet, at most start all and stop all become enabled, and only if
        // the root group has children.
        updateButtons();
    }


    private void initComponents()
    {
        // Widgets are looked up by name on the JFDPanel base; the cast throws ClassCastException
        // if the named component is of another type.
        downloadsLst = (JXTreeTable) getComponent("downloadsLst");
        // The factory is installed before the model is set, so the columns that setTreeTableModel
        // creates take their visibility and width from the column list.
        downloadsLst.setColumnFactory(new DownloaderColumnFactory());
        dlListModel = new DownloaderModel(RemoteService.getDownloadManager().getRootGroup());
        // Must come before setTreeTableModel, because the column factory reads these settings
        // while the columns are being created.
        initColumnParameters();
        CellRenderer renderer = new CellRenderer();
        // Registered for Object, so it covers every non-tree column that has no more specific
        // renderer.
        downloadsLst.setDefaultRenderer(Object.class, renderer);
        treeRenderer = new TreeCellRenderer(downloadsLst);
        treeRenderer.setSkinIcons(skinIcons);
        downloadsLst.setTreeCellRenderer(treeRenderer);
        downloadsLst.setTreeTableModel(dlListModel);
        // The root group is hidden, so its children are the top-level rows; swingCollapseCompleted
        // and updateButtons both work from the root's children.
        downloadsLst.setRootVisible(false);
        downloadsLst.setRowHeight(24);
        // info panel
        infoPnlWrapper = (JXCollapsiblePane) getComponent("infoPnlWrapper");
        infoPnl = new InfoPnl();
        infoPnl.setSkinIcons(skinIcons);
        // The showInfoBtn toggle shows and hides this panel by collapsing its wrapper.
        infoPnlWrapper.add(infoPnl.getSelf());
        infoPnl.updateDownloadInfo();
        // buttons
        treeViewBtn = getToggleButton("treeViewBtn");
        showInfoBtn = getToggleButton("showInfoBtn");
        startBtn = getButton("startBtn");
        stopBtn = getButton("stopBtn");
        deleteBtn = getButton("deleteBtn");
        startAllBtn = getButton("startAllBtn");
        stopAllBtn = getButton("stopAllBtn");
        // Kept local, because only its listener is needed beyond this method.
        JButton dlOpenBtn = getButton("openFolderBtn");
        openDownloadFolderHandler = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The download path is read on every click, so a changed path in the local config
                // takes effect at once. Errors from Desktop, such as an unsupported desktop or a
                // missing folder, are printed and otherwise ignored.
                File dlDir = new File(FenveTor.getCore().getLocalConfig().getDownloadPath());
                try {
                    Desktop.getDesktop().open(dlDir);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        };
        dlOpenBtn.addActionListener(openDownloadFolderHandler);
        //---
    }

    /**
     * Defaults are stored by column type; DownloaderColumnFactory reads them back when columns are
     * created. State, remained, date, elapsed and path start hidden.
     */
    private void initColumnParameters()
    {
        ColumnList colList = dlListModel.getColumnList();
        // column visibility
        colList.setVisible(DownloaderModel.COL_TITLE, true);
        colList.setVisible(DownloaderModel.COL_STATE, false);
        colList.setVisible(DownloaderModel.COL_PERCENT, true);
        colList.setVisible(DownloaderModel.COL_SIZE, true);
        colList.setVisible(DownloaderModel.COL_DOWNLOADED, true);
        colList.setVisible(DownloaderModel.COL_REMAINED, false);
        colList.setVisible(DownloaderModel.COL_SPEED, true);
        colList.setVisible(DownloaderModel.COL_DATE, false);
        colList.setVisible(DownloaderModel.COL_ELAPSED, false);
        colList.setVisible(DownloaderModel.COL_ESTIMATED, true);
        colList.setVisible(DownloaderModel.COL_PATH, false);
        //--- column width
        colList.setWidth(DownloaderModel.COL_TITLE, 200);
        colList.setWidth(DownloaderModel.COL_STATE, 70);
        colList.setWidth(DownloaderModel.COL_SIZE, 70);
        colList.setWidth(DownloaderModel.COL_DOWNLOADED, 70);
        colList.setWidth(DownloaderModel.COL_REMAINED, 70);
        colList.setWidth(DownloaderModel.COL_PERCENT, 80);
        colList.setWidth(DownloaderModel.COL_SPEED, 70);
        colList.setWidth(DownloaderModel.COL_DATE, 100);
        colList.setWidth(DownloaderModel.COL_ELAPSED, 50);
        colList.setWidth(DownloaderModel.COL_ESTIMATED, 50);
        colList.setWidth(DownloaderModel.COL_PATH, 150);
    }

    /**
     * Collapses completed top-level groups and optionally expands the others.
     *
     * @param expandNotCompleted expand groups that are not completed
     */
    private void swingCollapseCompleted(final boolean expandNotCompleted)
    {
        // Runs through invokeOptimal because callers include download manager events. Only direct
        // children of the root are checked; groups nested deeper are left as they are.
        Runnable proc = new Runnable()
        {
            @Override
            public void run()
            {
                DownloadGroup root = (DownloadGroup) dlListModel.getRoot();

                for (int i = 0; i < root.getCount(); i++) {
                    DownloadEntity ent = root.get(i);

                    if (ent instanceof DownloadGroup) {
                        DownloadGroup grp = (DownloadGroup) ent;
                        // getNodePath scans only the rows now displayed, so it returns null for a
                        // group that has no row, e.g. in flat list mode. With n top-level groups
                        // and r rows, a single pass may make up to n times r row lookups.
                        TreePath path =  getNodePath(ent);

                        // state 5: completed
                        if (grp.getState() == DownloadEntity.STATE_COMPLETED)
                            downloadsLst.collapsePath(path);

                        else if (expandNotCompleted)
                            downloadsLst.expandPath(path);
                    }

                }
            }
        };
        SwingTools.invokeOptimal(proc);
    }


    private void initHandlers()
    {
        // Any selection change re-evaluates the button states and the entry shown in the info
        // panel.
        downloadsLst.addTreeSelectionListener(new DLSelectionHandler());
        RequestDownloadManager dm = RemoteService.getDownloadManager();
        // Each callback of this listener moves its work through SwingTools.invokeOptimal before it
        // touches the model or any widget.
        dm.addDownloadManagerListener(new DownloadManagerHandler());
        updateButtonsProc = new Runnable()
        {
            @Override
            public void run()
            {
                updateButtons();
            }
        };
        // The action name becomes both the button text and the popup label once bound.
        startAct = new AbstractAction("Start selected")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                startClicked();
            }
        };
        stopAct = new AbstractAction("Stop selected")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                stopClicked();
            }
        };
        startAllAct = new AbstractAction("Start all")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Start all and stop all act on the whole manager and ignore the selection.
                RemoteService.getDownloadManager().startAll(false);
            }
        };
        stopAllAct = new AbstractAction("Stop all")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                RemoteService.getDownloadManager().stopAll();
            }
        };
        deleteAct = new AbstractAction("Delete selected")
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                deleteClicked();
            }
        };
        openContainingFolderAct = new AbstractAction("Open containing folder")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                openContainingFolderClicked();
            }
        };
        // setAction makes each button take the action's text, icon and enabled state, and it keeps
        // following the action's later changes.
        startBtn.setAction(startAct);
        stopBtn.setAction(stopAct);
        startAllBtn.setAction(startAllAct);
        stopAllBtn.setAction(stopAllAct);
        deleteBtn.setAction(deleteAct);
        // popup
        downloaderPopup = new JPopupMenu();
        downloaderPopup.add(new JMenuItem(startAct));
        downloaderPopup.add(new JMenuItem(stopAct));
        downloaderPopup.add(new JMenuItem(startAllAct));
        downloaderPopup.add(new JMenuItem(stopAllAct));
        downloaderPopup.add(new JPopupMenu.Separator());
        downloaderPopup.add(new JMenuItem(deleteAct));
        downloaderPopup.add(new JPopupMenu.Separator());
        downloaderPopup.add(new JMenuItem(openContainingFolderAct));
        // Right-click handling first moves the selection to the clicked row, then shows this
        // popup.
        downloadsLst.addMouseListener(new MouseHandler());
    }


    public IconMap getSkinIcons()
    {
        return skinIcons;
    }

    /**
     * Signals the model that its whole content changed; tabActivated calls it so the list is
     * current whenever the tab is shown.
     */
    public void updateDownloadList()
    {
        dlListModel.modelUpdated();
    }

    protected void tabActivated()
    {
        updateDownloadList();
    }

    /**
     * No event codes are handled.
     */
    @Override
    public void onEvent(int eventCode)
    {

    }

    @Override
    public void init(IPanelController panelControl)
    {
        // Runs after the constructor, so the actions already exist when updateToolbarIcons puts
        // icons on them.
        panelCtrl = panelControl;
        Properties props = panelCtrl.getProperties();
        // An absent or empty "icons.filename" property selects the icons.properties resource under
        // res in this package's path.
        String iconsFile = props.getProperty("icons.filename", null);
        //---
        infoPnl.setHttpErrorMessages(RemoteConfig.getHttpErrorMessages());
        //---
        if (iconsFile == null || iconsFile.equals("")) {
            iconsFile = StrUtils.nameToPath(getClass().getPackage().getName()) + "/res/icons.properties";
        }
        try {
            // On IOException only the stack trace is printed, and the panel icon, toolbar icons
            // and File menu entry are all skipped, since they sit inside the try.
            skinIcons.loadIconsFileRes(iconsFile);
            panelIcon = skinIcons.getIcon("panel.icon");
            //---
            updateToolbarIcons();
            //--- add menu item
            MenuManager menu = FenveTor.getCore().getMenuManager();
            // The menu entry reuses the toolbar button's listener, so both open the same
            // configured download folder.
            menu.addMenuAction(MenuManager.MENU_FILE, "Open download folder", openDownloadFolderHandler,
                               skinIcons.getIcon("menu.open_folder"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void updateToolbarIcons()
    {
        // Buttons are fetched by name again; these are the same components held in the fields.
        getButton("startBtn").setIcon(skinIcons.getIcon("toolbar.start"));
        getButton("stopBtn").setIcon(skinIcons.getIcon("toolbar.stop"));
        getButton("startAllBtn").setIcon(skinIcons.getIcon("toolbar.start_all"));
        getButton("stopAllBtn").setIcon(skinIcons.getIcon("toolbar.stop_all"));
        getButton("deleteBtn").setIcon(skinIcons.getIcon("toolbar.delete"));
        getToggleButton("treeViewBtn").setIcon(skinIcons.getIcon("toolbar.view_mode"));
        getToggleButton("showInfoBtn").setIcon(skinIcons.getIcon("toolbar.show_info"));
        getButton("openFolderBtn").setIcon(skinIcons.getIcon("toolbar.open_folder"));
        // menu
        startAct.putValue(Action.LARGE_ICON_KEY, skinIcons.getIcon("toolbar.start"));
        stopAct.putValue(Action.LARGE_ICON_KEY, skinIcons.getIcon("toolbar.stop"));
        startAllAct.putValue(Action.LARGE_ICON_KEY, skinIcons.getIcon("toolbar.start_all"));
        stopAllAct.putValue(Action.LARGE_ICON_KEY, skinIcons.getIcon("toolbar.stop_all"));
        deleteAct.putValue(Action.LARGE_ICON_KEY, skinIcons.getIcon("toolbar.delete"));
        startAct.putValue(Action.SMALL_ICON, skinIcons.getIcon("popup.start"));
        stopAct.putValue(Action.SMALL_ICON, skinIcons.getIcon("popup.stop"));
        startAllAct.putValue(Action.SMALL_ICON, skinIcons.getIcon("popup.start_all"));
        stopAllAct.putValue(Action.SMALL_ICON, skinIcons.getIcon("popup.stop_all"));
        deleteAct.putValue(Action.SMALL_ICON, skinIcons.getIcon("popup.delete"));
        // Only a small icon is set, since this action exists only in the popup.
        openContainingFolderAct.putValue(Action.SMALL_ICON, skinIcons.getIcon("popup.open_folder"));
    }

    @Override
    public String getMenuTitle()
    {
        return "Downloader";
    }

    @Override
    public Icon getMenuIcon()
    {
        return panelIcon;
    }

    @Override
    public JPanel getComponent()
    {
        return getSelf();
    }


    //---------------------------------------------------------------------------------------------
    /**
     * Saves the download list before closing.
     */
    //---------------------------------------------------------------------------------------------
    @Override
    public boolean beforeClose()
    {
        // Writes the download list to storage every time the panel is asked before closing, and
        // always returns false.
        DownloadManager dm = RemoteService.getDownloadManager();
        dm.saveDownloadList();
        return false;
    }

    @Override
    public boolean execute(PanelCommand cmd)
    {
        // No panel commands are handled; every command returns false.
        return false;
    }

    /**
     * Maps a group state constant to an icon key in skinIcons. Any other state, including
     * processing, gives null.
     */
    public static String groupStateToIconID(int state)
    {
        switch (state) {
        case DownloadEntity.STATE_COMPLETED:
            return "group.completed";
        case DownloadEntity.STATE_DOWNLOADING:
            return "group.downloading";
        case DownloadEntity.STATE_PAUSED:
            return "group.paused";
        case DownloadEntity.STATE_CONNECTING:
            return "group.connecting";
        case DownloadEntity.STATE_ERROR:
            return "group.error";
        case DownloadEntity.STATE_QUEUED:
            return "group.queued";
        }
        return null;
    }

    /**
     * Like groupStateToIconID but for single items, and it also covers the processing state.
     */
    public static String itemStateToIconID(int state)
    {
        switch (state) {
        case DownloadEntity.STATE_PROCESSING:
            return "item.processing";
        case DownloadEntity.STATE_COMPLETED:
            return "item.completed";
        case DownloadEntity.STATE_DOWNLOADING:
            return "item.downloading";
        case DownloadEntity.STATE_PAUSED:
            return "item.paused";
        case DownloadEntity.STATE_CONNECTING:
            return "item.connecting";
        case DownloadEntity.STATE_ERROR:
            return "item.error";
        case DownloadEntity.STATE_QUEUED:
            return "item.queued";
        }
        return null;
    }


    //---------------------------------------------------------------------------------------------
    // Event handlers
    //---------------------------------------------------------------------------------------------

    protected void onFlatListBtnStateChanged(ChangeEvent evt)
    {
        // UI event
        if (evt.getSource() != treeViewBtn) return;
        // model's property event
        if (treeViewBtn.isSelected() == dlListModel.isFlatList()) {
            // A selected button means tree view, so equal values mean the model disagrees. For
            // example, button selected while the model is flat gives setFlatList(false); change
            // events with no disagreement do nothing.
            dlListModel.setFlatList(!treeViewBtn.isSelected());
            // After switching to tree mode, completed top-level groups are collapsed and the
            // others expanded.
            if (!dlListModel.isFlatList())
                swingCollapseCompleted(true);
        }
    }

    private void clearSelection()
    {
        downloadsLst.getTreeSelectionModel().clearSelection();
        // Marks the table for re-layout after the selection is dropped.
        downloadsLst.invalidate();
    }

    /**
     * A press below the last row gives rowAtPoint of -1 and clears the selection.
     */
    protected void onDownloadsLstMousePressed(MouseEvent evt)
    {
        // deselect all
        if (downloadsLst.rowAtPoint(evt.getPoint()) < 0)
            clearSelection();
    }

    protected void openContainingFolderClicked()
    {
        // Only the first selected path is used; with nothing selected the method does nothing.
        TreePath path = downloadsLst.getTreeSelectionModel().getSelectionPath();
        if (path == null) return;
        DownloadEntity dl = (DownloadEntity)path.getLastPathComponent();
        // For a group, the folder of its first child is opened.
        if (dl.isContainer()) {
            dl = ((DownloadGroup)dl).get(0);
        }
        // The folder opened is the parent directory of the entity's target path.
        File f = new File(dl.getTargetPath());
        f = f.getParentFile();
        try {
            Desktop.getDesktop().open(f);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void startClicked()
    {
        DownloadManager dm = RemoteService.getDownloadManager();
        // Every selected row, group or item, goes to the manager on its own; a null array means
        // nothing is selected.
        TreePath[] paths = downloadsLst.getTreeSelectionModel().getSelectionPaths();
        if (paths == null) return;

        for (TreePath path : paths) {
            DownloadEntity dl = (DownloadEntity) path.getLastPathComponent();
            dm.start(dl, true);
        }
    }

    protected void stopClicked()
    {
        DownloadManager dm = RemoteService.getDownloadManager();
        // Same selection handling as startClicked, but each entity is stopped.
        TreePath[] paths = downloadsLst.getTreeSelectionModel().getSelectionPaths();
        if (paths == null) return;

        for (TreePath path : paths) {
            DownloadEntity dl = (DownloadEntity) path.getLastPathComponent();
            dm.stop(dl);
        }
    }

    protected void deleteClicked()
    {
        DownloadManager dm = RemoteService.getDownloadManager();
        TreePath[] paths = downloadsLst.getTreeSelectionModel().getSelectionPaths();
        if (paths == null) return;
        // deselect all
        downloadsLst.getTreeSelectionModel().setSelectionPath(null);
        //---
        DownloadEntity[] entList = new DownloadEntity[paths.length];
        for (int i = 0; i < paths.length; i++) {
            TreePath path = paths[i];
            DownloadEntity dl = (DownloadEntity) path.getLastPathComponent();
            entList[i] = dl;
        }
        dm.remove(entList);
    }

    private void swingUpdateButtons()
    {
        // For callers that may be off the event dispatch thread; the update runs through
        // invokeOptimal.
        SwingTools.invokeOptimal(updateButtonsProc);
    }

    /**
     * All flags start false. A non-empty root enables start all and stop all. Any selection
     * enables delete and open folder. Stop turns on if any selected entity is active or queued,
     * and start turns on if any is stopped, so one matching entity is enough.
     */
    private void updateButtons()
    {
        boolean start = false;
        boolean stop = false;
        boolean delete = false;
        boolean startAll = false;
        boolean stopAll = false;
        boolean openFolderEnabled = false;

        TreeTableModel model = downloadsLst.getTreeTableModel();
        // An empty root leaves every action disabled, whatever the selection.
        if (model.getChildCount(model.getRoot()) != 0) {
            startAll = true;
            stopAll = true;
            TreeSelectionModel selMdl = downloadsLst.getTreeSelectionModel();
            TreePath[] paths = selMdl.getSelectionPaths();
            if (paths != null) {
                TreeSelectionModel selModel = downloadsLst.getTreeSelectionModel();
                if (selModel.getSelectionCount() > 0) {
                    TreePath[] selPaths = selModel.getSelectionPaths();
                    for (TreePath path : selPaths) {
                        DownloadEntity dl = (DownloadEntity) path.getLastPathComponent();
                        // state 3: queued
                        if (dl.isActive() || dl.getState() == DownloadEntity.STATE_QUEUED)
                            stop = true;
                        if (dl.isStopped())
                            start = true;
                    }
                    delete = true;
                    openFolderEnabled = true;
                }
            }
        }
        // Setting the actions also updates the bound buttons and popup items.
        startAct.setEnabled(start);
        stopAct.setEnabled(stop);
        deleteAct.setEnabled(delete);
        startAllAct.setEnabled(startAll);
        stopAllAct.setEnabled(stopAll);
        openContainingFolderAct.setEnabled(openFolderEnabled);
    }

    protected void onShowInfoBtnClicked(ActionEvent evt)
    {
        // A selected toggle means visible, so the wrapper is collapsed when the toggle is off.
        boolean show = showInfoBtn.isSelected();
        infoPnlWrapper.setCollapsed(!show);
    }

    /**
     * Shows the first selected entity only. With an empty list or no selection it passes null,
     * which clears the panel.
     */
    private void updateSelectedDownloadInfo()
    {
        boolean showNone = true;

        TreeTableModel model = downloadsLst.getTreeTableModel();
        if (model.getChildCount(model.getRoot()) != 0) {
            TreeSelectionModel selMdl = downloadsLst.getTreeSelectionModel();
            TreePath[] paths = selMdl.getSelectionPaths();
            if (paths != null) {
                for (TreePath path : paths) {
                    DownloadEntity dl = (DownloadEntity) path.getLastPathComponent();
                    showNone = false;
                    infoPnl.showDownloadInfo(dl);
                    break; // show info about first selected item
                }
            }
        }
        if (showNone)
            infoPnl.showDownloadInfo(null);
    }


    /**
     * Download manager event handler.
     */
    private class DownloadManagerHandler implements DownloadManagerListener
    {
        /**
         * The whole list changed: rows are rebuilt, then group collapsing is applied again.
         */
        @Override
        public void downloadListChanged(DownloadManagerEvent evt)
        {
            Runnable method = new Runnable()
            {
                @Override
                public void run()
                {
                    dlListModel.updateRows();
                    swingCollapseCompleted(true);
                }
            };
            SwingTools.invokeOptimal(method);
        }

        /**
         * The new entity is inserted as a node; buttons are refreshed because the first added
         * entry enables start all and stop all.
         */
        @Override
        public void downloadAdded(final DownloadManagerEvent evt)
        {
            Runnable method = new Runnable()
            {
                @Override
                public void run()
                {
                    dlListModel.nodeWasAdded(evt.getEntity());
                    updateButtons();
                    swingCollapseCompleted(true);
                }
            };
            SwingTools.invokeOptimal(method);
        }

        /**
         * The info panel is refreshed before the model removes the node; the event's parent and
         * index give the position the node held.
         */
        @Override
        public void downloadRemoved(final DownloadManagerEvent evt)
        {
            Runnable method = new Runnable()
            {
                @Override
                public void run()
                {
                    updateSelectedDownloadInfo();
                    dlListModel.nodeWasRemoved(evt.getEntity(), evt.getEntityParent(), evt.getEntityIndex());
                    updateButtons();
                    swingCollapseCompleted(true);
                }
            };
            SwingTools.invokeOptimal(method);
        }

        @Override
        public void downloadChanged(final DownloadManagerEvent evt)
        {
            Runnable method = new Runnable()
            {
                @Override
                public void run()
                {
                    DownloadEntity ent = evt.getEntity();
                    // Only this entity's node is refreshed; its ancestors are not.
                    dlListModel.nodeWasChanged(ent);
                    // state 6: error, state 5: completed
                    if (ent.getState() != DownloadEntity.STATE_ERROR && ent.getState() == DownloadEntity.STATE_COMPLETED) {
                        // updating saved list
                        RemoteService.getDownloadManager().saveDownloadList();
                    }
                    updateButtons();
                    // Compared by identity, so the info panel redraws only when the changed entity
                    // is the one it shows.
                    if (infoPnl.getShowedEntity() == ent)
                        infoPnl.updateDownloadInfo();
                }
            };
            SwingTools.invokeOptimal(method);
        }

        @Override
        public void downloadListLoaded(DownloadManagerEvent evt)
        {
            Runnable method = new Runnable()
            {
                @Override
                public void run()
                {
                    // After a load the whole model is refreshed; the button update is queued
                    // separately through swingUpdateButtons.
                    dlListModel.modelUpdated();
                    swingUpdateButtons();
                    swingCollapseCompleted(true);
                }
            };
            SwingTools.invokeOptimal(method);
        }
    }


    /**
     * JXTable calls configureColumnWidths for each column it creates. Columns with no ColumnInfo
     * keep the factory defaults.
     */
    private class DownloaderColumnFactory extends ColumnFactory
    {

        @Override
        public void configureColumnWidths(JXTable table, TableColumnExt columnExt)
        {
            JXTreeTable treeTbl = (JXTreeTable)table;
            DownloaderModel model = (DownloaderModel)treeTbl.getTreeTableModel();
            // The model index is turned into a column type because the column list is keyed by
            // type, so settings follow the column whatever its position in the model.
            int type = model.getColType(columnExt.getModelIndex());
            ColumnList colList = dlListModel.getColumnList();
            ColumnInfo info = colList.getColInfo(type);
            if (info != null) {
                columnExt.setVisible(info.visible);
                columnExt.setPreferredWidth(info.width);
            }
        }
    }


    private class DownloadHandler implements DownloadListener
    {

        @Override
        public void downloadStateChanged(DownloadEvent evt)
        {
            // The event's download is looked up under the root group; if it is not there, a
            // RuntimeException is thrown to the code that fired the event.
            DownloadManager mgr = RemoteService.getDownloadManager();
            DownloadInfo info = mgr.getRootGroup().find(evt.getDownload());
            if (info == null)
                throw new RuntimeException("Null received. Expected DownloadInfo object.");
            // updateNode runs later via invokeLater, but updateButtons runs at once in the thread
            // that delivered the event.
            updateNode(info, true);
            updateButtons();
        }

        @Override
        public void downloadProgressUpdated(DownloadEvent evt)
        {
            DownloadManager mgr = RemoteService.getDownloadManager();
            // Same lookup and refresh as for state changes, run on every progress report.
            DownloadInfo info = mgr.getRootGroup().find(evt.getDownload());
            if (info == null)
                throw new RuntimeException("Null received. Expected DownloadInfo object.");
            updateNode(info, true);
            updateButtons();
        }

    }


    private class DLSelectionHandler implements TreeSelectionListener
    {

        @Override
        public void valueChanged(TreeSelectionEvent e)
        {
            // Buttons first, then the info panel, both read from the new selection.
            updateButtons();
            updateSelectedDownloadInfo();
        }

    }


    private class MouseHandler extends MouseAdapter
    {

        @Override
        public void mousePressed(MouseEvent e)
        {
            // A right-click on an unselected row replaces the selection with that row, while one
            // on a selected row keeps a multi-selection for the popup. Off any row the path is
            // null, isPathSelected returns false and the selection is cleared.
            if (SwingUtilities.isRightMouseButton(e)) {
                Point p = e.getPoint();
                TreePath path = downloadsLst.getPathForLocation(p.x, p.y);
                TreeSelectionModel model = downloadsLst.getTreeSelectionModel();
                if (!model.isPathSelected(path)) {
                    model.setSelectionPath(path);
                }
            }
            // The popup trigger is checked on both press and release, because platforms differ on
            // which event is the trigger.
            maybeShowPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e)
        {
            // Shown at the mouse position relative to the component that got the event.
            if (e.isPopupTrigger()) {
                downloaderPopup.show(e.getComponent(),
                           e.getX(), e.getY());
            }
        }

    }


    /**
     * Walks the displayed rows from 0 and compares by identity. A node at row 3 is found on the
     * fourth getPathForRow call. When getPathForRow returns null past the last row, the result is
     * null, as it is for nodes inside collapsed groups.
     */
    public TreePath getNodePath(DownloadEntity node)
    {
        int i = 0;
        TreePath path = downloadsLst.getPathForRow(i++);
        while (path != null) {
            Object o = path.getLastPathComponent();
            if (o == node) return path;
            path = downloadsLst.getPathForRow(i++);
        }
        return null;
    }

    /**
     * Deferred with invokeLater. Starting at node, each entity that has a displayed row is
     * reported to the model as changed. With updateParents the walk moves up through
     * getVirtualParent until that returns null, skipping ancestors with no row, such as the hidden
     * root. Without updateParents only node itself is refreshed.
     */
    public void updateNode(final DownloadEntity node, final boolean updateParents)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                DownloadEntity nod = node;
                do {
                    TreePath path = getNodePath(nod);
                    if (path != null)
                        dlListModel.nodeChanged(path);
                    nod = nod.getVirtualParent();
                } while (updateParents && nod != null);
            }
        });
    }

}
//=================================================================================================
// end of DownloaderPanel
//=================================================================================================
