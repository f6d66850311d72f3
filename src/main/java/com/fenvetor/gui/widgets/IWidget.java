package com.fenvetor.gui.widgets;

import java.awt.Component;

/**
 * Интерфейс визульных виджетов. 
 */
public interface IWidget {

	/**
	 * вернуть сам компонент-контрол.
	 */
	public Component getComponent();
	
	
	
}
