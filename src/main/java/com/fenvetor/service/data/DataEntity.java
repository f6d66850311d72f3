package com.fenvetor.service.data;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import net.n3.nanoxml.IXMLElement;

/**
 * Base of the data read from the service's XML replies. Entities compare as equal unless a
 * subclass defines an order.
 */
abstract public class DataEntity implements Comparable {

	private DataEntityList parentList = null;
	private EventListenerList listenerList = new EventListenerList();

	abstract public boolean loadFromXML(IXMLElement elem);

	public DataEntityList getParentList() {
		return parentList;
	}

	public void setParentList(DataEntityList parentList) {
		this.parentList = parentList;
	}

	@Override
	public int compareTo(Object o) {
		return 0;
	}

	public void addChangeListener(ChangeListener listener) {
		listenerList.add(ChangeListener.class, listener);
	}

	protected void notifyChange() {
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener : listenerList.getListeners(ChangeListener.class)) {
			listener.stateChanged(event);
		}
	}
}
