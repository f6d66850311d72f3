package org.calmeza.panels.browser.charts;

import com.fenvetor.gui.jfd.JFDPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;

import org.jdesktop.swingx.JXImagePanel;
import org.jdesktop.swingx.JXLabel;

public class ThumbPnl extends JFDPanel
{
	private JXLabel titleLbl = null;
	private JXImagePanel thumbImg = null;
	
	/**
	 * Constructor.
	 */
	public ThumbPnl()
	{
		initComponents();
	}
	
	/**
	 * Getting components.
	 */
	private void initComponents()
	{
		titleLbl = (JXLabel)getComponent("titleLbl");
		// Wrapping lets a long "artist - title (year)" text span several lines inside the cell.
		titleLbl.setLineWrap(true);
		thumbImg = (JXImagePanel)getComponent("thumbImg");
	}
	
	/**
	 * Setting the cell title and adjusting size.
	 * @param title
	 */
	public void setTitle(String title)
	{
		// HTML lets the label centre each wrapped line, not just the text block.
		// Markup characters of the title are escaped so they show as text.
		titleLbl.setText("<html><center>"+title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")+"</center></html>");
		Dimension d = this.getSelf().getPreferredSize();
		this.getSelf().setPreferredSize(d);
		// Revalidates after each title change so the cell size follows the new text.
		this.getSelf().revalidate();
	}
	
	/**
	 * Setting the thumbnail image.
	 * @param image
	 */
	public void setImage(Image image)
	{
		thumbImg.setImage(image);
	}
	
	
	
	
	
	// Maximum size is ignored
	public void setMaximumSize(Dimension maxSize)
	{
	}
	
	/**
	 * Background goes to the whole panel, while foreground only colours the title text.
	 */
	public void setBackground(Color bgColor)
	{
		getSelf().setBackground(bgColor);
	}
	
	public void setForeground(Color fgColor)
	{
		titleLbl.setForeground(fgColor);
	}
	

}
