/*
 * A named list of releases: the element's "id" and "name" attributes plus one ReleaseInfo for each
 * "release" child.
 */
package org.calmeza.models;

import com.fenvetor.service.data.DataEntityList;

import net.n3.nanoxml.IXMLElement;

public class ReleaseList extends DataEntityList<ReleaseInfo> {
	
	private int id = 0;
	private String name = "";
	
	public ReleaseList() {
		super();
	}

	@Override
	public boolean loadFromXML(IXMLElement elem) {
		clear();
		super.loadFromXML(elem);
		id = elem.getIntAttr("id", 0);
		name = elem.getAttr("name", "");
		loadChildEntities(elem, "release");
		return true;
	}

	@Override
	public void clear() {
		super.clear();
		id = 0;
		name = "";
	}
	
	@Override
	protected ReleaseInfo createItem() {
		return new ReleaseInfo();
	}

	public String getTitle() {
		return name;
	}

}
