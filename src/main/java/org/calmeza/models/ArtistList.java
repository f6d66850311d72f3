/*
 * Builds a list of ArtistInfo entries, one per "artist" child of the given XML element, each
 * created through createItem.
 */
package org.calmeza.models;

import com.fenvetor.service.data.DataEntityList;

import net.n3.nanoxml.IXMLElement;

public class ArtistList extends DataEntityList<ArtistInfo> {

	public ArtistList() {
		super();
	}

	@Override
	protected ArtistInfo createItem() {
		return new ArtistInfo();
	}

	@Override
	public boolean loadFromXML(IXMLElement elem) {
		loadChildEntities(elem, "artist");
		return true;
	}

}
