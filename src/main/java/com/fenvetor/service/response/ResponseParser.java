package com.fenvetor.service.response;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.StdXMLBuilder;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLException;
import net.n3.nanoxml.XMLParserFactory;

/**
 * Base for server responses: parses an XML string with NanoXML and passes the root element to
 * loadFromXml.
 */
public abstract class ResponseParser
{
	/**
	 * Current version of the data received from the server
	 */
	protected int dataVersion=-1;

	/**
	 * Load server response contained in the XML element.
	 * Descendants implement this method by parsing their XML format
	 * @param xml Response document as parsed XML element 
	 * @return False if there was some error during parsing
	 * True - if parsing ran without problems
	 */
	protected abstract boolean loadFromXml(IXMLElement xml);
	
	//TODO: correct exception handling
	public boolean parseResponse(String xmlResponse) throws XMLException{		
		try
		{	
			// Exceptions from creating the parser by class name are printed, and parseResponse
			// then returns false. An XMLException from parsing reaches the caller.
			IXMLParser parser = XMLParserFactory.createXMLParser("net.n3.nanoxml.StdXMLParser",new StdXMLBuilder());
			IXMLReader reader = StdXMLReader.stringReader(xmlResponse);			
			parser.setReader(reader);
			IXMLElement rootNode = (IXMLElement)parser.parse();
						
			return loadFromXml(rootNode);
		} 
		catch (ClassNotFoundException e)
		{		
			e.printStackTrace();
		}
		catch (InstantiationException e){
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{			
			e.printStackTrace();
		}		
		
		return false;
	}
	
	/**
	 * Stays -1 until a subclass sets dataVersion.
	 */
	public int getDataVersion(){
		return dataVersion;
	}
}
