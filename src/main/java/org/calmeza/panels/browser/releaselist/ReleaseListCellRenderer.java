/*
 * Renders cells of a table whose model is a ReleaseListTableModel by mapping each column type to a
 * pre-built JLabel, filling in the cell text and the selection colors, and returning that label.
 * Each label is created once and reused for every cell of its types, and several column types
 * share the same centered label. A column type with no mapped label gets a red placeholder label,
 * and a table with any other model gets null.
 */
package org.calmeza.panels.browser.releaselist;

import com.fenvetor.FenveTor;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class ReleaseListCellRenderer implements TableCellRenderer {

	/**
	 * Keys are column type constants, not column positions, so a mapping stays correct after
	 * columns are removed or reordered.
	 */
	private Map<Integer, Component> renderers = new HashMap<Integer, Component>();
	private JLabel defaultRenderer = new JLabel();

	@SuppressWarnings("unused")
	private JLabel titleRenderer = new JLabel();

	public ReleaseListCellRenderer() {
		initRenderers();
		defaultRenderer.setText("Default renderer");
		defaultRenderer.setForeground(Color.RED);
	}

	private void initRenderers() {
		JLabel raLabel = createRALabel();
		JLabel laLabel = createLALabel();
		JLabel caLabel = createCALabel();
		
		JLabel titleLabel = createLALabel();
		titleLabel.setIcon(FenveTor.getSkinIcons().getIcon("release.small"));

		setRenderer(ReleaseListTableModel.COL_COUNTER, caLabel);
		setRenderer(ReleaseListTableModel.COL_TITLE, titleLabel);
		setRenderer(ReleaseListTableModel.COL_YEAR, caLabel);
		setRenderer(ReleaseListTableModel.COL_BITRATE, caLabel);
		setRenderer(ReleaseListTableModel.COL_SOURCE, caLabel);
		setRenderer(ReleaseListTableModel.COL_PRICE, caLabel);
		setRenderer(ReleaseListTableModel.COL_TRACKS_COUNT, caLabel);
		setRenderer(ReleaseListTableModel.COL_GENRE, caLabel);
	}

	private JLabel createLabel() {
		JLabel lbl = new JLabel();
		// Padding is 2 px top and bottom and 4 px left and right. The label is opaque so the
		// background set in getTableCellRendererComponent is actually painted.
		lbl.setBorder(new EmptyBorder(2, 4, 2, 4));
		lbl.setOpaque(true);
		return lbl;
	}
	
	private JLabel createRALabel() {
		JLabel lbl = createLabel();
		lbl.setHorizontalAlignment(JLabel.RIGHT);
		return lbl;
	}

	private JLabel createLALabel() {
		JLabel lbl = createLabel();
		lbl.setHorizontalAlignment(JLabel.LEFT);
		return lbl;
	}

	private JLabel createCALabel() {
		JLabel lbl = createLabel();
		lbl.setHorizontalAlignment(JLabel.CENTER);
		return lbl;
	}
	
	private void setRenderer(int colType, Component comp) {
		renderers.put(colType, comp);
	}

	private Component getRenderer(int colType) {
		return renderers.get(colType);
	}
	
	/**
	 * The counter and year values go through toString because the counter value is an Integer.
	 * Every other column's value is cast to String, so a non-String value there throws
	 * ClassCastException, while a null sets empty text.
	 */
	private void updateRenderer(Component renderer, int colType, Object value) {
		switch (colType) {
		case ReleaseListTableModel.COL_COUNTER:
			JLabel lblRender = (JLabel)renderer;
			lblRender.setText(value.toString());
			break;
		case ReleaseListTableModel.COL_YEAR:
			lblRender = (JLabel)renderer;
			lblRender.setText(value.toString());
			break;
		default:
			lblRender = (JLabel)renderer;
			lblRender.setText((String)value);
			break;
		}
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		ReleaseListTableModel model;
		try {
			model = (ReleaseListTableModel)table.getModel();
		} catch (ClassCastException e) {
			e.printStackTrace();
			return null;
		}
		
		Component renderer;
		// The view column is converted to a model index first, because a user can reorder JXTable
		// columns, and the model maps that index to a type.
		int colType = model.getColType(table.convertColumnIndexToModel(column));
		
		renderer = getRenderer(colType);
		
		// An unmapped type returns the placeholder unchanged, without setting the cell's text or
		// colors.
		if(renderer == null) {
			return defaultRenderer;
		}
		
		updateRenderer(renderer, colType, value);
		
		// Colors are reset on every call because each label is shared across many cells; without
		// the else branch, one selected cell's colors would carry over into unselected ones.
		if(isSelected) {
			renderer.setForeground(table.getSelectionForeground());
			renderer.setBackground(table.getSelectionBackground());
		}else {
			renderer.setForeground(table.getForeground());
			renderer.setBackground(table.getBackground());
		}
		
		return renderer;
	}
}
