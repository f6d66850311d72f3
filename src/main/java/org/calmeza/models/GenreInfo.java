/*
 * One genre read from XML: the "id" attribute, the "artists" attribute as its item count, and the
 * element text as the title; compareTo orders genres by title.
 */
package org.calmeza.models;

import com.fenvetor.service.data.DataEntity;

import net.n3.nanoxml.IXMLElement;

public class GenreInfo extends DataEntity {
	
	private int id = 0;
	private int itemsCount = 0;
	private String title = "";
	
	public GenreInfo() {
	}

	@Override
	public boolean loadFromXML(IXMLElement elem) {
		id = elem.getIntAttr("id", 0);
		itemsCount = elem.getIntAttr("artists", 0);
		title = elem.getContent();
		return true;
	}

	public int getID() {
		return id;
	}
	
	public String getTitle() {
		return title;
	}

	public int getItemsCount() {
		return itemsCount;
	}

	@Override
	public int compareTo(Object o) {
		// Uses case-sensitive String order, so "Rock" sorts before "jazz"; comparing with anything
		// but a GenreInfo throws ClassCastException.
		return title.compareTo(((GenreInfo) o).getTitle());
	} 

}
