/*
 * Base for history entries that form a doubly linked path of elements, each with a title and a
 * page number. Each element can render the breadcrumb of titles from the first element down to
 * itself. Subclasses supply the URL that the element's data is fetched from.
 */
package com.fenvetor.service;

import com.fenvetor.gui.common.backforward.IHistoryEntity;

public abstract class PathElement  implements IHistoryEntity, Cloneable
{

	private String title = "";
	private PathElement prev = null;
	private PathElement next = null;
	private int page = 0;
	
	protected PathElement()
	{
		this(0, "");
	}
	
	protected PathElement(String title)
	{
		this(0, title);
	}
	
	protected PathElement(int page, String title)
	{
		this.page = page;
		this.title = title;  
	}

	protected PathElement(PathElement prevElem)
	{
		// Sets only the links, so the title stays empty and the page stays 0.
		prevElem.link(this);
	}
	
	protected PathElement link(PathElement newElem)
	{
		this.next = newElem;
		newElem.prev = this;
		return newElem;
	}
	
	protected PathElement appendTo(PathElement parent)
	{
		parent.next = this;
		this.prev = parent;
		return this;
	}
	
	public String getTitleFromTop()
	{
		String title = "";
		if (this.prev != null)
		{
			// Recurses through the prev links. For example, "Home" followed by "News" gives "Home
			// >> News".
			title = this.prev.getTitleFromTop() + " >> ";
		}
		title += this.getTitle();
		return title;
	}
	
	public void setPageNum(int page)
	{
		this.page = page;
	}
	
	public int getPageNum()
	{
		return this.page;
	}
	
	public String getTitle()
	{
		return this.title;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public abstract String getDataSourceURL();

	public PathElement clone() throws CloneNotSupportedException
	{
		try
		{
			// Shallow copy, so the clone shares prev and next with the original.
			return (PathElement) super.clone();
		} catch (CloneNotSupportedException e)
		{
			
			return null;
		}
	}  		
	
}
