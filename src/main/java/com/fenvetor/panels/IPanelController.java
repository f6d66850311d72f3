package com.fenvetor.panels;

import java.util.Properties;

/**
 * In PanelController busy requests are counted: every setBusy(true) needs a matching
 * setBusy(false) before isBusy turns false.
 */
public interface IPanelController {
	
	/**
	 * установить или снять состояние занятости панели.
	 */
	public void setBusy(boolean busy);
	

	/**
	 * проверить типат выполнения тасков в данный момент и вернуть false если нет тасков.
	 */
	public boolean isBusy();

	/**
	 * получить контроллер панели для указанного класа.
	 */
	public IPanelController getController(String panelClass);

	
	/**
	 * активировать данную панель на визуальном уровне.
	 */
	public void activate();
	
	/**
	 * выполнить интерфейсфную команду.
	 */
	public void execute(PanelCommand command);
	
	/**
	 * получить properties область данной панели. 
	 */
	public Properties getProperties();
	
}
