/*
 * Holds application metadata read from a properties stream and derives default locations for
 * config, cache and downloads for each OS. A caller creates an instance and then calls load, which
 * fills the PropertiesAdv store and copies debug, version and name into fields. The path getters
 * use that name afterwards, so calling them before load gives paths that end in an empty name. On
 * macOS the paths sit under the user's Library or Downloads folder and on Windows under
 * environment folders. Other systems fall back to bare relative names such as "config".
 */
package com.fenvetor.config;

import com.lorsavan.SysUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.filechooser.FileSystemView;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;

public class AppInfo {
    private PropertiesAdv props;
    private boolean debug;
    private String appName;
    private String version;
    private int buildNumber;

    public AppInfo () {
        this.props = new PropertiesAdv();
        this.debug = false;
        this.appName = "";
        this.version = "";
        this.buildNumber = 0;
    }

    public void load (InputStream input) throws IOException {
        props.load(input);
        // initGlobals must run after props.load so the cached fields match the stream. Keys
        // missing from the stream leave version and appName null rather than empty, and leave
        // debug false.
        initGlobals();
    }

    /**
     * Writes straight into the property store without refreshing the cached fields, so setting
     * app.name here does not change getAppName. It returns the previous value or null, as
     * Properties.setProperty does.
     */
    public Object set (String key, String value) {
        return props.setProperty(key, value);
    }

    public String get (String key) {
        return props.getProperty(key);
    }

    private void initGlobals () {
        debug       = props.getBoolProperty("debug", false);
        version     = props.getProperty("app.version");
        appName     = props.getProperty("app.name");
    }

    private String getVendor () {
        String name = props.getProperty("app.vendor");
        // Falls back to the application name when no vendor key was loaded; for example,
        // app.name=Foo with no app.vendor gives "Foo".
        if (name == null) { name = this.getAppName(); }
        return name;
    }

    public boolean isDebug () {
        return debug;
    }

    /**
     * Returns the remote config URL, which is stored Base64-encoded
     * @return decoded URL
     */
    public String getRemoteConfigUrl () {
        // The property is expected to be present. Its text is read as Base64, and the decoded
        // bytes become a String in the platform default charset.
        byte[] urlEnc = props.getProperty("remote_config_url").getBytes();
        return new String(Base64.decodeBase64(urlEnc));
    }

    public String getLocalConfigFileName () {
        // The file name is joined onto getDefaultConfigDir, so it follows the same per-OS rules.
        return FilenameUtils.concat(getDefaultConfigDir(), "config.xml");
    }

    public String getDownloadListFileName () {
        return FilenameUtils.concat(getDefaultConfigDir(), "downloadList.xml");
    }

    public String getAppVersion () {
        return version;
    }

    public String getAppName () {
        return appName;
    }

    public String getDefaultCacheDir () {
        if (SysUtils.isMacOS()) {
            return SysUtils.getUserHome() + "/Library/Caches/" + getAppName();
        } else if (SysUtils.isWindows()) {
            // Windows Vista / 7
            String osName = SysUtils.getOSName().toLowerCase();
            // The OS name is lowercased and compared exactly, so only these two names take the
            // LOCALAPPDATA path. Any other Windows name uses the USERPROFILE-based layout.
            if (osName.equals("windows vista") || osName.equals("windows 7")) {
                return String.format("%s\\%s\\cache", System.getenv("LOCALAPPDATA"), getAppName());
            } else {
                // Other Windows versions
                return String.format("%s\\Local Settings\\Application Data\\%s\\cache", System.getenv("USERPROFILE"), getAppName());
            }
        }
        // Systems that are neither macOS nor Windows get a relative path, resolved against the
        // working directory.
        return "cache";
    }

    public String getDefaultConfigDir () {
        if (SysUtils.isMacOS()) {
            return SysUtils.getUserHome() + "/Library/Preferences/" + getAppName();
        } else if (SysUtils.isWindows()) {
            // Windows Vista / 7
            String osName = SysUtils.getOSName().toLowerCase();
            if (osName.equals("windows vista") || osName.equals("windows 7")) {
                return String.format("%s\\%s", System.getenv("APPDATA"), getAppName());
            } else {
                // Other Windows versions
                return String.format("%s\\%s", System.getenv("APPDATA"), getAppName());
            }
        }
       return "config";
    }

    public String getDefaultDownloadsDir () {
        if (SysUtils.isMacOS()) {
            return SysUtils.getUserHome() + "/Downloads/" + getAppName();
        } else if (SysUtils.isWindows()) {
            // On Windows the downloads folder is the Swing file system view's default directory
            // plus the vendor name, not the app name.
            return FileSystemView.getFileSystemView().getDefaultDirectory().toString() + "\\" + getVendor();
        }
        return "downloads";
    }
}
