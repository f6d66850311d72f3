/*
 * Lets an object load its state from, or save it to, an XML element.
 */
package net.n3.nanoxml;

public interface IXMLSerializable {
	public boolean loadFromXML(IXMLElement e);
	public boolean saveToXML(IXMLElement e);
}
