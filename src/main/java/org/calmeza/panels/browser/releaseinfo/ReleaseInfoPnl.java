/*
 * Shows one release. It fetches the release's XML with one Download, parses the release element
 * into a ReleaseInfo on the event thread, fills the title, the artist and genre links and the
 * track list, and then fetches the cover with a second Download. contentPnl holds either the
 * message panel or the info scroll pane, and showingPanel records which one. Both downloads share
 * busyCounter through setBusy. A new request aborts a running download and relies on its listener
 * to restart it. setOwnerController must run before a link is clicked, because the links send
 * commands to the browser controller it looks up.
 */
package org.calmeza.panels.browser.releaseinfo;

import com.lorsavan.TextWrapLayout;
import com.fenvetor.gui.jfd.JFDPanel;
import com.fenvetor.panels.IPanelController;
import com.fenvetor.panels.PanelCommand;
import com.fenvetor.service.PathElement;
import com.fenvetor.service.RemoteService;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Ellipse2D;
import java.io.ByteArrayOutputStream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLException;
import net.n3.nanoxml.XMLUtils;
import net.selvovia.download.Download;
import net.selvovia.download.DownloadAdapter;
import net.selvovia.download.DownloadEvent;
import net.selvovia.download.DownloadListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXHyperlink;
import org.jdesktop.swingx.JXImagePanel;
import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.painter.BusyPainter;
import org.calmeza.common.DownloadTools;
import org.calmeza.config.RemoteConfigHelper;
import org.calmeza.models.ReleaseInfo;
import org.calmeza.panels.browser.BrowserPanel;
import org.calmeza.panels.browser.CoverUtils;
import org.calmeza.panels.browser.paths.EntityListPath;
import org.calmeza.panels.browser.paths.ReleaseListPath;
import org.calmeza.panels.browser.tracklist.TrackListPnl;
import org.calmeza.panels.browser.tracklist.TrackListTableModel;

/**
 * Contains all UI necessary to show, load and represent releases Information
 */
public class ReleaseInfoPnl extends JFDPanel {
  private static Log log = LogFactory.getLog( ReleaseInfoPnl.class );

  public static final String NO_INFO_STR = "No album selected";
  private static final String ERR_BAD_INFO_STR = "Failed to retrieve album info from server";

  private TextWrapLayout wrapLayout = new TextWrapLayout( 8, 4 );

  private JPanel fullInfoPnl = null;
  private JPanel infoPnl = null;
  private JLabel titleLbl = null;
  private JXLabel artistLbl = null;
  private JXHyperlink artistLnk = null;
  private JXLabel genreLbl = null;
  private JXHyperlink genreLnk = null;
  private JPanel tracksPnl = null;
  private JXImagePanel coverFrontImg = null;

  private ReleaseInfo releaseInfo = null;
  private JScrollPane infoScrl = null;

  private JButton downloadBtn = null;
  private JPanel imagesPnl;
  private JPanel contentPnl = null;
  private MessageInfoPnl messagePnl = null;
  /**
   * Holds the component currently inside contentPnl, either the message panel's root or infoScrl.
   * Both switching methods compare against it so they can skip re-adding that component.
   */
  private JComponent showingPanel = null;
  private ResizeHandler resizeHandler = new ResizeHandler();
  private LinkHandler artistLinkHandler = new LinkHandler( LinkHandler.TYP_ARTIST );
  private LinkHandler genreLinkHandler = new LinkHandler( LinkHandler.TYP_GENRE );

  private ImageIcon loadingImg = null;
  private ImageIcon noCoverImg = null;
  private ImageIcon coverImg = null;

  /**
   * Created eagerly, and its listener is attached in the constructor. infoDl, by contrast, is
   * created on the first load.
   */
  private Download imgDl = new Download();
  private ByteArrayOutputStream imageData = null;

  private JXBusyLabel busyLbl = null;

  private Download infoDl = null;
  private ByteArrayOutputStream infoData = null;
  private String infoUrl = "";
  /**
   * Set just before a running info download is aborted for a new URL. The listener's default
   * branch then sees it and starts the new download.
   */
  private boolean infoDownloadPending = false;
  private boolean imagePending = false;
  private String imageURL;
  /**
   * Set by showInfo and consumed, then cleared, by the next resize of infoPnl.
   */
  private boolean needScrollToTop = false;

  private boolean redirectToBrowser = false;
  private int ownerTabID = -1;

  private TrackListPnl trackListPnl = null;
  /**
   * Counts the busy periods that are still open across both downloads. It is changed only on the
   * event thread, through setBusy.
   */
  private int busyCounter = 0;

  private IPanelController parentCtrl = null;
  private IPanelController downloaderCtrl;
  private IPanelController browserCtrl;
  /**
   * Starts at -1, so the first ID passed to loadReleaseInfo(int) always loads.
   */
  private int currentReleaseID = -1;

  /**
   * Public constructor
   */
  public ReleaseInfoPnl() {
    initComponents();
    // The handler acts only on events whose source is infoPnl, so resizes of this panel itself
    // pass through it with no effect.
    getSelf().addComponentListener( resizeHandler );
    imgDl.addDownloadListener( new ImgDownloadListener() );
  }

  /**
   * This method initializes components according to *.jfd file
   */
  private void initComponents() {
    trackListPnl = new TrackListPnl( false );
    trackListPnl.setScrollEnabled( false );
    // The album title and order date columns are left out of the track table.
    int exclude[] = new int[] { TrackListTableModel.COL_ALBUM_TITLE, TrackListTableModel.COL_ORDER_DATE };
    trackListPnl.setExcludeColumns( exclude );

    infoScrl = getScrollPane( "infoScrl" );
    infoScrl.getVerticalScrollBar().setUnitIncrement( 16 );
    infoPnl = getPanel( "infoPnl" );
    fullInfoPnl = getPanel( "fullInfoPnl" );
    titleLbl = getLabel( "titleLbl" );
    imagesPnl = getPanel( "imagesPnl" );
    artistLbl = (JXLabel)getComponent( "artistLbl" );
    artistLnk = (JXHyperlink)getComponent( "artistLnk" );
    artistLnk.addActionListener( artistLinkHandler );
    genreLbl = (JXLabel)getComponent( "genreLbl" );
    genreLnk = (JXHyperlink)getComponent( "genreLnk" );
    genreLnk.addActionListener( genreLinkHandler );
    coverFrontImg = (JXImagePanel)getComponent( "coverFrontImg" );
    contentPnl = getPanel( "contentPnl" );
    messagePnl = new MessageInfoPnl();
    downloadBtn = getButton( "downloadBtn" );

    // Stays disabled until a release has parsed without error and has a positive ID.
    downloadBtn.setEnabled( false );

    // Set actions
    infoPnl.addComponentListener( resizeHandler );

    JPanel tracksPnl = getPanel( "tracksPnl" );
    tracksPnl.add( trackListPnl.getSelf() );

    // Disable preffered size to allow panels with automatic sizing
    fullInfoPnl.setPreferredSize( null );

    busyLbl = (JXBusyLabel)getComponent( "busyLbl" );
    BusyPainter painter = busyLbl.getBusyPainter();
    // The busy animation draws 3-pixel dots along a 10-by-10 circle offset to (2, 7), with a trail
    // of 5.
    painter.setPointShape( new Ellipse2D.Float( 0f, 0f, 3f, 3f ) );
    painter.setTrajectory( new Ellipse2D.Float( 2f, 7f, 10f, 10f ) );
    painter.setTrailLength( 5 );
    // With the counter at 0 this hides the label. parentCtrl is still null here, so nothing is
    // notified.
    this.setBusy( false );

    showMessagePanel( NO_INFO_STR );
  }

  public void setRedirectToBrowser( boolean b ) {
    redirectToBrowser = b;
  }

  public void setOwnerController( IPanelController panelCtrl ) {
    this.parentCtrl = panelCtrl;
    // Both controllers are looked up by fully qualified class name through the owner controller.
    downloaderCtrl = panelCtrl.getController( "com.fenvetor.panels.downloader.DownloaderPanel" );
    browserCtrl = panelCtrl.getController( "org.calmeza.panels.browser.BrowserPanel" );
  }

  private class ResizeHandler extends ComponentAdapter {
    public void componentResized( ComponentEvent evt ) {
      if ( evt.getSource() == infoPnl ) {
        // The scroll flag is used once and then cleared, so later resizes keep the user's scroll
        // position.
        revalidateInfoSize( needScrollToTop );
        needScrollToTop = false;
      }
    }
  }

  private void revalidateInfoSize( boolean scrollToTop ) {
    infoPnl.revalidate();

    if ( scrollToTop ) {
      // The viewport, the panel's visible rectangle and the scroll bar are each reset to the top.
      infoScrl.getViewport().setViewPosition( new Point( 0, 0 ) );
      fullInfoPnl.scrollRectToVisible( new Rectangle( 0, 0, 1, 1 ) );
      infoScrl.getVerticalScrollBar().setValue( 0 );
    }
  }

  /**
   * Updates the busy indicator and notifies the owner panel when the busy state changes
   *
   * @param busy true to start a busy period, false to end one
   */
  private void setBusy( final boolean busy ) {
    Runnable method = new Runnable() {
      public void run() {
        // The state is read before the counter changes, so the owner hears only the 0-to-positive
        // and positive-to-0 transitions. Example: two downloads connect (0→1 notifies true, 1→2 is
        // silent), then finish (2→1 is silent, 1→0 notifies false).
        boolean prevBusy = busyCounter > 0;

        // The decrement stops at zero, so an extra end call cannot push the counter negative.
        if ( busy )
          busyCounter++;
        else if( busyCounter > 0 )
          busyCounter--;

        boolean isBusy = busyCounter > 0;
        busyLbl.setBusy( isBusy );
        busyLbl.setVisible( isBusy );

        if ( prevBusy != isBusy && parentCtrl != null )
          parentCtrl.setBusy( isBusy );
      }
    };

    // Running on the event thread keeps the counter on a single thread. Calls from download
    // threads are queued and applied in order.
    if ( SwingUtilities.isEventDispatchThread() ) {
      method.run();
    }
    else {
      SwingUtilities.invokeLater( method );
    }
  }

  /**
   * Load release data for specified release ID
   *
   * @param releaseID
   */
  public void loadReleaseInfo( int releaseID ) {
    // Only the ID last passed to this method is compared. Loads through the other overload do not
    // update it, and an earlier load that failed still counts as a repeat.
    if ( this.currentReleaseID == releaseID )
      return;
    
    this.currentReleaseID = releaseID;
    ReleaseInfo info = new ReleaseInfo();
    String url = RemoteConfigHelper.getReleaseInfoUrl( releaseID );
    loadReleaseInfo( info, url );
  }

  /**
   * Load data from specified URL
   *
   * @param info
   * @param url
   */
  public void loadReleaseInfo( ReleaseInfo info, String url ) {
    // Skips the reload only while the pane shows the release with the passed ID; after a message
    // (no album selected, a failure) the same release loads again. A placeholder from
    // loadReleaseInfo( int ) has ID 0 until its data arrives, so it never counts as shown.
    if ( this.releaseInfo != null )
      if ( showingPanel == infoScrl && info.getReleaseID() > 0 && info.getReleaseID() == this.releaseInfo.getReleaseID() )
        return;

    if ( infoDl == null ) {
      infoDl = new Download();
      infoDl.addDownloadListener( new DataListener() );
    }

    this.infoUrl = url;

    // The pending flag is cleared before the abort, so the image listener's default branch shows
    // the no-cover image instead of restarting the old cover.
    this.imagePending = false;
    if ( this.imgDl.isActive() )
      imgDl.abort();

    if ( infoDl.isActive() ) {
      // This is set before the abort so that the listener's default branch, reached on any state
      // other than error, connecting, downloading or completed, ends the aborted download's busy
      // period and calls startInfoDownloading.
      infoDownloadPending = true;
      infoDl.abort();
      infoDl.join();
    }

    startInfoDownloading();
    // The COMPLETED handler fills whatever releaseInfo holds when its Runnable runs on the event
    // thread.
    this.releaseInfo = info;
  }

  private void startInfoDownloading() {
    infoDownloadPending = false;
    // Each download gets a fresh buffer, so bytes from an aborted or earlier download are never
    // parsed.
    infoData = new ByteArrayOutputStream();
    infoDl.setSourceURL( infoUrl );
    infoDl.setOutput( infoData );
    // The COMPLETED handler enables the button again for a valid release.
    downloadBtn.setEnabled( false );
    infoDl.start();
  }

  /**
   * Changes content panel to message panel
   *
   * @param message Message to show
   */
  public void showMessagePanel( String message ) {
    messagePnl.setMessage( message );
    // The text is always updated, but the component is swapped only when another one is showing.
    if ( showingPanel != messagePnl.getSelf() ) {
      contentPnl.removeAll();
      contentPnl.add( messagePnl.getSelf() );
      showingPanel = messagePnl.getSelf();
      // Laid out and painted at once; nothing else does so when a download fails.
      contentPnl.revalidate();
      contentPnl.repaint();
    }
  }

  private void onDownloadBtnClicked( ActionEvent evt ) {
    // releaseInfo is null until the first load, and in that case a click does nothing.
    ReleaseInfo source = releaseInfo;

    if ( source == null )
      return;

    DownloadTools.addReleaseDownload( RemoteService.getDownloadManager(), source );
  }

  private class DataListener extends DownloadAdapter {
    public void downloadStateChanged( DownloadEvent evt ) {
      Download dl = evt.getDownload();

      switch( dl.getState() ) {
      case Download.ERROR:
        // The cover reset is queued to the event thread because this runs on the download's
        // thread.
        setBusy( false );
        showNoCover( true );
        SwingUtilities.invokeLater( new Runnable() {
          public void run() {
            showMessagePanel( ERR_BAD_INFO_STR );
          }
        } );
        break;

      case Download.CONNECTING:
        // Each connect opens one busy period. It is closed by the error branch, by either
        // completed path, or by the default branch when a restart is pending.
        setBusy( true );
        break;

      case Download.DOWNLOADING:
        break;

      case Download.COMPLETED:
        try {
          IXMLElement infoElem;
          // ByteArrayOutputStream.toString() decodes the buffer with the platform's default
          // charset.
          IXMLElement elem = XMLUtils.parseXmlString( infoData.toString() );
          // If the document has no release child, this is null and the panel shows NO_INFO_STR
          // instead.
          infoElem = elem.getFirstChildNamed( "release" );

          SwingUtilities.invokeLater( new Runnable() {
            public void run() {
              if ( infoElem != null ) {
                releaseInfo.loadFromXMLExt( infoElem );
                showInfo( releaseInfo );
                // The parse result decides the button: a parse error or an ID of 0 or below keeps
                // it disabled.
                downloadBtn.setEnabled( !releaseInfo.isParseError() && releaseInfo.getReleaseID() > 0);
              } else
                showMessagePanel( NO_INFO_STR );

              setBusy( false );
            }
          } );
        }
        catch( XMLException e ) {
          e.printStackTrace();
          // Unreadable data ends the busy period too, and says the info could not be had.
          SwingUtilities.invokeLater( new Runnable() {
            public void run() {
              showMessagePanel( ERR_BAD_INFO_STR );
              setBusy( false );
            }
          } );
        }
        break;

      default:
        // Other states end the aborted download's period only when a new request is pending, and
        // then start that request.
        if ( infoDownloadPending == true ) {
          setBusy( false );
          startInfoDownloading();
        }
        break;
      }
    }
  }

  /**
   * Switches panel to info mode and shows common album and cover info
   *
   * @param info An initialized info object
   */
  private void showInfo( ReleaseInfo info ) {
    // A ReleaseInfo that failed to parse shows the error message instead of partial fields.
    if ( info.isParseError() ) {
      showMessagePanel( ERR_BAD_INFO_STR );
      return;
    }

    if ( showingPanel != infoScrl ) {
      contentPnl.removeAll();
      contentPnl.add( infoScrl );
      showingPanel = infoScrl;
    }

    releaseInfo = info;

    String title = info.getTitle();
    // A year of 0 or below leaves the title unchanged. Otherwise the year is appended in
    // parentheses.
    if ( info.getYear() > 0 )
      title += " (" + info.getYear() + ")";
    titleLbl.setText( title );

    // The ID goes into the action command, which LinkHandler parses back. Without a positive ID,
    // both the label and the link are hidden.
    if ( info.getArtistID() > 0 ) {
      artistLnk.setText( info.getArtist() );
      artistLnk.setActionCommand( Integer.toString( info.getArtistID() ) );

      artistLnk.setVisible( true );
      artistLbl.setVisible( true );
    }
    else {
      artistLbl.setVisible( false );
      artistLnk.setVisible( false );
    }

    if ( info.getGenreID() > 0 ) {
      genreLnk.setText( info.getGenre() );
      genreLnk.setActionCommand( Integer.toString( info.getGenreID() ) );

      genreLnk.setVisible( true );
      genreLbl.setVisible( true );
    }
    else {
      genreLbl.setVisible( false );
      genreLnk.setVisible( false );
    }

    trackListPnl.setDataSource( info.getTrackList() );
    trackListPnl.getSelf().revalidate();

    try {
      // Only URLs beginning with "http" are fetched, and anything else shows the no-cover image.
      // An exception here, such as one from a null cover URL, is printed and then ignored.
      if ( info.getCoverURL().indexOf( "http" ) == 0 )
        loadCoverImage( info.getCoverURL() );
      else
        showNoCover( false );
    }
    catch( Exception e ) {
      e.printStackTrace();
    }

    // If this revalidation resizes infoPnl, ResizeHandler scrolls to the top and clears the flag.
    // Otherwise the flag waits for the next resize.
    needScrollToTop = true;
    revalidateInfoSize( false );
  }

  /**
   * Shows default logo if cover images are missing
   *
   * @param invokeLater If true, will create and invoke Runnable, otherwise will identically call code
   *                    in current thread
   */
  private void showNoCover( boolean invokeLater ) {
    Runnable method = new Runnable() {
      public void run() {
        // The placeholder depends on releaseInfo's source, so releaseInfo must be set when this
        // runs.
        Image cover = CoverUtils.getNoCoverIcon( releaseInfo.getSource() );
        coverFrontImg.setImage( cover );
      }
    };

    // Download threads pass true so the Swing call runs on the event thread. Callers already on
    // that thread run it directly.
    if ( invokeLater )
      SwingUtilities.invokeLater( method );
    else
      method.run();
  }

  private void loadCoverImage( String url ) {
    if ( url.equals( "" ) ) {
      showNoCover( false );
      return;
    }

    imageURL = url;
    // When a cover is loading, it is aborted and joined, and the listener's default branch starts
    // the new URL from the pending flag. Only an idle downloader starts the new URL here.
    if ( imgDl.isActive() ) {
      imagePending = true;
      imgDl.abort();
      imgDl.join();
    }
    else
      startImageDownloading();
  }

  private void startImageDownloading() {
    // The loading icon stays until the completed or error branch replaces it.
    coverFrontImg.setImage( CoverUtils.getLoadingIcon() );
    imagePending = false;
    imgDl.setSourceURL( imageURL );
    // A new buffer per download keeps bytes of an aborted image from mixing in.
    imageData = new ByteArrayOutputStream();
    imgDl.setOutput( imageData );
    imgDl.start();
  }

  private class ImgDownloadListener implements DownloadListener {
    public void downloadProgressUpdated( DownloadEvent evt ) {
    }

    public void downloadStateChanged( DownloadEvent evt ) {
      Download dl = evt.getDownload();

      switch( dl.getState() ) {
      case Download.ERROR:
        // A failed cover shows the no-cover image and closes the busy period opened on connect.
        SwingUtilities.invokeLater( new Runnable() {
          public void run() {
            showNoCover( false );
            setBusy( false );
          }
        } );
        break;

      case Download.CONNECTING:
        setBusy( true );
        break;

      case Download.DOWNLOADING:
        break;

      case Download.COMPLETED:
        SwingUtilities.invokeLater( new Runnable() {
          public void run() {
            // The image is decoded from the buffered bytes on the event thread.
            coverImg = new ImageIcon( imageData.toByteArray() );
            coverFrontImg.setImage( coverImg.getImage() );
            setBusy( false );
          }
        } );
        break;

      default:
        // An abort made for a new URL restarts with imageURL. Any other leftover state falls back
        // to the no-cover image.
        if ( imagePending == true ) {
          setBusy( false );
          startImageDownloading();
        }
        else
          SwingUtilities.invokeLater( new Runnable() {
            public void run() {
              showNoCover( false );
              setBusy( false );
            }
          } );
        break;
      }
    }
  }

  /**
   * One instance serves each link type. The type decides which browse path a click builds.
   */
  private class LinkHandler implements ActionListener {
    public static final int TYP_ARTIST = 0;
    public static final int TYP_GENRE = 1;

    private int type = 0;

    public LinkHandler( int type) {
      super();
      this.type = type;
    }

    private void browseByID( int id, JXHyperlink link ) {
      // A zero ID does nothing.
      if ( id == 0 )
        return;

      PathElement path = null;
      switch( type ) {
      case TYP_ARTIST:
        path = new ReleaseListPath( ReleaseListPath.FILTER_ARTIST, id );
        // The link text becomes the path's base title, so ReleaseListPath shows "Artist: "
        // followed by the name.
        path.setTitle( link.getText() );
        break;

      case TYP_GENRE:
        // Genre links open the artist list filtered by genre, whose title is taken from GenreList.
        path = new EntityListPath( EntityListPath.LIST_ARTISTS, id );
        break;
      }

      if ( path != null ) {
        PanelCommand cmd = new PanelCommand( BrowserPanel.CMD_BROWSE );
        cmd.setParam( "path", path );

        // Throws if setOwnerController has not run, because browserCtrl is still null.
        browserCtrl.execute( cmd );
        // The browser panel is brought forward only when redirectToBrowser is set.
        if ( redirectToBrowser )
          browserCtrl.activate();
      }
    }

    public void actionPerformed( ActionEvent evt ) {
      JXHyperlink comp = (JXHyperlink)evt.getSource();

      try {
        // The action command holds the ID set by showInfo. A non-numeric command only prints a
        // stack trace.
        int id = Integer.parseInt( comp.getActionCommand() );
        browseByID( id, comp );
      }
      catch( NumberFormatException ex ) {
        ex.printStackTrace();
      }
    }
  }
}
