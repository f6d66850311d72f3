/*
 * Draws the hierarchical column of the downloads tree table. The default tree renderer fills in
 * the row first, then the icon is replaced by one chosen from the skin icons for the entity's
 * state, with separate mappings for containers and items. paint shortens long titles so they end
 * at the column's right edge, then restores the full text.
 */
package com.fenvetor.panels.downloader.data;

import com.lorsavan.IconMap;
import com.fenvetor.panels.downloader.DownloaderPanel;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

import net.selvovia.manager.model.DownloadEntity;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.tree.DefaultXTreeCellRenderer;

public class TreeCellRenderer extends DefaultXTreeCellRenderer {

	private JXTreeTable treeTable = null;
	
	/**
	 * Scratch rectangles reused on every paint for the layout results.
	 */
	private final Rectangle iconRect = new Rectangle();
	private final Rectangle textRect = new Rectangle();
	private final Rectangle itemRect = new Rectangle();
	
	private IconMap skinIcons = null; 
	
	
	public TreeCellRenderer(JXTreeTable owner) {
		super();
		if (owner == null) throw new NullPointerException(
				"Owner tree table cannot be null.");
		treeTable = owner;
	}


	
	
	public void setSkinIcons(IconMap icons) {
		skinIcons = icons;
	}

	
	@Override
	public Component getTreeCellRendererComponent(
			JTree tree,
			Object value,
			boolean selected,
			boolean expanded,
			boolean leaf,
			int row,
			boolean hasFocus) {

		// Focus is passed as false, so no focus border is drawn.
		super.getTreeCellRendererComponent(
				tree, value, selected, expanded, leaf, row, false);
		DownloadEntity info = (DownloadEntity) value;
		
		
		if (info.isContainer()) {
			// Without skin icons, the icon set by the superclass stays.
			if (skinIcons != null) {
				this.setIcon(skinIcons.getIcon (
						DownloaderPanel.groupStateToIconID(info.getState())));
			}
		}
		else {
			if (skinIcons != null) {
				this.setIcon(skinIcons.getIcon (
						DownloaderPanel.itemStateToIconID(info.getState())));
			}
		}		
		
		return this;
	}

	
	
	
	
	private String itemStateToIconID(int state) {
		return null;
	}


	private String groupStateToIconID(int state) {
		return null;
	}


	/**
	 * HOOK: 	отрендерить длинное название
	 * 
	 */
	@Override
	public void paint(Graphics g) {
		String fullText = super.getText();
		// get hierarchical column width
		int colWidth = treeTable.getColumn(
				treeTable.getHierarchicalColumn()).getWidth();
		
		// get item bounds. get rect
		this.getBounds(itemRect);
		// Only the part of the column to the right of the item's x is usable: a 200-pixel column
		// with the item at x 40 leaves 160.
		itemRect.width = colWidth - itemRect.x; // don't use complete width.
		
		// get text
		String shortText = SwingUtilities.layoutCompoundLabel(
				this, g.getFontMetrics(), fullText, getIcon(),
				getVerticalAlignment(), getHorizontalAlignment(),
				getVerticalTextPosition(), getHorizontalTextPosition(),
				itemRect, iconRect, textRect, getIconTextGap());
		
		// render only clipped text
		try {
			this.setText(shortText);
			super.paint(g);
		} finally {
			// Restoring in finally keeps getText returning the full title even if painting throws.
			this.setText(fullText);
		}
	}

	
	
	
}
