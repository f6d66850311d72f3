/*
 * Highlights only the cell under the mouse, and only when that cell is in the column of one given
 * column type. The column's model index is looked up once, in the constructor. Each check turns
 * that index into a view index, so the predicate still matches after the user moves the column.
 */
package org.calmeza.panels.browser.tracklist;

import java.awt.Component;
import java.awt.Point;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.calmeza.common.TypedColumnTableModel;

public class ColumnCellHighlightPredicate implements HighlightPredicate {
	private JXTable table;
	private int modelColIndex;
	
	public ColumnCellHighlightPredicate(JXTable table, int highlightColType) {
		if (!(table.getModel() instanceof TypedColumnTableModel))
			throw new RuntimeException("Only JXTable with linked TypedColumnTableModel accepted.");
		this.table = table;
		// The index is fixed for this model, so a new predicate is needed after the table gets
		// another model.
		modelColIndex = ((TypedColumnTableModel)table.getModel()).getColIndex(highlightColType);
	}

	public boolean isHighlighted(Component renderer, ComponentAdapter adapter) {
		if (!adapter.getComponent().isEnabled()) return false;
		Point p = (Point) adapter.getComponent().getClientProperty("swingx.rollover");
		int col = table.convertColumnIndexToView(modelColIndex);
		// The rollover point holds the view column in x and the view row in y. It must match the
		// cell being painted, and its column must also be the target column's current view
		// position.
		return p != null && p.y == adapter.row && p.x == adapter.column && p.x == col;
	}
}
