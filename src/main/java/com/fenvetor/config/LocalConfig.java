/*
 * Keeps the user's local settings (login, download path, proxy and theme) in an XmlProperties map,
 * seeded with defaults in the constructor and persisted through CustomXMLConfig. On load, each key
 * from the file is copied over the defaults; the code then checks the stored login and hash to
 * decide whether login details come from the config. The typed getters log a warning for unknown
 * keys before falling back to PropertiesAdv defaults. E-mail, password hash and proxy password are
 * stored Base64-encoded and decoded on read. applyProxySettings pushes the proxy values into
 * Download's static settings.
 */
package com.fenvetor.config;

import com.fenvetor.FenveTor;

import java.util.Enumeration;

import net.n3.nanoxml.IXMLElement;
import net.selvovia.download.Download;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalConfig extends CustomXMLConfig {
    private Log log = LogFactory.getLog(LocalConfig.class);

    public static final int DEF_THEME_ID = 5;

    private static LocalConfig localConfig = null;
    private XmlProperties config;
    private boolean loginFromCfg;

    public LocalConfig () {
        config = new XmlProperties();
        loginFromCfg = false;
        initDefaultValues();
    }

    /**
     * Only warns; the lookup still runs and returns null or the typed default.
     */
    private void checkPropertyName (String propName) {
        if (!config.containsKey(propName)) {
            log.warn("Unexisting property requested: " + propName);
        }
    }

    /**
     * Plain setters do not call modified(), so changes made only through them leave isModified
     * false. Only the e-mail, hash, proxy password, reset and login-flag methods mark the config
     * as changed.
     */
    public void set (String propName, String propValue) {
        config.setProperty(propName, propValue);
    }

    /**
     * Unlike the single-argument get, this form skips the unknown-key warning.
     */
    public String get (String propName, String defValue) {
        return config.getProperty(propName, defValue);
    }

    public String get (String propName) {
        checkPropertyName(propName);
        return config.getProperty(propName);
    }

    public void setBool (String propName, boolean propValue) {
        config.setBoolProperty(propName, propValue);
    }

    public boolean getBool (String propName, boolean defValue) {
        checkPropertyName(propName);
        return config.getBoolProperty(propName, defValue);
    }

    public boolean getBool (String propName) {
        checkPropertyName(propName);
        return config.getBoolProperty(propName);
    }

    public void setInt (String propName, int propValue) {
        config.setIntProperty(propName, propValue);
    }

    public int getInt (String propName, int defValue) {
        checkPropertyName(propName);
        return config.getIntProperty(propName, defValue);
    }

    public int getInt (String propName) {
        checkPropertyName(propName);
        return config.getIntProperty(propName);
    }

    public void setLong (String propName, long propValue) {
        config.setLongProperty(propName, propValue);
    }

    public long getLong (String propName, long defValue) {
        checkPropertyName(propName);
        return config.getLongProperty(propName, defValue);
    }

    public long getLong (String propName) {
        checkPropertyName(propName);
        return config.getLongProperty(propName);
    }

    public void setFloat (String propName, float propValue) {
        config.setFloatProperty(propName, propValue);
    }

    public float getFloat (String propName, float defValue) {
        checkPropertyName(propName);
        return config.getFloatProperty(propName, defValue);
    }

    public float getFloat (String propName) {
        checkPropertyName(propName);
        return config.getFloatProperty(propName);
    }

    public void setDouble (String propName, double propValue) {
        config.setDoubleProperty(propName, propValue);
    }

    public double getDouble (String propName, double defValue) {
        checkPropertyName(propName);
        return config.getDoubleProperty(propName, defValue);
    }

    public double getDouble (String propName) {
        checkPropertyName(propName);
        return config.getDoubleProperty(propName);
    }

    @Override
    protected void loadFromXML(IXMLElement elem) {
        // The file is parsed into a separate map and merged key by key. File values win for keys
        // present in both, and keys found only in the file are added as well.
        XmlProperties loadedProps = new XmlProperties();
        loadedProps.loadFromXML(elem);
        // Оставляем значения по умолчанию для тех параметров, которых нет сейчас в конфиге
        Enumeration keys = loadedProps.keys();
        while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            config.setProperty(key, loadedProps.getProperty(key));
        }
        // Login counts as stored only when both the encoded login and the hash are non-empty.
        // Otherwise both are cleared; the modified flag that resetLoginDetails sets is cleared
        // again when loadFromFile finishes.
        if (!get("user.login", "").equals("") && !get("user.hash", "").equals("")) {
            loginFromCfg = true;
        } else {
            resetLoginDetails();
        }
    }

    @Override
    protected void saveToXML(IXMLElement elem) {
        config.saveToXML(elem);
    }

    private void initDefaultValues () {
        // User
        set("user.login", "");
        set("user.hash",  "");
        set("download.path",  "");

        // Proxy
        setBool("proxy.enabled", false);
        set("proxy.address", "");
        // Port defaults to 0, which getProxyPort also returns for missing or non-numeric values.
        setInt("proxy.port", 0);
        set("proxy.user", "");
        set("proxy.password", "");

        // Theme
        set("theme.name",  "");
    }

    public void resetLoginDetails () {
        loginFromCfg = false;
        set("user.login", "");
        set("user.hash",  "");
        this.modified();
    }

    public boolean isLoginFromCfg() {
        return loginFromCfg;
    }

    public void setLoginFromCfg(boolean value) {
        if (value != loginFromCfg) {
            this.loginFromCfg = value;
            modified();
        }
    }

    public String getEMail () {
        // The defaulted get avoids the warning, and an empty stored value decodes to an empty
        // string. Bytes become text in the platform default charset.
        byte[] b = Base64.decodeBase64(get("user.login", ""));
        return new String(b);
    }

    public char[] getPassHash () {
        byte[] b = Base64.decodeBase64(get("user.hash", ""));
        String s = new String(b);
        return s.toCharArray();
    }

    public void setPassHash (String passHash) {
        // The second argument false asks commons-codec for unchunked output, so the stored value
        // is a single line. The text is turned into bytes using the platform default charset.
        byte[] b = Base64.encodeBase64(passHash.getBytes(), false);
        set("user.hash", new String(b));
        modified();
    }

    public void setEMail (String email) {
        byte[] b = Base64.encodeBase64(email.getBytes(), false);
        set("user.login", new String(b));
        modified();
    }

    public String getDownloadPath () {
        String dlDir = get("download.path");
        // On the first call the empty default is replaced by AppInfo's OS default downloads
        // folder. That value is stored so later calls return it, but storing it does not mark the
        // config modified.
        if (dlDir.equals("")) {
            dlDir = FenveTor.getCore().getAppInfo().getDefaultDownloadsDir();
            set("download.path", dlDir);
        }
        return dlDir;
    }

    public void setDownloadPath(String downloadPath) {
        set("download.path", downloadPath);
    }

    public void setProxyEnabled (boolean useProxy) {
        setBool("proxy.enabled", useProxy);
    }

    public boolean getProxyEnabled () {
        // Missing text, or any text other than "true" in any case, reads as false through
        // PropertiesAdv.
        return getBool("proxy.enabled");
    }

    public void setProxyAddress (String address) {
        set("proxy.address", address);
    }

    public String getProxyAddress () {
        return get("proxy.address");
    }

    public void setProxyPort (int port) {
        setInt("proxy.port", port);
    }

    public int getProxyPort () {
        return getInt("proxy.port");
    }

    public void setProxyUser (String user) {
        set("proxy.user", user);
    }

    public String getProxyUser () {
        return get("proxy.user");
    }

    public void setProxyPassword (String decodedPass) {
        byte[] b = Base64.encodeBase64(decodedPass.getBytes(), false);
        set("proxy.password", new String(b));
        modified();
    }

    public String getProxyPassword () {
        byte[] b = Base64.decodeBase64(get("proxy.password", ""));
        return new String(b);
    }

    /**
     * Each value is read at call time, so settings changed later take effect only after another
     * call. The proxy password is passed in decoded form.
     */
    public void applyProxySettings () {
        Download.setProxyEnabled(getProxyEnabled());
        Download.setProxyHost(getProxyAddress());
        Download.setProxyPort(getProxyPort());
        Download.setProxyUsername(getProxyUser());
        Download.setProxyPassword(getProxyPassword());
    }

    public String getThemeName () {
        return get("theme.name", "");
    }

    public void setThemeName (String themeName) {
        set("theme.name", themeName);
    }
}
