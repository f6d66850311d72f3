package org.calmeza.models;

import com.fenvetor.service.data.DataEntity;

import net.n3.nanoxml.IXMLElement;

/**
 * An item of a CommonEntityList: the id attribute and the title as the element's text.
 */
public class CommonEntity extends DataEntity {

	private int id = 0;
	private String title = "";

	@Override
	public boolean loadFromXML(IXMLElement elem) {
		id = elem.getIntAttr("id", 0);
		title = elem.getContent();
		return true;
	}

	public int getID() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	/** The list's renderer shows this. */
	@Override
	public String toString() {
		return title;
	}
}
