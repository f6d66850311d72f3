package com.fenvetor.config;

/**
 * Accessors for remote application config values
 */
public interface IRemoteConfigHelper {
    public String getLoginUrl (String login, String pass, boolean encryptPass);
    public String getLatestVersion ();
    public String getDownloadPageURL ();
    public String getUpdateInfoURL();
}
