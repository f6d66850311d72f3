/*
 * Hands out one lazily created panel per panel class for path elements. linkPathToPanel pairs a
 * path class with a panel class. getPanelForPath finds the pairing for the path's runtime class,
 * and getPanel returns the cached panel or builds a new one, so path classes linked to the same
 * panel class share one instance.
 */
package com.fenvetor.gui.common;

import com.lorsavan.IconMap;
import com.fenvetor.service.PathElement;

import java.util.HashMap;
import java.util.Map;

public class ContentPanelsList {
    private Map<Class<? extends ContentViewPanel>,ContentViewPanel> panels = new HashMap<Class<? extends ContentViewPanel>,ContentViewPanel>();
    private Map<Class<? extends PathElement>,Class<? extends ContentViewPanel>> pathsPanels = new HashMap<Class<? extends PathElement>,Class<? extends ContentViewPanel>>();
    private IconMap skinIcons = null;
    
    public ContentPanelsList(IconMap skinIcons) {
        this.skinIcons = skinIcons;
    }
    
    public ContentViewPanel getPanelForPath(PathElement path) {
            // The lookup uses the exact runtime class, so a subclass of a linked path class finds
            // nothing unless it is linked itself; path must not be null.
            Class<? extends ContentViewPanel> panelClazz = pathsPanels.get(path.getClass());
            if (panelClazz == null) {
                return null;
            }
            ContentViewPanel panel = null;
            try {
                panel = getPanel(panelClazz);
            } catch (InstantiationException ex) {
                ex.printStackTrace();
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            }
            return panel;
    }
    
    private ContentViewPanel getPanel(Class<? extends ContentViewPanel> panelClazz) throws InstantiationException, IllegalAccessException {
        ContentViewPanel panel = panels.get(panelClazz);
        if (panel == null) {
            // Needs an accessible no-argument constructor; if creation fails nothing is cached,
            // null is returned, and the next call tries again.
            panel = panelClazz.newInstance();
            panels.put(panelClazz, panel);
        }
        
        return panel;
    }
    
    public void linkPathToPanel(Class<? extends PathElement> pathClazz, Class<? extends ContentViewPanel> panelClazz) {
        pathsPanels.put(pathClazz, panelClazz);
    }
}
