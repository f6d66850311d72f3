/*
 * Back/forward navigation toolbar over a HistoryList capped at fifteen entries. Callers record
 * each visited entry with go(). The buttons or the back Action move through the history, refresh
 * button enablement and notify the registered ActionListeners, which read the new entry with
 * getCurrent(). The innerAction flag keeps a listener's go() call during a button-driven move from
 * rewriting the history.
 */
package com.fenvetor.gui.common.backforward;

import com.lorsavan.IconMap;
import com.lorsavan.StrUtils;
import com.fenvetor.gui.jfd.JFDToolbar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.event.EventListenerList;

public class BackForwardTBar extends JFDToolbar {

    private final static int MAX_HISTORY_SIZE = 15;

    protected EventListenerList listenerList = new EventListenerList();

    private int pagesCount = 0;
    private int currentPage = 0;

    private JButton backBtn = null;
    private JButton forwardBtn = null;

    private String actionCommand = "";
    private ToolbarHandler handler = null;

    /**
     * Shared by all instances and filled once by the static block; a failed load is only printed.
     */
    private static IconMap skinIcons;

    static {
        try {
            skinIcons = new IconMap();
            loadIcons(null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private int updateLock = 0;
    private HistoryList historyList;

    private boolean innerAction = false;

    private Action backAction = null;

    public BackForwardTBar() {
        this.historyList = new HistoryList(MAX_HISTORY_SIZE);

        initPanelContent();
    }

    /**
     * A null or empty name falls back to res/icons.properties under a path derived from this
     * package's name; buttons read their icons only at construction, so later calls affect only
     * toolbars built afterwards.
     */
    public static void loadIcons(String iconsFile) throws IOException {
        if (iconsFile == null || iconsFile.equals("")) {
            iconsFile = StrUtils.nameToPath(BackForwardTBar.class.getPackage().getName()) + "/res/icons.properties";
        }

        skinIcons.loadIconsFileRes(iconsFile);
    }

    public String getActionCommand() {
        return actionCommand;
    }

    public void setActionCommand(String actionCommand) {
        this.actionCommand = actionCommand;
    }

    public IHistoryEntity getCurrent() {
        return historyList.getCurrent();
    }

    public Action getBackAction() {
        if (backAction == null) {
            // Created on first request and reused; it steps back through historyItemSelected in
            // the same way as the back button.
            backAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    historyItemSelected(historyList.back());
                }
            };
        }

        return backAction;
    }

    private class ToolbarHandler implements ActionListener {

        public void actionPerformed(ActionEvent evt) {
            // While this is set, go() returns at once, so a listener that records the entry it was
            // sent to cannot truncate the forward history.
            innerAction = true;

            if (evt.getSource() == backBtn) {
                BackForwardTBar.this.historyItemSelected(historyList.back());
            } else if (evt.getSource() == forwardBtn) {
                BackForwardTBar.this.historyItemSelected(historyList.forward());
            }

            innerAction = false;
        }
    };

    private void historyItemSelected(IHistoryEntity entity) {
        // back() and forward() return null at either end of the history; nothing is refreshed or
        // fired then.
        if (entity == null) {
            return;
        }

        // Buttons are refreshed before listeners run, so listeners observe the state after the
        // move.
        updateControls();

        // The event carries the action command. Listeners read the new entry through getCurrent().
        ActionEvent evt = new ActionEvent(this, 0, actionCommand);
        fireNavigateEvent(evt);
    }

    public void go(IHistoryEntity entity) {
        if (innerAction) {
            return;
        }

        // A known entry is jumped to; a new one drops any forward entries and becomes the last
        // entry.
        historyList.go(entity);

        updateControls();
    }

    private void initPanelContent() {
        backBtn = getButton("backBtn");
        forwardBtn = getButton("forwardBtn");

        backBtn.setPreferredSize(null);
        forwardBtn.setPreferredSize(null);
        
        handler = new ToolbarHandler();
        backBtn.addActionListener(handler);
        forwardBtn.addActionListener(handler);

        initButtonIcons();

        updateControls();
    }

    private void initButtonIcons() {
        backBtn.setIcon(skinIcons.getIcon("navigator.back"));
        forwardBtn.setIcon(skinIcons.getIcon("navigator.forward"));
    }

    private void updateControls() {
        backBtn.setEnabled(historyList.hasPrev());
        forwardBtn.setEnabled(historyList.hasNext());
    }

    public void addActionListener(ActionListener listener) {
        listenerList.add(ActionListener.class, listener);
    }

    public void removeActionListener(ActionListener listener) {
        listenerList.remove(ActionListener.class, listener);
    }

    private void fireNavigateEvent(ActionEvent evt) {
        Object[] listeners = listenerList.getListenerList();
        // EventListenerList keeps class/listener pairs in one array, hence the step of two;
        // walking from the end notifies the last added listener first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                ((ActionListener) listeners[i + 1]).actionPerformed(evt);
            }
        }
    }
}
