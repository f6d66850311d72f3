/*
 * Binds existing popup menus to components through one static shared instance. Each registered
 * component gets the same mouse listener, which looks up the component's menu and shows it where
 * the mouse was when the event is a popup trigger.
 */
package com.lorsavan;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.JPopupMenu;

/**
 * Класс для привязки существующих контекстных меню к UI-компонентам.
 *
 */

public class PopupHandler {
	
	/**
	 * This is the instance that the static methods use. Instances made with the public constructor
	 * are separate from it.
	 */
	private static PopupHandler popupHandler;
	
	private HashMap<Component, JPopupMenu> popups;
	private PopupListener popupListener;
	
	static {
		popupHandler = new PopupHandler();
	}
	
	public PopupHandler() {
		popups = new HashMap<Component, JPopupMenu>();
		popupListener = new PopupListener();
	}
	
	public static void addPopupInvoker(Component comp, JPopupMenu popup) {
		if (comp == null) throw new RuntimeException("Popup invoker cannot be null");
		if (popup == null) throw new RuntimeException("Invoking popup cannot be null");
		
		// Registering the same component again replaces its menu in the map.
		popupHandler.popups.put(comp, popup);
		comp.addMouseListener(popupHandler.popupListener);
	}
	
	public static void removePopupInvoker(Component comp) {
		popupHandler.popups.remove(comp);
		comp.removeMouseListener(popupHandler.popupListener);
	}
	
	private class PopupListener extends MouseAdapter {
	    
		@Override
	    public void mousePressed(MouseEvent e) {
	        maybeShowPopup(e);
	    }

	    @Override
	    public void mouseReleased(MouseEvent e) {
	        maybeShowPopup(e);
	    }

	    private void maybeShowPopup(MouseEvent e) {
	        if (e.isPopupTrigger() && popups.containsKey(e.getComponent())) {
	        	JPopupMenu popup = popups.get(e.getComponent()); 
	            popup.show(e.getComponent(), e.getX(), e.getY());
	        }
	    }
	}	
}
