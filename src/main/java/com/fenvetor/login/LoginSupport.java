/*
 * Gives a login dialog the application info and starts a login, both by delegating to the core
 * returned by FenveTor.getCore().
 */
package com.fenvetor.login;

import com.fenvetor.FenveTor;
import com.fenvetor.config.AppInfo;

public class LoginSupport {

	public AppInfo getAppInfo() {
		return FenveTor.getCore().getAppInfo();
	}
	
	/**
	 * запуск процедуры логина через ядро приложения.
	 */
	public void login(String userName, char[] password, boolean rememberPass) {
		FenveTor.getCore().login(userName, password, rememberPass);
	}
	
	
}
