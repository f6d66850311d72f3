package com.fenvetor.gui.dialogs.options;

import com.lorsavan.SwingTools;
import com.fenvetor.FenveTor;
import com.fenvetor.config.LocalConfig;
import com.fenvetor.gui.jfd.JFDDialog;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JTabbedPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The options dialog box.
 * It will put options pages into options dialog when manager will be set.
 *
 */
public class OptionsDlg extends JFDDialog{
	/**
	 * Logging object.
	 */
	private Log log = LogFactory.getLog(OptionsDlg.class);

	private JTabbedPane pagesPnl		= null;
	private JButton okBtn				= null;
	private JButton cancelBtn			= null;

	private boolean okPressed			= false;

	private OptionsManager optionsManager	= null;
	private boolean pagesInitialized		= false;

	public OptionsDlg(){
		initComponents();
	}

	private void initComponents(){
		pagesPnl			= getTabbedPane("pagesPnl");
		okBtn				= getButton("okBtn");
		cancelBtn			= getButton("cancelBtn");
		setDefaultButton(okBtn);
		setCloseOnEscape(true);
	}

	/**
	 * This method initializes pages and puts them into tab folder.
	 * Does nothing if pages are already initialized; leaves the tab
	 * folder empty if no {@link #optionsManager} is set.
	 */
	private void initPages(){
		if( pagesInitialized )
			return;
		// Clear old tabs first, so switching managers doesn't leave the previous manager's pages
		// behind.
		pagesPnl.removeAll();
		// With no manager the tab folder stays empty and pagesInitialized stays false.
		if( optionsManager == null )
			return;
		for( int i = 0; i < optionsManager.getSize(); i++ ){
			String title = optionsManager.getTitle(i);
			OptionsPagePanel panel = optionsManager.getPanelInstance(i);
			// Pages that could not be created are skipped, so tab positions can differ from page
			// IDs.
			if( panel != null )
				pagesPnl.add(title, panel.getSelf());
		}
		// Configuration is loaded only here, once per manager, and not on every execute.
		loadAllFromConfig(FenveTor.getCore().getLocalConfig());
		pagesInitialized = true;
	}

	/**
	 * This method initializes all options pages from configuration.
	 * @param cfg configuration to load the pages from.
	 */
	private void loadAllFromConfig(LocalConfig cfg){
		if( optionsManager == null )
			return;
		for( int i = 0; i < optionsManager.getSize(); i++ ){
			OptionsPagePanel panel = optionsManager.getPanelInstance(i);
			if( panel != null )
				panel.loadFromConfig(cfg);
		}
	}

	/**
	 * This method saves all options pages into configuration.
	 * @param cfg configuration to save the pages to.
	 */
	private void saveAllToConfig(LocalConfig cfg){
		if( optionsManager == null )
			return;
		for( int i = 0; i < optionsManager.getSize(); i++ ){
			OptionsPagePanel panel = optionsManager.getPanelInstance(i);
			if( panel != null )
				panel.saveToConfig(cfg);
		}
	}

	/**
	 * This method handles clicking of "OK" button.
	 */
	protected void onOkBtnClicked(ActionEvent evt){
		okPressed = true;
		// Pages are written to the configuration before the dialog closes. Cancel skips this step.
		saveAllToConfig(FenveTor.getCore().getLocalConfig());
		closeDialog();
	}

	/**
	 * This method handles clicking of "Cancel" button.
	 */
	protected void onCancelBtnClicked(ActionEvent evt){
		closeDialog();
	}

	/**
	 * This method shows the options dialog. 
	 * @return If <code>true</code>, user pressed OK button, otherwise - Cancel. 
	 */
	public boolean execute(){
		getSelf().pack();
		SwingTools.centerWindow(getSelf());
		// Cancel never clears the flag, so this reset is what makes a Cancel after an earlier OK
		// return false.
		okPressed = false;
		show();
		return okPressed;
	}

	/**
	 * Sets options manager to this dialog. After setting manager this dialog
	 * will fill itself with items provided by manager (option pages) by
	 * calling {@link #initPages()} method.
	 * 
	 * @param manager new options manager, that will be used by this dialog box.
	 */
	public void setOptionsManager(OptionsManager manager){
		// Setting the same manager again keeps the pages and their current field values, with no
		// reload.
		if( optionsManager == manager )
			return;
		optionsManager = manager;
		// Clear the flag so initPages rebuilds the tabs for the new manager.
		pagesInitialized = false;
		initPages();
	}
}
