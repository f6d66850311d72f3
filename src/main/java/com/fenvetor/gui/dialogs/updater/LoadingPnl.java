package com.fenvetor.gui.dialogs.updater;

import com.fenvetor.gui.jfd.JFDPanel;

import javax.swing.JPanel;

import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXHyperlink;

/**
 * Panel showing a busy indicator while loading, or an error with a
 * "Retry" link.
 */
public class LoadingPnl extends JFDPanel{
	private JXBusyLabel busyLbl		= null;
	private JPanel errorPnl			= null;
	private JXHyperlink retryLnk	= null;

	public LoadingPnl(){
		initComponents();
	}

	private void initComponents(){
		// These casts require the named components to be of these types.
		busyLbl		= (JXBusyLabel)getComponent("busyLbl");
		errorPnl	= getPanel("errorPnl");
		retryLnk	= (JXHyperlink)getComponent("retryLnk");

		// Start in the loading state. The busy animation only changes through setBusy.
		showLoadingLabel();
	}

	/**
	 * 
	 * @param busy <code>true</code> to show busy indicator
	 */
	public void setBusy(boolean busy){
		busyLbl.setBusy(busy);
	}

	/**
	 * Shows only "Loading..." label.
	 * This method will show "Loading..." label and hide another
	 * information panel.<br>
	 * Note that this panel will not be shown by default. You must do
	 * it manually, if you need that loading panel.
	 */
	public void showLoadingLabel(){
		busyLbl.setVisible(true);
		errorPnl.setVisible(false);
	}

	/**
	 * Shows error panel that includes explanation of the error and
	 * "Retry" link.<br>
	 * Note that this panel will not be shown by default. You must do
	 * it manually, if you need that loading panel.
	 */
	public void showErrorLabel(){
		// The two views are exclusive. The busy flag is left unchanged here.
		busyLbl.setVisible(false);
		errorPnl.setVisible(true);
	}

	/**
	 * This method returns "Retry" hyperlink. You need that object
	 * to add listener.
	 *
	 * @return "Retry" link reference.
	 */
	public JXHyperlink getRetryLink(){
		// Always the same instance, so a listener added once stays in effect.
		return retryLnk;
	}
}
