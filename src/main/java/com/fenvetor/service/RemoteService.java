package com.fenvetor.service;

import com.fenvetor.FenveTor;
import com.fenvetor.config.AppInfo;
import com.fenvetor.config.RemoteConfig;
import com.fenvetor.reporterr.ReportErr;
import com.fenvetor.service.events.RemoteServiceEvent;
import com.fenvetor.service.requester.RequestDownloadManager;

import edu.stanford.ejalbert.BrowserLauncher;
import edu.stanford.ejalbert.exception.BrowserLaunchingInitializingException;
import edu.stanford.ejalbert.exception.UnsupportedOperatingSystemException;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;
import net.n3.nanoxml.XMLException;
import net.n3.nanoxml.XMLUtils;
import net.n3.nanoxml.XMLWriter;
import net.selvovia.download.Download;
import net.selvovia.download.DownloadAdapter;
import net.selvovia.download.DownloadEvent;
import net.selvovia.download.DownloadListener;
import net.selvovia.manager.model.DownloadInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/** RemoteService provides communication with actual web-server services. <h1>Notes</h1>
	  * <h2>Remote commands invoking.</h2>
	  * Commands to remote web-services are sent using
	  * {@link net.selvovia.download.Download Download} class. There is a preconfigured URL received from RemoteConfig.
	  * When sending a command, the parameters corresponding to the command are dynamically appended to this URL.
	  * Every final URL is turned into Download object, which executes it at once (by default)
	  * and fires events to DownloadListeners. All Download's listeners are managed as inner in this class, so
	  * there is no need to add the listeners from the outer when add/remove commands. All results are, in fact,
	  * intercepted, processed and represented by using {@link RemoteServiceListener RemoteServiceListener}.
*/
public class RemoteService {
	
	 /* Service states */
	
	/** RemoteService wasn't yet initialized*/
	public final static int STAT_NOT_INITIALIZED = 0;
	
	/** Remote configuration is being loaded*/
	public final static int STAT_INIT_CONFIG = 1;
	
	/** Service was initialized, but not logged in yet*/
	public final static int STAT_LOGGING_IN = 2;
	
	/* Initialization of the category list */
	public final static int STAT_INIT_CAT_LIST = 3;
	
	/** Service is fully ready*/
	public final static int STAT_INITIALIZED = 4;
	
	 /* Error codes */
	
	/** No error happened */
	public final static int ERR_NONE = 0;
	
	/** Wrong login/password */
	public final static int ERR_WRONG_PASSWORD = -1;
	
	/** Login response parsing failed */
	public final static int ERR_LOGIN_PARSING_FAILED = -2;
	
	/** Unknown error */
	public final static int ERR_UNKNOWN = -1000;
	
	/* Remote error codes */
	/** Wrong login/password */
	private final static int REMOTE_ERR_WRONG_PASSWORD = 3;
	
	/** Empty login details */
	private final static int REMOTE_ERR_EMPTY_LOGIN_DETAILS = 12;
	
	/**Current state of the service (see STAT Constants)**/
	private int state = STAT_NOT_INITIALIZED;
	
	private static Log log = LogFactory.getLog(RemoteService.class);
	/**
	 * Singleton created by the static initializer below. Every static accessor dereferences it, so
	 * all of them need the class to load without failing.
	 */
	private static RemoteService service = null;

	/** Manages requested downloads.*/
	private RequestDownloadManager downloadMgr = new RequestDownloadManager();
	
	/**After every login there are some cookies stored in login response. These cookies
	 * will be used in all further invocations to the server (e.g. download invocations)*/  
	private ArrayList <Cookie> loginCookies = new ArrayList <Cookie> ();
	
	/**Shows if we are already logged in. There is no LOGOUT functionality here.*/
	private boolean isLoggedIn =false;
	
	/**Users email.*/
	private String userEmail = "";
	
	/**Download remote invoke stream. All remote service responses can be traced from here.
	 * response content is usually copied to upper layers (when needed) right from this stream.*/
	private ByteArrayOutputStream response =  new ByteArrayOutputStream();
	
	/**Standard java listener manager. Contains only RemoteServiceListeners*/
	protected EventListenerList listenerList = new EventListenerList();
	
	/**All about logged user*/
	private LoginInfo loginInfo = new LoginInfo();
	
	/**Data response listener*/
	private DataListener dataListener = new DataListener();
	
	/**Set to true, when remote configuration was initialized.*/
	private volatile boolean initialized = false;
	
	/**ScriptID of initialization script*/
	private int initScriptID = -1;
	
	/**ScriptID of login script*/
	private int loginScriptID = -1;
	
	/**ScriptID of last data request script*/
	private int dataScriptID = -1;
	
	/** PathElement, which data is requested now.*/
	private PathElement dataPath = null;
	
	/**Listens to init response and initializes RemoteConfig.*/
	private InitConfigListener initDataHandler = new InitConfigListener();
	
	/**
	 * Holds one of the ERR_ constants. Only a rejected login response sets it, and doLogin clears
	 * it before each new attempt.
	 */
	private int errorCode = ERR_NONE;
	private String errorText = "";
	
	/**Set to true, when response download process via current service is not aborted*/
	private boolean waitingResponse = false;
	/**Current download's instance*/
	private Download dataDownload = null;
	 /**Controls user's default OS browser.*/
	private BrowserLauncher browserLauncher = null;
	
	/**User session data.*/
    private UserSession userSession = null;
	
	/**XML object for the storage of user info data*/
	private IXMLElement loginXMLElem = null;
	
	
	private class RequestRunner extends Thread {
		public void run()
		{
			
		}
		
	}
	
	/**
	 * If either launcher exception is caught, the error dialog is shown and browserLauncher is
	 * left null.
	 */
	public RemoteService(){

		try {
            browserLauncher = new BrowserLauncher();
		} catch (BrowserLaunchingInitializingException e) {
			ReportErr.showReportDialog(e);
		} catch (UnsupportedOperatingSystemException e) {
			ReportErr.showReportDialog(e);
		}

	}
		
	public UserSession getUserSession(){
		return userSession;
	}
	
	public IXMLElement getLoginXMLElem(){
		return loginXMLElem;
	}
	
	/**Sets cookies*/
	private void setLoginCookies(List <Cookie> cookies){
		// Appends rather than replaces, so cookies from every successful login build up in the
		// same list.
		loginCookies.addAll(cookies);
	}
	
	private void setError(int errCode) { errorCode = errCode; }
	
	private void setErrorText(String text) { errorText = text; }
	
	private void resetError()
	{
		errorCode = ERR_NONE;
		errorText = "";
	}
	
	/**
	 * Reports the last login failure of the singleton. These values are never set by data or
	 * config requests.
	 */
	public static int getErrorCode() {
		return service.errorCode;
	}
	
	public static String getErrorText(){
		return service.errorText;
	}
	
	/**Processes remote init config response text*/
	private void processInitResponse(String response){
		try {
			// initialized is set only once, so onConfigLoaded fires for the first successful load
			// and never again.
			boolean init = RemoteConfig.initialize(response);
			if ( init && !initialized) {
				/* configuration has loaded */
				initialized = true;
				state = STAT_LOGGING_IN;
				fireOnConfigLoadedEvent(new RemoteServiceEvent(this,initScriptID, null));
			}
		}catch (XMLException ex){
			ReportErr.showReportDialog(ex);
		}catch (Exception ex){
			ReportErr.showReportDialog(ex);
		}
	}
	
	/**{@link net.selvovia.download.DownloadListener  Listens for RemoteConfig generator response}*/
	private class InitConfigListener extends DownloadAdapter {
		
		public void downloadStateChanged(DownloadEvent evt){
			Download dl = evt.getDownload();
			try {
				// The handler is one shared instance. Events from any download other than the
				// latest init request are ignored by ID.
				if (dl.getID() != initScriptID) return;
				
				switch (dl.getState()){
					/* download complete */
					case Download.COMPLETED:
						// All scripts write into the one response buffer, which is reset at every
						// invoke. This text is therefore this download's body only if no other
						// script started in the meantime.
						processInitResponse( service.response.toString() );
						if (!service.initialized){
							fireOnErrorEvent(new RemoteServiceEvent(this, initScriptID, dl));
							log.error("Failed to parse server config.");
						}
						break;
					
					/* download error */
					case Download.ERROR:
						fireOnErrorEvent(new RemoteServiceEvent(this, initScriptID, dl));
						log.error("Failed to get server config.");
						break;
					
				}
			} catch (Exception e) {
				ReportErr.showReportDialog(e);
				fireOnErrorEvent(new RemoteServiceEvent(this, initScriptID, dl));
			}
		}
	}
	
	public BasicClientCookie createSessionCookie(){
		return new BasicClientCookie(loginInfo.getSessionName(),loginInfo.getSessionValue());
	}
	
	/**{@link net.selvovia.download.DownloadListener  Listens for login response}*/
	private class LoginListener extends DownloadAdapter {

		public void downloadStateChanged(DownloadEvent e) {
			Download dl = e.getDownload();
			if (dl.getID() != loginScriptID) return;			
			switch (dl.getState()){
				/* download error */
				case Download.ERROR:
					fireOnErrorEvent(new RemoteServiceEvent(this, loginScriptID, dl));
					log.error("Failed to login.");
					break;
				
				/* download complete */
				case Download.COMPLETED:
					try {
						IXMLElement elem;
						/* Trying to parse result */
						String info = service.response.toString();
						elem = XMLUtils.parseXmlString(info);
						
						loginInfo.loadFromXml(elem);
						
						loginXMLElem = elem;
						
						// An error code of 0 alone does not mean logged in. With UID <= 0,
						// onAfterLogin still fires while isLoggedIn stays false, so listeners must
						// check isLoggedIn().
						if (loginInfo.getErrCode() == ERR_NONE){
						if (loginInfo.getUID() > 0 && loginInfo.getErrCode() == ERR_NONE) {
							/* uid > 0 means that login succeeded */
							setLoggedIn(true);
							state = STAT_INITIALIZED;
							
							/* adding session cookie to cookie store*/
							setLoginCookies( dl.getCookies());
							
							
							// The session cookie is built from the parsed response and added after
							// the transport cookies. The whole accumulated list is then installed
							// as the global cookie set for later downloads.
							Cookie cookie = new BasicClientCookie(loginInfo.getSessionName(),loginInfo.getSessionValue());
		
							loginCookies.add(cookie);
							DownloadInfo.setGlobalCookies(loginCookies);
						}
						
						fireOnAfterLoginEvent(new RemoteServiceEvent(this, loginScriptID, dl));
						}else{
							/* Specify error */
							int code = loginInfo.getErrCode();
							// Remote codes 3 and 12 both become ERR_WRONG_PASSWORD with empty
							// text. Any other code becomes ERR_UNKNOWN with text like "#7:
							// message".
							switch (code){
							case REMOTE_ERR_WRONG_PASSWORD:
							case REMOTE_ERR_EMPTY_LOGIN_DETAILS:
								setError( ERR_WRONG_PASSWORD);
								break;
							default:
								setError ( ERR_UNKNOWN );
								setErrorText( String.format("#%d: %s", code, loginInfo.getErrMessage() ));
							}
							fireOnErrorEvent(new RemoteServiceEvent(this, loginScriptID, dl));
							
							// Ends handling here so that onAfterLogin is not fired after the error
							// event.
							return;
						}
					}catch (XMLException ex){
						ReportErr.showReportDialog(ex);
						fireOnErrorEvent(new RemoteServiceEvent(this, loginScriptID, dl));
					}catch (Exception ex){
						ReportErr.showReportDialog(ex);
						fireOnErrorEvent(new RemoteServiceEvent(this, loginScriptID, dl));
					}
					break;
			}
		}
	}
	
	/**{@link net.selvovia.download.DownloadListener  Listens for data responses}*/
	private class DataListener extends DownloadAdapter {

		public void downloadStateChanged(DownloadEvent e) {
			Download dl = e.getDownload();
			
			if (dl.getID() != dataScriptID) return;
				
				switch (dl.getState()){
					/* download error */
					case Download.ERROR:
						fireOnErrorEvent(new RemoteServiceEvent(this, dataScriptID, dataPath, dl) );
						log.error("Failed to retrieve data.");
						// Cleared on every terminal state so that abortDataRequest does not try to
						// abort a finished download.
						waitingResponse = false;
						break;
					
					/* download complete */
					case Download.COMPLETED:
						try {
							// Cleared before listeners run, so handlers that check isWaitingData()
							// see false and may start the next request.
							waitingResponse = false;
							fireOnDataReceivedEvent(new RemoteServiceEvent(this, dataScriptID, dataPath, dl));

						} catch (Exception ex) {
							ReportErr.showReportDialog(ex);
							fireOnErrorEvent(new RemoteServiceEvent(this, dataScriptID, dataPath, dl));
							log.error("Failed to retrieve data.");
							waitingResponse = false;
						}
						break;
				}
		}
	}
	
	private void setLoggedIn(boolean value){
		if (value == isLoggedIn) return;
		isLoggedIn = value;
	}
	
	/**Returns true when remote configuration has been loaded.*/
	public static boolean isInitialized(){
		return service.initialized;
	}
	
	/**Gets current state*/
	public int getState(){
		return state;
	}
	
	public static RemoteService getService(){
		return service;
	}
	
	public void initRemoteConfig(){
		try {
			String configUrl = FenveTor.getCore().getAppInfo().getRemoteConfigUrl();
			state = STAT_INIT_CONFIG;
			initScriptID = invokeScript( configUrl, initDataHandler);
		}catch (Exception e){
			ReportErr.showReportDialog(e);
		}
	}
	
	/**Some functions depend on singleton. So, it's initialized at class load here.*/
	static {
		// Runs at class load and calls FenveTor.getCore(), so the core must already be set up
		// before anything touches this class.
		if (service == null) {
			AppInfo appInfo = FenveTor.getCore().getAppInfo();
			service = new RemoteService();
			
			/* Controls file with download list */
			service.downloadMgr.setConfigFileName( appInfo.getDownloadListFileName() );
		}
	}
	
	/**To initialize this service a configuration file should be obtained. That's why we need to be connected
	 * directly with the web-server.*/
	public static void initialize(){
		// A no-op only after the config has actually loaded. A call while the first request is
		// still pending starts another init request, and that replaces initScriptID.
		if (service.initialized) return;
		service.downloadMgr.setConfigFileName(
				FenveTor.getCore().getAppInfo().getDownloadListFileName() );
		service.initRemoteConfig();
		
	}
	
	/**
	 * Returns -1 if creating or starting the download throws. No listener ID check will match that
	 * value.
	 */
	protected int invokeScript(String url, DownloadListener listener){
		Download dl=null;
		try {
			
			// Discards whatever the previous script wrote, including a response nobody has read
			// yet.
			service.response.reset();
			
			dl = new Download( url,response);
			dl.addDownloadListener(listener);
			dl.start();

			return dl.getID();
		} catch (Exception ex) {
			ReportErr.showReportDialog(ex);
			return -1;
		}
	}
	
	/**
	 * Unlike invokeScript, errors propagate to the caller. The Download is kept in dataDownload so
	 * abortDataRequest can stop it.
	 */
	protected int invokeDataScript(String url, DownloadListener listener) throws MalformedURLException {
		service.response.reset();
		dataDownload = new Download( url,response);
		dataDownload.addDownloadListener(listener);
		// Recorded before the start, since a fast reply is checked against it at once.
		dataScriptID = dataDownload.getID();
		dataDownload.start();

		return dataDownload.getID();
	}
	
	/**Sends request to the server to perform login*/
	private boolean doLogin(String userLogin, String pass)
	{
		try {
			// The exception is caught below, so callers only see false after the report dialog.
			if (! isInitialized())
				throw new RuntimeException("Unable to login. Service is not initialized.");
			
			resetError();
			loginInfo.clear();
			String url = FenveTor.getCore().getRemoteConfigHelper().getLoginUrl(userLogin, pass, true);
			
			loginScriptID = service.invokeScript(url, new LoginListener());
			// invokeScript returns -1 when the login request could not be started.
			return loginScriptID != -1;
		} catch (Exception e) {			
			
			ReportErr.showReportDialog(e);
			return false;
		}
	}
	
	/**Identifies user with its' login.*/
	public static boolean login(String userLogin, String pass)
	{
		return service.doLogin(userLogin, pass);
	}
	
	public static String getResponse(){
		return service.response.toString();
	}
	
	/**Are we already logged in*/
	public static boolean isLoggedIn(){
		return service.isLoggedIn;
		
	}
	
	public static boolean isWaitingData(){
		return service.waitingResponse;
	}
	
	/**
	 * Returns -1 when the config is not loaded or the URL is malformed. Otherwise it returns the ID
	 * that DataListener will match against.
	 */
	private int doRequestData(String url){
		
		/* If service is not ready return -1 for ID*/
		if (! isInitialized() ) {
			log.error("Unable to receive data. Service is not initialized.");
			return -1;
		}
		
		try {
			dataScriptID = service.invokeDataScript(url, dataListener);
			waitingResponse = true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			dataScriptID = -1;
		}
		return dataScriptID;
	}
	
	/**Requests data. URL-specified*/
	public static int requestData(String url)
	{
		return service.doRequestData(url);
	}
	
	/**Aborts current data response, if exists.*/
	public static void abortDataRequest(){
		// Does nothing when no data request is pending or none was ever started.
		if ( service.waitingResponse && (service.dataDownload != null ) ){	
			log.info("aborting response");
			service.dataDownload.abort();
			service.waitingResponse = false;
		}
	}
	
	/**Requests data. Element */
	public static int requestData(PathElement elem){
		// Stops the previous transfer before starting a new one, so it no longer writes into the
		// shared response buffer. The new request also resets that buffer.
		abortDataRequest();
		service.dataPath = elem;
		String url = elem.getDataSourceURL();
		
		return service.doRequestData(url);
	}
	
	public static RequestDownloadManager getDownloadManager(){
		return service.downloadMgr;
	}
	
	/**
	 * IDs below 1 are silently ignored.
	 */
	public static void requestDownload(int sourceID, String title) {
		/* source ID should be positive */
		if (sourceID < 1) return;
			service.downloadMgr.requestDownload(sourceID, title);
	}
	
	public static List < Cookie > getLoginCookies() {
		// Returns the live list held by the service, not a copy.
		return service.loginCookies;
	}
	
	/**Saves a list of downloads*/
	private void saveDownloadList() {
		String fileName = FenveTor.getCore().getAppInfo().getDownloadListFileName();
		try {
			// The root element is named "downloads", which the load side receives as the parsed
			// root.
			IXMLElement elem = new XMLElement("downloads");
			getDownloadManager().saveDownloadListToXML( elem );

			Writer fileWriter = new FileWriter( fileName );
	        XMLWriter writer = new XMLWriter( fileWriter );
	        writer.write(elem, true);
	        fileWriter.close();

		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}//saveDownloadList()
	
	/**Loads a list of downloads*/
	private void loadDownloadList() {
		String fileName = FenveTor.getCore().getAppInfo().getDownloadListFileName();
		try {
			// On a missing or malformed file, the error is printed and the manager keeps whatever
			// list it already had.
			IXMLElement elem = XMLUtils.parseXmlFile ( fileName );
			getDownloadManager().loadDownloadListFromXML(elem);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XMLException e) {
			e.printStackTrace();
		}
	}//loadDownloadList()
	
	/**Opens a url in default browser*/
	public static void openURLInBrowser(String url) {
		// A null URL is ignored, and so is any URL when the launcher failed to start (the
		// constructor has reported that).
		if (url == null || service.browserLauncher == null) return;
		service.browserLauncher.openURLinBrowser(url);
	}

	/**Use it to get notified by events, like initialized, login, etc.*/
	public static void addRemoteServiceListener(RemoteServiceListener listener){
		service.listenerList.add( RemoteServiceListener.class, listener);
	}
	
	public static void removeRemoteServiceListener(RemoteServiceListener listener)
	{
		service.listenerList.remove(RemoteServiceListener.class, listener);
	}
	
	/**Fires event, when remote configuration is loaded.*/
	private void fireOnConfigLoadedEvent(RemoteServiceEvent evt){
		Object [] listeners = service.listenerList.getListenerList();
		// EventListenerList stores (class, listener) pairs in a flat array, so the loop steps by 2
		// from the end. With two listeners the length is 4, i goes 2 then 0, and the last-added
		// listener is notified first.
		for (int i = listeners.length-2; i>=0; i-=2) {
			if (listeners[i] == RemoteServiceListener.class) {
				((RemoteServiceListener)listeners[i+1]).onConfigLoaded(evt);
			}
		}
	}
	
	/**Fires event, when login response is processed.*/
	private void fireOnAfterLoginEvent(RemoteServiceEvent evt){
		Object [] listeners = service.listenerList.getListenerList();
		for (int i = listeners.length-2; i>=0; i-=2) {
			if (listeners[i] == RemoteServiceListener.class) {
				((RemoteServiceListener)listeners[i+1]).onAfterLogin(evt);
			}
		}	
	}
	
	/**Fires event, when requested data is received*/
	private void fireOnDataReceivedEvent(RemoteServiceEvent evt){
		Object [] listeners = service.listenerList.getListenerList();
		for (int i = listeners.length-2; i>=0; i-=2) {
			if (listeners[i] == RemoteServiceListener.class) {
				((RemoteServiceListener)listeners[i+1]).onDataReceived(evt);
			}
		}
	}

	/**Fires, when error occured*/
	private void fireOnErrorEvent(RemoteServiceEvent evt){
		Object [] listeners = service.listenerList.getListenerList();
		for (int i = listeners.length-2; i>=0; i-=2) {
			if (listeners[i] == RemoteServiceListener.class) {
				((RemoteServiceListener)listeners[i+1]).onError(evt);
			}
		}	
	}
	
	}//service
