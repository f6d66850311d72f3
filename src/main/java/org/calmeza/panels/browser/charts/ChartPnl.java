package org.calmeza.panels.browser.charts;

import com.lorsavan.IconMap;
import com.fenvetor.gui.common.ContentViewPanel;
import com.fenvetor.panels.IPanelController;
import com.fenvetor.service.PathElement;
import com.fenvetor.service.data.DataEntityList;
import com.fenvetor.webcache.WebCache;
import com.fenvetor.webcache.WebCacheEvent;
import com.fenvetor.webcache.WebCacheListener;

import java.awt.BorderLayout;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.n3.nanoxml.IXMLElement;
import net.selvovia.download.Download;
import net.selvovia.download.DownloadQueue;
import net.selvovia.download.DownloadQueueEvent;
import net.selvovia.download.DownloadQueueListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.calmeza.config.RemoteConfigHelper;
import org.calmeza.models.ReleaseInfo;
import org.calmeza.models.ReleaseList;
import org.calmeza.panels.browser.BrowserPanel;
import org.calmeza.panels.browser.CoverUtils;
import org.calmeza.panels.browser.releaseinfo.ReleaseInfoPnl;

/**
 * The Charts panel.
 */
public class ChartPnl extends ContentViewPanel
{
	// Logger
	private Log log = LogFactory.getLog(ChartPnl.class);
	
	// Thumbs size
	public static final int THUMB_MAX_WIDTH = 100;
	public static final int THUMB_MAX_HEIGHT = 100;
	
	// Components
	private JList releaseLst = null;
	private JScrollPane listScrl = null;
	private ReleaseList releaseList = new ReleaseList();
	private ChartListModel chartListModel = null;
	private boolean innerChange = false;
	private ThumbCellRenderer thumbRenderer = null;
	private ReleaseInfoPnl releaseInfoPnl = null;
	private JPanel infoPnl = null;
	private SelectionHandler selectHandler = new SelectionHandler();
	private JSplitPane chartSplt = null;
	
	// Download queue
	private DownloadQueue downloadQueue = null;
	private DownloadQueueHandler downloadQueueHandler = new DownloadQueueHandler();
	private boolean splitOpened = false;
	
	// Cached data handler
	private WebCacheListener cachedDataHandler = new CachedDataListener();
	
	
	
	/**
	 * Constructor.
	 */
	public ChartPnl()
	{
		super();
		
		// Instantiating model and renderer 
		chartListModel = new ChartListModel(releaseList);
		thumbRenderer = new ThumbCellRenderer();
		
		// Initializing components
		initComponents();
	}
	
	/**
	 * Initialization.
	 */
	private void initComponents()
	{
		// Finding components
		releaseLst = getList("releaseLst");
		releaseLst.setModel(chartListModel);
		releaseLst.setCellRenderer(thumbRenderer);
		listScrl = getScrollPane("listScrl");
		infoPnl = getPanel("infoPnl");
		releaseInfoPnl = new ReleaseInfoPnl();
		infoPnl.add(releaseInfoPnl.getSelf(), BorderLayout.CENTER);
		
		// Handler selection event
		releaseLst.getSelectionModel().addListSelectionListener(selectHandler);
		
		chartSplt = getSplitPane("chartSplt");
		// With resize weight 1, all extra space goes to the list side. Putting the divider at
		// Integer.MAX_VALUE starts the info panel collapsed until a release is selected.
		chartSplt.setResizeWeight(1);
		chartSplt.setDividerLocation(Integer.MAX_VALUE);
	}
	
	
	@Override
	public void init(IPanelController panelCtrl, IconMap skinIcons, PathElement panelPath)
	{
		super.init(panelCtrl, skinIcons, panelPath);
		
		// Initializing the release info panel
		releaseInfoPnl.setOwnerController(panelCtrl);
	}
	
	/**
	 * Expands album info panel so user can see releases list and album's info.
	 */
	private void expandAlbumInfo()
	{
		// Until the split has been opened once, a divider within one divider width of the maximum
		// still counts as collapsed. After that, only a divider at or past the maximum does.
		int maxPos = chartSplt.getMaximumDividerLocation();
		if(!splitOpened)
		{
			maxPos -= chartSplt.getDividerSize();
		}
		
		if(chartSplt.getDividerLocation()>=maxPos)
		{
			// Opens only from the collapsed state, giving the list 60% and the info panel the
			// rest. A divider position the user set afterwards is kept.
			chartSplt.setDividerLocation(0.6d);
			splitOpened = true;
		}
	}
	
		
	@Override
	public String getTitle()
	{
		return releaseList.getTitle();
	}

	@Override
	public void visibilityChanged(boolean visible)
	{
		// Hiding the panel aborts pending downloads; nothing is done while no queue exists.
		if(!visible && downloadQueue!=null)
		{
			downloadQueue.abortAll();
		}
	}
	
	
	@Override
	public void renderData(IXMLElement rootNode)
	{
		// Selection events raised while the list is reloaded are ignored by SelectionHandler while
		// this flag is set.
		innerChange = true;
		
		// Reading data version
		int version = rootNode.getIntAttr("version", 0);
		// A missing version attribute defaults to 0 and is rejected like an explicit 0.
		if(version==0)
		{
			innerChange = false;
			throw new RuntimeException("Wrong movies list data version.");
		}
		
		// Getting the release list
		IXMLElement listElem = rootNode.getFirstChildNamed("releases");
		if(listElem==null)
		{
			innerChange = false;
			throw new RuntimeException("Wrong movies list format");
		}
		
		// Selection is cleared before the reload so no selected row points into the new list.
		releaseLst.clearSelection();
		// Loading the releases
		releaseList.loadFromXML(listElem);
		releaseInfoPnl.showMessagePanel(ReleaseInfoPnl.NO_INFO_STR);
		
		// Now load releaselist thumbnails 
		requestThumbnails();
		
		innerChange = false;
	
	}
	
	
	/**
	 * Requests cover thumbnails from the web cache.
	 */
	private void requestThumbnails()
	{
		// Getting the web cache
		WebCache cache = BrowserPanel.getWebCache();
		// Drops cover requests still pending for the previous list before the new list's covers
		// are requested.
		cache.abortRegionRequests("covers");
		boolean coversRequested = false;
		
		for(int i=0; i<releaseList.getItemsCount(); i++)
		{
			ReleaseInfo info = releaseList.getItem(i);
			String coverURL = info.getCoverURL();
			
			// Preparing cover assigning a temp icon
			if(coverURL.indexOf("http")==0)
			{
				info.setCoverThumb(CoverUtils.getLoadingIcon());
				// The ReleaseInfo is the request key; CachedDataListener gets it back from
				// getKey() to know which item to update.
				cache.requestData("covers", coverURL, info, cachedDataHandler);
				coversRequested = true;
			}
			else
			{
				info.setCoverThumb(CoverUtils.getNoCoverIcon(info.getSource()));
			}
			
			
		}
		
		// Applying list image icons updade
		chartListModel.notifyDataUpdate();
		// A freshly loaded list is shown from the top.
		listScrl.getVerticalScrollBar().setValue(0);
		// Cleared by CachedDataListener once no "covers" requests are pending, or when the
		// download queue finishes. Without a cover request no callback comes to clear it.
		if(coversRequested)
		{
			setBusy(true);
		}
	}
		
	
	@Override
	public DataEntityList getSourceDataList()
	{
		return releaseList;
	}


	@Override
	public int getPagesCount()
	{
		return 1;
	}

	@Override
	public int getCurrentPage()
	{
		return 1;
	}

	
	/**
	 * Called from cache and download callbacks as well as the EDT. The controller is only touched
	 * on the EDT, either directly or via invokeLater.
	 */
	private void setBusy(final boolean busy)
	{
		Runnable method = new Runnable()
		{
			@Override
			public void run()
			{
				ChartPnl.this.getOwnerController().setBusy(busy);
			}
		};
		
		
		if(SwingUtilities.isEventDispatchThread())
		{
			method.run();
		}
		else
		{
			SwingUtilities.invokeLater(method);
		}
	}
	
	
	/**
	 * Resize thumbnail preserving ratio.
	 * @param icon - Original icon
	 * @return The scaled image
	 */
	private Image getScaledIcon(ImageIcon icon)
	{
		if(icon==null)
		{
			return null;
		}
		else
		{
			int w = icon.getIconWidth();
			int h = icon.getIconHeight();
			int newWidth = THUMB_MAX_WIDTH;
			// Width is fixed at THUMB_MAX_WIDTH and height keeps the ratio, e.g. 200x300 becomes
			// 100x150. A null icon yields a null image, which the cell shows as no image.
			int newHeight = Math.round((((float)newWidth)/w)*h);
		
			Image img = icon.getImage();
			ImageIcon newIcon = new ImageIcon(img.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH));
			return newIcon.getImage();
		}
	}
	
	
	
	
	// --------------------------- INNER CLASSES ----------------------------------- //
	
	/**
	 * Handle list index selection.
	 */
	private class SelectionHandler implements ListSelectionListener
	{
		@Override
		public void valueChanged(ListSelectionEvent evt)
		{
			// Skips intermediate events while a selection is being dragged, and events caused by
			// renderData.
			if(evt.getValueIsAdjusting() || innerChange)
			{
				return;
			}
			
			// Getting the selected index event source info
			ListSelectionModel lsm = (ListSelectionModel)evt.getSource();
			int releaseIndex = lsm.getMinSelectionIndex();
			// An emptied selection (ctrl-click on the selected release) has no release to show.
			if(releaseIndex<0)
			{
				return;
			}
			
			// Getting the release info
			ReleaseInfo info = releaseList.getItem(releaseIndex);
			String url = RemoteConfigHelper.getReleaseInfoUrl(info.getReleaseID());
			
			// Expanding the release info panel
			expandAlbumInfo();
			releaseInfoPnl.loadReleaseInfo(info, url);
		}
	}
	
	
	/**
	 * Handle download a cover thumbnail.
	 */
	private class DownloadQueueHandler implements DownloadQueueListener
	{
		@Override
		public void downloadStateChanged(DownloadQueueEvent evt)
		{
			boolean needUpdate = false;
			// Getting the completed download state
			int state = evt.getState();
			Download dl = evt.getDownload();
			final ReleaseInfo rinfo = (ReleaseInfo)evt.getKey();
			
			// Only COMPLETED reads content; ERROR and STOPPED fall back to the no-cover icon. Any other
			// state changes nothing.
			switch(state)
			{
				case Download.COMPLETED:
				{
					// Getting the cover thumbnail bytes
					byte[] bytes = dl.getContentBytes();
					ImageIcon icn = null;
					try
					{
						// Creating the icon from the bytes
						if(bytes!=null)
						{
							
							icn = new ImageIcon(bytes);
						}

						// Adding created thumb icon to the ReleaseInfo and repaint the cover thumbs list
						rinfo.setCoverThumb(getScaledIcon(icn));
						needUpdate = true;
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						rinfo.setCoverThumb(CoverUtils.getNoCoverIcon(rinfo.getSource()));
						needUpdate = true;
					}
					
					break;
				}
				
				case Download.ERROR:
				case Download.STOPPED:
				{
					rinfo.setCoverThumb(CoverUtils.getNoCoverIcon(rinfo.getSource()));
					needUpdate = true;
					break;
				}
			}
			
			if(needUpdate)
			{
				// The index is looked up on the callback thread. The model event is fired on the
				// EDT, where JList listeners expect it.
				final int itemIndex = releaseList.indexOf(rinfo);
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						// Tell of update model data list
						chartListModel.notifyItemUpdate(itemIndex);
					}
				});
			}
			
		}


		@Override
		public void downloadQueueFinished(DownloadQueueEvent evt)
		{
			setBusy(false);
		}
	}
	
	/**
	 * Handles a cover that is retrieved from the web cache fetching data from remote server.
	 */
	private class CachedDataListener implements WebCacheListener
	{
		@Override
		public void onCacheEvent(WebCacheEvent evt)
		{
			boolean needUpdate = false;
			final ReleaseInfo rinfo = (ReleaseInfo)evt.getKey();
			
			// Only EVENT_COMPLETED carries data and EVENT_FAILED gets the no-cover icon; other event
			// types change nothing.
			switch(evt.getEventType())
			{
				case WebCacheEvent.EVENT_COMPLETED:
				{
					byte[] bytes = evt.getDataBytes();
					ImageIcon icn = null;
					try
					{
						// Creating the icon from the bytes
						if(bytes!=null)
						{
							
							icn = new ImageIcon(bytes);
						}

						// Adding created thumb icon to the ReleaseInfo and repaint the cover thumbs list
						rinfo.setCoverThumb(getScaledIcon(icn));
						needUpdate = true;
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						rinfo.setCoverThumb(CoverUtils.getNoCoverIcon(rinfo.getSource()));
						needUpdate = true;
					}

					break;
				}
				
				case WebCacheEvent.EVENT_FAILED:
				{
					rinfo.setCoverThumb(CoverUtils.getNoCoverIcon(rinfo.getSource()));
					needUpdate = true;
					break;
				}
			}
			
			if(needUpdate)
			{
				final int itemIndex = releaseList.indexOf(rinfo);
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						// Tell of update model data list
						chartListModel.notifyItemUpdate(itemIndex);
						// Checked on the EDT after each cover update, so busy ends with the last
						// pending "covers" request.
						if(BrowserPanel.getWebCache().pendingRequestsCount("covers")==0)
						{
							setBusy(false);
						}
					}
				});
			}
		}
		
		
	
	}
}
