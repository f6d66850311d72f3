/*
 * Parses XML text, or a file's bytes read into memory, into an element tree. It uses a parser
 * created by class name together with the standard builder, and the file helper hands its bytes to
 * the string helper.
 */
package net.n3.nanoxml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class XMLUtils {

	/**
	 * Returns null, after printing a stack trace, when the parser class cannot be loaded or
	 * instantiated.
	 */
	public static IXMLElement parseXmlString(String xmlString) throws XMLException {
		IXMLElement result = null;
    	
    	try
		{
			IXMLParser parser =
				XMLParserFactory.createXMLParser("net.n3.nanoxml.StdXMLParser", new StdXMLBuilder());
			IXMLReader reader = StdXMLReader.stringReader(xmlString);
			parser.setReader(reader);
			result = (IXMLElement)parser.parse();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}

		return result;
	}
	
	public static IXMLElement parseXmlFile(String xmlFilename) throws IOException, XMLException {
    	File f = new File(xmlFilename);
    	byte[] buffer = new byte[(int)f.length()];
    	
    	BufferedInputStream inf = new BufferedInputStream(new FileInputStream(f));
    	try
    	{
    		inf.read(buffer);
    	}
    	finally
    	{
    		inf.close();
    	}
    	
		return parseXmlString(new String(buffer));
	}
}
