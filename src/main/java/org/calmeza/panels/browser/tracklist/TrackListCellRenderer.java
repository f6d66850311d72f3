/*
 * Renders track-list cells by column type rather than by column position, reusing one Swing
 * component per type. Each call converts the view column to a model index, asks the
 * TrackListTableModel for its type, and finds the component registered for that type. It then
 * rewrites that component's text, icon and tooltip from the cell value and applies the table's
 * selection or normal colours. Column types with no registered component get a red placeholder
 * label.
 */
package org.calmeza.panels.browser.tracklist;

import com.fenvetor.FenveTor;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.JXHyperlink;

public class TrackListCellRenderer implements TableCellRenderer {
	/**
	 * Keys are TrackListTableModel column-type constants, not column indexes. Several keys point
	 * to the same centred label.
	 */
	private Map<Integer, Component> renderers = new HashMap<Integer, Component>();
	private JLabel defaultRenderer = new JLabel();
	private JLabel titleRenderer = new JLabel();
	private Icon playIcon = null;
	private Icon playHoverIcon = null;
	private Icon pauseIcon = null;
	private Icon pauseHoverIcon = null;
	private Icon downloadIcon = null;
	private Icon trackIcon = null;
	private Icon albumIcon;
	
	public TrackListCellRenderer() {
		initRenderers();

		// Returned for any column type missing from the map, such as COL_ARTIST_NAME, so that
		// column shows red text instead of its data.
		defaultRenderer.setText("Default renderer");
		defaultRenderer.setForeground(Color.RED);
	}

	private void initRenderers() {
		JLabel caLabel = createCALabel();
		createRALabel();
		createLALabel();
		JLabel previewLabel = new JLabel();
		previewLabel.setText("");
		previewLabel.setToolTipText("Play low-quality sample");
		previewLabel.setHorizontalAlignment(SwingConstants.CENTER);

		JLabel downloadLabel = new JLabel();
		downloadLabel.setText("");
		downloadLabel.setToolTipText("Download track");
		downloadLabel.setHorizontalAlignment(SwingConstants.CENTER);
		
		// updateRenderer's title case never touches the icon, so the track icon set here stays on
		// every title cell.
		JLabel titleLabel = createLALabel();
		trackIcon = FenveTor.getSkinIcons().getIcon("track.small");
		titleLabel.setIcon(trackIcon);
		
		JXHyperlink albumLabel = new JXHyperlink();
		albumLabel.setBorder(new EmptyBorder(2, 4, 2, 4));
		albumLabel.setOpaque(true);
		albumLabel.setHorizontalAlignment(SwingConstants.LEFT);
		albumIcon = FenveTor.getSkinIcons().getIcon("release.small");
		albumLabel.setIcon(albumIcon);

		playIcon = FenveTor.getSkinIcons().getIcon("play");
		playHoverIcon = FenveTor.getSkinIcons().getIcon("play.hover");
		pauseIcon = FenveTor.getSkinIcons().getIcon("pause");
		pauseHoverIcon = FenveTor.getSkinIcons().getIcon("pause.hover");

		downloadIcon = FenveTor.getSkinIcons().getIcon("download");
		
		// Sharing one label among six types works because a renderer component is configured and
		// painted for one cell before the next call reconfigures it.
		setRenderer(TrackListTableModel.COL_COUNTER, caLabel);
		setRenderer(TrackListTableModel.COL_TITLE, titleLabel);
		setRenderer(TrackListTableModel.COL_ALBUM_TITLE, albumLabel);
		setRenderer(TrackListTableModel.COL_BITRATE, caLabel);
		setRenderer(TrackListTableModel.COL_DURATION_SEC, caLabel);
		setRenderer(TrackListTableModel.COL_PRICE, caLabel);
		setRenderer(TrackListTableModel.COL_FILESIZE_MB, caLabel);
		setRenderer(TrackListTableModel.COL_PREVIEW_URL, previewLabel);
		setRenderer(TrackListTableModel.COL_DOWNLOAD_URL, downloadLabel);
		setRenderer(TrackListTableModel.COL_ORDER_DATE, caLabel);
	}
	
	private JLabel createLabel() {
		JLabel lbl = new JLabel();
		lbl.setBorder(new EmptyBorder(2, 4, 2, 4));
		lbl.setOpaque(true);
		return lbl;
	}

	private JLabel createRALabel() {
		JLabel lbl = createLabel();
		lbl.setHorizontalAlignment(SwingConstants.RIGHT);
		return lbl;
	}

	private JLabel createLALabel() {
		JLabel lbl = createLabel();
		lbl.setHorizontalAlignment(SwingConstants.LEFT);
		return lbl;
	}

	private JLabel createCALabel() {
		JLabel lbl = createLabel();
		lbl.setHorizontalAlignment(SwingConstants.CENTER);
		return lbl;
	}

	private void setRenderer(int colType, Component comp) {
		renderers.put(colType, comp);
	}

	private Component getRenderer(int colType) {
		return renderers.get(colType);
	}

	/**
	 * Puts the cell value into the shared component by type. Most cases cast the value to String,
	 * so a non-String value in those columns throws ClassCastException. The counter case calls
	 * toString instead, because the model returns a number there, and a null counter value would
	 * throw NullPointerException.
	 */
	private void updateRenderer(final Component renderer, final int colType, final Object value) {
		JXHyperlink linkRenderer;
		JLabel lblRender;
		switch (colType) {
			// Preview and download cells show only an icon. Their text was set to empty when the
			// labels were built and is never changed, so the model's placeholder strings are not
			// drawn.
			case TrackListTableModel.COL_PREVIEW_URL: {
				lblRender = (JLabel)renderer;
				lblRender.setIcon(playIcon);
				lblRender.setToolTipText("Play low-quality sample");
				break;
			}
			case TrackListTableModel.COL_DOWNLOAD_URL: {
				lblRender = (JLabel)renderer;
				lblRender.setIcon(downloadIcon);
				lblRender.setToolTipText("Download track");
				break;
			}
			case TrackListTableModel.COL_TITLE: {
				lblRender = (JLabel)renderer;
				
				lblRender.setText((String) value);
				lblRender.setToolTipText((String) value);
				break;
			}
			// Hyperlink - album
			case TrackListTableModel.COL_ALBUM_TITLE: {
				// This case is reached only when the album column has no renderer of its own.
				// TrackListColumnFactory normally installs one, and JTable prefers a column's
				// renderer over the class default.
				linkRenderer = (JXHyperlink)renderer;
				linkRenderer.setText((String)value);
				linkRenderer.setToolTipText((String)value);
				break;
			}
			case TrackListTableModel.COL_ORDER_DATE: {
				lblRender = (JLabel)renderer;
				
				lblRender.setText((String) value);
				lblRender.setIcon(null);
				lblRender.setToolTipText((String) value);
				break;
			}
			case TrackListTableModel.COL_COUNTER: {
				lblRender = (JLabel)renderer;
				lblRender.setText(value.toString());
				lblRender.setToolTipText(null);
				break;
			}
			// Used for bitrate, duration, price and file size, which the model already formats as
			// strings. Clearing the icon keeps the shared label plain.
			default: {
				lblRender = (JLabel)renderer;
				
				lblRender.setText((String) value);
				lblRender.setIcon(null);
				lblRender.setToolTipText(null);
			}
		}
	}

	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		TrackListTableModel model = (TrackListTableModel)table.getModel();
		// The lookup goes through the model index, so dragging columns into another order does not
		// change which component renders them.
		int colType = model.getColType(table.convertColumnIndexToModel(column));
		Component renderer = getRenderer(colType);
		
		if (renderer == null) {
			return defaultRenderer;
		}

		// Update renderer
		updateRenderer(renderer, colType, value);
		// Colours are set on every call because components are shared. Without the else branch, a
		// selected cell's colours would carry over to the next unselected cell drawn with the same
		// label.
		if (isSelected) {
			renderer.setForeground(table.getSelectionForeground());
			renderer.setBackground(table.getSelectionBackground());
		} else {
			renderer.setForeground(table.getForeground());
			renderer.setBackground(table.getBackground());
		}

		return renderer;
	}
}
