package com.fenvetor.panels;

import javax.swing.Icon;
import javax.swing.JPanel;

public interface IContentPanel {
	
	/**
	 * Event IDs passed to onEvent; a new event needs a value other than 1 and 3.
	 */
	public static final int EVENT_PANEL_SHOWED = 1;
	public static final int EVENT_PANEL_ACTIVATED = 3;
	
	
	/**
	 * Receives one of the EVENT_* constants above.
	 */
	public void onEvent(int eventID);
	
	/**
	 * инициализация контрола.
	 * в параметр будет передан контроллер панели
	 */
	public void init(IPanelController controller);
	
	
	public String getMenuTitle();
	
	public Icon getMenuIcon();
	
	
	/**
	 * функция возвращает сам компонент-панель.
	 */
	public JPanel getComponent();

	
	
	/**
	 * проверка можно ли закрыть панель. Например есть несохранённые данные.
	 * в этом случае false - закрытие будет прервано.
	 *
	 */
	public boolean beforeClose();
	
	/**
	 * выполнить интерфейсфную команду.
	 */
	public boolean execute(PanelCommand command);
	
}
