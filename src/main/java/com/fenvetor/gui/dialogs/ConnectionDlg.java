/*
 * Binds a proxy-settings form, whose widgets are looked up by name from the JFDDialog layout, to
 * typed getters and setters, and reports whether the user confirmed it. Callers fill the fields
 * through the setters before calling executeModal. executeModal refreshes which proxy fields are
 * enabled, shows the dialog modally and returns the flag that the OK and Cancel handlers set.
 * Clicking a radio button repeats the same enable step, so the proxy fields follow the selection.
 */
package com.fenvetor.gui.dialogs;

import com.lorsavan.SwingTools;
import com.fenvetor.gui.jfd.JFDDialog;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Connection settings dialog box.
 */
public class ConnectionDlg extends JFDDialog{
	private JButton okBtn			= null;
	private JRadioButton dontUseProxyRb	= null;
	private JRadioButton useProxyRb		= null;
	private JPanel proxyConfigPnl		= null;
	private JTextField proxyAddrEd		= null;
	private JTextField proxyPortEd		= null;
	private JTextField proxyUserEd		= null;
	private JPasswordField proxyPasswordEd	= null;
	/**
	 * Set only by the OK and Cancel handlers; executeModal does not reset it, so it keeps its last
	 * value between runs.
	 */
	private boolean okPressed		= false;

	public ConnectionDlg(){
		initComponents();
	}

	private void initComponents(){
		okBtn				= getButton("okBtn");
		dontUseProxyRb		= getRadioButton("dontUseProxyRb");
		useProxyRb			= getRadioButton("useProxyRb");
		proxyConfigPnl			= getPanel("proxyConfigPnl");
		proxyAddrEd			= getTextField("proxyAddrEd");
		proxyPortEd			= getTextField("proxyPortEd");
		proxyUserEd			= getTextField("proxyUserEd");
		proxyPasswordEd		= getPasswordField("proxyPasswordEd");
		// Enter triggers the OK handler.
		setDefaultButton(okBtn);
		setCloseOnEscape(true);
	}

	/**
	 * Shows this dialog modally.
	 * @return <code>true</code> if the user pressed OK.
	 */
	public boolean executeModal(){
		// Runs first so the enabled state matches a selection made through setProxyEnabled before
		// the dialog opened.
		updateProxyConfigPanel();
		getSelf().setModal(true);
		// For a modal dialog, setVisible blocks until closeDialog hides it; if the dialog is
		// already visible, the current flag is returned at once.
		if(!getSelf().isVisible())
			getSelf().setVisible(true);
		return okPressed;
	}

	/**
	 * Enables the proxy settings only while the proxy option is selected.
	 */
	private void updateProxyConfigPanel(){
		SwingTools.setAllEnabled(proxyConfigPnl, useProxyRb.isSelected());
	}

	protected void proxyRadioButtonClicked(){
		updateProxyConfigPanel();
	}

	public boolean isProxyEnabled(){
		return useProxyRb.isSelected();
	}

	/**
	 * @param value <code>true</code> to use the proxy,
	 *              <code>false</code> to connect directly.
	 */
	public void setProxyEnabled(boolean value){
		// Only changes the selection; the field panel is refreshed later by executeModal or a
		// click.
		if( value )
			useProxyRb.setSelected(true);
		else
			dontUseProxyRb.setSelected(true);
	}

	public int getProxyPort(){
		String portStr = proxyPortEd.getText();
		// Integer.valueOf throws NumberFormatException for empty, padded or non-numeric text:
		// "8080" gives 8080, but "" or " 8080" throws.
		return Integer.valueOf(portStr);
	}

	public void setProxyPort(int value){
		proxyPortEd.setText(Integer.toString(value));
	}

	public String getProxyUser(){
		return proxyUserEd.getText();
	}

	public void setProxyUser(String value){
		proxyUserEd.setText(value);
	}

	public String getProxyPassword(){
		return String.valueOf(proxyPasswordEd.getPassword());
	}

	public void setProxyPassword(String value){
		proxyPasswordEd.setText(value);
	}

	public String getProxyAddr(){
		return proxyAddrEd.getText();
	}

	public void setProxyAddr(String value){
		proxyAddrEd.setText(value);
	}

	protected void onOkBtnClicked(){
		okPressed = true;
		closeDialog();
	}

	protected void onCancelBtnClicked(){
		okPressed = false;
		closeDialog();
	}
}
