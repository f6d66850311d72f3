/*
 * Boots the desktop download application on top of the FenveTor core. The static block configures
 * commons-logging's SimpleLog through system properties before the class logger is created. main
 * hands a Runnable to ReportErr.launch, which installs the crash-report appender, obtains the
 * core, applies local defaults and initializes the core with RemoteConfigHelper. It then registers
 * application info, entity types, themes, panels, widgets and icons, and only after that starts
 * the core. The static core field is shared by every method here and stays null until that
 * runnable assigns it, so the other methods run after that assignment.
 */
package org.calmeza;

import com.fenvetor.FenveTor;
import com.fenvetor.ThemeManager.ThemeManager;
import com.fenvetor.common.BuildNumber;
import com.fenvetor.config.AppInfo;
import com.fenvetor.gui.common.pager.PagerTBar;
import com.fenvetor.gui.widgets.WidgetInfo;
import com.fenvetor.gui.widgets.WidgetManager;
import com.fenvetor.panels.IPanelController;
import com.fenvetor.panels.PanelsManager;
import com.fenvetor.reporterr.IReportAppender;
import com.fenvetor.reporterr.IReportInfo;
import com.fenvetor.reporterr.ReportErr;
import com.fenvetor.service.RemoteService;
import com.fenvetor.widgets.downloaderstatus.DownloaderStatusPnl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.selvovia.manager.model.DownloadEntity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.calmeza.common.SkyDownloadGroup;
import org.calmeza.common.SkyDownloadInfo;
import org.calmeza.config.Defaults;
import org.calmeza.config.RemoteConfigHelper;
import org.calmeza.widgets.previewplayer.MusicPlayerPnl;
import org.calmeza.widgets.trafficstatus.TrafficStatusPnl;

public class Main
{
    /**
     * Assigned at the end of the static block, after the logging properties are set, so the lookup
     * uses SimpleLog with those levels.
     */
    private static final Log log;
    private static FenveTor core = null;
    /**
     * Compile-time switches: debugLog lowers the default level to debug, and logWire enables debug
     * output for HTTP wire traffic.
     */
    private final static boolean debugLog = false;
    private final static boolean logWire = false;
    
    /**
     * Runs before any other use of Main; the properties must be in place before LogFactory.getLog,
     * because commons-logging reads them when it picks and configures the implementation.
     */
    static
    {
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
        System.setProperty("org.apache.commons.logging.simplelog.defaultlog", debugLog ? "debug" : "info");
        System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
        System.setProperty("org.apache.commons.logging.simplelog.showlogname", "true");
        // Per-logger levels override defaultlog for everything under the named package prefix.
        System.setProperty("org.apache.commons.logging.simplelog.log.javazoom", "error");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "error");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.wire", logWire ? "debug" : "error");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.calmeza", "info");
        System.setProperty("org.apache.commons.logging.simplelog.log.com.fenvetor", "info");
        
        log = LogFactory.getLog(Main.class);
    }
    
    /**
     * Loads appinfo.properties and buildnumber.properties from the config folder next to this
     * class's package, then sets fixed keys. An IOException is only printed, and the fixed keys
     * below are still applied.
     */
    private static void initAppInfo()
    {
        AppInfo appInfo = core.getAppInfo();
        
        try
        {
            InputStream is = Main.class.getResourceAsStream("config/appinfo.properties");
            appInfo.load(is);
            is.close();
            is = Main.class.getResourceAsStream("config/buildnumber.properties");
            // BuildNumber must be initialized here, because the window title and crash reports
            // both format its value.
            BuildNumber.init(is);
            is.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        // Dialog classes are given as fully qualified class names rather than class references.
        appInfo.set("app.dialogs.login.class", "org.calmeza.dialogs.LoginDialog");
        appInfo.set("app.dialogs.about.class", "org.calmeza.dialogs.AboutDlg");
        appInfo.set("resources.path", "org/calmeza/res");
        // Semicolon-separated list of three panel class names.
        appInfo.set("main.default_panel.class", "org.calmeza.panels.browser.BrowserPanel;org.calmeza.panels.search.SearchPanel;com.fenvetor.panels.downloader.DownloaderPanel");
        // The system property remote_config_url (Base64, like the value here) points at another service.
        appInfo.set("remote_config_url", System.getProperty("remote_config_url", "aHR0cDovL3htbC5za3ltYW5hZ2VyLm9yZy91bHRyYS94bWwveG1sX2luaXQucGhwP3NvZnR3YXJlX2luaXQ9MQ=="));
    }
    
    /**
     * Each entry gives a display name, a theme ID and a look-and-feel class name. The default is
     * looked up by the ID "creme", so it can only be resolved after that theme is registered
     * above.
     */
    private static void registerThemes(ThemeManager themeMgr)
    {
        themeMgr.registerTheme("Business Black Steel", "business_black_steel", "org.jvnet.substance.skin.SubstanceBusinessBlackSteelLookAndFeel");
        themeMgr.registerTheme("Business Blue Steel", "business_blue_steel", "org.jvnet.substance.skin.SubstanceBusinessBlueSteelLookAndFeel");
        themeMgr.registerTheme("Business", "business", "org.jvnet.substance.skin.SubstanceBusinessLookAndFeel");
        themeMgr.registerTheme("Creme Coffee", "cream_coffee", "org.jvnet.substance.skin.SubstanceCremeCoffeeLookAndFeel");
        themeMgr.registerTheme("Creme", "creme", "org.jvnet.substance.skin.SubstanceCremeLookAndFeel");
        themeMgr.registerTheme("Dust Coffee", "dust_coffee", "org.jvnet.substance.skin.SubstanceDustCoffeeLookAndFeel");
        themeMgr.registerTheme("Nebula Brick Wall", "nebula_brick_wall", "org.jvnet.substance.skin.SubstanceNebulaBrickWallLookAndFeel");
        themeMgr.registerTheme("Nebula", "nebula", "org.jvnet.substance.skin.SubstanceNebulaLookAndFeel");
        themeMgr.registerTheme("Office Blue 2007", "office_blue_2007", "org.jvnet.substance.skin.SubstanceOfficeBlue2007LookAndFeel");
        themeMgr.registerTheme("Office Silver 2007", "office_silver_2007", "org.jvnet.substance.skin.SubstanceOfficeSilver2007LookAndFeel");
        
        themeMgr.registerTheme("Field Of Wheat", "field_of_wheat", "org.jvnet.substance.skinpack.SubstanceFieldOfWheatLookAndFeel");
        themeMgr.registerTheme("Green Magic", "green_magic", "org.jvnet.substance.skinpack.SubstanceGreenMagicLookAndFeel");
        themeMgr.registerTheme("Mango", "mango", "org.jvnet.substance.skinpack.SubstanceMangoLookAndFeel");
        
        themeMgr.setDefaultThemeID(themeMgr.getThemeID("creme"));
    }
    
    /**
     * Must run after core.initialize and before core.start, as main orders it. initAppInfo comes
     * first because the title needs the name, version and build number; for example, name X,
     * version 1.2 and build 345 give "X 1.2 (build 345)".
     */
    private static void initApplication()
    {
        initAppInfo();
        
        AppInfo appInfo = core.getAppInfo();
        core.setMainFormTitle(String.format("%s %s (build %d)", appInfo.getAppName(), appInfo.getAppVersion(), BuildNumber.getBuildNumber()));
        
        // Registers the two download entity subclasses defined in this package with the download
        // model.
        DownloadEntity.registerEntityType(SkyDownloadInfo.class);
        DownloadEntity.registerEntityType(SkyDownloadGroup.class);
        
        registerThemes(core.getThemeManager());
        
        PanelsManager panels = core.getPanelsManager();
        // Only the downloader panel's controller is kept, so that its icon file property can be
        // set.
        IPanelController ctrl = panels.registerContentPanel("com.fenvetor.panels.downloader.DownloaderPanel");
        Properties props = ctrl.getProperties();
        props.setProperty("icons.filename", "org/calmeza/res/icons/downloader/icons.properties");
        
        panels.registerContentPanel("org.calmeza.panels.browser.BrowserPanel");
        panels.registerContentPanel("org.calmeza.panels.search.SearchPanel");
        panels.registerContentPanel("org.calmeza.panels.account.AccountPanel");
        
        WidgetManager wgManager = core.getWidgetManager();
        // Each widget is registered by ID, class and area; status-bar widgets below also get a
        // position constraint.
        wgManager.registerWidget(new WidgetInfo("previewPlayer", MusicPlayerPnl.class, WidgetManager.AREA_BOTTOM));
        
        WidgetInfo wInfo;
        wInfo = new WidgetInfo("downloaderStatus", DownloaderStatusPnl.class, WidgetManager.AREA_STATUS_BAR);
        wInfo.setConstraint(WidgetManager.STATUS_BAR_CENTER);
        wgManager.registerWidget(wInfo);
        
        wInfo = new WidgetInfo("trafficStatus", TrafficStatusPnl.class, WidgetManager.AREA_STATUS_BAR);
        wInfo.setConstraint(WidgetManager.STATUS_BAR_RIGHT);
        wgManager.registerWidget(wInfo);
        
        initSkinIcons();
        
        // Caps concurrently active downloads at 5.
        RemoteService.getDownloadManager().setMaxActiveDownloads(5);
    }
    
    /**
     * A missing or unreadable icon file is only printed, and startup continues.
     */
    private static void initSkinIcons()
    {
        try
        {
            FenveTor.loadSkinIcons("org/calmeza/res/icons/common/common_icons.properties");
            PagerTBar.loadIcons("org/calmeza/res/icons/pager/icons.properties");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * All startup work happens inside the Runnable given to ReportErr.launch.
     */
    public static void main(String[] args)  throws IOException
    {
        Runnable main = new Runnable()
        {
            @Override
            public void run()
            {
                // Installed before the core exists; the appender reads core only when a report is
                // built.
                initReportErr();

                core = FenveTor.getCore();
                Defaults.initDefaults(core.getLocalConfig());
                core.initialize(new RemoteConfigHelper());
                initApplication();
                core.start();
            }
        };
        
        ReportErr.launch(main);
    }
        
    /**
     * Sets up crash reports so each one carries the application name, the version with build
     * number, and the configured download path, all read from the core at report time.
     */
    private static void initReportErr()
    {
        IReportAppender appender = new IReportAppender()
        {
            @Override
            public void appendInfo(IReportInfo rep)
            {
                AppInfo info = core.getAppInfo();
                rep.addParam("Application name", info.getAppName());
                rep.addParam("Application version", String.format("%s (build %d)", info.getAppVersion(), BuildNumber.getBuildNumber()));
                rep.addParam("Download Path", core.getLocalConfig().getDownloadPath());
            }
        };
        
        ReportErr.setLogToOutput(true);
        ReportErr.setAppender(appender);
        ReportErr.setDialogCaption("Unrecoverable error occured during program execution. We're sorry you see this message, please help us fix it as soon as possible. Please copy the text below and send to Skyshare support via email at your earliest chance. Thank you!");
    }
}
