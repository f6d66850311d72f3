/*
 * Shows a one-line download summary in the status bar, rebuilt from the download manager's stats
 * whenever the manager reports a change. The constructor takes the label from the JFD form,
 * subscribes to the shared manager from RemoteService and fills the label once. Every callback
 * then funnels into updateStatusLbl, which does the read and the setText on the Swing thread.
 */
package com.fenvetor.widgets.downloaderstatus;

import com.fenvetor.gui.jfd.JFDPanel;
import com.fenvetor.gui.widgets.IWidget;
import com.fenvetor.service.RemoteService;
import com.lorsavan.StrUtils;
import com.lorsavan.SwingTools;

import java.awt.Component;

import javax.swing.JLabel;

import net.selvovia.manager.DownloadManager;
import net.selvovia.manager.DownloadManagerEvent;
import net.selvovia.manager.DownloadManagerListener;

/**
 * Status bar widget with the state of the downloads: how many are active, queued, completed and
 * failed, and the overall speed.
 */
public class DownloaderStatusPnl extends JFDPanel implements IWidget {

    private JLabel statusLbl;

    /**
     * statusLbl is looked up before the listener is registered, so an update triggered by the
     * first event finds the label rather than null.
     */
    public DownloaderStatusPnl() {
        // Get widgets and items from the JFD editor
        statusLbl = getLabel("statusLbl");

        // Register listeners
        RemoteService.getDownloadManager().addDownloadManagerListener(new DownloadManagerListener() {
            // Every event kind gets the same treatment: the label is recomputed from scratch, and
            // the event's contents are never read.
            public void downloadListChanged(DownloadManagerEvent event) { updateStatusLbl(); }
            public void downloadAdded(DownloadManagerEvent event) { updateStatusLbl(); }
            public void downloadRemoved(DownloadManagerEvent event) { updateStatusLbl(); }
            public void downloadChanged(DownloadManagerEvent event) { updateStatusLbl(); }
            public void downloadListLoaded(DownloadManagerEvent event) { updateStatusLbl(); }
        });

        // Initialize data
        updateStatusLbl();
    }

    private void updateStatusLbl() {
        Runnable proc = new Runnable() {

            @Override
            public void run() {
                // Stats and speed are read when run executes, not when the update was requested,
                // so a queued update shows the latest figures, e.g. "Active: 1  Queued: 2
                // Completed: 5  Failed: 0  Speed: …" with the speed text formatted by StrUtils.
                DownloadManager mgr = RemoteService.getDownloadManager();
                DownloadManager.Stats stats = mgr.getStats();
                statusLbl.setText(String.format("Active: %d  Queued: %d  Completed: %d  Failed: %d  Speed: %s",
                        stats.activeCount, stats.queuedCount, stats.completedCount, stats.errorsCount,
                        StrUtils.getScaledSpeedStr(mgr.getRootGroup().getSpeed(), 1)));
            }
        };
        // invokeOptimal runs the task at once on the Swing thread and queues it there otherwise,
        // so setText always happens on the event thread whichever thread raised the event.
        SwingTools.invokeOptimal(proc);
    }

    @Override
    public Component getComponent() {
        return getSelf();
    }
}
