/*
 * Answers OS and home-folder questions from JVM system properties.
 */
package com.lorsavan;

public class SysUtils {

	public static String getOSName() {
		// The empty default keeps isMacOS and isWindows false, rather than failing, when os.name
		// is unset.
		return System.getProperty("os.name", "");
	}

	public static boolean isMacOS() {
		return getOSName().toLowerCase().startsWith("mac");
	}

	public static boolean isWindows() {
		return getOSName().toLowerCase().startsWith("windows");
	}

	public static String getUserHome() {
		return System.getProperty("user.home");
	}
}
