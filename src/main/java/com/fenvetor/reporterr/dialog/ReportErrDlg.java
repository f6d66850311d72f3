/*
 * Shows a modal dialog that displays an error report in a scrolling text area under a caption and
 * a title, and lets the user copy the report to the system clipboard or close the dialog. The
 * constructor first binds the fields to components looked up by name and then attaches the button
 * handlers. Callers set the three texts through the setters and then call show.
 */
package com.fenvetor.reporterr.dialog;

import com.fenvetor.gui.jfd.JFDDialog;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ReportErrDlg extends JFDDialog
{
	private JTextArea reportText;
	private JButton closeBtn;
	private JButton copyBtn;
	private JLabel captionLbl;
	private JScrollPane reportScrl;
	private Copier copier = new Copier();
	
	public ReportErrDlg()
	{
		super();
		initComponents();
		initHandlers();
	}
	
	private void initComponents()
	{
		// Each component is fetched by its name through the inherited getters, and initHandlers
		// needs closeBtn and copyBtn to be set here before it runs.
		reportText = getTextArea("reportText");
		closeBtn = getButton("closeBtn");
		captionLbl = getLabel("captionLbl");
		reportScrl = getScrollPane("reportScrl");
		copyBtn = getButton("copyBtn");
	}

	private void initHandlers()
	{
		closeBtn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				closeDialog();
				
			}
		});		
		
		copyBtn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				// Copies the whole text of the report area, not just the part the user has
				// selected.
				StringSelection stringSelection = new StringSelection(reportText.getText());
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		        clipboard.setContents(stringSelection, copier);
				
			}
		});			
	}

	public void setReportText(String text)
	{
		reportText.setText(text);
	}
	
	public void setTitleText(String title)
	{
		getSelf().setTitle(title);
	}

	public void setCaptionText(String caption)
	{
		captionLbl.setText(caption);
	}	
	
	public void show()
	{
		// Puts the caret at the start so that a long report opens at its first line.
		reportText.setCaretPosition(0);
		getSelf().setModal(true);
		
		super.show();
	}
	
    private class Copier implements ClipboardOwner
    {
    	/**
    	 * Empty callback, because losing clipboard ownership to a later copy needs no action.
    	 */
    	public void lostOwnership(Clipboard clip, Transferable trans)
    	{
    	}
    }	
	
}
