/*
 * Declares the NanoXML element API and adds default helpers that turn attributes and child text
 * into typed values with a fallback. Every typed getter goes through getAttr, which maps a missing
 * attribute to the caller's default; the numeric getters parse that text and fall back again on
 * any parse failure. The setters write plain decimal or "true"/"false" text, which the matching
 * getters read back. setChildContent uses appendElement to create a child only when none of that
 * name exists.
 */
package net.n3.nanoxml;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The NanoXML element interface, extended with the typed attribute and child accessors the
 * application uses. Must come before the NanoXML jar on the classpath.
 */
public interface IXMLElement {
	public static final int NO_LINE = -1;

	public IXMLElement createPCDataElement();
	public IXMLElement createElement(String fullName);
	public IXMLElement createElement(String fullName, String systemID, int lineNr);
	public IXMLElement createElement(String fullName, String namespace);
	public IXMLElement createElement(String fullName, String namespace, String systemID, int lineNr);
	public IXMLElement getParent();
	public String getFullName();
	public String getName();
	public String getNamespace();
	public void setName(String name);
	public void setName(String fullName, String namespace);
	public void addChild(IXMLElement child);
	public void removeChild(IXMLElement child);
	public void removeChildAtIndex(int index);
	public Enumeration enumerateChildren();
	public boolean isLeaf();
	public boolean hasChildren();
	public int getChildrenCount();
	public Vector getChildren();
	public IXMLElement getChildAtIndex(int index) throws ArrayIndexOutOfBoundsException;
	public IXMLElement getFirstChildNamed(String name);
	public IXMLElement getFirstChildNamed(String name, String namespace);
	public Vector getChildrenNamed(String name);
	public Vector getChildrenNamed(String name, String namespace);
	public int getAttributeCount();
	public String getAttribute(String name);
	public String getAttribute(String name, String defaultValue);
	public String getAttribute(String name, String namespace, String defaultValue);
	public int getAttribute(String name, int defaultValue);
	public int getAttribute(String name, String namespace, int defaultValue);
	public String getAttributeType(String name);
	public String getAttributeNamespace(String name);
	public String getAttributeType(String name, String namespace);
	public void setAttribute(String name, String value);
	public void setAttribute(String fullName, String namespace, String value);
	public void removeAttribute(String name);
	public void removeAttribute(String name, String namespace);
	public Enumeration enumerateAttributeNames();
	public boolean hasAttribute(String name);
	public boolean hasAttribute(String name, String namespace);
	public Properties getAttributes();
	public Properties getAttributesInNamespace(String namespace);
	public String getSystemID();
	public int getLineNr();
	public String getContent();
	public void setContent(String content);
	public boolean equals(Object object);
	public boolean equalsXMLElement(IXMLElement elt);

	default String getAttr(String name, String defValue) {
		// An attribute that is present with an empty value yields "", not defValue; only an absent
		// attribute picks the default.
		String value = getAttribute(name);
		return value == null ? defValue : value;
	}

	default int getIntAttr(String name, int defValue) {
		try {
			// A missing attribute becomes "" here, which parseInt rejects, so absence and bad text
			// both give defValue. For example, " 42 " gives 42, while "4.5", "abc" or a number
			// beyond int range gives the default.
			return Integer.parseInt(getAttr(name, "").trim());
		} catch (NumberFormatException ex) {
			return defValue;
		}
	}

	default long getLongAttr(String name, long defValue) {
		try {
			return Long.parseLong(getAttr(name, "").trim());
		} catch (NumberFormatException ex) {
			return defValue;
		}
	}

	default float getFloatAttr(String name, float defValue) {
		// Float.parseFloat also accepts forms such as "1e3" (1000.0) and "NaN", which come back as
		// values rather than as the default.
		try {
			return Float.parseFloat(getAttr(name, "").trim());
		} catch (NumberFormatException ex) {
			return defValue;
		}
	}

	/** Reads "true"/"false" and the server's "1"/"0". */
	default boolean getBoolAttr(String name, boolean defValue) {
		// Matching happens after trimming: " TRUE " reads as true and "0" as false, while anything
		// else, such as "yes" or an empty value, gives defValue.
		String value = getAttr(name, "").trim();
		if (value.equals("1") || value.equalsIgnoreCase("true")) { return true; }
		if (value.equals("0") || value.equalsIgnoreCase("false")) { return false; }
		return defValue;
	}

	default void setAttr(String name, String value) {
		setAttribute(name, value);
	}

	default void setIntAttr(String name, int value) {
		setAttribute(name, Integer.toString(value));
	}

	default void setLongAttr(String name, long value) {
		setAttribute(name, Long.toString(value));
	}

	default void setBoolAttr(String name, boolean value) {
		setAttribute(name, Boolean.toString(value));
	}

	default String getChildContent(String name, String defValue) {
		IXMLElement child = getFirstChildNamed(name);
		// Only the first child of that name is read. A child that exists but has no text also
		// gives defValue.
		if (child == null || child.getContent() == null) { return defValue; }
		return child.getContent();
	}

	default void setChildContent(String name, String content) {
		IXMLElement child = getFirstChildNamed(name);
		// Creating the child only on demand means repeated calls overwrite one element instead of
		// stacking duplicates.
		if (child == null) { child = appendElement(name); }
		child.setContent(content);
	}

	/** Creates a child element of that name, adds it and returns it. */
	default IXMLElement appendElement(String name) {
		IXMLElement child = createElement(name);
		addChild(child);
		return child;
	}
}
