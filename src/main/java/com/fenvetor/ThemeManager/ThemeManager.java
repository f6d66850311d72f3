/*
 * Keeps an ordered registry of look-and-feel themes and switches Swing's look and feel among them,
 * telling listeners after each successful switch. A theme's ID is its position in the list, and no
 * shown code removes entries, so IDs returned at registration stay valid. setTheme(int) loads the
 * theme's class by name, sets window decoration, installs the instance through UIManager and fires
 * themeChanged. setTheme(String) resolves the name first and falls back to the default ID. The
 * default and system IDs stay -1 until set, and the current ID stays -1 until the first successful
 * switch.
 */
package com.fenvetor.ThemeManager;

import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;

public class ThemeManager {
	//--------------------------------------------------------------------------------------------
	// Data members
	//--------------------------------------------------------------------------------------------
	protected EventListenerList listenerList = new EventListenerList();
	
	/**
	 * The index in this list is the theme ID used by every other method.
	 */
	private Vector<ThemeInfo> themesList = null;
	private int currentThemeID = -1;
	private int defaultThemeID = -1;
	/**
	 * Only the last registerSystemTheme call is remembered; setTheme compares against it to choose
	 * window decoration.
	 */
	private int systemThemeID = -1;
	
	//--------------------------------------------------------------------------------------------
	// Constructing
	//--------------------------------------------------------------------------------------------
	public ThemeManager() {
		themesList = new Vector<ThemeInfo>();
	}
	
	//--------------------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------------------
	public int registerTheme(String displayName, String name, String className) {
		ThemeInfo theme = new ThemeInfo(displayName, name, className);
		themesList.add(theme);
		// The new element's index, e.g. the third registration returns 2.
		return (themesList.size() - 1);
	}
	
	public int registerSystemTheme(String displayName, String name) {
		// The class name is read from UIManager at registration, so this entry is the platform's
		// native look and feel.
		systemThemeID = registerTheme(displayName, name, UIManager.getSystemLookAndFeelClassName());
		return systemThemeID;
	}
	
	public int getSystemThemeID() {
		return systemThemeID;
	}
	
	public boolean setTheme(int themeID) {
		// Out-of-range IDs, including an unset -1 default, and re-applying the current theme
		// return false without firing any event.
		if ((themeID < 0) || (themeID >= themesList.size()) || (themeID == currentThemeID)) {
			return false;
		}
		boolean result = false;
		ThemeInfo theme = themesList.get(themeID);
		
		try {
			Class themeClass = Class.forName(theme.getClassName());
			// The native theme keeps the platform's own window frames, while other themes ask
			// JFrame and JDialog to let the look and feel draw them; these defaults apply to
			// windows created afterwards.
			if (themeID == systemThemeID) {
				JFrame.setDefaultLookAndFeelDecorated(false);
				JDialog.setDefaultLookAndFeelDecorated(false);
			} else {
				JFrame.setDefaultLookAndFeelDecorated(true);
				JDialog.setDefaultLookAndFeelDecorated(true);
			}
			
			Object themeObj = themeClass.newInstance();
			UIManager.setLookAndFeel((LookAndFeel) themeObj);
			// Set only after setLookAndFeel succeeds, so a class that is missing or not a
			// LookAndFeel leaves the previous ID, although the decoration flags above have already
			// changed.
			currentThemeID = themeID;
			
			// Inform listeners about theme changes
			ThemeManagerEvent evt = new ThemeManagerEvent(this, themeID, theme);
			// Listeners run synchronously here; an exception thrown by one is caught below, so the
			// method returns false even though the look and feel and currentThemeID have already
			// changed.
			fireThemeChangedEvent(evt);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public void setDefaultThemeID(int defThemeID) {
		defaultThemeID = defThemeID;
	}
	
	public int getDefaultThemeID() {
		return defaultThemeID;
	}
	
	/**
	 * An out-of-range index, such as -1, prints the stack trace and yields null.
	 */
	public ThemeInfo getThemeInfo(int index) {
		ThemeInfo theme = null;
		try {
			theme = themesList.get(index);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return theme;
	}
	
	public int getCurrentThemeID() {
		return currentThemeID;
	}
	
	public boolean setTheme(String themeName) {
		boolean result = false;
		
		// Trying to find theme
		int id = getThemeID(themeName);
		if (id >= 0) {
			result = setTheme(id);
			// The int overload refuses the current theme, which is already the one asked for.
			if (result || (id == currentThemeID)) {
				return true;
			}
		}
		
		// Making default theme
		result = setTheme(defaultThemeID);
		return result;
	}
	
	public int getThemeID(String name) {
		for (int i=0; i<themesList.size(); i++) {
			ThemeInfo info = themesList.get(i);
			
			// The first theme with an equal name wins, so a duplicate name is never found.
			if (info.getName().equals(name))
				return i;
		}
		return -1;
	}
	
	public int getThemesCount() {
		return themesList.size();
	}
	
	/**
	 * Installs the native look and feel without touching currentThemeID, decoration flags or
	 * listeners.
	 */
	public boolean setDefaultSystemTheme() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	//--------------------------------------------------------------------------------------------
	// Events handling
	//--------------------------------------------------------------------------------------------
	public void addThemeManagerListener(ThemeManagerListener listener) {
		listenerList.add(ThemeManagerListener.class, listener);
	}
	
	public void removeThemeManagerListener(ThemeManagerListener listener) {
		listenerList.remove(ThemeManagerListener.class, listener);
	}
	
	private void fireThemeChangedEvent(ThemeManagerEvent evt) {
		Object[] listeners = listenerList.getListenerList();
		
		// EventListenerList keeps flat (class, listener) pairs, so stepping back by two from the
		// end visits each pair and notifies the most recently added listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ThemeManagerListener.class) {
				((ThemeManagerListener) listeners[i+1]).themeChanged(evt);
			}
		}
	}
}
