package com.fenvetor.panels.downloader.data;

import com.fenvetor.panels.downloader.subpanels.ProgressPnl;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.JXTreeTable;

public class CellRenderer implements TableCellRenderer {

	// рендереры для типов колонок. 
	// каждому типу соответствует объект компонента.
	// данные в рендереры вносим каждый раз заново.
	private Map<Integer, Component> renderers = new HashMap<Integer, Component>();
	
	//рендер по умолчанию
	private JLabel defaultRenderer = new JLabel();
	
	
	// используемые рендереры
	private ProgressPnl progressPnl = new ProgressPnl();
	
	
	public CellRenderer() {
		super();
		initRenderers ();
		defaultRenderer.setText("Default renderer");
		defaultRenderer.setForeground(Color.RED);
	}
	
	
	/**
	 * создать и закрепить
	 */
	private void initRenderers () {
		// One label per alignment is shared by several columns. That works because each component
		// is filled in for one cell just before it is painted: title and state left, size through
		// speed right, the rest left.
		JLabel raLabel = createRALabel(); 
		JLabel laLabel = createLALabel();
		setRenderer(DownloaderModel.COL_TITLE, laLabel);
		setRenderer(DownloaderModel.COL_STATE, laLabel);
		
		setRenderer(DownloaderModel.COL_SIZE, raLabel);
		setRenderer(DownloaderModel.COL_DOWNLOADED, raLabel);
		setRenderer(DownloaderModel.COL_REMAINED, raLabel);
		setRenderer(DownloaderModel.COL_SPEED, raLabel);
		
		setRenderer(DownloaderModel.COL_DATE, laLabel);
		setRenderer(DownloaderModel.COL_ELAPSED, laLabel);
		setRenderer(DownloaderModel.COL_ESTIMATED, laLabel);
		setRenderer(DownloaderModel.COL_PATH, laLabel);
		// The percent column is drawn by the progress panel, not a label.
		setRenderer(DownloaderModel.COL_PERCENT, progressPnl.getSelf());
	}
	
	
	
	/**
	 * создать и настроить метку
	 */
	private JLabel createLabel() {
		JLabel lbl = new JLabel();
		lbl.setBorder(new EmptyBorder(2, 6, 2, 6));
		lbl.setOpaque(true);
		return lbl;
	}
	
	
	private JLabel createRALabel () {
		JLabel lbl = createLabel();
		lbl.setHorizontalAlignment(JLabel.RIGHT);
		return lbl;
	}
	
	
	private JLabel createLALabel () {
		JLabel lbl = createLabel();
		lbl.setHorizontalAlignment(JLabel.LEFT);
		return lbl;
	}
	
	
	/**
	 * закрепить рендерер за типом
	 */
	private void setRenderer(int colType, Component comp) {
		renderers.put(colType, comp);
	}
	
	
	/**
	 * получить рендерер для типа
	 */
	private Component getRenderer(int colType) {
		return renderers.get(colType);
	}
	
	
	
	/**
	 * обновить данные компонентов исходя из типа
	 */
	private void updateRenderer(Component renderer, int colType, Object value) {
		switch (colType) {
		case DownloaderModel.COL_DATE:
		case DownloaderModel.COL_DOWNLOADED:
		case DownloaderModel.COL_ELAPSED:
		case DownloaderModel.COL_ESTIMATED:
		case DownloaderModel.COL_PATH:
		case DownloaderModel.COL_REMAINED:
		case DownloaderModel.COL_SIZE:
		case DownloaderModel.COL_SPEED:
		case DownloaderModel.COL_STATE:
		case DownloaderModel.COL_TITLE:
			JLabel rend = (JLabel) renderer;
			// Values for these columns come from DownloaderModel.getValueAt as strings; any other
			// type fails the cast.
			rend.setText((String) value);
			break;
		case DownloaderModel.COL_PERCENT:
			// The value is a whole percent; e.g. 25 sets the bar to 25 and the caption to "25%"
			// (%% prints a literal percent sign).
			progressPnl.setProgress((Integer) value);
			progressPnl.setCaption(String.format("%d%%", value));
			break;
		}
	}
	
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		hasFocus = false;

		JXTreeTable tree = (JXTreeTable) table;
		//get model
		DownloaderModel model = (DownloaderModel) tree.getTreeTableModel();
		//get column type
		int colType = model.getColType(
				tree.convertColumnIndexToModel(column));
		//get renderer for column type
		Component renderer = getRenderer(colType);
		// A column type with no renderer gets the red placeholder label, with no data or selection
		// colors.
		if (renderer == null) return defaultRenderer;

		//update data of renderer
		updateRenderer(renderer, colType, value);
		
		// set selected flag.
		if (isSelected) {
			// Colors are set on every call because the shared components keep whatever was set
			// last.
			renderer.setForeground(tree.getSelectionForeground());
			renderer.setBackground(tree.getSelectionBackground());
		} else {
			renderer.setForeground(tree.getForeground());
			renderer.setBackground(tree.getBackground());
		}

		return renderer;
	}

}
