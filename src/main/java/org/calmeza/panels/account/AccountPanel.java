/*
 * Shows the logged-in account's email and balance above a paged list of history tracks, and
 * refreshes both from the server. init loads the panel icons and the account data held from login,
 * and subscribes to later logins. requestAccInfo and requestHistory each start a download that
 * carries the login cookies. Their listener classes parse the XML reply and hand label, table and
 * pager updates to the Swing event thread through invokeLater. Both downloads share the
 * controller's busy flag. init must run before any request, because setBusy dereferences the
 * controller it stores.
 */
package org.calmeza.panels.account;

import com.lorsavan.IconMap;
import com.lorsavan.SwingTools;
import com.fenvetor.common.ErrorInfo;
import com.fenvetor.gui.common.pager.PagerTBar;
import com.fenvetor.gui.jfd.JFDPanel;
import com.fenvetor.panels.IContentPanel;
import com.fenvetor.panels.IPanelController;
import com.fenvetor.panels.PanelCommand;
import com.fenvetor.service.RemoteService;
import com.fenvetor.service.RemoteServiceAdapter;
import com.fenvetor.service.events.RemoteServiceEvent;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLException;
import net.n3.nanoxml.XMLUtils;
import net.selvovia.download.Download;
import net.selvovia.download.DownloadEvent;
import net.selvovia.download.DownloadListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXLabel;
import org.calmeza.common.GUITools;
import org.calmeza.config.RemoteConfigHelper;
import org.calmeza.models.AccountInfo;
import org.calmeza.models.ReleaseInfo;
import org.calmeza.panels.browser.tracklist.TrackListPnl;

public class AccountPanel extends JFDPanel implements IContentPanel {
  private Log               log             = LogFactory.getLog(AccountPanel.class);

  /**
   * Rows asked for per history page. Every history request here passes it, whether it comes from
   * the pager, the refresh button, the first show or a new login.
   */
  private static final int  HISTORY_PAGE_LIMIT = 50;

  private IPanelController  accountCtrl     = null;

  private Icon              panelIcon       = null;
  private IconMap           skinIcons       = new IconMap();

  /**
   * Each kind of request is tracked in its own field, so a new request aborts only a still-active
   * download of the same kind and leaves the other running.
   */
  private Download          accDataDownload = null;
  private Download          historyDownload = null;

  private JXLabel           loginEmailLbl;
  private JXLabel           balanceLbl;
  private JButton           refreshAccInfoBtn;

  private HistoryHandler    historyHandler  = new HistoryHandler();
  private AccountHandler    accountHandler  = new AccountHandler();

  private ReleaseInfo       releaseInfo     = new ReleaseInfo();

  private PagerTBar         pager           = new PagerTBar();
  private TrackListPnl      trackListPnl    = null;

  private JLabel            statusLbl;

  /**
   * Reused for every history reply and reloaded from that reply's error element, which
   * updateHistoryFromXML checks after loading the release.
   */
  private ErrorInfo         error           = new ErrorInfo();

  private boolean           historyChanged  = true;

  public AccountPanel() {
    trackListPnl = new TrackListPnl(true);

    loginEmailLbl = (JXLabel) getComponent("loginEmailLbl");
    balanceLbl = (JXLabel) getComponent("balanceLbl");
    refreshAccInfoBtn = getButton("refreshAccInfoBtn");

    JPanel historyPnl = getPanel("historyPnl");
    pager.getSelf().setBorderPainted(false);
    pager.getSelf().setFloatable(false);
    historyPnl.add(pager.getSelf(), BorderLayout.NORTH);
    historyPnl.add(trackListPnl.getSelf(), BorderLayout.CENTER);

    statusLbl = getLabel("statusLbl");

    // Any pager action refetches the page the pager now reports, with the fixed page limit.
    pager.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        requestHistory(pager.getCurrentPage(), HISTORY_PAGE_LIMIT);
      }
    });
  }

  private void onRefillBalanceLnkClicked(ActionEvent evt) {
    RemoteService.openURLInBrowser(RemoteConfigHelper.getRefillBalanceURL());
  }

  /**
   * Both downloads start together. Either one finishing clears the shared busy flag.
   */
  private void onRefreshAccInfoBtnClicked(ActionEvent evt) {
    requestAccInfo();
    requestHistory(pager.getCurrentPage(), HISTORY_PAGE_LIMIT);
  }

  private void requestHistory(int page, int pageLimit) {
    // Only an active download is aborted. A finished one is simply dropped and replaced.
    if (historyDownload != null && historyDownload.isActive()) {
      historyDownload.abort();
    }
    historyDownload = new Download();
    historyDownload.setSourceURL(RemoteConfigHelper.getHistoryURL(page, pageLimit));
    historyDownload.setCookies(RemoteService.getLoginCookies());
    historyDownload.addDownloadListener(historyHandler);
    historyDownload.start();
    // LOADING is set at request start; ERROR marks every failure path (parse error, download error,
    // server error) and READY success.
    GUITools.setPagerTitleStatus(GUITools.PAGER_TITLE_LOADING, statusLbl, releaseInfo.getTrackList());
    setBusy(true);
  }

  private void updateAccInfo() {
    AccountInfo accInfo = AccountInfo.getInstance();
    if (accInfo.isAuthorized()) {
      loginEmailLbl.setText(accInfo.getLoginEmail());
      // For example, a balance of 7.5 shows as "7.50". The decimal separator follows the default
      // locale used by String.format.
      balanceLbl.setText(String.format("%.2f", accInfo.getAccountBalance()));
    }
    else {
      loginEmailLbl.setText("?");
      balanceLbl.setText("?");
    }
  }

  /**
   * The controller is updated directly, but the button state is read back from
   * accountCtrl.isBusy() rather than from the argument, so the button follows the controller's
   * flag.
   */
  private void setBusy(boolean busy) {
    accountCtrl.setBusy(busy);
    SwingTools.invokeOptimal(new Runnable() {
      public void run() {
        refreshAccInfoBtn.setEnabled(!accountCtrl.isBusy());
      }
    });
  }

  private void requestAccInfo() {
    if (accDataDownload != null && accDataDownload.isActive()) {
      accDataDownload.abort();
    }
    // Clearing first means AccountInfo holds no data from before this request while the download
    // runs.
    AccountInfo.getInstance().clear();
    accDataDownload = new Download();
    accDataDownload.setSourceURL(RemoteConfigHelper.getAccountInfoURL());
    accDataDownload.setCookies(RemoteService.getLoginCookies());
    accDataDownload.addDownloadListener(accountHandler);
    accDataDownload.start();
    setBusy(true);
  }

  /**
   * Only SHOWED and ACTIVATED are handled. Every other event code is ignored.
   */
  public void onEvent(int eventCode) {
    switch (eventCode) {
    case EVENT_PANEL_SHOWED:
    case EVENT_PANEL_ACTIVATED: {
      // historyChanged starts true and nothing in this class sets it back, so only the first event
      // SHOWED or ACTIVATED fetches history; later refetches come from the pager, the refresh button or a new login.
      if (historyChanged) {
        requestHistory(pager.getCurrentPage(), HISTORY_PAGE_LIMIT);
        historyChanged = false;
      }
      break;
    }
    }
  }

  public void init(IPanelController panelControl) {
    this.accountCtrl = panelControl;
    Properties props = this.accountCtrl.getProperties();
    // A missing or empty icons.filename property falls back to the bundled account icon resource.
    String iconsFile = props.getProperty("icons.filename", null);
    if (iconsFile == null || iconsFile.equals(""))
      iconsFile = "org/calmeza/res/icons/account/icons.properties";
    try {
      /* Загрузка иконок панели */
      skinIcons.loadIconsFileRes(iconsFile);
      panelIcon = skinIcons.getIcon("panel.icon");
      updateSkinIcons();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    /* Загрузка информации об аккаунте */
    AccountInfo.getInstance().loadFromXML(RemoteService.getService().getLoginXMLElem());
    updateAccInfo();
    // The panel is kept across logins, so each later login's reply replaces the account and history.
    RemoteService.addRemoteServiceListener(new RemoteServiceAdapter() {
      @Override
      public void onAfterLogin(RemoteServiceEvent evt) {
        // Events from a login that did not leave the service logged in change nothing.
        if (!RemoteService.isLoggedIn()) return;
        AccountInfo.getInstance().loadFromXML(RemoteService.getService().getLoginXMLElem());
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            updateAccInfo();
            // After a login, history restarts at page 1 rather than at the pager's current page.
            requestHistory(1, HISTORY_PAGE_LIMIT);
          }});
      }
    });
  }

  private void updateSkinIcons() {

  }

  public String getMenuTitle() {
    return "My Account";
  }

  public Icon getMenuIcon() {
    return panelIcon;
  }

  public JPanel getComponent() {
    return getSelf();
  }

  /**
   * Always returns false. execute below likewise returns false for every command.
   */
  public boolean beforeClose() {
    return false;
  }

  public boolean execute(PanelCommand cmd) {
    return false;
  }

  /**
   * The download handlers use this so that status updates run on the Swing event thread through
   * invokeLater.
   */
  private void swingSetTitleStatus(final int status) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        GUITools.setPagerTitleStatus(status, statusLbl, releaseInfo.getTrackList());
      }
    });
  }

  private class HistoryHandler implements DownloadListener {
    @Override
    public void downloadStateChanged(DownloadEvent evt) {
      switch (evt.getState()) {
      case Download.COMPLETED:
        // Busy is cleared before parsing, so it is released whether or not the reply parses.
        setBusy(false);
        /* Получение ответа */
        String content = evt.getDownload().getContentString();
        try {
          // Kept final so the Runnable below can pass the parsed root to updateHistoryFromXML.
          final IXMLElement elem = XMLUtils.parseXmlString(content);
          // A null parse result returns quietly, leaving the status at LOADING and the table unchanged.
          if (elem == null) return;
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() { updateHistoryFromXML(elem); }});
        }
        catch (XMLException e) {
          // Malformed XML sets the error status and leaves the table and pager as they were.
          swingSetTitleStatus(GUITools.PAGER_TITLE_ERROR);
          e.printStackTrace();
        }
        break;
      case Download.ERROR:
        /* Ошибка загрузки */
        setBusy(false);
        swingSetTitleStatus(GUITools.PAGER_TITLE_ERROR);
        break;
      // A stopped download only releases busy and leaves the status label as it is.
      case Download.STOPPED:
        /* Отмена загрузки */
        setBusy(false);
        break;
      }
    }

    @Override
    public void downloadProgressUpdated(DownloadEvent evt) {

    }
  }

  /**
   * Runs on the event thread. For example, a reply holding a release with 3 pages at page 2 plus a
   * non-OK error element still fills the table and sets the pager to page 2 of 3, but the status
   * shows ERROR.
   */
  private void updateHistoryFromXML(IXMLElement elem) {
    // The error element is read before the release check. Without a release element the table and
    // pager keep their previous state and the status shows the failure.
    error.loadFromXML(elem.getFirstChildNamed("error"));
    IXMLElement releaseElem = elem.getFirstChildNamed("release");
    if (releaseElem == null) {
      GUITools.setPagerTitleStatus(GUITools.PAGER_TITLE_ERROR, statusLbl, releaseInfo.getTrackList());
      return;
    }

    releaseInfo.loadFromXMLExt(releaseElem);
    // The table and the pager both read the same track list, so they stay in step with the latest
    // reply.
    trackListPnl.setDataSource(releaseInfo.getTrackList());
    pager.init(releaseInfo.getTrackList().getPagesCount(), releaseInfo.getTrackList().getPageNum());

    if (!error.isOk()) {
      GUITools.setPagerTitleStatus(GUITools.PAGER_TITLE_ERROR, statusLbl, releaseInfo.getTrackList());
    } else {
      GUITools.setPagerTitleStatus(GUITools.PAGER_TITLE_READY, statusLbl, releaseInfo.getTrackList());
    }
  }

  /**
   * Handles the account-info download. Unlike history, the whole parsed root is passed to
   * AccountInfo, not a child element.
   */
  private class AccountHandler implements DownloadListener {
    @Override
    public void downloadStateChanged(DownloadEvent evt) {
      switch (evt.getState()) {
      case Download.COMPLETED:
        setBusy(false);

        /* Получение ответа */
        String content = evt.getDownload().getContentString();
        try {
          IXMLElement elem = XMLUtils.parseXmlString(content);
          // A successful parse replaces the cleared AccountInfo with the reply's data before the
          // labels are redrawn.
          AccountInfo.getInstance().loadFromXML(elem);

          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() { updateAccInfo(); }});
        }
        catch (XMLException e) {
          e.printStackTrace();
          // The account was cleared before the request, so the labels must not keep its old values.
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() { updateAccInfo(); }});
        }
        // falls through to the common busy reset
      case Download.ERROR:
        /* Ошибка загрузки */
      case Download.STOPPED:
        /* Отмена загрузки */
        setBusy(false);
        break;
      }
    }

    @Override
    public void downloadProgressUpdated(DownloadEvent evt) {

    }
  }
}
