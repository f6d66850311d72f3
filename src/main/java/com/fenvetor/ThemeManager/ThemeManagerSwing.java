/*
 * Adds to the theme registry a Swing menu of radio items, one per theme, that both picks themes
 * and shows the active one. linkThemeMenu rebuilds a given menu from the registry, so themes
 * should be registered first. Each item's action command is the theme name, which the shared
 * handler maps back to an ID. The overridden setTheme(int) ticks the matching item, so switches
 * made in code or through the String overload also show in the menu.
 */
package com.fenvetor.ThemeManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

public class ThemeManagerSwing extends ThemeManager {
	//--------------------------------------------------------------------------------------------
	// Data members
	//--------------------------------------------------------------------------------------------
	private class ThemeSelectHandler implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The action command is the theme name; names no longer registered are ignored.
			int themeID = getThemeID(e.getActionCommand());
			if (themeID < 0) return;
			setTheme(themeID);
		}
	}

	private ThemeSelectHandler themeSelectHandler = null;
	private Map<String, JMenuItem> menuItems = new HashMap<String, JMenuItem>();
	
	//--------------------------------------------------------------------------------------------
	// Constructor
	//--------------------------------------------------------------------------------------------
	public ThemeManagerSwing() {
		super();
		themeSelectHandler = new ThemeSelectHandler();
	}
	
	//--------------------------------------------------------------------------------------------
	// Public members
	//--------------------------------------------------------------------------------------------
	public void linkThemeMenu(JMenu menu) {
		menu.removeAll();
		// Only items of the last linked menu are tracked, so linking another menu stops updates to
		// the earlier one.
		menuItems.clear();
		
		// Makes the items mutually exclusive, so ticking one clears the rest.
		ButtonGroup grp = new ButtonGroup();
		for (int i=0; i<getThemesCount(); i++) {
			ThemeInfo info = getThemeInfo(i);
			
			// Separators set the system theme apart: before it unless first, after it unless last.
			// With three themes and system ID 1 the menu reads item0, separator, item1, separator,
			// item2.
			if ((i == getSystemThemeID()) && (i > 0)) {
				menu.add(new JPopupMenu.Separator());
			}
			
			JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(info.getDisplayName());
			menuItem.setActionCommand(info.getName());
			menuItem.addActionListener(themeSelectHandler);
			grp.add(menuItem);
			menu.add(menuItem);
			menuItems.put(info.getName(), menuItem);
			
			if ((i == getSystemThemeID()) && (i < (getThemesCount() - 1))) {
				menu.add(new JPopupMenu.Separator());
			}
		}
		
		// Before any switch the current ID is -1, getThemeInfo returns null and nothing is ticked.
		ThemeInfo info = getThemeInfo(getCurrentThemeID());
		if (info != null) {
			selectMenuItem(info.getName());
		}
	}
	
	private void selectMenuItem(String themeName) {
		// Names without a menu item, e.g. before linkThemeMenu, are ignored.
		if (!menuItems.containsKey(themeName)) return;
		JMenuItem menuItem = menuItems.get(themeName);
		menuItem.setSelected(true);
	}
	
	public boolean setTheme(int themeID) {
		boolean result = super.setTheme(themeID);
		// The item is ticked whenever the ID is in range, whatever result the switch returned.
		ThemeInfo info = getThemeInfo(themeID);
		if (info != null) {
			selectMenuItem(info.getName());
		}
		return result;
	}
}
