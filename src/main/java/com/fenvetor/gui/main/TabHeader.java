/*
 * Builds a small JToolBar from its form file for use as a custom tab component in a JTabbedPane,
 * holding a caption, an icon, a busy spinner and a close button. The busy flag swaps the icon for
 * the animated spinner. The caption, icon and closable setters each recompute the preferred width
 * from the layout. Presses on the labels select the owning tab, while callers attach close
 * listeners to the button. tabID is stored here and reset by MainFrm when tabs shift.
 */
package com.fenvetor.gui.main;

import com.fenvetor.gui.jfd.JFDToolbar;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.painter.BusyPainter;

/**
 * The component which is set as a tab header item.
 */
public class TabHeader extends JFDToolbar {
    private JLabel captionLbl = null;
    private JLabel iconLbl = null;
    private JButton closeBtn = null;
    private JXBusyLabel busyLbl = null;
    private int tabID = -1;
    private int tabType = -1;
    private boolean busy = false;

    /**
     * Constructor.
     *
     * @param tabIndex tab's index
     * @param tabType tab's type
     * @param caption initial caption
     */
    public TabHeader(int tabIndex, int tabType, String caption) {
        this(tabIndex, tabType, caption, null);
    }

    public TabHeader(int tabIndex, int tabType, String caption, Icon icon) {
        // Components are looked up from the form before the caption and icon are applied, since
        // both setters use them.
        initComponents();
        this.tabID = tabIndex;
        this.tabType = tabType;
        setCaption(caption);
        if (icon != null) {
            setIcon(icon);
        }
    }

    private void initComponents() {
        // The same handler goes on the three labels but not on closeBtn, so pressing a label
        // selects the tab while the button keeps only its close listeners.
        MouseHandler mouseHandler = new MouseHandler();
        captionLbl = getLabel("captionLbl");
        captionLbl.addMouseListener(mouseHandler);
        iconLbl = getLabel("iconLbl");
        iconLbl.addMouseListener(mouseHandler);
        closeBtn = getButton("closeBtn");
        busyLbl = (JXBusyLabel)getComponent("busyLbl");
        busyLbl.addMouseListener(mouseHandler);
        BusyPainter painter = busyLbl.getBusyPainter();
        painter.setPointShape(new Ellipse2D.Float(0.0f, 0.0f, 4.0f, 4.0f));
        painter.setTrajectory(new Ellipse2D.Float(2.0f, 7.0f, 12.0f, 12.0f));
        painter.setTrailLength(5);
        // With busy false at start, the icon shows and the spinner is stopped and hidden.
        updateBusyStatus();
    }

    private void updateBusyStatus() {
        iconLbl.setVisible(!busy);
        busyLbl.setBusy(busy);
        busyLbl.setVisible(busy);
    }

    private class MouseHandler extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent evt) {
            // Two levels up is taken to be the JTabbedPane holding this header; the cast fails if
            // the header is placed anywhere else.
            Container cont = getSelf().getParent().getParent();
            JTabbedPane tab = (JTabbedPane)cont;
            tab.setSelectedIndex(tab.indexOfTabComponent(getSelf()));
        }
    }

    private void recalcPrefWidth() {
        JToolBar tb = getSelf();
        // Width comes from the layout's preferred size for the currently visible children and
        // height is kept, so hiding the close button or changing the caption resizes the tab.
        Dimension dim = tb.getLayout().preferredLayoutSize(tb);
        Dimension pref = tb.getPreferredSize();
        pref.width = dim.width;
        getSelf().setPreferredSize(pref);
    }

    public String getCaption() {
        return captionLbl.getText();
    }

    public void setCaption(String caption) {
        captionLbl.setText(caption);
        recalcPrefWidth();
    }

    public Icon getIcon() {
        return iconLbl.getIcon();
    }

    public void setIcon(Icon icon) {
        iconLbl.setIcon(icon);
        recalcPrefWidth();
    }

    public void addCloseListener(ActionListener listener) {
        closeBtn.addActionListener(listener);
    }

    public void removeCloseListener(ActionListener listener) {
        closeBtn.removeActionListener(listener);
    }

    public void setClosable(boolean canClose) {
        closeBtn.setVisible(canClose);
        recalcPrefWidth();
    }

    public boolean isClosable() {
        return closeBtn.isVisible();
    }

    public void setTabID(int index) {
        this.tabID = index;
    }

    public void setCloseButtonCommand(String command) {
        closeBtn.setActionCommand(command);
    }

    public String getCloseButtonCommand() {
        return closeBtn.getActionCommand();
    }

    public int getTabType() {
        return tabType;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        // Repeated calls with the same value skip the visibility and spinner updates.
        if (this.busy != busy) {
            this.busy = busy;
            updateBusyStatus();
        }
    }
}
