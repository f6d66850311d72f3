/*
 * Carries a finished theme switch to listeners: the switching manager as source, plus the ID and
 * ThemeInfo of the theme now installed.
 */
package com.fenvetor.ThemeManager;

import java.util.EventObject;

public class ThemeManagerEvent extends EventObject {
	//--------------------------------------------------------------------------------------------
	// Data members
	//--------------------------------------------------------------------------------------------
	private int themeID;
	/**
	 * The same ThemeInfo object held in the manager's list.
	 */
	private ThemeInfo themeInfo;
	
	//--------------------------------------------------------------------------------------------
	// Constructing
	//--------------------------------------------------------------------------------------------
	public ThemeManagerEvent(Object source, int themeID, ThemeInfo themeInfo) {
		super(source);
		this.themeInfo = themeInfo;
		this.themeID = themeID;
	}
	
	//--------------------------------------------------------------------------------------------
	// Getter-Setter members
	//--------------------------------------------------------------------------------------------
	public ThemeInfo getThemeInfo() {
		return themeInfo;
	}
	
	public int getThemeID() {	
		return themeID;
	}
}
