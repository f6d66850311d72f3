/*
 * Column factory for the track table. After the standard SwingX column setup, it replaces the
 * album-title column's renderer with a hyperlink renderer that shows a CD icon and the album title
 * as a tooltip. Other columns, and models that are not a TrackListTableModel, keep only the
 * standard setup. JXTable calls this when it creates columns for a new model.
 */
package org.calmeza.panels.browser.tracklist;

import com.lorsavan.ResourceLoader;

import java.awt.Component;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXHyperlink;
import org.jdesktop.swingx.renderer.ComponentProvider;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.HyperlinkProvider;
import org.jdesktop.swingx.table.ColumnFactory;
import org.jdesktop.swingx.table.TableColumnExt;

public class TrackListColumnFactory extends ColumnFactory {
	private static final Log log = LogFactory.getLog(TrackListColumnFactory.class);
	
	@Override
	public void configureTableColumn(TableModel model, TableColumnExt columnExt) {
		// The standard setup runs first, so the album renderer set below is not overwritten by
		// defaults.
		super.configureTableColumn(model, columnExt);
		if (!(model instanceof TrackListTableModel)) return;
		TrackListTableModel listModel = (TrackListTableModel) model;
		
		// The column type comes from the model index, so it does not depend on where the column is
		// shown.
		int type = listModel.getColType(columnExt.getModelIndex());
		switch (type) {
			case TrackListTableModel.COL_ALBUM_TITLE: {
				HyperlinkProvider provider = new HyperlinkProvider();
				// A fresh renderer, with its own icon load, is created every time the album column
				// is configured.
				AlbumRenderer rend = new AlbumRenderer(provider);
				
				columnExt.setCellRenderer(rend);
				break;
			}
			default: {
			}
		}
	}
	
	class AlbumRenderer extends DefaultTableRenderer {
		private ImageIcon icon = null;
		
		public AlbumRenderer(ComponentProvider componentProvider) {
			super(componentProvider);
			// If loading fails, the stack trace is printed and the icon stays null, so album links
			// are drawn without an icon.
			try {
				icon = ResourceLoader.loadResImageIcon("org/calmeza/res/icons/common/cd.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// hasFocus is forced to false, so album cells never show a focus border.
			Component comp = super.getTableCellRendererComponent(table, value,
					isSelected, false, row, column);
			// The HyperlinkProvider is expected to supply a JXHyperlink. Anything else is returned
			// unchanged, with only a warning logged.
			if (comp instanceof JXHyperlink) {
				JXHyperlink linkComp = (JXHyperlink) comp;
				linkComp.setIcon(icon);
				linkComp.setToolTipText((String) value);
			} else {
				log.warn("Unknown rendering component");
			}
			return comp;
		}
	}
}
