/*
 * A track download done in two phases. First, a separate init request fetches track-info XML from
 * RemoteConfigHelper.getDownloadURL(trackID), and its listener InitDownloadHandler moves initState
 * from NONE to STARTED and then to FINISHED or ERROR. When the release XML parses, the first
 * track's download URL is set on the base class's download object and the base content download
 * starts. start, enqueue, getState, getErrorCode and getErrorText all branch on initState, so the
 * manager sees one combined download. Both requests carry a RemoteService session cookie whose
 * domain is set to the request host.
 */
package org.calmeza.common;

import com.fenvetor.service.RemoteService;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLUtils;
import net.selvovia.download.Download;
import net.selvovia.download.DownloadEvent;
import net.selvovia.download.DownloadListener;
import net.selvovia.manager.model.DownloadInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.calmeza.config.RemoteConfigHelper;
import org.calmeza.models.AccountInfo;
import org.calmeza.models.ReleaseInfo;
import org.calmeza.models.TrackInfo;
import org.calmeza.panels.browser.options.FilenameGenerator;

public class SkyDownloadInfo extends DownloadInfo
{
    private Log log = LogFactory.getLog(SkyDownloadInfo.class);
    
    private           static final String ENTITY_XML_IDENTIFIER = "track_download";
    private           static final int    INIT_ERROR       = -1;
    private           static final int    INIT_NONE        = 0;
    private           static final int    INIT_STARTED     = 1;
    private           static final int    INIT_FINISHED    = 2;

    // variables
    private int      trackID;
    /**
     * Written by the init request's listener and read by the public methods; volatile so those
     * reads see the latest value across threads.
     */
    private volatile int      initState          = INIT_NONE;
    /**
     * Created once in the constructor and reused for every init attempt.
     */
    private Download initDownload       = null;
    /**
     * Init-phase error text and code; an empty text makes getErrorText fall back to the base
     * class.
     */
    private String   errorText          = "";
    private String   errorCode          = "";
    /**
     * Filled by parseTrackInfo; the first track in its list is the one that gets downloaded.
     */
    private ReleaseInfo releaseInfo        = new ReleaseInfo();
    /**
     * Set by enqueue before init has finished, and reported as STATE_QUEUED while initState is
     * INIT_NONE.
     */
    private boolean  queued             = false;
    private TrackInfo trackInfo = null;

    /**
     * Track ID stays 0 until loadFromXML sets it.
     */
    public SkyDownloadInfo()
    {
        this(null, null, "");
    }
    
    /**
     * A null info leaves trackID at 0, so startInit fails with code "4". A null output leaves the
     * output file name unset.
     */
    public SkyDownloadInfo(TrackInfo info, File output, String title)
    {
        super("", output, title);
        
        trackInfo = info;
        if (info != null)
        {
            trackID = info.getID();
        }
        
        initDownload = new Download();
        initDownload.addDownloadListener(new InitDownloadHandler());
        
        if (output != null)
        {
            setOutputFileName(output.getAbsolutePath());
        }
    }
    
    public int getTrackID()
    {
        return trackID;
    }
    
    public String getXmlElementName()
    {
        return ENTITY_XML_IDENTIFIER;
    }
    
    /**
     * INIT_NONE and INIT_ERROR start the info request, and INIT_STARTED does nothing while it
     * runs. INIT_FINISHED starts the content download with a fresh session cookie.
     */
    public void start()
    {
        switch (initState)
        {
        case INIT_NONE:
        case INIT_ERROR:
            startInit();
            break;
            
        case INIT_FINISHED:
            TrackInfo info = getTrackDownloadInfo();
            if (info == null)
            {
                setInitError();
                break;
            }
            
            initSessionCookies(getDownloadObject());
            super.start();
            break;
        }        
    }
        
    /**
     * Aborts both the info request and the content download, and drops any pending queue mark.
     */
    public void stop()
    {
        queued = false;
        initDownload.abort();
        super.stop();
    }
    
    /**
     * Before init finishes, the error code comes from the info request.
     */
    public int getErrorCode()
    {
        if (initState == INIT_FINISHED)
        {
            return super.getErrorCode();
        }
        
        return initDownload.getErrorCode();
    }
    
    /**
     * Before init finishes, this only marks the download as queued and resets initState to
     * INIT_NONE; no request is started, and repeated calls while queued do nothing.
     */
    public void enqueue()
    {
        if (initState == INIT_FINISHED)
        {
            super.enqueue();
        }
        else
        {
            if (queued) return;
            
            queued = true;
            initState = INIT_NONE;
            
            notifyDownloadChanged();
        }
    }
    
    private void clearErrors()
    {
        errorText = "";
        errorCode = "";
    }
    
    /**
     * The guard keeps a running or finished init from being restarted.
     */
    private void startInit()
    {
        if (initState != INIT_NONE && initState != INIT_ERROR)
        {
            return;
        }
        
        clearErrors();
        
        // Example: trackID 0 records code "4" with "Unknown track ID: 0", then switches to
        // INIT_ERROR.
        if (trackID <= 0)
        {
            setInitError("4", "Unknown track ID: " + trackID);
            setInitError();
            return;
        }

        String trackInfoURL = RemoteConfigHelper.getDownloadURL(trackID);
        
        initDownload.setSourceURL(trackInfoURL);
        // The cookie domain is taken from the source URL, so the URL has to be set on the line
        // before.
        initSessionCookies(initDownload);
        initDownload.start();
    }
    
    /**
     * An unqueued INIT_NONE whose content state is neither STATE_COMPLETED nor STATE_QUEUED falls
     * through to INIT_STARTED and reports the info request's state.
     */
    public int getState()
    {
        switch (initState)
        {
        case INIT_ERROR:
            return STATE_ERROR;
            
        case INIT_NONE:
            if (queued)
            {
                return STATE_QUEUED;
            }
            else
            {
                // keep finished or queued states of the content download
                int realState = super.getState();
                if (realState == STATE_COMPLETED || realState == STATE_QUEUED)
                {
                    return realState;
                }
            }
            
        case INIT_STARTED:
            // while initializing, report the state of the track info request
            int initDlState = initDownload.getState();
            if (initDlState == Download.DOWNLOADING)
            {
                return STATE_CONNECTING;
            }
            
            return convertState(initDlState);
            
        case INIT_FINISHED:
            return super.getState();
        }
        
        // Reached only if initState holds a value outside the four INIT constants.
        return STATE_CONNECTING;
    }
        
    public String getErrorText()
    {
        if (!errorText.isEmpty())
        {
            return errorText;
        }
        
        return super.getErrorText();
    }
    
    private String getDownloadFile(TrackInfo trackInfo)
    {
        FilenameGenerator gen = FilenameGenerator.getDefault();
        return gen.generateFullPath(trackInfo);
    }

    /**
     * Local codes "1" to "3" cover a parse failure, a version other than 1, and any exception. A
     * server-side error element supplies its own code attribute and content text. On success, the
     * result is whatever loading the release element returns.
     */
    private boolean parseTrackInfo(String data)
    {
        try
        {
            IXMLElement root = XMLUtils.parseXmlString(data);
            if (root == null)
            {
                setInitError("1", "Failed to parse data");
                return false;
            }
    
            int version = root.getIntAttr("version", 0);
            if (version != 1)
            {
                setInitError("2", "Wrong track data version");
                return false;
            }
    
            IXMLElement errElem = root.getFirstChildNamed("error");
            if (errElem != null)
            {
                setInitError(errElem.getAttr("code", ""), root.getChildContent("error", ""));
                return false;
            }
            
            IXMLElement releaseElem = root.getFirstChildNamed("release");
            return releaseInfo.loadFromXMLExt(releaseElem);
        }
        catch (Exception e)
        {
            setInitError("3", "Failed to retrieve track info");
            return false;
        }
    }
    
    /**
     * Only records the code and text; callers still need the no-argument setInitError to switch
     * initState and notify listeners.
     */
    private void setInitError(String errorCode, String errorText)
    {
        this.errorCode = errorCode;
        this.errorText = errorText;
        this.state     = -1;
    }
    
    /**
     * Assumes parseTrackInfo has already filled the track list.
     */
    private TrackInfo getTrackDownloadInfo()
    {
        return releaseInfo.getTrackList().getItem(0);
    }
    
    /**
     * Attaches a single session cookie scoped to the request host. A malformed source URL is
     * printed, and no cookies are set.
     */
    private void initSessionCookies(Download dl)
    {
        List<Cookie> cooks = new ArrayList<Cookie>();
        
        try
        {
            URL dlUrl = new URL(dl.getSourceURL());
            
            BasicClientCookie cook = RemoteService.getService().createSessionCookie();
            
            cook.setDomain(dlUrl.getHost());
            cooks.add(cook);
            
            dl.setCookies(cooks);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs only after init has finished. It clears the queue mark and sets the content URL, so the
     * start() call at the end takes its INIT_FINISHED branch.
     */
    private void startContentDownload()
    {
        if (initState != INIT_FINISHED) return;
        
        queued = false;
        
        TrackInfo info = getTrackDownloadInfo();
        if (info == null) return;
        
        Download dl = getDownloadObject();
        dl.setSourceURL(info.getDownloadURL());
        
        start();
    }
    
    /**
     * On DOWNLOADING, the "up_traffic" cookie is read as a float account balance. A value that does
     * not parse is ignored.
     */
    protected void stateChanged(Download dl)
    {
        if (dl.getState() == Download.DOWNLOADING)
        {
            List<Cookie> cooks = dl.getCookies();
            for (Cookie cook: cooks)
            {
                if (cook.getName().equals("up_traffic"))
                {
                    try
                    {
                        float traffic = Float.parseFloat(cook.getValue());
                        AccountInfo.getInstance().setAccountBalance(traffic);
                    }
                    catch (NumberFormatException e) {}
                }
            }
        }
    }
        
    /**
     * Loading succeeds only with a positive trid.
     */
    public boolean loadFromXML(IXMLElement elem)
    {
        if (!super.loadFromXML(elem))
        {
            return false;
        }
        
        trackID = elem.getIntAttr("trid", 0);
        
        return trackID > 0;
    }
    
    public boolean saveToXML(IXMLElement elem)
    {
        if (!super.saveToXML(elem))
        {
            return false;
        }
        
        elem.setIntAttr("trid", trackID);
        
        return true;
    }
    
    /**
     * Turns the info request's state changes into initState transitions; progress events are
     * ignored.
     */
    private class InitDownloadHandler implements DownloadListener
    {
        public void downloadProgressUpdated(DownloadEvent evt)
        {
            
        }
    
        public void downloadStateChanged(DownloadEvent evt)
        {
            switch (evt.getState())
            {
            // CONNECTING marks init as started, and listeners are told the download changed.
            case Download.CONNECTING:
                initState = INIT_STARTED;
                notifyDownloadChanged();
                break;
                
            case Download.COMPLETED:
                // track info received, parse it and start the actual file download
                Download dl = evt.getDownload();
                if (parseTrackInfo(dl.getContentString()))
                {
                    initState = INIT_FINISHED;
                    
                    startContentDownload();
                }
                else
                {
                    setInitError();
                }
                break;
                
            case Download.ERROR:
                setInitError();
                break;
                
            // STOPPED, for example after stop() aborts the request, returns to INIT_NONE and
            // clears the queue mark.
            case Download.STOPPED:
                initState = INIT_NONE;
                queued = false;
                notifyDownloadChanged();
                break;
            }
        }
    }
    
    /**
     * Marks init as failed, drops any queue mark and notifies listeners; getState then reports
     * STATE_ERROR.
     */
    private void setInitError()
    {
        initState = INIT_ERROR;
        queued    = false;
        notifyDownloadChanged();
    }
}
