/*
 * About dialog whose components are looked up by name. It shows the app name, a version line with
 * an optional build number, and a homepage link that opens in the system browser. The constructor
 * wires the components and sizes the window. showDialog fills the version and link from the app
 * info each time it is shown, then blocks while the modal dialog is open.
 */
package org.calmeza.dialogs;

import com.lorsavan.SwingTools;
import com.fenvetor.FenveTor;
import com.fenvetor.common.BuildNumber;
import com.fenvetor.config.AppInfo;
import com.fenvetor.gui.dialogs.IDialog;
import com.fenvetor.gui.jfd.JFDDialog;
import com.fenvetor.service.RemoteService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.JXHyperlink;

public class AboutDlg extends JFDDialog implements IDialog {
	private ImageIcon bgImage;
	private JLabel appNameLbl;
	/**
	 * Field initializers run after super(), so the named components can already be looked up here.
	 */
	private JLabel appVersionLbl = getLabel("appVersionLbl");

	private JXHyperlink homepageLnk;

	public AboutDlg() {
		super();
		appNameLbl = getLabel("appNameLbl");
		JButton okBtn = getButton("okBtn");
		
		homepageLnk = (JXHyperlink) getComponent("homepageLnk");
		homepageLnk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				RemoteService.openURLInBrowser(homepageLnk.getText());
			}
		});
		
		setDefaultButton(okBtn);
		setCloseOnEscape(true);
		JPanel bgPnl = getPanel("bgPnl");
		// Clearing the stored preferred size lets pack() size the panel from its contents.
		bgPnl.setPreferredSize(null);
		getSelf().pack();
	}

	protected void onOkClicked() {
		closeDialog();
	}

	private void setAppVersion(String text) {
		// For example, version 2.1 with build 340 gives "Version: 2.1 (build 340)"; without a
		// build number the suffix is left off.
		String s = String.format("Version: %s", text);
		if (BuildNumber.hasBuildNumber())
			s += String.format(" (build %d)", BuildNumber.getBuildNumber());
		appVersionLbl.setText(s);
	}

	public void setAppName(String text) {
		appNameLbl.setText(text);
	}

	public int showDialog() {
		AppInfo appInfo = FenveTor.getCore().getAppInfo();
		setAppVersion(appInfo.getAppVersion());
		homepageLnk.setText(appInfo.get("app.website.url"));
		SwingTools.centerWindow(getSelf());
		getSelf().setModal(true);
		getSelf().setVisible(true);
		// Reached only after the modal dialog closes, and the result is always 0.
		return 0;
	}
}
