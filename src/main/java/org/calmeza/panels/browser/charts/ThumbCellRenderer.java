/*
 * Draws each entry of a JList as a cover thumbnail with a caption, reusing one ThumbPnl for every
 * cell. Each call sets the caption and colours on that panel and returns it.
 */
package org.calmeza.panels.browser.charts;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.jdesktop.swingx.JXLabel;
import org.calmeza.models.ReleaseInfo;

public class ThumbCellRenderer implements ListCellRenderer
{
	// Components
	private JXLabel thumbLbl = null;
	private ThumbPnl thumbPnl = null;
	
	/**
	 * Default constructor.
	 */
	public ThumbCellRenderer()
	{
		// Multi-line label
		thumbLbl = new JXLabel("Hello dude multi line text");
		thumbLbl.setVerticalTextPosition(JXLabel.BOTTOM);
		thumbLbl.setHorizontalTextPosition(JXLabel.CENTER);
		Dimension dim = new Dimension(100, 200);	
		thumbLbl.setMaximumSize(dim);
		thumbLbl.setPreferredSize(null);
		
		// Thumb panel
		thumbPnl = new ThumbPnl();
	}
	
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		String text = null;
		ReleaseInfo info = null;
		
		// Setting the cell info
		if(value instanceof ReleaseInfo)
		{
			info = (ReleaseInfo)value;
			// Example: artist "A", title "B" and year 1999 give "A - B (1999)"; a year of zero or
			// less leaves "A - B".
			text = String.format("%s - %s", info.getArtist(), info.getTitle());
			if(info.getYear()>0)
			{
				text = String.format("%s (%d)", text, info.getYear());
			}
			
			Image img = info.getCoverThumb();
			if(img!=null)
			{
				thumbPnl.setImage(img);
			}
			else
			{
				thumbPnl.setImage(null);
			}
		}
		else
		{
			// Values that are not releases show their toString text and keep whatever image the
			// panel last held; a null value throws here.
			text = value.toString();
		}
		
		thumbPnl.setTitle(text);
		
		
		
		// Colours are taken from the list, so selected cells match its selection look.
		if(isSelected)
		{
			thumbPnl.setBackground(list.getSelectionBackground());
			thumbPnl.setForeground(list.getSelectionForeground());
		}
		else
		{
			thumbPnl.setBackground(list.getBackground());
			thumbPnl.setForeground(list.getForeground());
		}

			// The same panel serves every cell, so the list must paint it before asking for the
			// next one.
			return thumbPnl.getSelf();	
	}
}
