package com.lorsavan;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/* Grid layout manager that autofits controls with column number autodetection. 
 */
public class DynaGridLayout implements LayoutManager {
	private int hgap = 5;
	private int vgap = 5;
	private Dimension prefCellSize = new Dimension(26, 26);
	// Layout mode for the calcSize method.
	private static final int CALC_PREF_SIZE = 0;
	private static final int CALC_MIN_SIZE = 1;
	private static final int LAYOUT = 2;

	
	public DynaGridLayout() {
		super();
	}

	public DynaGridLayout(int hgap, int vgap) {
		super();
		this.hgap = hgap;
		this.vgap = vgap;
	}

	public int getHgap() {
		return hgap;
	}

	public void setHgap(int hgap) {
		// Negative gaps become 0 here, but the constructor stores them unchanged.
		if (hgap < 0) hgap = 0;
		this.hgap = hgap;
	}

	public int getVgap() {
		return vgap;
	}

	public void setVgap(int vgap) {
		if (vgap < 0) vgap = 0;
		this.vgap = vgap;
	}

	public Dimension getPreferredCellSize() {
		return prefCellSize;
	}

	/**
	 * The passed Dimension is stored as given, so changing it later changes the layout.
	 */
	public void setPreferredCellSize(Dimension prefSize) {
		this.prefCellSize = prefSize;
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		synchronized (target.getTreeLock()) {
			return calcSize(target, CALC_PREF_SIZE);
		}
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		synchronized (target.getTreeLock()) {
			return calcSize(target, CALC_MIN_SIZE);
		}
	}
	/**
	 * Calculates preferred or minimum Dimension for the given target and calculation mode.
	 * Layouts the components when in layout mode.
	 */
	private Dimension calcSize(Container target, int action) {
		// Get all components in container.
		int ctrlCount = target.getComponentCount();
		
		// Insets of the container are excluded from the client area.
		Insets insets = target.getInsets();
		
		// Calculate horizontal client space available. 
		int clientWidth = target.getWidth() - insets.right - insets.left;
		// A container narrower than its insets reports a zero size, and in layout mode no
		// component is moved.
		if (clientWidth < 0) return new Dimension();
		
		// Calculate total number of columns.
		int colNum = (int)Math.round(Math.floor((float)(clientWidth + hgap) / (prefCellSize.width + hgap)));
		// At least one column, otherwise no component is ever placed.
		if (colNum < 1) colNum = 1;
		// Adjust size of cells to client size, 
		// not to preferred widths of cells to eliminate spacing when clientWidth != many prefWidths.
		double colWidth = (float) (clientWidth - hgap * (colNum - 1)) / colNum;
		
		// Pre-calculate column widths to eliminate spacing accumulation when in layout
		// mode. This accumulation will occur if we will use width * i + hgap * i.
		int[] colWidths = new int[colNum];
		// Column edges are rounded on their own so the widths add up to the client width minus the
		// gaps. For example, client width 101, hgap 5, cell width 26: 3 columns of 30.33, edges 0,
		// 30, 61, 91, widths 30, 31, 30.
		double colLeft = 0;
		for (int i = 0; i < colNum; i++) {
			double colRight = colLeft + colWidth;
			colWidths[i] = (int) (Math.round(colRight) - Math.round(colLeft));
			colLeft = colRight;
		}
		// Simple grid layouting algorithm.
		int ctrlID = 0;
		int col; 
		int clientHeight = 0;
		boolean stop = false;
		int rowHeight = 0;
		int x = 0;
		int y = insets.top;
		// The loop runs at least once, so an empty container still reports a height of vgap plus
		// the insets.
		while (!stop) {
			col = 0;
			rowHeight = 0;
			x = insets.left;
			while ((col < colNum) && (ctrlID < ctrlCount)) {
				Component ctrl = target.getComponent(ctrlID);
				// Every cell gets the preferred cell height, whatever the component's own size, so
				// minimum and preferred results are the same.
				rowHeight = prefCellSize.height;
				if (action == LAYOUT) {
					ctrl.setBounds(x, y, colWidths[col], rowHeight);
					x += colWidths[col] + hgap;
				}
				
				ctrlID++;
				col++;
			}
			// vgap is added after every row, the last one included.
			y += rowHeight + vgap;
			clientHeight += rowHeight + vgap;
			if (ctrlID >= ctrlCount) {
				stop = true;
			}
		}
		
		// The width is the current client width without insets, while the height includes them.
		return new Dimension(clientWidth, clientHeight + insets.top + insets.bottom);		
	}

	@Override
	public void layoutContainer(Container target) {
		synchronized (target.getTreeLock()) {
			calcSize(target, LAYOUT);
		}
	}

}
