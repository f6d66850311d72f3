package com.lorsavan;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * A layout manager that allows multiple components
 * to fit into a line, adds to a new line as needed.
 * Horizontal and vertical gaps can be specified.
 */
public class TextWrapLayout implements LayoutManager {

	private int hgap = 8;
	private int vgap = 4;
	// Layout mode for the calcSize method.
	private static final int CALC_PREF_SIZE = 0;
	private static final int CALC_MIN_SIZE = 1;
	private static final int LAYOUT = 2;
	
	public TextWrapLayout() {
		super();
	}

	public TextWrapLayout(int hgap, int vgap) {
		super();
		this.hgap = hgap;
		this.vgap = vgap;
	}
	
	public int getHgap() {
		return hgap;
	}
	/**
	 * Unlike DynaGridLayout, negative gaps are stored as given.
	 */
	public void setHgap(int hgap) {
		this.hgap = hgap;
	}
	
	public int getVgap() {
		return vgap;
	}
	public void setVgap(int vgap) {
		this.vgap = vgap;
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {}

	@Override
	public void removeLayoutComponent(Component comp) {}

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
		int count = target.getComponentCount();
		
		Insets insets = target.getInsets();
		
		int lineHeight = 0;
		
		int totalWidth = target.getWidth() - insets.right - insets.left;
		int totalHeight = 0;
		
		int compX = insets.left;
		int compY = insets.top;
		
		for (int i = 0; i < count; i++) {
			
			Component m = target.getComponent(i);
			// Invisible components take no space and are not moved.
			if (m.isVisible()){
				
				// Определение "назначения" пересчёта.
				Dimension compSize;
				// Layout uses preferred sizes so positions match the preferred size that was
				// computed.
				if ((action == CALC_PREF_SIZE) || (action == LAYOUT)) {
					// Пересчёт предпочтительного размера или просто лейаут.
					compSize = m.getPreferredSize();
				} else {
					compSize = m.getMinimumSize();
				}
				
				// The width includes the trailing gap, so a component that fits only without its
				// gap still wraps.
				int layoutWid = compSize.width + hgap;
				// With lineHeight 0 on an empty line, a component wider than the client area adds
				// no empty row and overflows on its own line.
				if ( ( compX + layoutWid ) > totalWidth ) {
					compX = insets.left;
					compY += lineHeight;
					totalHeight += lineHeight;
					lineHeight = 0;
				} 
				// Добавим вертикальный гэп.
				lineHeight = Math.max(lineHeight, compSize.height + vgap);
				
				if (action == LAYOUT) {
					m.setBounds(compX, compY, compSize.width, compSize.height);
				}
				compX += layoutWid;
			}
		}
		// The last line is added only here, since the loop adds a line's height only when
		// wrapping.
		totalHeight += lineHeight + insets.bottom + insets.top;
		// The width is the current client width, so the preferred width follows the container.
		Dimension dim = new Dimension(totalWidth, totalHeight);

				
		return dim;
	}
	
	@Override
	public void layoutContainer(Container target) {
		synchronized (target.getTreeLock()) {
			calcSize(target, LAYOUT);
		}
	}

}
