package com.fenvetor.config;

/**
 * Accessors for remote application config values
 */
public interface IRemoteConfigHelper {
    public String getLoginUrl (String user, String passHash, boolean rememberText);
    public String getLatestVersion ();
    public String getDownloadPageURL ();
    public String getUpdateInfoURL();
}
