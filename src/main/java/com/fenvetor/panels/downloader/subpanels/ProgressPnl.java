/*
 * Thin wrapper around a single progress bar that exposes its caption text, value and indeterminate
 * mode. It also forwards a background colour to the component returned by getSelf().
 */
package com.fenvetor.panels.downloader.subpanels;

import com.fenvetor.gui.jfd.JFDPanel;

import java.awt.Color;

import javax.swing.JProgressBar;

public class ProgressPnl extends JFDPanel {
	private JProgressBar progressPB = null;
	
	public ProgressPnl(){
		initComponents();
	}
	
	private void initComponents() {
		progressPB = getProgressBar("progressPB");
	}
	
	/**
	 * Applies the colour to getSelf() instead of to this object.
	 */
	public void setBackground(Color c) {
		getSelf().setBackground(c);
	}

	public void setCaption(String s) {
		progressPB.setString(s);
	}
	
	public void setProgress(int value) {
		 progressPB.setValue(value);
	}

	public void setIndeterminate(boolean value) {
		progressPB.setIndeterminate(value);
	}
	
}
