package com.fenvetor.panels;

import java.util.Vector;

public class PanelsManager {

	/**
	 * A panel's ID is its index in this list; panels are only appended, so IDs stay fixed.
	 */
	private Vector<PanelController> panels = new Vector<PanelController>();
	
	/**
	 * One event support shared by every registered controller.
	 */
	private PanelsManagerEventSupport eventSupport = new PanelsManagerEventSupport();
	
	
	/**
	 * зарегистрировать новую панель по имени класса.
	 */
	public IPanelController registerContentPanel(String className) {
		// панель с одним именем класса нельзя регистрировать дважды
		int id = findPanelID(className);
		// Class names are unique; a duplicate throws before anything is added.
		if (id >= 0) throw new RuntimeException(
				"Panel class already registered: "+className);
		PanelController panel = new PanelController(this, className);
		panel.setEventSupport(eventSupport);
		panels.add(panel);
		return panel;
	}
	
	
	
	/**
	 * искать среди панелей можно по имени класаа.
	 * Функция возвращает ID - панели или -1 если не нашел 
	 */
	public int findPanelID(String className) {
		for (int i=0; i<panels.size(); i++) {
			PanelController panelCtrl = panels.get(i);
			// Exact, case-sensitive match on the full class name.
			if (panelCtrl.getPanelClassName().equals(className)) {
				return i;
			}
		}
		return -1;
	}
	

	/**
	 * вернуть панель по ID
	 */
	public PanelController getPanel(int panelID) {
		// An ID outside 0..count-1 throws ArrayIndexOutOfBoundsException instead of returning
		// null.
		return panels.get(panelID);
	}
	
	
	/**
	 * получить панель по имени класса. 
	 * Если панель не зарегистрирована - null
	 * @param className
	 * @return
	 */
	public PanelController getPanel(String className) {
		int id = findPanelID(className);
		if (id < 0) return null;
		else return panels.get(id);
	}
	
	
	
	/**
	 * получить количество зарегистрированных панелей
	 */
	public int getPanelsCount() {
		return panels.size();
	}
	
	
	/**
	 * установить или снять панели состояние занятости.
	 */
	public void setPanelBusy(int panelID, boolean busy) {
		PanelController panel = getPanel(panelID);
		if (panel != null) panel.setBusy(busy);
	}
	

	/**
	 * показать или скрыть панель.
	 */
	public void setPanelVisible(int panelID, boolean visible) {
		PanelController panel = getPanel(panelID);
		if (panel != null) panel.setVisible(visible);
	}
	
	
	/**
	 * получить ID панели по её контроллеру или -1 если не нашел.
	 */
	public int getPanelID(IPanelController panelControl) {
		for (int i=0; i<panels.size(); i++) {
			// Matched by identity, not equals.
			if (panels.get(i) == panelControl) return i;
		}
		return -1;
	}
	
	
	/**
	 * подписать слушателя на события панелей
	 */
	public void addPanelsManagerListener(PanelsManagerListener listener) {
		eventSupport.addPanelsManagerListener(listener);
	}
	
	
    /**
     * отменить подписку на события панелей
     */
    public void removePanelsManagerListener(PanelsManagerListener listener) {
    	eventSupport.removePanelsManagerListener(listener);
    }
    
    
	
}
