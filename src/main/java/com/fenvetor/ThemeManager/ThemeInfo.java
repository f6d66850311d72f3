/*
 * Holds, with no setters, one registered theme: the menu label, the lookup name matched by ID
 * searches, and the look-and-feel class name to load.
 */
package com.fenvetor.ThemeManager;

public class ThemeInfo {
	private String displayName;
	private String name;
	private String className;
	
	public ThemeInfo(String displayName, String name, String className) {
		this.displayName = displayName;
		this.name = name;
		this.className = className;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public String getName() {
		return name;
	}
	
	public String getClassName() {
		return className;
	}
}
