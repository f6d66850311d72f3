/*
 * Login window that collects an email and password, hands them to the shared login support object,
 * and shows an indeterminate progress bar while that object reports a login in progress. init must
 * be called before OK is clicked, because onOkClicked forwards to the stored LoginSupport. The OK
 * button stays disabled until both fields hold text, and this is re-checked on every edit. The
 * sign-up and password-reminder links are enabled only when the remote configuration supplies
 * their URLs, which is re-checked when that configuration is reported ready.
 */
package org.calmeza.dialogs;

import com.lorsavan.ResourceLoader;
import com.fenvetor.FenveTor;
import com.fenvetor.common.BuildNumber;
import com.fenvetor.config.AppInfo;
import com.fenvetor.gui.jfd.JFDForm;
import com.fenvetor.login.ILoginDialog;
import com.fenvetor.login.LoginSupport;
import com.fenvetor.service.RemoteService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXHyperlink;
import org.jdesktop.swingx.JXImagePanel;
import org.calmeza.config.RemoteConfigHelper;

public class LoginDialog extends JFDForm implements ILoginDialog {

	private static Log log = LogFactory.getLog(LoginDialog.class);

	private JTextField loginEd = null;
	private JPasswordField passwordEd = null;
	private JButton okBtn = null;
	private JButton cancelBtn = null;

	private JLabel loginLbl;
	private JLabel passwordLbl;
	private JCheckBox rememberChk;
	private JButton optionsBtn = null;
	private JXHyperlink signupLink = null;
	private JXHyperlink remindPassLink = null;
	private JProgressBar progressBar = null;

	private boolean loggingIn = false;
	private int loginReqID = -1;
	private ImageIcon img = null;

	private LoginSupport loginSupport = null;

	/**
	 * The splash image is loaded before initComponents, which places it in the logo panel. The
	 * progress bar is hidden last, after the handlers are attached; if the form shows it at first,
	 * hiding it also re-enables the fields and sets OK from their content.
	 */
	public LoginDialog() {
		try {
			img = ResourceLoader.loadResImageIcon("org/calmeza/res/images/splash.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		initComponents();
		initHandlers();
		setProgressVisible(false);
		getSelf().pack();
	}

	private void initComponents() {
		progressBar = getProgressBar("progressBar");
		passwordLbl = getLabel("passwordLbl");
		passwordEd = getPasswordField("passwordEd");
		remindPassLink = (JXHyperlink) getComponent("remindPassLink");
		// Both links start disabled until updateExtraLinks finds URLs for them.
		remindPassLink.setEnabled(false);
		signupLink = (JXHyperlink) getComponent("signupLink");
		signupLink.setEnabled(false);
		optionsBtn = getButton("optionsBtn");
		loginLbl = getLabel("loginLbl");
		loginEd = getTextField("loginEd");
		rememberChk = getCheckBox("rememberChk");
		okBtn = getButton("okBtn");
		cancelBtn = getButton("cancelBtn");

		JXImagePanel imgPnl = (JXImagePanel) getComponent("logoImg");
		imgPnl.setImage(img.getImage());

		// Enter in the window triggers OK, but only while OK is enabled.
		getSelf().getRootPane().setDefaultButton(okBtn);
	}

	private void initHandlers() {
		FieldChangeListener changeListener = new FieldChangeListener();
		ClickHandler handler = new ClickHandler();

		passwordEd.getDocument().addDocumentListener(changeListener);
		passwordEd.addFocusListener(handler);

		loginEd.addFocusListener(handler);
		loginEd.getDocument().addDocumentListener(changeListener);

		okBtn.addActionListener(handler);
		cancelBtn.addActionListener(handler);
	}

	private boolean isProgressVisible() {
		return progressBar.isVisible();
	}

	/**
	 * Acts only when visibility actually changes, so repeated calls with the same value do not
	 * toggle the fields again.
	 */
	private void setProgressVisible(boolean value) {
		if (value) {
			if (!isProgressVisible()) {
				// show progress
				setComponentsEnabled(false);
				progressBar.setIndeterminate(true);
				progressBar.setVisible(true);
				progressBar.requestFocus();
			}
		} else {
			if (isProgressVisible()) {
				// hide progress
				setComponentsEnabled(true);
				progressBar.setIndeterminate(false);
				progressBar.setVisible(false);
			}
		}
	}

	/**
	 * Disabling covers every input, OK included. updateExtraLinks runs either way, so the links
	 * follow the remote config rather than the value argument.
	 */
	private void setComponentsEnabled(boolean value) {
		okBtn.setEnabled(value);
		cancelBtn.setEnabled(value);
		passwordEd.setEnabled(value);
		loginEd.setEnabled(value);
		passwordLbl.setEnabled(value);
		loginLbl.setEnabled(value);
		rememberChk.setEnabled(value);
		optionsBtn.setEnabled(value);
		updateExtraLinks();
		// OK stays disabled until both fields are filled.
		if (value) {
			updateOkBtn();
		}
	}

	private void onOkClicked() {
		loginSupport.login(loginEd.getText(), passwordEd.getPassword(), rememberChk.isSelected());
	}

	/**
	 * Cancelling exits the whole application, not just this dialog.
	 */
	private void onCancelClicked() {
		System.exit(0);
	}

	protected void onConnectOptionsBtnClicked(ActionEvent evt) {
		FenveTor.showConnectionOptions();
	}

	private void updateOkBtn() {
		// The login is trimmed, so a name of only spaces counts as empty; the password is checked
		// only by length, so spaces count as text.
		if ((loginEd.getText().trim().equals("")) || (passwordEd.getPassword().length == 0))
			okBtn.setEnabled(false);
		else
			okBtn.setEnabled(true);
	}

	/**
	 * An empty string from the remote config disables the matching link; for example, an empty
	 * join_url leaves the sign-up link disabled.
	 */
	private void updateExtraLinks() {
		String signupStr = RemoteConfigHelper.getSignupLink();
		String remindStr = RemoteConfigHelper.getRemindPassLink();

		signupLink.setEnabled(!signupStr.equals(""));
		remindPassLink.setEnabled(!remindStr.equals(""));
	}

	/**
	 * The URL is read afresh from the remote config at click time.
	 */
	protected void remindPassLinkClicked(ActionEvent evt) {
		RemoteService.openURLInBrowser(RemoteConfigHelper.getRemindPassLink());
	}

	protected void signupLinkClicked(ActionEvent evt) {
		RemoteService.openURLInBrowser(RemoteConfigHelper.getSignupLink());
	}

	private void onLoginImgPropertyChange(PropertyChangeEvent evt) {
		log.info("propertyChanged: " + evt.getPropertyName() + " = " + evt.getNewValue());
	}

	/**
	 * Every insert, removal or attribute change in either field re-evaluates the OK button.
	 */
	private class FieldChangeListener implements DocumentListener {
		public void insertUpdate(DocumentEvent e) {
			updateOkBtn();
		}

		public void removeUpdate(DocumentEvent e) {
			updateOkBtn();
		}

		public void changedUpdate(DocumentEvent e) {
			updateOkBtn();
		}
	}

	private class ClickHandler implements ActionListener, FocusListener {

		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == okBtn)
				onOkClicked();
			else if (src == cancelBtn)
				onCancelClicked();
		}

		/**
		 * Selecting all text on focus lets typing replace a prefilled value.
		 */
		public void focusGained(FocusEvent e) {
			if (e.getSource() == passwordEd) {
				passwordEd.selectAll();
			} else if (e.getSource() == loginEd) {
				loginEd.selectAll();
			}
		}

		public void focusLost(FocusEvent e) {
		}
	}

	public void init(LoginSupport loginSupport) {
		this.loginSupport = loginSupport;
		AppInfo appInfo = loginSupport.getAppInfo();

		// The title is the app name followed by 2; for example, an app named Calmeza gives
		// "Calmeza 2".
		getSelf().setTitle(String.format("%s %d", appInfo.getAppName(), 2));
		getLabel("versionLbl").setText(String.format("version %s (build: %d)", appInfo.getAppVersion(), BuildNumber.getBuildNumber()));
	}

	/**
	 * Filling the fields fires their document listeners, so OK is updated to match the saved
	 * details.
	 */
	public void setLoginDetails(String userName, char[] password, boolean rememberPass) {
		loginEd.setText(userName);
		passwordEd.setText(new String(password));
		rememberChk.setSelected(rememberPass);
	}

	/**
	 * Called when the remote config is ready, so the links can be enabled from its URLs.
	 */
	public void remoteConfigInitialized() {
		updateExtraLinks();
	}

	/**
	 * The login support drives this: true disables the inputs and shows the bar, false restores
	 * them.
	 */
	public void setInProgress(boolean inProgress) {
		setProgressVisible(inProgress);
	}
	
	/**
	 * Maps the interface's visibility call onto show() and hide().
	 */
	public void setVisible(boolean visible) {
		
		if(visible) {
			show();
		} else {
			hide();
		}
	}
}
