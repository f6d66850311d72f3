/*
 * Parses an XML string of remote settings into one static instance that holds name/value
 * parameters, plus a shared table of HTTP error texts. initialize builds a nanoxml parser, reads
 * the string and accepts only a "data" root with a "params" child. Each named param with content
 * is stored, and valid error entries go into the static HttpErrorMessages map. The static
 * accessors read this state afterwards: getParam returns an empty string for unknown names, and
 * isInitialized reports whether the last completed parse was accepted.
 */
package com.fenvetor.config;

import com.fenvetor.common.ErrorInfo;

import java.util.HashMap;
import java.util.Vector;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.StdXMLBuilder;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLException;
import net.n3.nanoxml.XMLParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteConfig {
    private static Log log = LogFactory.getLog(RemoteConfig.class);

    private static RemoteConfig config = null;

    private int configVersion = -1;
    private HashMap<String, String> params = new HashMap<>();

    private static boolean initialized = false;
    private static HttpErrorMessages httpErrorMessages = new HttpErrorMessages();

    static {
        // Runs when the class loads, before any static method, so config is never null for the
        // accessors.
        if (config == null) { config = new RemoteConfig(); }
    }

    private RemoteConfig () {
    }

    private void loadParam (IXMLElement param) {
        String name = param.getAttr("name", "");
        // Params without a name or content are skipped; a later param with the same name replaces
        // an earlier one.
        if (name.equals("")) return;
        String value = param.getContent();
        if (value == null) return;
        params.put(name, value);
    }

    private boolean loadFromXml (IXMLElement elem) {
        if (!elem.getName().equals("data")) return false;
        // The version defaults to -1 when the attribute is absent. It is set before the params
        // check, so a document rejected for a missing "params" child still updates it.
        configVersion = elem.getIntAttr("version", -1);

        // Параметры
        IXMLElement params = elem.getFirstChildNamed("params");
        if (params == null) { return false; }
        Vector paramList = params.getChildrenNamed("param");

        for (Object param : paramList) { loadParam((IXMLElement) param); }
        // The http_errors section is optional; if it is missing, the error table is left as it
        // was.
        loadErrorMessages(elem.getFirstChildNamed("http_errors"));
        return true;
    }

    private void loadErrorMessages (IXMLElement messagesElem) {
        if (messagesElem == null) { return; }
        // One ErrorInfo object is reloaded for each entry, and its code and text are copied into
        // the map at once. Entries with an unknown code or empty text are skipped, and a repeated
        // code keeps its last text.
        ErrorInfo info = new ErrorInfo();
        Vector<IXMLElement> messages = messagesElem.getChildrenNamed("error");
        for (IXMLElement elem : messages) {
            info.loadFromXML(elem);
            if (info.getCode() == ErrorInfo.ERR_UNKNOWN || info.getText().isEmpty()) { continue; }
            // Entries accumulate across initialize calls, since this code never clears the map.
            httpErrorMessages.put(info.getCode(), info.getText());
        }
    }

    public static boolean initialize(String xmlConfig) throws XMLException {
        IXMLParser parser = null;
        try {
            parser = XMLParserFactory.createXMLParser(
                    "net.n3.nanoxml.StdXMLParser",
                    new StdXMLBuilder());

            IXMLReader reader = StdXMLReader.stringReader(xmlConfig);
            parser.setReader(reader);
            IXMLElement rootNode = (IXMLElement)parser.parse();
            // initialized reflects only this call, so a rejected second document sets it false
            // while params loaded earlier stay in place.
            initialized = config.loadFromXml(rootNode);
            return initialized;

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Other exceptions, including parse errors, return false without logging and leave
            // initialized unchanged.
            return false;
        }

        // Reached after the parser creation failures above print their stack traces.
        return false;
    }

    public static boolean hasHttpErrorText (int code) {
        return httpErrorMessages.containsKey(code);
    }

    public static String getHttpErrorText (int code) {
        return httpErrorMessages.get(code);
    }

    public static String getParam (String name) {
        String value = config.params.get(name);
        if (value == null) value = "";
        return value;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static HttpErrorMessages getHttpErrorMessages() {
        return httpErrorMessages;
    }
}
