/*
 * Base for settings kept in an XML file. Subclasses supply saveToXML and loadFromXML, while this
 * class handles the file name, reading, writing and a modified flag. loadFromFile parses the file
 * and hands the root element to the subclass. If the file is missing, it calls saveToFile instead,
 * which creates parent folders, wraps the subclass output in a "config" root and writes it. Both
 * successful paths record the file name and clear the flag, which subclasses set through
 * modified().
 */
package com.fenvetor.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;
import net.n3.nanoxml.XMLException;
import net.n3.nanoxml.XMLUtils;
import net.n3.nanoxml.XMLWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base implementation for XML configuration classes
 */
public abstract class CustomXMLConfig {
    private static final Log log = LogFactory.getLog(CustomXMLConfig.class);
    private String  configFileName;
    private boolean isModified;

    public CustomXMLConfig () {
        this.configFileName = "";
        this.isModified     = false;
    }

    protected void modified () {
        isModified = true;
    }

    public String getConfigFileName() {
        return configFileName;
    }

    public void setConfigFileName(String configFileName) {
        this.configFileName = configFileName;
    }

    public boolean isModified() {
        return isModified;
    }

    private IXMLElement readXmlFile (String fileName) throws IOException, XMLException {
        return XMLUtils.parseXmlFile(fileName);
    }

    private void writeXmlFile (String fileName, IXMLElement elem) throws IOException {
        // The writer is closed in finally, so the file handle is released even when
        // XMLWriter.write throws.
        Writer fileWriter = new FileWriter(fileName);
        try {
            XMLWriter writer = new XMLWriter(fileWriter);
            writer.write(elem, true);
        } finally {
            fileWriter.close();
        }
    }

    public boolean isConfigExists () {
        File xmlFile = new File(configFileName);
        return xmlFile.exists();
    }

    public boolean loadFromFile () throws IOException {
        return loadFromFile(configFileName);
    }

    /**
     * configFileName is updated only after loadFromXML returns, so a parse failure keeps the
     * previous name. An XMLException is printed and reported as false; other IOExceptions
     * propagate to the caller.
     */
    public boolean loadFromFile (String fileName) throws IOException {
        try {
            IXMLElement elem = readXmlFile(fileName);
            loadFromXML(elem);
            configFileName = fileName;
        } catch (FileNotFoundException e) {
            log.info("Config file not found. Creating new one: " + fileName);
            // A missing file is written from the current, default-filled state, and the save
            // result becomes the load result.
            return saveToFile(fileName);
        } catch (XMLException e) {
            e.printStackTrace();
            return false;
        }
        isModified = false;
        return true;
    }

    public boolean saveToFile () throws IOException {
        return saveToFile(configFileName);
    }

    public boolean saveToFile (String fileName) throws IOException {
        File f = new File(fileName).getParentFile();
        // getParentFile is null for a bare name such as "config.xml"; then no folder is created
        // and the file is written to the working directory.
        if (f != null && !f.exists()) {
            if (!f.mkdirs()) {
                log.error("Failed to save config file to " + fileName);
                return false;
            }
        }
        // Subclasses write their children into this root. On load, loadFromXML receives whatever
        // root the file holds, and its name is not checked.
        IXMLElement xml = new XMLElement("config");
        saveToXML(xml);
        writeXmlFile(fileName, xml);
        isModified = false;
        configFileName = fileName;
        return true;
    }

    protected abstract void saveToXML(IXMLElement elem);
    protected abstract void loadFromXML(IXMLElement elem);
}
