/*
 * Keeps an ordered registry of options pages, each a title plus a page class, and creates each
 * page panel on first request. The ID returned at registration is the page's list position, so
 * valid IDs run from 0 to getSize()-1. getTitle and getPanelInstance take those IDs, and repeated
 * requests return the same cached panel.
 */
package com.fenvetor.gui.dialogs.options;

import java.util.Vector;

public class OptionsManager implements IOptionsManager {
	
	private class OptionPanelInfo {
		private OptionsPagePanel panel = null;

		public String title = "";
		public Class<? extends OptionsPagePanel> panelClass = null;

		public OptionPanelInfo( String title, Class<? extends OptionsPagePanel> clazz ) {
			this.title = title;
			this.panelClass = clazz;
		}
		
		/**
		 * Lazily creates the page panel; returns <code>null</code> if it
		 * cannot be instantiated.
		 */
		public OptionsPagePanel getPanelInstance() {
			if( panel != null )
				return panel;
			
			if( panelClass == null )
				return null;
			
			try {
				// Needs an accessible no-argument constructor; if creation fails, panel stays
				// null, null is returned and the next call tries again.
				panel = panelClass.newInstance();
			} catch (InstantiationException e) {
			} catch (IllegalAccessException e) {
			}
			
			return panel;
		}
	}
	
	private Vector<OptionPanelInfo> panels = new Vector<OptionPanelInfo>();
	
	@Override
	public int registerOptionsPanel(String title, Class<? extends OptionsPagePanel> clazz) {
		// The ID is the size before adding, so the third registration gets 2.
		int id = panels.size();
		panels.add( new OptionPanelInfo(title, clazz) );
		return id;
	}

	public int getSize() {
		return panels.size();
	}
	
	public String getTitle( int panelID ) {
		// Vector.get throws ArrayIndexOutOfBoundsException for an ID outside 0..getSize()-1.
		OptionPanelInfo info = panels.get(panelID);
		if( info == null )
			return null;
		return info.title;
	}
	
	public OptionsPagePanel getPanelInstance( int panelID ) {
		OptionPanelInfo info = panels.get(panelID);
		if( info == null ) {
			return null;
		}
		return info.getPanelInstance();
	}
}
