/*
 * Edits the download directory as one options page. loadFromConfig copies the configured path into
 * the text field, and the browse handler can replace it with a directory picked in a file chooser.
 * saveToConfig writes the field text back as it stands. Since the field is the only state, edits
 * reach the configuration only through saveToConfig.
 */
package com.fenvetor.gui.dialogs.options.pages;

import com.fenvetor.config.LocalConfig;
import com.fenvetor.gui.dialogs.options.OptionsPagePanel;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

/**
 * The general settings page for the options dialog.
 *
 */
public class GeneralPage extends OptionsPagePanel{
	private JTextField downloadPathEd	= null;
	private JButton browsePathBtn		= null;

	public GeneralPage(){
		initComponents();
	}

	private void initComponents(){
		downloadPathEd		= getTextField("downloadPathEd");
		browsePathBtn		= getButton("browsePathBtn");
	}

	/**
	 * Lets the user pick the download directory.
	 */
	protected void onBrowsePathBtnClicked(ActionEvent evt){
		JFileChooser dlg = new JFileChooser();
		dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// The field is left unchanged when the chooser is cancelled or returns no file.
		if( dlg.showOpenDialog(getSelf()) != JFileChooser.APPROVE_OPTION || dlg.getSelectedFile() == null )
			return;
		downloadPathEd.setText(dlg.getSelectedFile().getAbsolutePath());
	}

	@Override
	protected void loadFromConfig(LocalConfig cfg){
		downloadPathEd.setText(cfg.getDownloadPath());
	}

	@Override
	protected void saveToConfig(LocalConfig cfg){
		cfg.setDownloadPath(downloadPathEd.getText());
	}

}
