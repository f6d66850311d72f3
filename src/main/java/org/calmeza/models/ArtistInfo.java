/*
 * Reads one artist from an XML element: the "id" attribute, which defaults to 0, and the element's
 * text content as the name.
 */
package org.calmeza.models;

import com.fenvetor.service.data.DataEntity;

import net.n3.nanoxml.IXMLElement;

public class ArtistInfo extends DataEntity {

	private int id = 0;
	private String name = "";
	
	public ArtistInfo() {
	}

	@Override
	public boolean loadFromXML(IXMLElement elem) {
		id = elem.getIntAttr("id", 0);
		name = elem.getContent();
		return true;
	}

	public int getID() {
		return id;
	}
	
	public String getName() {
		return name;
	}

}
