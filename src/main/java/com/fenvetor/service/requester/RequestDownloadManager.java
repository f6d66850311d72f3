package com.fenvetor.service.requester;

import com.fenvetor.FenveTor;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import net.n3.nanoxml.IXMLElement;
import net.selvovia.download.DownloadAdapter;
import net.selvovia.download.DownloadEvent;
import net.selvovia.manager.DownloadManager;
import net.selvovia.manager.DownloadManagerEvent;
import net.selvovia.manager.DownloadManagerListener;
import net.selvovia.manager.model.DownloadEntity;
import net.selvovia.manager.model.DownloadGroup;
import net.selvovia.manager.model.DownloadInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Download manager that handles DownloadRequest entries separately: requests not yet mutated are
 * queued, started at most MAX_PROCESSING_REQUESTS at a time, and pinged through
 * DownloadRequestPinger.
 */
public class RequestDownloadManager extends DownloadManager
{	
	private Log log = LogFactory.getLog(RequestDownloadManager.class);
	
	private static final int MAX_PROCESSING_REQUESTS=1;	
	private DownloadRequestPinger pinger;	
	private PingListener pingListener;
	private boolean prevActiveChecked=false;
	
	static{
		try
		{
			// An IllegalArgumentException from registration is only printed, and class loading
			// continues.
			DownloadEntity.registerEntityType(DownloadRequest.class);
		} 
		catch (IllegalArgumentException e)
		{			
			e.printStackTrace();
		}
	}
	
	private class PingListener extends DownloadAdapter{
		@Override
		public void downloadStateChanged(DownloadEvent evt){
					
		}
		
		@Override
		public void downloadProgressUpdated(DownloadEvent evt){
			
		}
	}
	
	public RequestDownloadManager(){
		pingListener = new PingListener();
		pinger=new DownloadRequestPinger(this);
		
		// Every add, remove or change of a download re-runs the request queue.
		getDMSupport().addDownloadManagerListener(new DMListener());
	}
	
	private class DMListener implements DownloadManagerListener{
		@Override
		public void downloadListChanged(DownloadManagerEvent evt){

		}
		
		@Override
		public void downloadAdded(DownloadManagerEvent evt){
			updateRequestProcessing();
		}
		
		@Override
		public void downloadRemoved(DownloadManagerEvent evt){
			updateRequestProcessing();
		}
		
		@Override
		public void downloadChanged(DownloadManagerEvent evt){
			updateRequestProcessing();
		}
		
		@Override
		public void downloadListLoaded(DownloadManagerEvent evt){ }
	}
	
	/**
	 * Depth-first search that checks nested groups before the entry itself. Returns the ID of the
	 * first request with the given source ID, or -1 if there is none.
	 */
	private int getRequestIDBySource(DownloadGroup grp,int sourceID){
		for (int i=0;i<grp.getCount();i++){
			DownloadEntity ent=grp.get(i);
			if (ent.isContainer()){
				int id=getRequestIDBySource((DownloadGroup)ent, sourceID);
				if (id>=0) return id;		
			}
				
			if (ent instanceof DownloadRequest){
				if (((DownloadRequest)ent).getSourceID()==sourceID)
					return ent.getID();
				else
					continue;
			}		
		}		
		return -1;
	}
	
	/**
	 * Returns the number of active entities that are not in STATE_QUEUED,
	 * skipping requests that have not been mutated yet.
	 */
	@Override
	public synchronized int getDownloadingCount(){
		int count=0;
		// Unmutated requests are skipped here; updateRequestProcessing limits them separately.
		for (int i=0;i<getRootGroup().getCountFlat();i++){
			DownloadEntity ent=getRootGroup().getFlat(i);
			if ((ent instanceof DownloadRequest))
				if (!((DownloadRequest)ent).isMutated()) 
					continue;
			
			if((ent.isActive()) && ent.getState()!=DownloadEntity.STATE_QUEUED)
				count++;
		}		
		return count;
	}
		
	/** 
	 * Requests the download of a remote object.
	 * @param sourceID ID of the remote object.
	 * @param title Title of the download
	 * @return ID of the download request
	 */
	public int requestDownload(int sourceID,String title){
		// A second request for the same source returns the existing ID and adds nothing.
		int dlRequestID=getRequestIDBySource(getRootGroup(), sourceID);
		if (dlRequestID>=0) return dlRequestID;	
		
		DownloadRequest dlRequest=new DownloadRequest(getEventSupport(), sourceID, title);
		// The request is only enqueued; updateRequestProcessing below decides whether it may
		// start.
		dlRequest.enqueue();	
		getRootGroup().add(dlRequest);
		pinger.addRequestPing(dlRequest);
		getEventSupport().downloadAdded(dlRequest);
		//after the request is added, save the new download list
		saveDownloadList();		
		updateRequestProcessing();
		return dlRequest.getID();
	}
	
	@Override
	public void remove(DownloadEntity entity){
		// The ping is dropped before the entity leaves the list. The queue is then re-evaluated so
		// a waiting request can take the freed slot.
		if (entity instanceof DownloadRequest)
		pinger.removeRequestPing((DownloadRequest)entity);
		
		super.remove(entity);
		
		updateRequestProcessing();				
	}
	
	@Override
	public void remove(DownloadEntity[] entList){
		for(DownloadEntity ent:entList)
			if (ent instanceof DownloadRequest)
				pinger.removeRequestPing((DownloadRequest)ent);

		super.remove(entList);

		updateRequestProcessing();
	}		
	
	/**
	 * Unmutated requests in flat tree order; this order decides which queued request starts first.
	 */
	private List<DownloadRequest> getRequestsList(){
		List<DownloadRequest> result=new LinkedList<DownloadRequest>();
		DownloadGroup root=this.getRootGroup();
		for (int i=0;i<root.getCountFlat();i++){
			DownloadEntity ent=root.getFlat(i);
			if (ent instanceof DownloadRequest)
				if (!((DownloadRequest)ent).isMutated())
						result.add((DownloadRequest)ent);
		}
		
		return result;
	}
	
	private int getActiveRequestsCount(){
		List<DownloadRequest> list=getRequestsList();
		int processingCount=0;
		for (DownloadRequest request:list){
			if (request.isMutated()) continue;
			if (request.getState()==DownloadEntity.STATE_PROCESSING)
				processingCount++;				
		}		
		return processingCount;
	}
	
	/**
	 * Adjusts number of actively processed requests, up to MAX_PROCESSING_REQUESTS
	 */
	private synchronized void updateRequestProcessing(){
		List<DownloadRequest> list=getRequestsList();
						
		int n=getActiveRequestsCount();
			
		//start the remaining requests
		for (DownloadRequest request:list){			
			// Queued requests are started in list order until n reaches the limit. With the
			// limit at 1 and one request already processing, nothing starts.
			if (n>=MAX_PROCESSING_REQUESTS) break;
			if (request.getState()==DownloadEntity.STATE_QUEUED){
				request.start();
				n++;
			}
		}
		
		// Pinging runs only while at least one request is processing or was just started.
		if (n>0)
			pinger.startPing();
		else
			pinger.stopPing();
	}
	
	/**
	 * A request-sensitive version of start().
	 */
	@Override
	public void start(DownloadEntity ent, boolean startCompleted){
		if (ent==null)
			return;
				
		// Mutated requests and ordinary downloads go through the base start(). An unmutated
		// request starts only if a slot is free, otherwise it is enqueued. A request that is
		// already active is left as is.
		if ((ent instanceof DownloadRequest)&&(!((DownloadRequest)ent).isMutated())){
			int activeCount=getActiveRequestsCount();
			if (!ent.isActive()){
				if (activeCount<MAX_PROCESSING_REQUESTS){
					ent.start();
					//the request state has changed, so re-evaluate the queue
					updateRequestProcessing();
				} 
				else ent.enqueue();
			}
		}
		else
			super.start(ent,startCompleted);
	}
	
	/**
	 * Handles an update of the given request. A completed request with remote files
	 * is mutated into a download and started.
	 */
	public void requestUpdated(DownloadRequest request){		
		RemoteFileList fileList=request.getRemoteFileList();
		// Only a completed request with at least one remote file is mutated; any other update
		// only fires a change event.
		if ((request.getState()==DownloadEntity.STATE_COMPLETED)&&(fileList.getCount()>0)){
			// Config saving stays locked across the mutation and restart. It is unlocked before
			// the list is saved below.
			lockConfigSave();
			boolean mutated=request.mutateRequest(FenveTor.getCore().getLocalConfig().getDownloadPath()); 
			
			//if the request has been mutated, restart it
			if (mutated){				
				getEventSupport().downloadChanged(request);
				// A mutated request is no longer pinged, and start() now takes the base path for
				// it.
				pinger.removeRequestPing(request);
				start(request,true);
			}
			unlockConfigSave();
			//saves the download list
			//TODO: do we actually need to save the download list now?
			saveDownloadList();
			
			updateRequestProcessing();
		}
		else
			getEventSupport().downloadChanged(request);
	}
	
	
	private void checkPrevActiveDownloads(DownloadGroup grp){		
		int count=grp.getCount();
		for (int i=0;i<count;i++){
			DownloadEntity ent=grp.get(i);
			
			if (ent instanceof DownloadRequest){
											
			}
		}
	}

	/**
	 * Loads list of downloads from a persistent storage.
	 */
	@Override
	public void loadDownloadList(){
		// Config saving is locked while the list is loaded and pings are registered. The queue is
		// re-evaluated only after unlocking.
		lockConfigSave();
		super.loadDownloadList();
				
		//iterate over the list and register pings for requests
		int count=getRootGroup().getCountFlat();
		// The flat list holds the requests inside groups too.
		for (int i=0;i<count;i++){
			DownloadEntity entity=getRootGroup().getFlat(i);
			if (entity instanceof DownloadRequest){
				pinger.addRequestPing((DownloadRequest)entity);		
			}
		}
		
		checkPrevActiveDownloads(getRootGroup());
		
		unlockConfigSave();
		updateRequestProcessing();
	}
	
	@Override
	public synchronized void saveDownloadList(){
		super.saveDownloadList();		
	}
	
	/**
	 * Writes a "download" element with a title attribute and a "target" child holding the target
	 * path.
	 */
	private void saveDownloadInfoToXML(DownloadInfo info,IXMLElement elem){
		elem.setName("download");		
		elem.setAttr("title", info.getTitle());
		IXMLElement param=elem.createElement("target");
		param.setContent(info.getTargetPath());
		elem.addChild(param);
	}
	
	private void saveDownloadRequestToXML(DownloadRequest req,IXMLElement elem){
		elem.setName("request");		
		// Only the source ID is persisted for a request.
		elem.setAttr("id", Integer.toString(req.getSourceID()));		
	}
	
	private void saveGroupToXML(DownloadGroup grp,IXMLElement grpElem){
		grpElem.setName("group");
		grpElem.setAttr("title", grp.getTitle());
		
		for (int i=0;i<grp.getCount();i++){
			boolean saved=true;
			DownloadEntity entity=grp.get(i);
			IXMLElement entElem=grpElem.createElement("entity");
			
			// The type checks run in this order, so the first match decides the element. Entities
			// of any other type are left out of the output.
			if (entity instanceof DownloadRequest){
				saveDownloadRequestToXML((DownloadRequest)entity,entElem);
			}else
			if (entity instanceof DownloadGroup){
				saveGroupToXML((DownloadGroup)entity,entElem);
			}else
			if (entity instanceof DownloadInfo){
				saveDownloadInfoToXML((DownloadInfo)entity,entElem);
			}else 
				saved=false;
			
			if (saved)
				grpElem.addChild(entElem);
		}
	}
	/**
	 * Saves the current download list into the XML-based persistent storage.
	 * @param target - the target IXMLElement
	 */
	public void saveDownloadListToXML(IXMLElement target){
		// The root group becomes a single "group" child of target, which is the child
		// loadDownloadListFromXML reads back first.
		IXMLElement grp=target.createElement("group");
		saveGroupToXML(getRootGroup(),grp);
		target.addChild(grp);
	}
		
	private void loadDownloadGroupFromXML(DownloadGroup grp,IXMLElement grpElem){	
		Vector children=grpElem.getChildren();
		for (Object child:children){
			IXMLElement elem=(IXMLElement)child;
			final String name=elem.getName();			
			if (name.equals("group")){
				// A missing title becomes "Default title". Nested groups are created through
				// addDownloadGroup and filled recursively.
				String title=elem.getAttr("title","Default title");
				DownloadGroup newGrp=this.addDownloadGroup(title);
				loadDownloadGroupFromXML(newGrp,elem);
			}
			else
			if (name.equals("download")||(name.equals("request"))){
		
			}
		}
	}
	
	public void loadDownloadListFromXML(IXMLElement source){
		IXMLElement grpElem=source.getFirstChildNamed("group");
		// Without a "group" child, nothing is loaded.
		if (grpElem==null)
			return;

		loadDownloadGroupFromXML(getRootGroup(),grpElem);		
	}
}
