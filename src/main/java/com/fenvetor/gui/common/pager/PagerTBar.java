/*
 * Paging toolbar with first, previous, next and last buttons and a combo that lists entries of the
 * form page / total. All navigation funnels into setCurrentPage, which clamps the page to
 * 1..pagesCount, mirrors it in the combo, refreshes button enablement and notifies ActionListeners
 * unless updateLock is raised. setPagesCount rebuilds the combo entries and re-clamps the current
 * page. init wraps both setters in updateLock so that programmatic setup sends no event.
 */
package com.fenvetor.gui.common.pager;

import com.lorsavan.IconMap;
import com.lorsavan.StrUtils;
import com.fenvetor.gui.jfd.JFDToolbar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.event.EventListenerList;

public class PagerTBar extends JFDToolbar {
    protected EventListenerList listenerList = new EventListenerList();

    private int pagesCount = 0;
    private int currentPage = 0;
    
    private JComboBox pagesCmb = null;
    
    private JButton prevBtn = null;
    private JButton nextBtn = null;
    private JButton firstBtn = null;
    private JButton lastBtn = null;
    
    private String actionCommand = "";
    private PageChangedHandler handler = null;
    
    private boolean innerChange = false;
    
    private FocusListener comboFocusHandler = new ComboFocusListener();
        
    private DefaultComboBoxModel pageListModel;
    /**
     * Shared empty model that is swapped into every toolbar's combo while its own model is
     * refilled.
     */
    private final static DefaultComboBoxModel emptyModel = new DefaultComboBoxModel();
    
    /**
     * Shared by all instances and loaded once by the static block; a failed load is only printed.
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
    
    public PagerTBar() {
        // Trace of init(1,1): setPagesCount(1) fills "1 / 1" and leaves currentPage at 0, then
        // setCurrentPage(1) selects index 0; updateLock is raised, so no event is fired.
        this(1, 1);
    }
    
    public PagerTBar(int entityCount, int entitiesPerPage, int currentPage) {
        // E.g. 25 entities at 10 per page gives 3 pages.
        this(calcPagesCount(entityCount, entitiesPerPage), currentPage);
    }
    
    public PagerTBar(int pagesCount, int currentPage) {
        initPanelContent();

        init(pagesCount, currentPage);
    }

    public static void loadIcons(String iconsFile) throws IOException {
        if (iconsFile == null || iconsFile.equals("")) {
            // A null or empty name falls back to res/icons.properties under a path derived from
            // this package's name; buttons read icons only at construction, so later calls affect
            // only new toolbars.
            iconsFile = StrUtils.nameToPath(PagerTBar.class.getPackage().getName()) + "/res/icons.properties";
        }

        skinIcons.loadIconsFileRes(iconsFile);
    }
    
    public String getActionCommand() {
        return actionCommand;
    }

    public void setActionCommand(String actionCommand) {
        this.actionCommand = actionCommand;
    }
    
    private class PageChangedHandler implements ActionListener {
        public void actionPerformed(ActionEvent evt) {            
            if (evt.getSource() == nextBtn) {
                // Next and previous rely on the clamping in setCurrentPage; updateControls
                // disables them at the bounds.
                setCurrentPage(currentPage + 1);
            } else if (evt.getSource() == prevBtn) {
                setCurrentPage(currentPage - 1);
            } else if (evt.getSource() == firstBtn) {
                setCurrentPage(1);
            } else if (evt.getSource() == lastBtn) {
                setCurrentPage(pagesCount);
            } else if (evt.getSource() == pagesCmb && !innerChange) {
                // Combo indexes are zero-based and pages are one-based; selections made by the
                // code itself are skipped through innerChange.
                setCurrentPage(pagesCmb.getSelectedIndex()+1);
            }
        } 
    };    
    
    private void initPanelContent() {      
        prevBtn = getButton("prevBtn");
        pagesCmb = getComboBox("pagesCmb");
        nextBtn = getButton("nextBtn");
        firstBtn = getButton("firstBtn");
        lastBtn = getButton("lastBtn");
             
        handler = new PageChangedHandler();
        
        prevBtn.addActionListener(handler);
        nextBtn.addActionListener(handler);
        firstBtn.addActionListener(handler);
        lastBtn.addActionListener(handler);
        pagesCmb.addActionListener(handler);
        pagesCmb.addFocusListener(comboFocusHandler);            

        pageListModel = new DefaultComboBoxModel();
        
        pagesCmb.setModel(pageListModel);
        
        initButtonIcons();
    }
    
    private void initButtonIcons() {
        nextBtn.setIcon(skinIcons.getIcon("pager.next"));
        prevBtn.setIcon(skinIcons.getIcon("pager.prev"));
        firstBtn.setIcon(skinIcons.getIcon("pager.first"));
        lastBtn.setIcon(skinIcons.getIcon("pager.last"));
    }
    
    public static int calcPagesCount(int entitiesCount, int entitiesPerPage) {
        // A page size of zero means zero pages.
        if (entitiesPerPage == 0) {
            return 0;
        }
            
        // Float division followed by a ceiling counts a partial last page: 25 / 10 = 2.5 rounds up
        // to 3.
        return (int)Math.ceil((float)entitiesCount / entitiesPerPage);   
    }
    
    public void init(int pagesCount, int currentPage) {
        // setCurrentPage fires events only while this counter is zero, so neither setter below
        // notifies listeners.
        updateLock++;
        
        setPagesCount(pagesCount);
        setCurrentPage(currentPage);
        
        updateLock--;
    }
    
    public int getPagesCount() {
        return pagesCount;
    }
    
    public void setPagesCount(int pagesCount) {           
        // An unchanged count skips the rebuild and leaves the current page as it is.
        if (pagesCount == this.pagesCount) {
            return;
        }
        
        this.pagesCount = pagesCount;
        
        // detach the model while refilling it to avoid change events
        pagesCmb.setModel(emptyModel);
        pageListModel.removeAllElements();
            
        for (int i = 1; i <= pagesCount; i++) {
            pageListModel.addElement(String.format("%d / %d", i, pagesCount));
        }
        
        pagesCmb.setModel(pageListModel);

        // The refilled combo selects page one: the current page is selected again, and moves to
        // the last page when the count shrinks below it.
        innerChange = true;
        // E.g. going from 5 pages to 3 while on page 4 selects index 2, and setCurrentPage(3) then
        // moves the page and notifies listeners when called outside init.
        pagesCmb.setSelectedIndex(Math.min(currentPage, pagesCount) - 1);
        innerChange = false;
        setCurrentPage(Math.min(currentPage, pagesCount));

        updateControls();
    }
    
    public int getCurrentPage() {
        return currentPage;
    }
    
    private void updateControls() {         
        // With 3 pages and page 1 shown, first and previous are disabled, while next and last are
        // enabled.
        firstBtn.setEnabled(currentPage > 1);
        prevBtn.setEnabled(currentPage > 1);
        nextBtn.setEnabled(currentPage < pagesCount);
        lastBtn.setEnabled(currentPage < pagesCount);
        
        pagesCmb.setEnabled(pagesCount > 1);
    }
    
    public void setCurrentPage(int pageNum) {         
        // A request for the page already shown does nothing and fires no event.
        if (pageNum == currentPage) {
            return;
        }
        
        if (pageNum < 1) {
            pageNum = 1;
        }
        
        // With zero pages the page becomes 0 and the combo index -1, which clears the combo's
        // selection.
        if (pageNum > pagesCount) {
            pageNum = pagesCount;
        }       
        
        currentPage = pageNum;
        
        // Selecting an index makes JComboBox fire an action event; the flag tells the handler to
        // ignore it.
        innerChange = true;
        pagesCmb.setSelectedIndex(pageNum-1);
        innerChange = false;         
        
        updateControls();
        
        if (updateLock == 0) {
            ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
            firePageChangedEvent(evt);
        }
    }
    
    public void addActionListener(ActionListener listener) {
        listenerList.add(ActionListener.class, listener);
    }

    public void removeActionListener(ActionListener listener) {
        listenerList.remove(ActionListener.class, listener);
    }
    
    private void firePageChangedEvent(ActionEvent evt) {
        Object[] listeners = listenerList.getListenerList();
        // Class/listener pairs are walked from the end, so the last added listener is notified
        // first.
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==ActionListener.class) {
                ((ActionListener)listeners[i+1]).actionPerformed(evt);
            }
        }
    }
    
    private class ComboFocusListener implements FocusListener {
        public void focusGained(FocusEvent e) {
            if (e.getSource()==pagesCmb) {
            } 
        }

        public void focusLost(FocusEvent e) {  
            if (e.getSource()==pagesCmb) {
            } 
        }        
    };  
}
