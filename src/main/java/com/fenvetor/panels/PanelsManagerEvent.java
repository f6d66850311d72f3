package com.fenvetor.panels;

import java.util.EventObject;

public class PanelsManagerEvent extends EventObject {

	private boolean busy = false; 
	private boolean visible = false;
	private int panelID = -1;
	private PanelController controller = null;
	
	
	/**
	 * Busy, visible and ID are copied here, so a listener sees the state when the event was made,
	 * even if it changes later.
	 */
	public PanelsManagerEvent(PanelsManager source, PanelController panel) {
		super(source);
		controller = panel;
		busy = panel.isBusy(); 
		visible = panel.isVisible();
		panelID = panel.getID();
	}


	/**
	 * состояние занятости панели на момент создания события
	 */
	public boolean isBusy() {
		return busy;
	}


	public boolean isVisible() {
		return visible;
	}

	/**
	 * ID панели в которой произошли изминения
	 */
	public int getPanelID() {
		return panelID;
	}


	/**
	 * получит panelController по которому произошли изминения
	 */
	public PanelController getPanelController() {
		return controller;
	}
	
	
	
	
}
