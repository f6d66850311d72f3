package com.fenvetor;

import com.lorsavan.IconMap;
import com.lorsavan.ResourceLoader;
import com.lorsavan.StrUtils;
import com.lorsavan.SwingTools;
import com.fenvetor.ThemeManager.ThemeManagerEvent;
import com.fenvetor.ThemeManager.ThemeManagerListener;
import com.fenvetor.ThemeManager.ThemeManagerSwing;
import com.fenvetor.config.AppInfo;
import com.fenvetor.config.IRemoteConfigHelper;
import com.fenvetor.config.LocalConfig;
import com.fenvetor.gui.dialogs.ConnectionDlg;
import com.fenvetor.gui.dialogs.IDialog;
import com.fenvetor.gui.dialogs.options.IConfigurable;
import com.fenvetor.gui.dialogs.options.IOptionsManager;
import com.fenvetor.gui.dialogs.options.OptionsDlg;
import com.fenvetor.gui.dialogs.options.OptionsManager;
import com.fenvetor.gui.dialogs.reporting.ErrorMessageDlg;
import com.fenvetor.gui.dialogs.updater.UpdateInfoDlg;
import com.fenvetor.gui.main.MainFrm;
import com.fenvetor.gui.main.MenuManager;
import com.fenvetor.gui.widgets.WidgetInfo;
import com.fenvetor.gui.widgets.WidgetManager;
import com.fenvetor.login.ILoginDialog;
import com.fenvetor.login.LoginSupport;
import com.fenvetor.panels.PanelsManager;
import com.fenvetor.reporterr.ReportErr;
import com.fenvetor.reporting.Errors;
import com.fenvetor.service.RemoteService;
import com.fenvetor.service.RemoteServiceAdapter;
import com.fenvetor.service.UserSession;
import com.fenvetor.service.events.RemoteServiceEvent;
import com.fenvetor.webcache.WebCache;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import net.selvovia.download.Download;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXStatusBar;

/**
 * The Class FenveTor.
 */
public class FenveTor {
	
	/** The logger. */
	private static final Log log = LogFactory.getLog(FenveTor.class);
	
	/** The core. */
	private static FenveTor core = null;
	
	/** The theme manager. */
	private ThemeManagerSwing themeManager = null;
	
	/** The app info. */
	private AppInfo appInfo = new AppInfo();
	
	/** The local config. */
	private LocalConfig localConfig = new LocalConfig();
	
	/** The login support. */
	private LoginSupport loginSupport = null;
	
	/** The login dlg. */
	private ILoginDialog loginDlg = null;
	
	/** The service listener. */
	private ServiceListener serviceListener = null;
	
	/** The initializing service. */
	private volatile boolean initializingService = false;
	
	/** The logging in. */
	private boolean loggingIn = false;
	
	/** The login name. */
	private String loginName = "";
	
	/** The login pass. */
	private char[] loginPass = null;
	
	/** The login remember. */
	private boolean loginRemember = false;
	
	/** The main frm. */
	private MainFrm mainFrm = null;
	
	/** The panels manager. */
	private PanelsManager panelsManager = null;
	
	/** The user session. */
	private UserSession userSession = null;
	
	/** The remote config helper. */
	private IRemoteConfigHelper remoteConfigHelper = null;
	
	/** The initialized. */
	private boolean initialized = false;
	
	/** The skin icons. */
	private static IconMap skinIcons = new IconMap();
	
	/** The widget manager. */
	private WidgetManager widgetManager;
	
	/** The web cache. */
	private WebCache webCache;
	
	/** The options manager. */
	private OptionsManager optionsManager = new OptionsManager();
	
	/** The menu manager. */
	private MenuManager menuManager = new MenuManager();

	/** The config error notified. */
	private static boolean configErrorNotified = false;
	
	/** The main form title. */
	private String mainFormTitle = null;
	
	/**
	 * Load skin icons.
	 *
	 * @param fileNameRel the file name rel
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static void loadSkinIcons(String fileNameRel) throws IOException {
		skinIcons.loadIconsFileRes(fileNameRel);
	}
	
	/**
	 * Gets the skin icons.
	 *
	 * @return the skin icons
	 */
	public static IconMap getSkinIcons() {
		return skinIcons;
	}

	/**
	 * Instantiates the core.
	 */
	private FenveTor() {
		String packagePath = AppInfo.class.getPackage().getName();
		packagePath = packagePath.replace( '.', '/' );
		InputStream is = getClass().getClassLoader().getResourceAsStream(packagePath + "/appinfo_default.properties");
		try {
			appInfo.load( is );
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly( is );
		}
	}	
	
	/**
	 * Gets the core.
	 *
	 * @return the core
	 */
	public static FenveTor getCore() {
		if (core == null) {
			core = new FenveTor();
			core.init();
		}
		return core;
	}
	
	/**
	 * Inits the core's service listener and managers.
	 */
	private void init() {
		serviceListener = new ServiceListener();
		RemoteService.addRemoteServiceListener( serviceListener );
		panelsManager = new PanelsManager();
		widgetManager = new WidgetManager();
	}
	
	/**
	 * Initialize.
	 *
	 * @param rcHelper the rc helper
	 */
	public void initialize( IRemoteConfigHelper rcHelper ) {
		this.remoteConfigHelper = rcHelper;
		this.initialized = true;
	}

	/**
	 * Checks if is initialized.
	 *
	 * @return true, if is initialized
	 */
	public boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Gets the remote config helper.
	 *
	 * @return the remote config helper
	 */
	public IRemoteConfigHelper getRemoteConfigHelper() {
		return remoteConfigHelper;
	}
	
	/**
	 * Sets the main form title.
	 *
	 * @param title the new main form title
	 */
	public void setMainFormTitle(String title) {
		mainFormTitle = title;
	}
	
	/**
	 * Gets the theme manager.
	 *
	 * @return the theme manager
	 */
	public ThemeManagerSwing getThemeManager() {
		if (themeManager == null) {
			themeManager = new ThemeManagerSwing();
			themeManager.addThemeManagerListener( new ThemeChangeListener() );
		}
		return themeManager;
	}
	
	/**
	 * Gets the local config.
	 *
	 * @return the local config
	 */
	public LocalConfig getLocalConfig() { return localConfig; }
	
	// Login processing
	/**
	 * Gets the login support.
	 *
	 * @return the login support
	 */
	private LoginSupport getLoginSupport() {
		if (loginSupport == null) {
			loginSupport = new LoginSupport();
		}
		return loginSupport;
	}
	
	/**
	 * Show login dialog.
	 *
	 * @return always false
	 */
	public boolean showLoginDialog() {
		String className = appInfo.get("app.dialogs.login.class");
		try {
			Class dlgClass = Class.forName(className);
			Object obj = dlgClass.newInstance();
			if (obj instanceof ILoginDialog) {
				loginDlg = (ILoginDialog) obj;
			} else {
				throw new RuntimeException("Login dialog class " + className + " does not support " + ILoginDialog.class.getName() );
			}
			loginDlg.init( getLoginSupport() );
			LocalConfig cfg = getLocalConfig();
			String user = "";
			char[] pass = new char[0];
			boolean passRemembered = cfg.isLoginFromCfg();
			if (passRemembered) {
				user = cfg.getEMail();
				pass = cfg.getPassHash();
			}
			loginDlg.setLoginDetails( user, pass, passRemembered );
			for (int i = 0; i < pass.length; i++) {
				pass[i] = '0';
			}
			// if core is initializing remote service, set loginDlg as in progress
			if (initializingService) {
				loginDlg.setInProgress( true );
			}
			loginDlg.setVisible( true );
		} catch (ClassNotFoundException e) {
			ReportErr.showReportDialog(e);
		} catch (InstantiationException e) {
			ReportErr.showReportDialog(e);
		} catch (IllegalAccessException e) {
			ReportErr.showReportDialog(e);
		}
		return false;
	}
	
	/**
	 * Creates the dialog.
	 *
	 * @param dialogClassName the dialog class name
	 * @return the i dialog
	 */
	private IDialog createDialog(String dialogClassName) {
		IDialog dlg = null;
		try {
			Class dlgClass = Class.forName(dialogClassName);
			Object obj = dlgClass.newInstance();
			if (obj instanceof IDialog) {
				dlg = (IDialog) obj;
			} else {
				throw new RuntimeException("Dialog class " + dialogClassName + " does not support " + IDialog.class.getName() );
			}
		} catch (ClassNotFoundException e) {
			ReportErr.showReportDialog(e);
		} catch (InstantiationException e) {
			ReportErr.showReportDialog(e);
		} catch (IllegalAccessException e) {
			ReportErr.showReportDialog(e);
		}
		return dlg;
	}
	
	/**
	 * Gets the app info.
	 *
	 * @return the app info
	 */
	public AppInfo getAppInfo() { return appInfo; }

	/**
	 * Show config error notification.
	 *
	 * @param fullMsg the full msg
	 */
	private static void showConfigErrorNotification(String fullMsg) {
		if (!configErrorNotified) {
			showErrorBox("Config error", fullMsg);
			configErrorNotified = true;
		}
	}
	
	/**
	 * Load local config.
	 */
	private static void loadLocalConfig() {
		String configFile = core.getAppInfo().getLocalConfigFileName();
		LocalConfig localConfig = core.getLocalConfig();
		localConfig.setConfigFileName( configFile );
		log.info( "Loading config from " + configFile );
		try {
			localConfig.loadFromFile();
		} catch (FileNotFoundException e) {
			File f = new File( configFile );
			showConfigErrorNotification(
			"Failed to load or save config file. Software will run, but it " +
			"won't be able to save your local preferences. Please check permissions of the following " +
			"folder: " + f.getParent() );
		} catch (IOException e) {
			if (!configErrorNotified) {
				ReportErr.showReportDialog( e );
			} else {
				e.printStackTrace();
			}
		}
		localConfig.applyProxySettings();
	}
	
	/**
	 * Save local config.
	 */
	private static void saveLocalConfig() {
		String configFile = core.getAppInfo().getLocalConfigFileName();
		LocalConfig localConfig = core.getLocalConfig();
		localConfig.setConfigFileName( configFile );
		try {
			localConfig.saveToFile();
		} catch (FileNotFoundException e) {
			File f = new File( configFile );
			showConfigErrorNotification(
			"Failed to save config file. Software will run, but it " +
			"won't be able to save your local preferences. Please check permissions of the following " +
			"folder: " + f.getParent() );
		} catch (IOException e) {
			if (!configErrorNotified) {
				ReportErr.showReportDialog( e );
			} else {
				e.printStackTrace();
			}
		}
		localConfig.applyProxySettings();
	}
	
	/**
	 * Inits the remote service.
	 */
	private void initRemoteService() {
		initializingService = true;
		RemoteService.initialize();
		if (loginDlg != null) {
			loginDlg.setInProgress( true );
		}
	}
	
	/**
	 * Login.
	 *
	 * @param userName the user name
	 * @param password the password
	 * @param rememberPass the remember pass
	 */
	public void login(final String userName, final char[] password, boolean rememberPass) {
		try {
			LocalConfig cfg = getCore().getLocalConfig();
			String p = new String( password );
			if (rememberPass) {
				cfg.setEMail(userName);
				cfg.setPassHash(p);
			} else {
				cfg.resetLoginDetails();
			}
			saveLocalConfig();
			if (!RemoteService.isInitialized()) {
				loggingIn = true;
				loginName = userName;
				loginPass = password;
				loginRemember = rememberPass;
				initRemoteService();
				return;
			}
			Runnable loginProc = new Runnable() {
				@Override
				public void run() {
					if (FenveTor.this.loginDlg != null) {
						FenveTor.this.loginDlg.setInProgress( true );
					}
				}
			};
			SwingTools.invokeOptimal( loginProc );
			RemoteService.login(userName, p);
		} catch (Exception e) {
			ReportErr.showReportDialog(e);
		}
	}
	
	/**
	 * Logout.
	 */
	public void logout() {
		RemoteService.getDownloadManager().stopAll();
		mainFrm.hide();
		mainFrm.getSelf().dispose();
		showLoginDialog();
	}
	
	/**
	 * Inits the application.
	 */
	private void initApplication() {
		String resPath = appInfo.get( "resources.path" );
		ResourceLoader.setBasePath( resPath );
		webCache = new WebCache( appInfo.getDefaultCacheDir() );
	}
	
	/**
	 * Gets the panels manager.
	 *
	 * @return the panels manager
	 */
	public PanelsManager getPanelsManager() {
		return panelsManager;
	}
	
	/**
	 * Start.
	 */
	public void start() {
		loadLocalConfig();
		initRemoteService();
		initApplication();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				getThemeManager().setTheme( localConfig.getThemeName() );
				showLoginDialog();
			}
		});
	}
	
	/**
	 * Config updated.
	 */
	private void configUpdated() {
		WidgetManager wm = getWidgetManager();
		Set<String> wids = wm.getWidgetIDs();
		for (String wid : wids) {
			notifyConfigurable( wm.getWidgetObject( wid ) );
		}
		final PanelsManager pm = getPanelsManager();
		for (int i = 0; i < pm.getPanelsCount(); i++) {
			notifyConfigurable( pm.getPanel( i ).getPanel() );
		}
	}
	
	/**
	 * Notify configurable.
	 *
	 * @param appObject the app object
	 */
	private void notifyConfigurable(Object appObject) {
		if (appObject instanceof IConfigurable) {
			((IConfigurable)appObject).configUpdated( getLocalConfig() );
		}
	}

	/**
	 * Show connection options.
	 */
	public static void showConnectionOptions() {
		ConnectionDlg dlg = new ConnectionDlg();
		LocalConfig cfg = getCore().getLocalConfig(); 
		dlg.setProxyEnabled( cfg.getProxyEnabled() );
		dlg.setProxyAddr( cfg.getProxyAddress() );
		dlg.setProxyPort( cfg.getProxyPort() );
		dlg.setProxyUser( cfg.getProxyUser() );
		dlg.setProxyPassword( cfg.getProxyPassword() );
		if (dlg.executeModal()) {
			cfg.setProxyEnabled( dlg.isProxyEnabled() );
			cfg.setProxyAddress( dlg.getProxyAddr() );
			cfg.setProxyPort( dlg.getProxyPort() );
			cfg.setProxyUser( dlg.getProxyUser() );
			cfg.setProxyPassword( dlg.getProxyPassword() );
			getCore().getLocalConfig().applyProxySettings();
			saveLocalConfig();
		}
	}
	
	/**
	 * Show error box.
	 *
	 * @param errName the err name
	 */
	public static void showErrorBox(String errName) {
		try {
			String shortMsg = Errors.getShortDesc( errName );
			String fullMsg  = Errors.getFullDesc( errName );
			showErrorBox( shortMsg, fullMsg );
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Show error box.
	 *
	 * @param shortMsg the short msg
	 * @param fullMsg the full msg
	 */
	public static void showErrorBox(final String shortMsg, final String fullMsg) {
		SwingTools.invokeOptimal(new Runnable() {
			@Override
			public void run() {
				ErrorMessageDlg dlg = new ErrorMessageDlg();
				dlg.setMsgText( shortMsg );
				dlg.setDescText( fullMsg );
				dlg.executeModal();
			}
		});
	}
	
	/**
	 * Show update dlg.
	 */
	public static void showUpdateDlg() {
		UpdateInfoDlg dlg = new UpdateInfoDlg();
		dlg.setAppName( getCore().getAppInfo().getAppName() );
		dlg.setCurrentVersion( getCore().getAppInfo().getAppVersion() );
		dlg.setNewVersion( core.remoteConfigHelper.getLatestVersion() );
		dlg.setVisitURL( core.remoteConfigHelper.getDownloadPageURL() );
		dlg.setUpdateInfoURL( core.remoteConfigHelper.getUpdateInfoURL() );
		dlg.getSelf().setModal( true );
		dlg.execute();
	}
	
	/**
	 * Handles remote service events: config loading, login and errors.
	 */
	private class ServiceListener extends RemoteServiceAdapter {

		/* (non-Javadoc)
		 * @see com.fenvetor.service.RemoteServiceAdapter#onConfigLoaded(com.fenvetor.service.events.RemoteServiceEvent)
		 */
		@Override
		public void onConfigLoaded(RemoteServiceEvent evt) {
			initializingService = false;
			if (loggingIn) {
				login( loginName, loginPass, loginRemember );
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (loginDlg != null) {
							loginDlg.setInProgress( false );
							loginDlg.remoteConfigInitialized();
						}
						int versionOrder = StrUtils.compareVersionStr( getCore().getAppInfo().getAppVersion(), 
								core.remoteConfigHelper.getLatestVersion() );
						if (versionOrder < 0) {
							showUpdateDlg();
						}
					}
				});
			}
		}
		
		/* (non-Javadoc)
		 * @see com.fenvetor.service.RemoteServiceAdapter#onAfterLogin(com.fenvetor.service.events.RemoteServiceEvent)
		 */
		@Override
		public void onAfterLogin(RemoteServiceEvent evt) {
			if (loginPass != null) {
				for (int i = 0; i < loginPass.length; i++) {
					loginPass[i] = '?';
				}
			}
			Runnable callHandler = new Runnable() {
				@Override
				public void run() {
					loginDlg.setInProgress( false );
					if (RemoteService.isLoggedIn()) {
						loginDlg.setVisible( false );
						FenveTor.showMainWindow();
					}
				}
			};
			if (SwingUtilities.isEventDispatchThread()) {
				callHandler.run();
			} else {
				SwingUtilities.invokeLater( callHandler );
			}		
		}

		/* (non-Javadoc)
		 * @see com.fenvetor.service.RemoteServiceAdapter#onError(com.fenvetor.service.events.RemoteServiceEvent)
		 */
		@Override
		public void onError(final RemoteServiceEvent evt) {
			Runnable callHandler = new Runnable() {
				@Override 
				public void run() {
					try {
						loginDlg.setInProgress( false );
						switch (RemoteService.getErrorCode()) {
							case RemoteService.ERR_WRONG_PASSWORD:
								showErrorBox( "wrong_pass" );
								break;
							case RemoteService.ERR_NONE:
								// network failure, details are in the download's error code
								Download dl = evt.getDownload();
								switch (dl.getErrorCode()) {
									case Download.ERR_BAD_RESPONSE:
										if (getCore().getLocalConfig().getProxyEnabled()) {
											showErrorBox( "proxy_need_auth" );
										} else {
											showErrorBox( "Error", dl.getErrorText() );
										}
										break;
									case Download.ERR_CONN_TIMEOUT:
									case Download.ERR_SOCKET_TIMEOUT:
									case Download.ERR_SOCKET_ERROR:
										LocalConfig cfg = getLocalConfig();
										if (cfg.getProxyEnabled()) {
											showErrorBox( "connection_timeout_with_proxy" );
										} else {
											showErrorBox( "connection_timeout" );
										}
										break;
									case Download.ERR_NO_ROUTE_TO_HOST:
									case Download.ERR_UNKNOWN_HOST_IP:
										showErrorBox( "no_route_to_host" );
										break;
									case Download.ERR_NEED_PROXY_AUTH:
										showErrorBox( "proxy_need_auth" );
										break;
									default:
										if (dl.getErrorCode() != Download.ERR_NONE) showErrorBox( "Error", dl.getErrorText() );
								}
								break;
							default:
								showErrorBox( "Error", RemoteService.getErrorText() );
						}
					} catch (Exception e) {
						ReportErr.showReportDialog( e );
					}
				}
			};
			SwingTools.invokeOptimal(callHandler);
		}
		
	}

	/**
	 * Saves the selected theme name to the local config when the theme changes.
	 */
	private class ThemeChangeListener implements ThemeManagerListener {

		/* (non-Javadoc)
		 * @see com.fenvetor.ThemeManager.ThemeManagerListener#themeChanged(com.fenvetor.ThemeManager.ThemeManagerEvent)
		 */
		public void themeChanged(ThemeManagerEvent e) {
			localConfig.setThemeName( e.getThemeInfo().getName() );
			saveLocalConfig();
	  	}
		
	}

	/**
	 * Show main window.
	 */
	public static void showMainWindow() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					FenveTor core = FenveTor.getCore();
					// The window is kept across logout and login, so it is set up once.
					if (core.mainFrm == null) {
						core.mainFrm = new MainFrm();
						core.initMainWindow();
					}
					String defPanelClass = core.appInfo.get( "main.default_panel.class" );
					int panelID = -1;
					if (defPanelClass != null) {
						String[] panels = defPanelClass.split( ";" );
						for (String panelClass : panels) {
							if ((panelID = core.panelsManager.findPanelID( panelClass )) >= 0) {
								core.panelsManager.setPanelVisible( panelID, true );
							}
						}
					}
					core.mainFrm.show();
				} catch (Exception e) {
					ReportErr.showReportDialog( e );
					System.exit(0);
				}
			}
		});
	}

	/**
	 * Inits the widgets.
	 */
	private void initWidgets() {
		Set<String> wids = widgetManager.getWidgetIDs();
		for (String id : wids) {
			WidgetInfo wInfo = widgetManager.getWidgetInfo(id);
			JComponent wgContainer = mainFrm.getWidgetContainer( wInfo.getWidgetArea() );
			Component wgComp = wInfo.getWidget().getComponent(); 
			// area 2 is the status bar
			if (wInfo.getWidgetArea() == WidgetManager.AREA_STATUS_BAR) {
				JXStatusBar.Constraint constraint;
				switch (wInfo.getConstraint()) {
				case WidgetManager.STATUS_BAR_CENTER:
					constraint = new JXStatusBar.Constraint(JXStatusBar.Constraint.ResizeBehavior.FILL);
					wgContainer.add( wgComp, constraint, 0 );
					break;
				case WidgetManager.STATUS_BAR_LEFT:
					constraint = new JXStatusBar.Constraint(JXStatusBar.Constraint.ResizeBehavior.FIXED);
					wgContainer.add( wgComp, constraint, 0 );
					break;
				default:
					constraint = new JXStatusBar.Constraint(JXStatusBar.Constraint.ResizeBehavior.FIXED);
					wgContainer.add( wgComp, constraint );
				}
			} else {
				wgContainer.add( wgComp );
			}
		}
	}
	
	/**
	 * Inits the main window.
	 */
	private void initMainWindow() {
		ImageIcon appIcon = null;
		try {
			appIcon = ResourceLoader.loadResImageIconRel( appInfo.get( "app.icon" ) );
		} catch (IOException e) { }
		if (mainFormTitle == null) {
			mainFrm.getSelf().setTitle( String.format( "%s %s", appInfo.getAppName(), appInfo.getAppVersion() ) );
		} else {
			mainFrm.getSelf().setTitle( mainFormTitle );
		}
		if (appIcon != null) {
			mainFrm.getSelf().setIconImage( appIcon.getImage() );
		}
		configUpdated();
		mainFrm.initPanels();
		initWidgets();
		mainFrm.setMenuManager( menuManager );
		RemoteService.getDownloadManager().loadDownloadList();
		mainFrm.updateLookAndFeel();
	}
	
	/**
	 * Show about box.
	 */
	public void showAboutBox() {
		String className = appInfo.get("app.dialogs.about.class");
		IDialog dlg = createDialog( className );
		if (dlg != null) dlg.showDialog();
	}
	
	/**
	 * Gets the options manager.
	 *
	 * @return the options manager
	 */
	public IOptionsManager getOptionsManager() { return optionsManager; }
	
	/**
	 * Show options.
	 *
	 * @return true, if options were modified
	 */
	public boolean showOptions() {
		OptionsDlg optionsDlg = new OptionsDlg();
		optionsDlg.setOptionsManager( optionsManager );
		boolean result = optionsDlg.execute();
		if (result) {
			configUpdated();
			saveLocalConfig();
		}
		optionsDlg.getSelf().dispose();
		return result;
	}

	/**
	 * Gets the widget manager.
	 *
	 * @return the widget manager
	 */
	public WidgetManager getWidgetManager() { return widgetManager; }
	
	/**
	 * Gets the web cache.
	 *
	 * @return the web cache
	 */
	public WebCache getWebCache() { return webCache; }
	
	/**
	 * Gets the menu manager.
	 *
	 * @return the menu manager
	 */
	public MenuManager getMenuManager() { return menuManager; }
}
