/*
 * Queues track downloads in the download manager. addReleaseDownload walks a release's track list
 * and calls addTrackDownload for each track. That method skips tracks whose ID is already listed,
 * builds the file path and title with the default FilenameGenerator, places the download in the
 * per-release group that getTrackGroup finds or creates, starts it and shows the downloader panel.
 */
package org.calmeza.common;

import com.fenvetor.FenveTor;
import com.fenvetor.panels.PanelController;

import java.io.File;

import net.selvovia.manager.DownloadManager;
import net.selvovia.manager.model.DownloadEntity;
import net.selvovia.manager.model.DownloadGroup;

import org.calmeza.models.ReleaseInfo;
import org.calmeza.models.TrackInfo;
import org.calmeza.models.TrackList;
import org.calmeza.panels.browser.options.FilenameGenerator;

public class DownloadTools
{
    /**
     * Searches only the root group's direct children for a SkyDownloadGroup whose release ID
     * equals the track's album ID, and returns the first match. If none is found, a new group
     * titled "artist - album" (for example "A - B") is created and added to the manager.
     */
    public static SkyDownloadGroup getTrackGroup(DownloadManager dm, TrackInfo info)
    {
        DownloadGroup root = dm.getRootGroup();
        for (int i = 0; i < root.getCountOwned(); i++)
        {
            DownloadEntity grp = root.getOwned(i);
            if (grp instanceof SkyDownloadGroup && (((SkyDownloadGroup) grp).getReleaseID() == info.getAlbumID()))
            {
                return (SkyDownloadGroup) grp;
            }
        }
        
        SkyDownloadGroup newGroup = new SkyDownloadGroup(String.format("%s - %s", info.getAlbumArtist(), info.getAlbumTitle()), info.getAlbumID());
        dm.addDownloadGroup(newGroup);
        
        return newGroup;
    }
    
    /**
     * Uses the flat traversal, so downloads nested inside release groups are found too; this is a
     * linear scan over every entity.
     */
    public static boolean isTrackAlreadyInList(DownloadManager dm, int trackID)
    {
        DownloadGroup rootGroup = dm.getRootGroup();
        
        int count = rootGroup.getCountFlat();
        for (int i = 0; i < count; i++)
        {
            DownloadEntity ent = rootGroup.getFlat(i);
            if (ent instanceof SkyDownloadInfo && ((SkyDownloadInfo) ent).getTrackID() == trackID)
            {
                return true;
            }
        }
        
        return false;
    }
    
    public static void addTrackDownload(DownloadManager dm, TrackInfo info)
    {
        // The panel is looked up before the duplicate check, but it is shown only when a new
        // download is actually added.
        PanelController ctrl = FenveTor.getCore().getPanelsManager().getPanel("com.fenvetor.panels.downloader.DownloaderPanel");
        
        // A duplicate returns silently, without starting anything or showing the panel.
        if (isTrackAlreadyInList(dm, info.getID()))
        {
            return;
        }
        
        FilenameGenerator gen = FilenameGenerator.getDefault();
        String fileName = gen.generateFullPath(info);
        String dlTitle = gen.generateFileName(info);
        File f = new File(fileName);
        
        SkyDownloadInfo dlInfo = new SkyDownloadInfo(info, f, dlTitle);
        // The expected size comes from the track metadata.
        dlInfo.setAwaitedSize(info.getFileSize());
        
        SkyDownloadGroup group = getTrackGroup(dm, info);
        dm.addDownload(dlInfo, group);
        dm.start(dlInfo, false);
        ctrl.setVisible(true);
    }
    
    /**
     * A release without a track list adds nothing. Each track goes through addTrackDownload, so
     * already-listed tracks are skipped one by one while the rest are still added.
     */
    public static void addReleaseDownload(DownloadManager dm, ReleaseInfo releaseInfo)
    {
        TrackList list = releaseInfo.getTrackList();
        if (list == null) return;
        
        for (int i = 0; i < list.getItemsCount(); i++)
        {
            TrackInfo info = list.getItem(i);
            addTrackDownload(dm, info);
        }
    }
}
