package org.calmeza.models;

import com.fenvetor.service.data.DataEntityList;

import net.n3.nanoxml.IXMLElement;

public class GenreList extends DataEntityList<GenreInfo> {

	/**
	 * Shared list used by getGenreName for lookups anywhere.
	 */
	private static GenreList genreList = new GenreList(); // Global instance of genres. Use it anywhere.
	
	public GenreList() {
		super();
	}

	@Override
	protected GenreInfo createItem() {
		return new GenreInfo();
	}

	@Override
	public boolean loadFromXML(IXMLElement elem) {
		loadChildEntities(elem, "genre");
		return true;
	}
	
	/**
	 * Linear search returning the first match, or null if none.
	 */
	public GenreInfo getGenreByID(int id) {
		for (GenreInfo info: getItems())
			if (info.getID()==id)
				return info;
		return null;
	}

	/** Returns global instance of GenreList. Use it to find any genre name by ID anywhere in your code */
	public static GenreList getInstance() {
		return genreList;
	}
	
	/**
	 * Returns "" for an unknown id, so callers never get null.
	 */
	public static String getGenreName(int genreID) {
		GenreInfo info = getInstance().getGenreByID(genreID);
		return (info==null)?"":info.getTitle();
	}
	
}
