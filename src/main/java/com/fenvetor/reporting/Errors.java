/*
 * Loads named error descriptions from an XML resource into one shared instance when the class is
 * first loaded, and serves each entry's short or full text by name through static lookups. The
 * static block calls initialize, which creates the instance if it is absent and then parses the
 * resource. loadErrorMessages turns each err child into a map entry. Lookups throw
 * IllegalArgumentException for any name that was never loaded.
 */
package com.fenvetor.reporting;

import com.lorsavan.StrUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLException;
import net.n3.nanoxml.XMLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Errors
{
	private Log log = LogFactory.getLog(Errors.class);
	
	/**
	 * Shared instance that create sets and both static getters read.
	 */
	private static Errors errors = null;
	private static final String ERR_MSG_FILENAME = "errors.xml";
	
	private class ErrDescription
	{
		public String shortDesc = "";
		public String fullDesc = "";
		
		public ErrDescription(String shortDesc, String fullDesc)
		{
			this.shortDesc = shortDesc;
			this.fullDesc = fullDesc;
		}
	}
	
	private Map<String, ErrDescription> errList = new HashMap<String, ErrDescription>();
	
	static
	{
		Errors.initialize();
	}
	
	protected Errors()
	{
	}

	private static void create()
	{
		// This guard keeps a single instance, so a second call to initialize re-reads the file
		// into the same map and logs a duplicate warning for every name.
		if (Errors.errors == null)
		{
			Errors.errors = new Errors();
		}		
	}

	public static void initialize()
	{
		Errors.create();
		Errors.errors.readXMLErrors();
	}
	
	private void readXMLErrors()
	{
		try
		{
			// The name is relative, so the resource is resolved in this class's own package on the
			// classpath.
			InputStream is = this.getClass().getResourceAsStream(ERR_MSG_FILENAME);
			String content = StrUtils.loadFromStream(is);
	        IXMLElement root = XMLUtils.parseXmlString(content);
	        loadErrorMessages(root);
		} catch (XMLException e)
		{
			e.printStackTrace();
		}
	}

    private boolean loadErrorMessages(IXMLElement elem)
    {
    	Vector<IXMLElement> errElems = elem.getChildrenNamed("err");
        for (IXMLElement errElem : errElems)
	    {
	    	// An err element with an empty or missing name attribute is logged and skipped, so it
	    	// never reaches the map.
	    	String name = errElem.getAttr("name", "");
	    	if (name.equals(""))
	    	{
	    		log.error("Wrong error name at line #" + errElem.getLineNr());
	    		continue;
	    	}
	    	if (errList.containsKey(name))
	    	{
	    		// A repeated name keeps the later element's texts, because put replaces the
	    		// earlier entry.
	    		log.warn(String.format("Error message for '%s' is already defined. Overriding by value from line #%d", name, errElem.getLineNr()));
	    	}
	    	String shortDesc = errElem.getChildContent("short", "");
	    	String fullDesc = errElem.getChildContent("full", "");
	    	
	    	// Missing short or full text is only warned about, and the entry is still stored with
	    	// an empty string in its place.
	    	if (shortDesc.equals(""))
	    	{
	    		log.warn(String.format("Short description is not defined for error '%s' (line %d)", name, errElem.getLineNr()));
	    	}
	    	if (fullDesc.equals(""))
	    	{
	    		log.warn(String.format("Full description is not defined for error '%s' (line %d)", name, errElem.getLineNr()));
	    	}
	    	
	    	errList.put(name, new ErrDescription(shortDesc, fullDesc));
		}        
        return true;
    }
 
    public static String getShortDesc(String errName) throws IllegalArgumentException
    {
    	if (errors.errList.containsKey(errName))
    	{
    		return errors.errList.get(errName).shortDesc;
    	} else
    	{
    		throw new IllegalArgumentException(String.format("Wrong error message ID: '%s'", errName));
    	}
    }

    public static String getFullDesc(String errName) throws IllegalArgumentException
    {
    	if (errors.errList.containsKey(errName))
    	{
    		return errors.errList.get(errName).fullDesc;
    	} else
    	{
    		throw new IllegalArgumentException(String.format("Wrong error message ID: '%s'", errName));
    	}
    }
    
}
