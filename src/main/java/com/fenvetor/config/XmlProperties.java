/*
 * Stores properties as XML by mapping each entry to a "set" child whose name attribute is the key
 * and whose content is the value. Reading skips elements without a name and turns missing content
 * into an empty string. Writing appends one child per property name, including defaults reachable
 * through propertyNames.
 */
package com.fenvetor.config;

import java.util.Enumeration;
import java.util.Vector;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLSerializable;

/**
 * Extended properties to allow load and save from / to XML
 */
public class XmlProperties extends PropertiesAdv implements IXMLSerializable {
    @Override
    public boolean loadFromXML(IXMLElement root) {
        // A null root returns false and leaves existing entries untouched; when a name repeats,
        // the last value is kept.
        if (root == null) return false;
        Vector paramsList = root.getChildrenNamed("set");
        for (Object setElem : paramsList) {
            IXMLElement param = (IXMLElement) setElem;
            String name = param.getAttr("name", "");
            if (name.equals("")) continue;
            String value = param.getContent();
            if (value == null) value = "";
            setProperty(name, value);
        }
        return true;
    }

    @Override
    public boolean saveToXML(IXMLElement root) {
        for (Enumeration names = propertyNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            // Children are added to the given root without removing existing ones, so saving twice
            // into one root duplicates every entry.
            IXMLElement elem = root.createElement("set");
            elem.setAttr("name", name);
            elem.setContent(getProperty(name));
            root.addChild(elem);
        }
        return true;
    }
}
