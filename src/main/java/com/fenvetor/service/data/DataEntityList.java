package com.fenvetor.service.data;

import java.util.Collections;
import java.util.Vector;

import net.n3.nanoxml.IXMLElement;

/**
 * Base for lists read from XML. Subclasses supply items through createItem and fill them with
 * loadChildEntities, while loadFromXML reads only the paging attributes.
 */
abstract public class DataEntityList<E extends DataEntity> extends DataEntity {

	private Vector<E> items = new Vector<E>();
	/**
	 * Stays -1 until loadFromXML or clear runs. After loadFromXML, a missing "total" attribute
	 * reads as 0.
	 */
	private int totalCount = -1;
	private int pageNum = 0;
	private int pageLimit = 0;

	public DataEntityList() {
	}

	abstract protected E createItem();

	public E getItem(int index) {
		// An index outside 0..size-1 gives null instead of throwing.
		if (index >= items.size() || index < 0) return null;
		return items.get(index);
	}

	public int getSize() {
		return items.size();
	}

	protected Vector<E> getItems() {
		return items;
	}

	@Override
	public boolean loadFromXML(IXMLElement rootElement) {
		pageNum = rootElement.getIntAttr("page", 0);
		pageLimit = rootElement.getIntAttr("limit", 0);
		totalCount = rootElement.getIntAttr("total", 0);
		return true;
	}

	protected void loadChildEntities(IXMLElement parentElement, String entName) {
		Vector xmlItems = parentElement.getChildrenNamed(entName);
		// The vector is resized to exactly the number of child elements, so items from an earlier
		// load beyond that count are dropped.
		items.setSize(xmlItems.size()); // Ignore total count
		for (int i=0; i < xmlItems.size(); i++) {
			IXMLElement childElem = (IXMLElement)xmlItems.get(i);
			E newItem = createItem();
			// The parent link is set before loading, so the item can already reach its list while
			// reading its own XML.
			newItem.setParentList(this);
			newItem.loadFromXML(childElem);
			items.set(i, newItem);
		}
	}

	public void clear() {
		items.clear();
		pageLimit = 0;
		pageNum = 0;
		totalCount = 0;
	}

	/**
	 * Returns the count of items currently loaded in the list.
	 * It may differ from getTotalCount().
	 */
	public int getItemsCount() {
		return items.size();
	}

	public int indexOf(E item) {
		return items.indexOf(item);
	}

	public void sort() {
		// The elements must be mutually comparable, or Collections.sort throws ClassCastException.
		Collections.sort(items);
	}

	/**
	 * Returns the current page of the EntityList.
	 * @return Page index
	 */
	public int getPageNum() {
		return pageNum;
	}

	/**
	 * Returns the total count of entities - extracted from the XML attributes,
	 * initially (on loadFromXML). It may not be the same as getItemsCount(), depending
	 * if all entities were loaded or not.
	 * @return Total count of entity items
	 */
	public int getTotalCount() {
		return totalCount;
	}

	/**
	 * Returns the pageLimit (items per page). A missing limit returns 0 in here.
	 * @return Entities limit per page
	 */
	public int getPageLimit() {
		return pageLimit;
	}

	/**
	 * Returns the total count of pages according to total count of
	 * items and page limit. Returns 1 when there is no page limit.
	 * @return Total pages count
	 */
	public int getPagesCount() {
		int pageLimit = getPageLimit();
		if (pageLimit == 0) return 1;
		// The result is rounded up: a total of 25 with a limit of 10 gives 3 pages.
		return (int)Math.ceil((float)getTotalCount() / pageLimit);
	}
}
