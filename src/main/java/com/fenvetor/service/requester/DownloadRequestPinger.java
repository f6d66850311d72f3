package com.fenvetor.service.requester;

import com.lorsavan.StrUtils;
import com.fenvetor.config.RemoteConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLException;
import net.n3.nanoxml.XMLUtils;
import net.selvovia.download.Download;
import net.selvovia.download.DownloadEvent;
import net.selvovia.download.DownloadListener;
import net.selvovia.manager.model.DownloadEntity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The DownloadRequestPinger class receives information of DownloadRequests added to
 * the downloadList, and continuously pings for information to the remote service
 * at fixed time intervals.
 * When ping data is received, it updates the download information.
 */
public class DownloadRequestPinger implements Runnable {

    private static Log log = LogFactory.getLog(DownloadRequestPinger.class);

    // Main thread sleep time, in milliseconds
    private static final int SLEEP_INTERVAL_MILLIS = 100;

    private int pingInterval = 30; // seconds
    /**
     * Keyed by source ID, so there is one ping per source. A second request with the same ID is
     * ignored. The manager and download threads change it while the ping thread walks it.
     */
    private Map<Integer, PingInfo> requestList = new ConcurrentHashMap<Integer, PingInfo>();

    private volatile boolean started = false;
    private Thread pingThread = null;

    private PingDownloadHandler pingDownloadHandler = null;
    private RequestDownloadManager downloadMgr = null;

    /**
     * Ping state for one request. The same Download object is reused for every ping.
     */
    private class PingInfo {

        public static final int STAT_FINISHED = 0;
        public static final int STAT_WAITING_INFO = 1;

        /**
         * Both status and lastPingTime start at 0, so a running request is pinged on the first
         * pass.
         */
        public int status = STAT_FINISHED;
        public long lastPingTime;
        private Download download = null;

        private DownloadRequest request = null;

        public PingInfo(DownloadRequest request) {
            this.request = request;
            String url = getDownloadHubUrl(request.getSourceID(), true); // ping url
            download = new Download();
            download.setSourceURL(url);
            // pingDownloadHandler must already be assigned, which the outer constructor does
            // before any PingInfo exists.
            download.addDownloadListener(pingDownloadHandler);
        }

        public String getDownloadHubUrl(int sourceID, boolean ping) {
            HashMap<String,String> values = new HashMap<String,String>();
            values.put("[source_id]", Integer.toString(sourceID));
            values.put("[type]", ping ? "ping" : "info");
            // Replaces the "[source_id]" and "[type]" placeholders in the configured URL.
            return StrUtils.replace(RemoteConfig.getParam("download_hub_url"), values);
        }

        public void pingStarted() {
            status = STAT_WAITING_INFO;
        }

        public void pingInfoReceived() {
            lastPingTime = System.currentTimeMillis();
            status = STAT_FINISHED;
        }

        public Download getDownload() {
            return download;
        }

    }

    public DownloadRequestPinger(RequestDownloadManager manager) {
        if (manager == null)
            throw new RuntimeException("Download Manager cannot be null.");

        this.downloadMgr = manager;
        this.pingDownloadHandler = new PingDownloadHandler();
    }

    public void addRequestPing(DownloadRequest request) {
        if (requestList.containsKey(request.getSourceID()))
            return;
        requestList.put(request.getSourceID(), new PingInfo(request));
    }

    public void removeRequestPing(DownloadRequest request) {
        requestList.remove(request.getSourceID());
    }

    public void startPing() {
        if (started)
            return;
        started = true;
        pingThread = new Thread(this);
        pingThread.start();
    }

    public void stopPing() {
        if (started) {
            started = false;
            // The interrupt cuts the sleep short. The loop then sees started as false and ends.
            pingThread.interrupt();
        }
    }

    public int getPingInterval() {
        return pingInterval;
    }

    public void setPingInterval(int pingInterval) {
        this.pingInterval = pingInterval;
    }

    public void run() {
        while (started) {
            try {
                // Loop through all requests and ping them if appropriate
                for (PingInfo info : requestList.values()) {
                    // Only requests in STATE_PROCESSING are pinged.
                    if (info.request.getState() != DownloadEntity.STATE_PROCESSING)
                        continue; // ignore requests that are not running

                    long interval = (System.currentTimeMillis() - info.lastPingTime);
                    // The previous ping must have finished and pingInterval seconds must have
                    // passed. With 30, each request is pinged at most every 30 s, and this is
                    // checked every 100 ms.
                    if (info.status == PingInfo.STAT_FINISHED && interval > pingInterval * 1000)
                        initPing(info); // time to perform a ping now
                }
                Thread.sleep(SLEEP_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                // The interrupt is swallowed, so only started decides when the loop ends.
                ; // do nothing
            }
        }
    }

    private void initPing(PingInfo info) {
        Download dl = info.getDownload();
        if (dl.isActive()) return;
        info.pingStarted();
        dl.start();
    }

    private PingInfo getPingInfoByDownload(Download dl) {
        for (PingInfo info : requestList.values()) {
            if (info.download == dl) return info;
        }
        return null;
    }

    private void setPingError(PingInfo info) {
    }

    private void resetPingError() {
    }

    private void onPingDataReceived(String content, PingInfo pInfo) {
        try {
            IXMLElement root = XMLUtils.parseXmlString(content);
            if (root == null) {
                return;
            }
            IXMLElement sourceElem = root.getFirstChildNamed("source");
            if (sourceElem == null) {
                return;
            }

            int sourceID = sourceElem.getIntAttr("sid", -1);
            long size = sourceElem.getLongAttr("size", -1);
            String status = sourceElem.getAttr("status", "");
            float percent = sourceElem.getFloatAttr("percent", -1f);
            // The response is matched by its sid attribute, not by the PingInfo that fetched it.
            PingInfo info = requestList.get(sourceID);
            if (info == null) {
                this.setPingError(info);
                return;
            }

            IXMLElement errElem = sourceElem.getFirstChildNamed("error");
            if (errElem == null) {
                // No error
                info.request.loadRemoteFileList(sourceElem);
                boolean updated = info.request.updateRequestInfo(size, status, percent);
                this.resetPingError();
                if (updated) {
                    downloadMgr.requestUpdated(info.request);
                }
            } else {
                // Error reported by the server
                String errID = errElem.getAttr("id", "");
                int errCode;
                try {
                    errCode = Integer.parseInt(errID);
                } catch (NumberFormatException ex) {
                    // An error id that is not numeric is reported as 199.
                    errCode = 199;
                }
                String errText = errElem.getContent();
                info.request.setError(errCode, errText);
            }
        } catch (XMLException e) {
            e.printStackTrace();
        }
    }

    private class PingDownloadHandler implements DownloadListener {

        public void downloadStateChanged(DownloadEvent evt) {
            Download download = evt.getDownload();
            PingInfo info = getPingInfoByDownload(download);
            if (info == null) {
                return;
            }

            // Check out what happened
            switch (evt.getState()) {
                // ERROR and STOPPED end the ping without data. The next ping is still scheduled
                // after the interval.
                case Download.ERROR:
                case Download.STOPPED:
                    info.pingInfoReceived(); // keep pinging anyway
                    break;
                case Download.COMPLETED:
                    // Now the new remote information is received
                    onPingDataReceived(download.getContentString(), info);
                    // The timestamp is set after handling, so the interval counts from when the
                    // response was processed.
                    info.pingInfoReceived(); // prepare for the next scheduled ping
                    break;
                default:
                    break;
            }
        }

        public void downloadProgressUpdated(DownloadEvent evt) {
            ; // do nothing
        }
    }
}
