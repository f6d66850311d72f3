/*
 * Builds the application's main JFrame from its form file and keeps a JTabbedPane in step with the
 * core's PanelsManager. Visibility events from the manager open or remove a tab. Each tab is
 * labelled by a TabHeader stored in tabHeaders under its tab index. Busy-flag events update that
 * header's spinner and the status-bar busy label. Every manager callback runs its work through
 * SwingTools.invokeOptimal. The constructor fills the component fields before registering
 * listeners, because the handlers read tabbedPane and busyLbl. initPanels and setMenuManager add
 * View and File menu entries, and closing the window calls beforeClose on each panel and exits.
 */
package com.fenvetor.gui.main;

import com.lorsavan.SwingTools;
import com.fenvetor.FenveTor;
import com.fenvetor.ThemeManager.ThemeManager;
import com.fenvetor.ThemeManager.ThemeManagerEvent;
import com.fenvetor.ThemeManager.ThemeManagerListener;
import com.fenvetor.gui.jfd.JFDForm;
import com.fenvetor.gui.widgets.WidgetManager;
import com.fenvetor.panels.IContentPanel;
import com.fenvetor.panels.PanelController;
import com.fenvetor.panels.PanelsManager;
import com.fenvetor.panels.PanelsManagerEvent;
import com.fenvetor.panels.PanelsManagerListener;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.JXStatusBar;
import org.jdesktop.swingx.painter.BusyPainter;

/**
 * The core's main window.                                         
 */
public class MainFrm extends JFDForm {
    private Log log = LogFactory.getLog(MainFrm.class);

    private JTabbedPane tabbedPane = null;
    private JXBusyLabel busyLbl = null;
    private Map<Integer, Integer> busyMap = new HashMap<Integer, Integer>();
    /**
     * Maps each open tab's index to its header. Tab indexes shift when a tab is removed, so
     * closePanel re-keys every entry after the removed one.
     */
    private Map<Integer, TabHeader> tabHeaders = new HashMap<Integer, TabHeader>();

    private JXStatusBar statusBar = null;
    private JXLabel statusLbl;
    private MenuManager menuManager = null;

    public MainFrm() {
        initComponents();
        initHandlers();

        // show the frame
        getSelf().setPreferredSize(new Dimension(800, 600));
        getSelf().setLocationRelativeTo(null);
        // pack applies the 800x600 preferred size, so the window is centered afterwards on its
        // final size; the setLocationRelativeTo(null) call above runs before that size is known.
        getSelf().pack();
        SwingTools.centerWindow(getSelf());
    }

    /**
     * Initialize components such as menu or status bars
     */
    private void initComponents() {
        FenveTor core = FenveTor.getCore();

        // content panel
        getPanel("contentPnl");

        // tabbed panels
        tabbedPane = getTabbedPane("tabbedPane");

        // theme menu
        JMenu themeMenu = getMenu("themeMenu");
        // Hands the themeMenu to the ThemeManager; theme changes then reach the ThemeMgrListener
        // that initHandlers registers.
        core.getThemeManager().linkThemeMenu(themeMenu);

        // The form must hold components named statusBar and busyLbl of these SwingX types, since
        // both are cast directly.
        statusBar = (JXStatusBar)getComponent("statusBar");
        busyLbl = (JXBusyLabel)getComponent("busyLbl");
        BusyPainter painter = busyLbl.getBusyPainter();
        // The spinner is drawn as 4x4 dots moving on a 12x12 circle offset by (2, 7), with a trail
        // of 5 points; TabHeader sets up its own spinner the same way.
        painter.setPointShape(new Ellipse2D.Float(0.0f, 0.0f, 4.0f, 4.0f));
        painter.setTrajectory(new Ellipse2D.Float(2.0f, 7.0f, 12.0f, 12.0f));
        painter.setTrailLength(5);
    }

    private void initHandlers() {
        ThemeManager themeMgr = FenveTor.getCore().getThemeManager();
        themeMgr.addThemeManagerListener(new ThemeMgrListener());
        FenveTor.getCore().getPanelsManager().addPanelsManagerListener(new PanelsManagerHandler());
        getSelf().addWindowListener(new MainWindowHandler());
    }

    public void updateLookAndFeel() {
        SwingUtilities.updateComponentTreeUI(getSelf());
        getSelf().getRootPane().updateUI();

        // update each child panel
        PanelsManager pm = FenveTor.getCore().getPanelsManager();
        // Panels whose tab is not open are not in the frame's component tree, so
        // updateComponentTreeUI misses them; each panel's root JPanel is therefore updated
        // directly.
        for (int i = 0; i < pm.getPanelsCount(); ++i) {
            pm.getPanel(i).getPanel().getComponent().updateUI();
        }
    }

    /**
     * Adds a View menu item for every panel that has a menu title.
     */
    public void initPanels() {
        PanelsManager panels = FenveTor.getCore().getPanelsManager();
        for (int i = 0; i < panels.getPanelsCount(); ++i) {
            // insert to the menu
            PanelController panelCtrl = panels.getPanel(i);
            IContentPanel panel = panelCtrl.getPanel();
            String menuTitle = panel.getMenuTitle();
            // Panels with a null or empty menu title get no View entry.
            if (menuTitle == null || menuTitle.equals("")) {
                continue;
            }

            JMenu menu = getMenu("viewMenu");
            // The action keeps the manager index i and looks the controller up only when it is
            // clicked.
            Action act = new SelectPanelAction(i);
            act.putValue(Action.NAME, menuTitle);
            act.putValue(Action.SMALL_ICON, panel.getMenuIcon());
            menu.insert(act, i);
        }
    }

    /**
     * Returns a container for a widget component and makes it visible.
     *
     * @param widgetArea 1 for the bottom panel, 2 for the status bar
     * @return the container component
     */
    public JComponent getWidgetContainer(int widgetArea) {
        JComponent container = null;
        switch (widgetArea) {
        case WidgetManager.AREA_BOTTOM:
            container = getPanel("bottomPnl");
            break;
        case WidgetManager.AREA_STATUS_BAR:
            container = statusBar;
            break;
        default:
            // Any value other than the two WidgetManager areas is rejected with a
            // RuntimeException.
            throw new RuntimeException("Unknown widget area constant: " + widgetArea);
        }
        // If the lookup gives null, null is returned and nothing is made visible.
        if (container == null) {
            return null;
        }
        container.setVisible(true);
        return container;
    }

    /**
     * Sets a menu manager part that handles a File
     * menu.
     *
     * @param menuManager the manager whose File actions are added to the menu
     */
    public void setMenuManager(MenuManager menuManager) {
        // Passing the current manager again does nothing, so its items are not added twice. A
        // different manager's items are added next to whatever earlier managers put in, and null
        // only clears the reference.
        if (this.menuManager == menuManager) {
            return;
        }
        this.menuManager = menuManager;
        if (menuManager == null) {
            return;
        }

        // init File menu
        ArrayList<MenuManager.Item> list = menuManager.getMenuActions(MenuManager.MENU_FILE);
        JMenu menu = getMenu("fileMenu");
        // The separator goes in once, before the first item, and only when the list is non-empty.
        // getMenuActions returns a new empty list when nothing is registered for MENU_FILE.
        boolean added = false;
        for (MenuManager.Item item : list) {
            if (!added) {
                JPopupMenu.Separator sep = new JPopupMenu.Separator();
                menu.add(sep, 0);
                added = true;
            }
            JMenuItem mit =
                new JMenuItem(item.getTitle(), item.getIcon());
            mit.addActionListener(item.getActionListener());
            // Each item is inserted at index 0, so items end up above the separator in reverse
            // list order. For items A then B the menu reads B, A, separator, then the form's own
            // items.
            menu.add(mit, 0);
        }
    }

    /**
     * Menu action bound to a panel's manager index; a null controller at that index makes the
     * click do nothing.
     */
    private class SelectPanelAction extends AbstractAction {
        private int panelID = -1;

        public SelectPanelAction(int panelID) {
            this.panelID = panelID;
        }

        public void actionPerformed(java.awt.event.ActionEvent e) {
            PanelsManager panels = FenveTor.getCore().getPanelsManager();
            PanelController panel = panels.getPanel(panelID);
            if (panel != null) {
                panel.activate();
            }
        }
    };

    /**
     * Activates the panel and switches to it. Creates
     * a new tab in the tabbed panels collection.
     *
     * @param panelCtrl the panel to activate
     */
    private void activatePanel(PanelController panelCtrl) {
        IContentPanel contPanel = panelCtrl.getPanel();
        JPanel tabPanel = contPanel.getComponent();
        // indexOfComponent returns -1 when the panel has no tab; an existing tab is left as it is
        // and is not selected here.
        int id = tabbedPane.indexOfComponent(tabPanel);
        if (id < 0) {
            // The new tab is appended, so its index equals the tab count before adding, e.g. 2
            // when tabs 0 and 1 exist.
            id = tabbedPane.getTabCount();
            tabbedPane.add(contPanel.getMenuTitle(), tabPanel);

            TabHeader header = new TabHeader(id, 0, contPanel.getMenuTitle());
            header.setIcon(contPanel.getMenuIcon());
            header.setBusy(panelCtrl.isBusy());
            // Whichever panel lands at tab index 0 gets a header without a close button.
            if (id == 0) {
                // you may not close this tab
                header.setClosable(false);
            }
            header.addCloseListener(new ClosePanelButtonHandler(panelCtrl));
            tabbedPane.setTabComponentAt(id, header.getSelf());
            tabHeaders.put(id, header);

            // force attach the event
            panelCtrl.getPanel().onEvent(IContentPanel.EVENT_PANEL_SHOWED);
        }
    }

    /**
     * Closes the panel given its ID.
     *
     * @param panelID the panel to close
     */
    private void closePanel(int panelID) {
        // detect tab ID
        int tabID = getTabIndexByPanelID(panelID);
        // A panel without a tab needs no removal.
        if (tabID < 0) return;

        // remove this component
        tabbedPane.remove(tabID);
        tabHeaders.remove(tabID);

        // the following tabs moved one index down
        for (int i = tabID + 1; i <= tabbedPane.getTabCount(); ++i) {
            // tabbedPane.remove has already lowered the tab count by one, so the loop runs through
            // the old last index. Closing tab 1 of tabs 0 to 3 moves header 2 to key 1 and header
            // 3 to key 2, updating each header's tabID as well.
            TabHeader hdr = tabHeaders.remove(i);
            if (hdr != null) {
                hdr.setTabID(i - 1);
                tabHeaders.put(i - 1, hdr);
            }
        }
    }

    /**
     * Returns an index of the tab in the tabbed panels which
     * corresponds to the given panelID value.
     * 
     * @param panelID the panel index
     * @return tab index for the panel
     */
    private int getTabIndexByPanelID(int panelID) {
        // detect tab ID
        PanelController panelCtrl = FenveTor.getCore().
                getPanelsManager().getPanel(panelID);
        // Yields -1 when the panel's component is not in tabbedPane.
        JPanel panel = panelCtrl.getPanel().getComponent();
        return tabbedPane.indexOfComponent(panel);
    }

    private void updateGlobalBusyLabel() {
        boolean busy = false;
        // The label is busy if any open tab's header is busy; indexes with no header count as
        // idle.
        for (int i = 0; i < tabbedPane.getTabCount(); ++i) {
            TabHeader hdr = tabHeaders.get(i);
            if (hdr != null && hdr.isBusy()) {
                busy = true;
                break;
            }
        }
        busyLbl.setBusy(busy);
    }

    /**
     * Each callback captures its final event in a Runnable and hands it to
     * SwingTools.invokeOptimal instead of touching the components directly.
     */
    private class PanelsManagerHandler implements PanelsManagerListener {
        public void visibilityChanged(final PanelsManagerEvent evt) {
            Runnable method = new Runnable() {
                public void run() {
                    if (evt.isVisible()) {
                        activatePanel(evt.getPanelController());
                    } else {
                        closePanel(evt.getPanelID());
                    }
                    // Opening or removing a tab changes which headers are counted, so the global
                    // busy label is recomputed in both cases.
                    updateGlobalBusyLabel();
                }
            };
            SwingTools.invokeOptimal(method);
        }

        public void busyFlagChanged(final PanelsManagerEvent evt) {
            Runnable method = new Runnable() {
                public void run() {
                    int tabID = getTabIndexByPanelID(evt.getPanelID());
                    // Busy changes for a panel without a tab are dropped here; activatePanel reads
                    // panelCtrl.isBusy() when it later creates that tab.
                    if (tabID < 0) {
                        return;
                    }

                    TabHeader header = tabHeaders.get(tabID);
                    header.setBusy(evt.isBusy());
                    updateGlobalBusyLabel();
                }
            };
            SwingTools.invokeOptimal(method);
        }

        public void activationRequest(final PanelsManagerEvent evt) {
            Runnable method = new Runnable() {
                public void run() {
                    int tabID = getTabIndexByPanelID(evt.getPanelID());
                    if (tabID < 0) {
                        return;
                    }

                    // The panel receives EVENT_PANEL_ACTIVATED only when the selection actually
                    // changes, not when its tab is already selected.
                    if (tabID != tabbedPane.getSelectedIndex()) {
                        // switch to the tab and tell the panel it was selected
                        tabbedPane.setSelectedIndex(tabID);
                        evt.getPanelController().getPanel().onEvent(IContentPanel.EVENT_PANEL_ACTIVATED);
                    }
                }
            };
            SwingTools.invokeOptimal(method);
        }
    }

    private class ThemeMgrListener implements ThemeManagerListener {
        public void themeChanged(ThemeManagerEvent evt) {
            updateLookAndFeel();
        }
    }

    private boolean canExit() {
        return true;
    }

    /**
     * Options item clicked. Event handler.
     */
    protected void onOptionsItClicked() {
        // These handlers have no caller in this class. JFDComponent makes this object the
        // FormCreator target, through which the form's event bindings reach them.
        FenveTor.getCore().showOptions();
    }

    /**
     * Connection options item clicked.
     *
     * Event handler.
     */
    protected void onConnectionItClicked() {
        FenveTor.showConnectionOptions();
    }

    /**
     * Logout item clicked. Event handler.
     */
    protected void onLogoutItClicked() {
        FenveTor.getCore().logout();
    }

    /**
     * Exit menu item clicked. Event handler.
     */
    protected void onExitItClicked() {
        // canExit returns true, so the Exit item always ends the process with status 0.
        if (canExit()) {
            System.exit(0);
        }
    }

    /**
     * About item clicked. Event handler.
     */
    private void onAboutItClicked() {
        FenveTor.getCore().showAboutBox();
    }

    private void setBusy(boolean busy) {
        busyLbl.setBusy(busy);
    }

    private class MainWindowHandler extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e) {
            // panel > call beforeClose
            PanelsManager panelsMgr = FenveTor.getCore().getPanelsManager();
            // Every panel in the manager gets beforeClose, whether or not it has a tab, before the
            // JVM exits; canExit is not consulted on this path.
            for (int i = 0; i < panelsMgr.getPanelsCount(); ++i) {
                PanelController pnlCtrl = panelsMgr.getPanel(i);
                IContentPanel pnl = pnlCtrl.getPanel();
                pnl.beforeClose();
            }

            // exit
            System.exit(0);
        }
    }

    /**
     * Close-button handler that only hides the panel through its controller. The tab itself is
     * removed in closePanel when the manager reports the visibility change.
     */
    private class ClosePanelButtonHandler implements ActionListener {
        private PanelController panelCtrl = null;

        public ClosePanelButtonHandler(PanelController panelCtrl) {
            this.panelCtrl = panelCtrl;
        }

        public void actionPerformed(ActionEvent e) {
            panelCtrl.setVisible(false);
        }
    }
}
