/*
 * Loads CommonEntity items from the children whose tag is itemNodeName, "item" by default, so one
 * class can read lists with differently named nodes.
 */
package org.calmeza.models;

import com.fenvetor.service.data.DataEntityList;

import net.n3.nanoxml.IXMLElement;

public class CommonEntityList extends DataEntityList<CommonEntity> {

	private String itemNodeName = "";
	
	public CommonEntityList() {
		this("item");
	}
	
	public CommonEntityList(String itemNodeName) {
		super();
		this.itemNodeName = itemNodeName;
	}
	
	/**
	 * The new name applies only to later loadFromXML calls.
	 */
	public void setItemNodeName(String itemNodeName) {
		this.itemNodeName = itemNodeName;
	}
	@Override
	public boolean loadFromXML(IXMLElement elem) {
		// Clears the list, lets the base class read the element, and only then loads the matching
		// children.
		clear();
		super.loadFromXML(elem);
		loadChildEntities(elem, itemNodeName);
		return true;
	}

	@Override
	protected CommonEntity createItem() {
		return new CommonEntity();
	}

}
