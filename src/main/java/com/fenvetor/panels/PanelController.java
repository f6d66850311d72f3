package com.fenvetor.panels;

import java.util.Properties;

public class PanelController implements IPanelController {

	// полное имя класса панели
	private String panelClassName = "";
	private IContentPanel contentPanel = null;
	
	private boolean visible = false;
	private boolean active = false;
	
	// счётчик запросов занятости панели
	private int busyCounter = 0;
	
	// менеджер панелей
	private PanelsManager parent = null;
	
	// менеджер событий панелей. общий и единственный для панелей
	private PanelsManagerEventSupport eventSupport = null; 
	
	//ID - панели. присваиваеться из parent при первом запросе 
	private int panelID = -1;
	
	/**
	 * getProperties returns this same object, so callers change it in place.
	 */
	private Properties properties = new Properties();
	
	
	
	
	
	public PanelController(PanelsManager parent, String panelClassName) {
		super();
		this.panelClassName = panelClassName;
		this.parent = parent;
	}


	/**
	 * установить или снять состояние занятости панели.
	 */
	@Override
	public void setBusy(boolean busy) {
		// Requests nest. Only the first true notifies, but every accepted false does; false at
		// zero is ignored. Example: true, true, false gives two events and isBusy stays true.
		if (busy) {
			busyCounter++;
			if (busyCounter == 1) notifyBusyChanged();
		}
		else if (busyCounter > 0) {
			busyCounter--;
			notifyBusyChanged();
		}
	}

	
	public void resetBusy() {
		// Drops all nested requests at once; notifies only if the panel was busy.
		if (busyCounter > 0) {
			busyCounter = 0;
			notifyBusyChanged();
		}
	}
	
	

	
	@Override
	public boolean isBusy() {
		return busyCounter > 0;
	}


	/**
	 * сигнал рассылки отметки что занятость сменилась
	 */
	private void notifyBusyChanged() {
		// eventSupport must be set (registerContentPanel does it) before any busy or visibility
		// change, or this call fails.
		eventSupport.fireBusyFlagChanged(
				new PanelsManagerEvent(parent, this));
	}

	
	public boolean isVisible() {
		return visible;
	}
	

	public String getPanelClassName() {
		return panelClassName;
	}

	/**
	 * получить экземпляр класа панели. 
	 * Если класс ещё не проинициализирован, создаём.
	 */
	@SuppressWarnings("rawtypes")
	public IContentPanel getPanel() {
		if (contentPanel == null) {
			// проверим что класс поддерживает нужный нам интерфейс
			try {
				Class panelClass;
				
				panelClass = Class.forName(panelClassName);

				// The interface may also come through a superclass or another interface.
				Class[] interfaces = panelClass.getInterfaces();
				boolean supports = IContentPanel.class.isAssignableFrom(panelClass); 
				for (Class intf : interfaces) {
					if (intf == IContentPanel.class) {
						supports = true;
						break;
					}
				}
				
				if (!supports) {
					throw new RuntimeException(
							"Panel class " + panelClassName +
							" does not support IContentPanel interface");
				}
				
				// init runs once, right after creation, with this controller. If loading or
				// instantiation fails the trace is printed and null is returned; the next call
				// tries again.
				contentPanel = (IContentPanel) panelClass.newInstance();
				contentPanel.init(this);
				
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return contentPanel;
	}

	
	/**
	 * установить обработчики событий 
	 */
	public void setEventSupport(PanelsManagerEventSupport eventSupport) {
		this.eventSupport = eventSupport;
	}
	


	/**
	 * {@link PanelsManager#setPanelVisible(int, boolean)}
	 */
	public void setVisible(boolean visible) {
		// Notifies only on a real change.
		if (this.visible != visible) {
			this.visible = visible;
			notifyVisibilityChanged();
		}
	}
	
	
	/**
	 * сигнал что видимость панели сменилась
	 */
	private void notifyVisibilityChanged() {
		eventSupport.fireVisibilityChanged(
					new PanelsManagerEvent(parent, this));
	}

	
	/**
	 * сигнал желание активировать панель
	 */
	private void notifyActivationRequest() {
		eventSupport.fireActivationRequest(
					new PanelsManagerEvent(parent, this));
	}

	
	
	/**
	 * получить ID - панели
	 */
	public int getID() {
		// The ID is this controller's index in the manager's list, cached once found; a miss (-1)
		// is not cached, so the next call looks again.
		if (panelID < 0) panelID = parent.getPanelID(this);
		return panelID;
	}


	
	
	@Override
	public IPanelController getController(String panelClass) {
		return parent.getPanel(panelClass);
	}


	/**
	 * Visibility is set before the activation request, so listeners see the panel visible when the
	 * request arrives.
	 */
	@Override
	public void activate() {
		// сделать панель видимой
		parent.setPanelVisible(getID(), true);
		
		// и послать запрос активации
		notifyActivationRequest();
	}


	@Override
	public void execute(PanelCommand cmd) {
		getPanel().execute(cmd);
	}


	@Override
	public Properties getProperties() {
		return properties;
	}
	
	
}
