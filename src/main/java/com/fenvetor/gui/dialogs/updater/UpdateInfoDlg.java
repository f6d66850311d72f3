/*
 * Shows an update notice and fetches an XML document from updateInfoURL whose upgrade_message
 * becomes the info text. Callers set the app name, versions and both URLs, then call execute.
 * execute hides Visit when no visit URL is set, starts the download and shows the dialog modally.
 * While loading, infoPnl holds a LoadingPnl; InfoListener passes download results to the event
 * thread through invokeLater, where they are replaced by either the error view with its Retry link
 * or the scroll pane holding the message. Retry restarts the same Download, and Cancel aborts it
 * before closing.
 */
package com.fenvetor.gui.dialogs.updater;

import com.lorsavan.StrUtils;
import com.fenvetor.gui.jfd.JFDDialog;
import com.fenvetor.service.RemoteService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLException;
import net.n3.nanoxml.XMLUtils;
import net.selvovia.download.Download;
import net.selvovia.download.DownloadAdapter;
import net.selvovia.download.DownloadEvent;
import net.selvovia.download.DownloadListener;

import org.jdesktop.swingx.JXHyperlink;

/**
 * Dialog informing about an available update.
 */
public class UpdateInfoDlg extends JFDDialog{
	private JButton cancelBtn		= null;
	private JButton visitBtn		= null;
	
	private JLabel captionLbl		= null;
	private JLabel newVersionLbl	= null;
	private JLabel curVersionLbl	= null;
	
	private JScrollPane infoScrl	= null;
	private JPanel infoPnl			= null;
	private LoadingPnl loadingPnl	= null;
	private JTextPane infoTxt		= null;
	private JLabel infoLbl			= null;

	private String captionStr		= "";
	private String visitURL			= "";
	private String updateInfoURL	= "";
	
	private Download infoDownload	= null;
	private DownloadListener infoListener = null;

	JXHyperlink retryLnk = null;

	public UpdateInfoDlg() {
		initComponents();
	}

	private void initComponents(){
		cancelBtn				= getButton("cancelBtn");
		visitBtn				= getButton("visitBtn");

		infoTxt					= getTextPane("infoTxt");
		
		captionLbl				= getLabel("captionLbl");
		// Keeps the label's original text with its %appName% placeholder, so setAppName can run
		// more than once; "%appName% update" with "Foo" becomes "Foo update".
		captionStr				= captionLbl.getText();
		newVersionLbl			= getLabel("newVersionLbl");
		curVersionLbl		 	= getLabel("curVersionLbl");
		infoScrl				= getScrollPane("infoScrl");
		infoPnl					= getPanel("infoPnl");
		infoLbl					= getLabel("infoLbl");

		// Created here rather than looked up; it enters infoPnl only through showLoadingPanel.
		loadingPnl = new LoadingPnl();
		retryLnk = loadingPnl.getRetryLink();
		retryLnk.addActionListener(new RetryLinkListener());

		setCloseOnEscape(true);
		setDefaultButton(visitBtn);
	}

	public void setAppName(String name) {
		String lbl = captionStr.replace("%appName%", name);
		captionLbl.setText(lbl);
	}

	public void setCurrentVersion(String version) {
		curVersionLbl.setText(version);
	}

	public void setNewVersion(String version) {
		newVersionLbl.setText(version);
	}

	public void setVisitURL(String url) {
		visitURL = url;
	}

	public void setInfoText(String text) {
		infoTxt.setText( text );
	}

	public boolean execute() {
		prepare();
		
		getSelf().setModal(true);
		// Must come before setVisible, which blocks for a modal dialog until it closes.
		loadUpdateInfo();
		getSelf().setVisible(true);
		return true;
	}
	
	private class InfoListener extends DownloadAdapter {
		public InfoListener() {
		}

		@Override
		public void downloadStateChanged(DownloadEvent evt) {
			final int state = evt.getState();
			switch(state){
			// download failed
			case Download.ERROR:
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						loadingPnl.showErrorLabel();
					}
				});
				break;
			// download finished, content is available
			case Download.COMPLETED:
				// The content is read on the listener's thread and only the resulting String
				// reaches the event thread; states other than ERROR and COMPLETED are ignored.
				final String info = StrUtils.loadFromStream(infoDownload.getContent());
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						showDownloadInfo(info);
					}
				});
			}
		}
	}

	private class RetryLinkListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			loadUpdateInfo();
		}
	}

	private void loadUpdateInfo(){
		// With no URL nothing is fetched and infoPnl keeps its initial contents.
		if( updateInfoURL.equals("") )
			return;
		// The Download and its listener are created once and reused by retries, so the listener is
		// registered only once.
		if( infoDownload == null ){
			infoDownload = new Download();
			if( infoListener == null )
				infoListener = new InfoListener();
			infoDownload.addDownloadListener(infoListener);
		}
		showLoadingPanel();
		infoDownload.setSourceURL(updateInfoURL);
		infoDownload.start();
	}

	private void showLoadingPanel(){
		loadingPnl.showLoadingLabel();
		loadingPnl.setBusy(true);
		infoPnl.removeAll();
		infoPnl.add(loadingPnl.getSelf());
		infoPnl.revalidate();
	}
	
	private void showInfoTextPanel(){
		loadingPnl.setBusy(false);
		infoPnl.removeAll();
		infoPnl.add(infoScrl);
		infoPnl.revalidate();
	}

	private void prepare() {
		visitBtn.setVisible( !visitURL.equals("") );
	}

	private void onVisitBtnClicked( ActionEvent evt ){
		RemoteService.openURLInBrowser( visitURL );
	}

	private void onCancelBtnClicked( ActionEvent evt ){
		// infoDownload is still null if no download was ever started.
		if( infoDownload != null )
			infoDownload.abort();
		loadingPnl.setBusy(false);
		closeDialog();
	}

	public void setUpdateInfoURL(String updateInfoURL) {
		this.updateInfoURL = updateInfoURL;
	}

	private void showDownloadInfo(String info){
		try{
			// A null root or an XMLException both show the error view so the user can retry; a
			// missing upgrade_message child yields empty text.
			IXMLElement infoElem = XMLUtils.parseXmlString(info);
			if( infoElem == null ){
				loadingPnl.showErrorLabel();
				return;
			}
			String infoMsg = infoElem.getChildContent("upgrade_message", "");
			infoTxt.setText(infoMsg);
			showInfoTextPanel();
		}catch( XMLException e ){
			loadingPnl.showErrorLabel();
		}
	}
}
