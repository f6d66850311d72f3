/*
 * Abstract base for content panels: init hands over the controller, icon map and path, which
 * subclasses read through the protected getters, each returning null until init runs. Rendering
 * and paging come from DataRenderer and are left to subclasses, while visibilityChanged and
 * getSourceDataList are optional hooks with empty or null defaults.
 */
package com.fenvetor.gui.common;

import com.lorsavan.IconMap;
import com.fenvetor.gui.jfd.JFDPanel;
import com.fenvetor.panels.IPanelController;
import com.fenvetor.service.PathElement;
import com.fenvetor.service.data.DataEntityList;

public abstract class ContentViewPanel extends JFDPanel implements DataRenderer {
    private int ownerTabID = -1;
    
    private IPanelController panelCtrl = null;
    private IconMap skinIcons = null;
    
    public abstract String getTitle();
    
    protected IconMap getSkinIcons() {
        return skinIcons;
    }
    
    public void visibilityChanged(boolean visible) {
        
    }
    
    private PathElement pathElement = null;
    
    public void init(IPanelController panelCtrl, IconMap skinIcons, PathElement panelPath) {
        this.panelCtrl = panelCtrl;
        this.skinIcons = skinIcons;
        this.pathElement = panelPath;
    }
    
    protected PathElement getPanelPath() {
        return pathElement;
    }
    
    protected IPanelController getOwnerController() {
        return panelCtrl;
    }

    public DataEntityList getSourceDataList() {
        return null;
    }
    
}
