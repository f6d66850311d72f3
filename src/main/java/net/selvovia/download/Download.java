/*
 * Downloads one HTTP resource on its own thread into a caller's stream, an in-memory buffer or a
 * file, and resumes a partly written file with a Range request. start() sets the state to
 * CONNECTING and launches run(), which calls download() again while an attempt ends with a pending
 * (retryable) error and retries remain, then turns the last such error into ERROR. Each attempt
 * prepares the output, builds a GET with cookies, resume range, proxy and timeouts, and executes
 * it on one static DefaultHttpClient shared by every instance. It then checks the status and
 * Content-Range and copies the body, skipping bytes already stored. State changes and periodic
 * progress are reported through events inherited from DownloadSupport and through a DownloadStats
 * object, and abort() can stop the worker from another thread.
 */
package net.selvovia.download;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * Each instance owns its state, buffers and cookie store, while the HTTP client, proxy settings
 * and ID counter are static and shared by all instances; run() executes on the thread created by
 * start().
 */
public class Download extends DownloadSupport implements Runnable
{
    private static final Log log = LogFactory.getLog( Download.class );

    /**
     * Static counter behind getID(); initHttpClient() pre-increments it, so the first instance
     * gets ID 1.
     */
    private static int autoincrement = 0;
    private int id;

    public static final int ERROR = -1;
    public static final int DEFAULT = 0;
    public static final int CONNECTING = 1;
    public static final int DOWNLOADING = 2;
    public static final int COMPLETED = 3;
    public static final int STOPPED = 4;
    public static final int QUEUED = 5;
    
    /**
     * Volatile because the worker thread writes it while other threads poll it through getState()
     * and isActive(); a new instance starts as STOPPED.
     */
    private volatile int state = STOPPED;
    
    /**
     * Selects where download() writes: to output for OUTPUT_STREAM, or through randomAccessFile
     * over outputFile for OUTPUT_FILE; the two setOutput overloads switch it.
     */
    protected static final int OUTPUT_STREAM = 0;
    protected static final int OUTPUT_FILE = 1;
    
    protected int outputType = OUTPUT_STREAM;
    protected OutputStream output = null;
    private File outputFile = null;
    
    /**
     * Codes stored in errorCode; getErrorText(int, Object...) turns each into a message, and
     * ERR_UNKNOWN or any unlisted code gets the generic text with the number.
     */
    public static final int ERR_NONE = 0;
    public static final int ERR_FILE_CREATE = 1;
    public static final int ERR_BAD_RESPONSE = 2;
    public static final int ERR_BAD_PROTOCOL = 3;
    public static final int ERR_BAD_URL = 4;
    public static final int ERR_CONTENT_RANGE_EXPECTED = 5;
    public static final int ERR_BAD_CONTENT_RANGE = 6;
    public static final int ERR_NEED_PROXY_AUTH = 7;
    public static final int ERR_CONN_TIMEOUT = 8;
    public static final int ERR_NO_ROUTE_TO_HOST = 9;
    public static final int ERR_SOCKET_TIMEOUT = 10;
    public static final int ERR_UNKNOWN_HOST_IP = 11;
    public static final int ERR_SOCKET_ERROR = 12;
    public static final int ERR_FILE_NOT_FOUND = 13;
    public static final int ERR_DATA_READ_FAILED = 14;
    public static final int ERR_UNKNOWN = 1000;
    
    /**
     * Hold a retryable error from the current attempt; run() copies them to errorCode and
     * errorText only if the final attempt still ends with one.
     */
    private int pendingErrorCode = ERR_NONE;
    private String pendingErrorText = "";
    private int errorCode = ERR_NONE;
    private String errorText = "";

    public static final int UPDATE_BY_TIME = 0;
    public static final int UPDATE_BY_SIZE = 1;
    
    /**
     * With UPDATE_BY_TIME the counter holds milliseconds since updateProgressTime; with
     * UPDATE_BY_SIZE it accumulates bytes; either way a progress event fires once it reaches
     * updateProgressInterval.
     */
    private int updateProgressMethod = UPDATE_BY_TIME;
    private long updateProgressInterval = 500L; // 500 milliseconds or bytes
    private long updateProgressCounter = 0;
    private long updateProgressTime = 0;
    /**
     * Bytes received since the last updateStats() call, handed to the speed meter as one sample
     * and then zeroed.
     */
    private long speedMeterDownloaded = 0;
    
    private DownloadStats stats = new DownloadStats();
    private static final int DOWNLOAD_BUFFER_SIZE = 32768;

    /**
     * fileSize is the total size the server reports, -1 when unknown; downloadedSize counts bytes
     * stored in the output, including those already in a resumed file.
     */
    private long fileSize = 0;
    protected long downloadedSize = 0;
    private volatile Thread downloadThread = null;
    
    private List<Cookie> cookies = new ArrayList<Cookie>();
    private HttpGet request = null;
    private HttpResponse httpResponse = null;

    private URL downloadURL = null;
    private String url = "";
    /**
     * Set by abort() from another thread and polled by the copy loop between reads.
     */
    private volatile boolean abortDownload = false;

    private String cookie = null;

    /**
     * run() refills retriesLeft from maxRetryCount before the first attempt and again after each
     * attempt's first successful read, so only consecutive failures use up retries.
     */
    private int maxRetryCount = 2;
    private int retriesLeft = 0;

    /**
     * Offset in the resource of the first byte of the next buffer read; it starts from the
     * Content-Range first byte on a 206 and from zero otherwise.
     */
    private long downloadPos = 0L;
    
    /**
     * Created once by the first instance and then reused, so proxy and timeout settings written
     * for one download apply to every download.
     */
    private static DefaultHttpClient httpClient = null;
    
    /**
     * Fallback sink used when no stream or file is given; getContent, getContentBytes and
     * getContentString read only from it.
     */
    private ByteArrayOutputStream defaultOutput = new ByteArrayOutputStream();
    
    private DownloadParams params = null;
    
    private static boolean proxyEnabled = false;
    private static String proxyHost = "";
    private static int proxyPort = 80;
    private static String proxyUsername = "";
    private static String proxyPassword = "";
    
    private boolean statsEnabled = true;
    
    private boolean connectionKeepAlive = false;
    
    /**
     * Per-instance store bound to localContext, so each request sees only this download's cookies
     * even though the client is shared.
     */
    private BasicCookieStore cookieStore = new BasicCookieStore();
    private HttpContext localContext = new BasicHttpContext();
    
    private URI requestURI;
    
    private RandomAccessFile randomAccessFile = null;
    
    /**
     * Static lock that serializes directory creation across download threads in createDownloadDir.
     */
    private static final Object fileLock = new Object();
    
    /**
     * Status of the last response, reset to 0 at the start of each attempt; volatile for readers
     * on other threads.
     */
    private volatile int httpStatusCode = 0;

	public Download()
	{
		this( null, null );
	}

	/**
	 * Either argument may be null; a null stream leaves output unset, so start() falls back to the
	 * in-memory buffer.
	 */
	public Download( String urlAddress, OutputStream outStream )
	{
		try
		{
			// assign URL
			if( urlAddress != null )
			    downloadURL = new URL( urlAddress );
		}
        catch( MalformedURLException e )
        {
            url = urlAddress; // start() reports it as a bad address
        }

		// assign OutputStream (if valid)
		if( outStream != null )
			output = outStream;
		
		// initialize connection manager and default HTTP parameters
		initHttpClient();
		
		// Registers the cookie store in the context passed to every execute call, so the client
		// reads and stores this download's cookies there.
		localContext.setAttribute( ClientContext.COOKIE_STORE, cookieStore );
	}
	
    protected void setStatsEnabled( boolean value )
    {
        statsEnabled = value;
    }
    
    private void dbg( String s ) { } 
    
    public void setParams( DownloadParams params )
    {
        this.params = params;
    }
    
    public DownloadParams getParams()
    {
        // Created lazily so that applyParams() always has timeouts to apply.
        if( params == null )
            params = new DownloadParams();
        
        return params;
    }
    
    public int getHttpStatusCode()
    {
        return httpStatusCode;
    }
    
    public void setConnectionKeepAlive( boolean value )
    {
        connectionKeepAlive = value;
    }

    public boolean getConnectionKeepAlive()
    {
        return connectionKeepAlive;
    }
    
    /**
     * Assigns this instance's ID. Only when no client exists yet, it builds the shared client: a
     * thread-safe pool of up to 100 connections in total and 100 per route, a scheme registry
     * holding only "http" on port 80, and an "easy" cookie policy whose validate() accepts every
     * cookie.
     */
    private void initHttpClient()
    {
        id = ++autoincrement;
        
        if( httpClient == null )
        {
            
            // configure common HTTP parameters
            HttpParams params = new BasicHttpParams();

            // configure connection manager
            ConnManagerParams.setMaxTotalConnections( params, 100 );
            ConnPerRoute connPerRoute = new ConnPerRouteBean( 100 );
            ConnManagerParams.setMaxConnectionsPerRoute( params, connPerRoute );
            
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register( new Scheme( "http", PlainSocketFactory.getSocketFactory(), 80 ) );
            ClientConnectionManager connMgr = new ThreadSafeClientConnManager( params, schemeRegistry );
            
            httpClient = new DefaultHttpClient( connMgr, params );  
            
            CookieSpecFactory csf = new CookieSpecFactory() 
            {
                public CookieSpec newInstance( HttpParams params ) 
                {
                    return new EasyCookieSpec() 
                    {
                        public void validate( Cookie cookie, CookieOrigin origin ) throws MalformedCookieException
                        {
                            // No special domains check
                            return;
                        }
                    };
                }
            };
            // configureRequest() selects this name for each request through
            // ClientPNames.COOKIE_POLICY.
            httpClient.getCookieSpecs().register( "easy", csf );
        }        
    }
    
    /**
     * Writes into the shared client's parameters and credentials at each attempt, so the current
     * static proxy settings take effect at the next attempt of any download; when the proxy is
     * disabled, NO_HOST replaces a proxy set earlier.
     */
    private void configureProxy()
    {
        if( proxyEnabled )
        {
            HttpHost hcProxyHost = new HttpHost( proxyHost, proxyPort, "http" );
            CredentialsProvider credProv = httpClient.getCredentialsProvider();
            credProv.setCredentials( new AuthScope( proxyHost, proxyPort ), 
                                     new UsernamePasswordCredentials( proxyUsername, proxyPassword ) );
            httpClient.getParams().setParameter( ConnRoutePNames.DEFAULT_PROXY, hcProxyHost );
            
        }
        else
            httpClient.getParams().setParameter( ConnRoutePNames.DEFAULT_PROXY, ConnRouteParams.NO_HOST );
    }

    /**
     * Returns the buffered body only when the internal buffer was the sink; a caller-supplied
     * stream or a file output gives null.
     */
    public InputStream getContent()
    {
        if( output == defaultOutput )
            return new ByteArrayInputStream( defaultOutput.toByteArray() );
        
        return null;
    }
    
    public byte[] getContentBytes()
    {
        if( output == defaultOutput )
            return defaultOutput.toByteArray();
        
        return null;
    }
    
    /**
     * Decodes with the platform default charset, as ByteArrayOutputStream.toString() does.
     */
    public String getContentString()
    {
        if( output == defaultOutput )
            return defaultOutput.toString();
        
        return null;
    }

	public int getID()
	{
		return this.id;
	}
	
	/**
	 * A non-blank source URL takes precedence over downloadURL in download(); the change is
	 * ignored while connecting or downloading.
	 */
	public void setSourceURL( String url )
	{
		if( state == DOWNLOADING || state == CONNECTING )
			return;

		this.url = url;
	}
	
	public String getSourceURL()
	{
		return this.url;
	}

	public void setDownloadURL( URL url )
	{
		if( isActive() )
			return;

		this.downloadURL = url;
	}
	
	public URL getDownloadURL()
	{
		return this.downloadURL;
	}

	/**
	 * Ignored while active; it also switches the mode back to stream output.
	 */
	public void setOutput( OutputStream output )
	{
		if( isActive() )
			return;
		
		this.output = output;
		this.outputType = OUTPUT_STREAM;
	}
	
	/**
	 * Rejects null before the active check. When the file already exists, its length is shown in
	 * the stats as already downloaded, which matches the point where resuming continues.
	 */
	public void setOutput( File f )
	{
	    if( f == null )
	        throw new IllegalArgumentException( "File output cannot be null" );
	    
		if( isActive() )
			return;
		
		this.outputFile = f;
		this.outputType = OUTPUT_FILE;
		
		if( f.exists() )
		{
    		long size = f.length();
    		
            if( statsEnabled )
        		stats.setDownloadedSize( size );
		}
	}
	
	/**
	 * Does nothing while a previous worker thread is alive; otherwise it resets the counters and
	 * the abort flag for a new run.
	 */
	public void start()
	{
		if( isThreadAlive() )
			return;

		downloadThread = new Thread( this, "Download #" + getID() );

		downloadedSize = 0;
		abortDownload = false;
		
		// Stream mode without a stream falls back to the internal buffer, which is emptied so that
		// a restart does not append to the previous body.
		if( outputType == OUTPUT_STREAM && output == null )
		    output = defaultOutput;
		
		if( output == defaultOutput )
 		    defaultOutput.reset();

		// The state becomes CONNECTING before the thread starts, so isActive() is already true
		// when start() returns.
		setState( CONNECTING );
		downloadThread.start();
	}

	public boolean isThreadAlive()
	{
		return downloadThread != null && downloadThread.isAlive();
	}
	
	/**
	 * QUEUED counts as active, so the setters that check isActive() stay locked while a download
	 * is queued.
	 */
	public boolean isActive()
	{
		return( state == DOWNLOADING || state == CONNECTING || state == QUEUED );
	}
	
	public IDownloadStats getStats()
	{
		return stats;
	}
	
	/**
	 * Pushes the stored byte count and one speed sample into the stats; it does nothing when stats
	 * are disabled.
	 */
	protected void updateStats()
	{
	    if( !statsEnabled )
	        return;
	    
		stats.setDownloadedSize( downloadedSize );
        stats.addSpeedMeterPoint( speedMeterDownloaded );
        speedMeterDownloaded = 0;
	}
	
	/**
	 * While connecting or downloading, it raises the flag and aborts the HTTP request, so a
	 * blocked read fails and download() reports STOPPED. A queued download simply becomes STOPPED,
	 * and other states are left alone.
	 */
	public void abort()
	{
		if( state == DOWNLOADING || state == CONNECTING )
		{
			abortDownload = true;
			
			if( request != null )
			{
			    dbg("Aborting connection");
	            request.abort();
			}
			
			// wake the thread if it is sleeping
			if( downloadThread.getState() == Thread.State.TIMED_WAITING )
			    downloadThread.interrupt();
		}
		else if( state == QUEUED )
			setState( STOPPED );
	}
	
    /**
     * Only an inactive download can be queued; a queued one leaves QUEUED through start() or
     * abort().
     */
    public void enqueue()
    {
        if( !isActive() )
            setState( QUEUED );
    }

	public long getFileSize()
	{
		return fileSize;
	}

	public long getDownloadedSize()
	{
		return downloadedSize;
	}
	
	/**
	 * Only a real change refreshes the stats and fires a state event, so repeated calls with the
	 * same value are silent.
	 */
	protected void setState( int value )
	{
		if( value != state )
		{
			state = value;
			updateStats();
			fireDownloadStateChangedEvent( new DownloadEvent( this, state ) );
		}
	}

    public int getState()
    {
        return state;
    }


    /**
     * Labels for the state constants; any other value maps to "Unknown".
     */
    public static String convertStateToText( int state )
    {
        switch( state )
        {
            case DEFAULT:
                return "Default";

            case STOPPED:
                return "Stopped";

            case CONNECTING:
                return "Connecting";

            case DOWNLOADING:
                return "Downloading";

            case QUEUED:
                return "Queued";

            case COMPLETED:
                return "Complete";
                
            case ERROR:
                return "Error";

            default:
                return "Unknown";
        }
    }
    
    public String getStateText()
    {
    	return convertStateToText( state );
    }

	public void run()
	{
	    // With maxRetryCount 2 and every attempt ending in a pending error, the loop condition
	    // passes at retriesLeft 2 and 1 and fails at 0, giving three attempts in all.
	    retriesLeft = maxRetryCount;
	    boolean retry = false;

	    do
	    {
	        if( retry )
                setState( CONNECTING );

	        download();
	        // Only pendError sets pendingErrorCode and clearError resets it at each attempt, so
	        // completion, stop and fatal errors from setError all end the loop here.
	        retry = pendingErrorCode != ERR_NONE;
	    }
        while( retry && retriesLeft-- > 0 );
	    
	    // Closed once, after the last attempt, because retries keep writing to the same stream; a
	    // caller-supplied stream is closed too.
	    closeSilent( output );
	    
	    // A retryable error that outlived all retries becomes the reported error only now.
	    if( pendingErrorCode != ERR_NONE )
	    {
    	    errorCode = pendingErrorCode;
    	    errorText = pendingErrorText;
	        setState( ERROR );
	    }
	}
	
	/**
	 * Extracts the three digit runs split by '-' and '/'; for example, "bytes
	 * 100-22258299/22258300" gives {100, 22258299, 22258300}. It returns null when the value has
	 * no such shape.
	 */
	public int[] parseContentRange( String value )
	{
	    // Content-Range: bytes 100-22258299/22258300
	    Pattern expr = Pattern.compile( ".*?(\\d+).*?-.*?(\\d+).*?/.*?(\\d+)" );
	    Matcher matcher = expr.matcher( value );
	    
	    if( matcher.find() )
	    {
	        int from = Integer.parseInt( matcher.group( 1 ) );
	        int to = Integer.parseInt( matcher.group( 2 ) );
	        int total = Integer.parseInt( matcher.group( 3 ) );
	        
	        return new int[] { from, to, total }; 
	    }
	    
	    return null;
	}
    
    /**
     * The format strings expect specific args: a string for ERR_BAD_URL, ERR_FILE_CREATE and
     * ERR_BAD_RESPONSE, and three integers for ERR_BAD_CONTENT_RANGE; the other codes ignore args.
     */
    private String getErrorText( int errCode, Object... args )
    {
        switch( errCode )
        {
            case ERR_CONN_TIMEOUT:
                return "Connection failed: timeout";

            case ERR_NO_ROUTE_TO_HOST:
                return "Connection failed: no route to host.";
                
            case ERR_SOCKET_TIMEOUT:
                return "Socket timeout.";

            case ERR_BAD_PROTOCOL:
                return "Bad protocol.";
                
            case ERR_BAD_URL:
                return String.format( "Bad url: %s", args );

            case ERR_UNKNOWN_HOST_IP:
                return "Unable to determine host IP.";

            case ERR_NEED_PROXY_AUTH:
                return "Proxy authentication required";

            case ERR_CONTENT_RANGE_EXPECTED:
                return "There's no Content-Range header in Partial Content response.";
                
            case ERR_BAD_CONTENT_RANGE:
                return String.format( "Wrong content range received: %d-%d/%d", args );
            
            case ERR_FILE_CREATE:
                return String.format( "Failed to create target file: %s", args ); // args: abs path of the file
                
            case ERR_SOCKET_ERROR:
                return "Socket exception.";
                
            case ERR_BAD_RESPONSE:
                return String.format( "Bad response. Response code: %s", args );

            case ERR_FILE_NOT_FOUND:
                return "File not found";
                
            case ERR_DATA_READ_FAILED:
                return "Failed to download data. Connection lost.";

            default:
                return String.format( "Unspecified download error. (code %d)", errCode );
        }
        
    }
    
    /**
     * Fatal path: records the error and switches to ERROR at once; run() does not retry because
     * pendingErrorCode stays ERR_NONE.
     */
    private void setError( int errCode, Object... args )
    {
        errorCode = errCode;
        errorText = getErrorText( errCode, args );
        setState( ERROR );
    }
    
    /**
     * Retryable path: records the error without a state change and leaves run() to retry or report
     * it.
     */
    private void pendError( int errCode, Object... args )
    {
        pendingErrorCode = errCode;
        pendingErrorText = getErrorText( errCode, args );
    }
    
	public int getErrorCode()
	{
		return errorCode;
	}

	public String getErrorText()
	{
		return errorText;
	}

    /**
     * True when the parent directory exists or mkdirs() creates it. The check and the creation
     * happen under one lock, so a thread arriving after another created the same directory sees it
     * exist instead of a failed mkdirs().
     */
    private static boolean createDownloadDir( File downloadFile )
    {
        File dir = downloadFile.getAbsoluteFile().getParentFile();

        synchronized( fileLock )
        {
            return( dir.exists() || dir.mkdirs() );
        }
    }
    
    /**
     * Runs at the start of every attempt. Stream outputs need nothing; file output creates the
     * directory and reopens randomAccessFile in "rw" mode, which creates a missing file. Any
     * failure here is a fatal ERR_FILE_CREATE, so it is not retried.
     */
    private boolean prepareOutput()
    {
        if( outputType == OUTPUT_FILE )
        {
            try
            {
                // create directory, if not exists (NB: "output" file would be created automatically)
                if( !createDownloadDir( outputFile ) )
                {
                    File dir = outputFile.getParentFile();
                    setError( ERR_FILE_CREATE, dir.getAbsolutePath() );
                    log.error( "Failed to create download directory: " + dir.getAbsolutePath() );
                    return false;
                }

                randomAccessFile = new RandomAccessFile( outputFile, "rw" );

                if( outputFile.exists() )
                {
                    log.info( "Download file opened: " + outputFile.getAbsolutePath() );
                    return true;
                }
                else
                {
                    setError( ERR_FILE_CREATE, outputFile.getAbsolutePath() );
                    log.error( "Failed to open download file: " + outputFile.getAbsolutePath() );
                    return false;
                }
            }
            catch( FileNotFoundException ex )
            {
                setError( ERR_FILE_CREATE, outputFile.getAbsolutePath() );
                log.error( "Failed to open download file: " + outputFile.getAbsolutePath() );
                ex.printStackTrace();
                return false;
            }
            catch( Exception ex )
            {
                setError( ERR_FILE_CREATE, outputFile.getAbsolutePath() );
                log.error( "Failed to open download file: " + outputFile.getAbsolutePath() );
                ex.printStackTrace();
                return false;
            }
        }
        
        return true;
    }
    
    private void measureSpeed( long bytesRead )
    {
        speedMeterDownloaded += bytesRead;
    }
    
    /**
     * Example in time mode with interval 500: if the last update was 620 ms ago, the counter
     * becomes 620, the stats update, a progress event fires and the timer restarts. In size mode,
     * a single 32768-byte read already passes 500 bytes.
     */
    private void checkUpdateInterval( long bytesRead )
    {
        if( updateProgressMethod == UPDATE_BY_TIME )
            updateProgressCounter = System.currentTimeMillis() - updateProgressTime;
        else
            updateProgressCounter += bytesRead;
        
        if( updateProgressCounter >= updateProgressInterval )
        {
            updateStats();
            fireDownloadProgressUpdatedEvent( new DownloadEvent( this, state ) );
            updateProgressCounter = 0;
            updateProgressTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Must run after prepareOutput(), because it seeks the file that call opened. A byte-array
     * sink is emptied so a retried attempt starts over, other streams keep what earlier attempts
     * wrote, and an empty file gets no Range header.
     */
    private void considerDownloadResume( HttpRequestBase request ) throws IOException
    {
        if( outputType != OUTPUT_FILE )
        {
            if( output instanceof ByteArrayOutputStream )
                ((ByteArrayOutputStream)output).reset();

            return;
        }
        
        long fileLength = outputFile.length();
        
        if( fileLength == 0 )
            return;
        
        // Example: a 1000-byte file asks for bytes=999-. If it is already whole, the server sends
        // bytes 999-999/1000, the single byte overlaps stored data, nothing is written, and the
        // attempt still ends COMPLETED because one byte matches the length of 1.
        long continuePos = fileLength - 1;
        
        // The file is appended at its end; the request asks for one byte before it, which the
        // write loop skips.
        randomAccessFile.seek( fileLength );
        request.setHeader( "Range", String.format( "bytes=%d-", continuePos ) );
    }

    /**
     * Accepts null and ignores close failures.
     */
    private void closeSilent( Closeable stream )
    {
        try
        {
            if( stream != null )
            {
            	stream.close();
            }
        }
        catch( IOException ex )
        {
            // do nothing
        }
    }
    
    /**
     * Handles a 206, and a missing header is fatal. The value is split by position: the number
     * after the first space up to the first '-', then up to the first '/', then after the last
     * '/'. For "bytes 0-321006591/321006592" that gives first 0, last 321006591 and total
     * 321006592.
     */
    private boolean processContentRange( Header header )
    {
        if( header == null )
        {
            setError( ERR_CONTENT_RANGE_EXPECTED );
            return false;
        }
        
        String range = header.getValue();
        boolean goFurther = false;
        fileSize = -1;

        if( range != null )
        {
            // example: 
            // Content-Range: bytes 0-321006591/321006592
            
                      long firstBytePos = Long.parseLong( range.substring( range.indexOf( ' ' ) + 1, range.indexOf( '-' ) ) );
                      long lastBytePos = Long.parseLong( range.substring( range.indexOf( '-' ) + 1, range.indexOf( '/' ) ) );
            long instanceLength = Long.parseLong( range.substring( range.lastIndexOf( '/' ) + 1 ) );
            
            /* Note that lastBytePos/instanceLenghth may not be the same as before. 
             * Server has a right to change these values on the fly without notification.
             */

            if( ( instanceLength > lastBytePos ) && ( firstBytePos <= lastBytePos ) )
            {
                // Reached when the total exceeds the last byte index and the range is not
                // reversed: 0-99/100 passes, while 0-100/100 or 50-40/100 give
                // ERR_BAD_CONTENT_RANGE. downloadedSize takes the file length and downloadPos the
                // first byte sent, so the copy loop can skip the overlap.
                this.fileSize = instanceLength;
                
                stats.setTotalSize( instanceLength );
                downloadedSize = outputFile.length();
                downloadPos = firstBytePos;
                goFurther = true;
            }
            else
                setError( ERR_BAD_CONTENT_RANGE, firstBytePos, lastBytePos, instanceLength );
        }
        
        return goFurther;
    }

    /**
     * True only when the body should be copied, meaning a valid 206 or any other 2xx. 416 counts
     * as finished, 404 and 407 are fatal, and every other status becomes a pending
     * ERR_BAD_RESPONSE that run() retries.
     */
    private boolean processResponse( HttpResponse response )
    {
        httpStatusCode = response.getStatusLine().getStatusCode();
        boolean result = false;
        
        switch( httpStatusCode )
        {
            case HttpStatus.SC_PARTIAL_CONTENT:
                return processContentRange( response.getFirstHeader( HttpHeaders.CONTENT_RANGE ) );
                
            // The server cannot satisfy the requested range, which the code treats as the file
            // already being whole.
            case HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE:
                setState( COMPLETED );
                return false;

            case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
                setError( ERR_NEED_PROXY_AUTH );
                break;

            case HttpStatus.SC_NOT_FOUND:
                setError( ERR_FILE_NOT_FOUND );
                break;
                
            default:
                if( response.getStatusLine().getStatusCode() / 100 == 2 )
                {
                    // getContentLength() is negative when the length is unknown, so fileSize and
                    // the stats total can be negative.
                    fileSize = response.getEntity() != null ? response.getEntity().getContentLength() : 0;
                    
                    // A whole body may answer a resume request too: the write loop skips what the file holds
                    if( outputType == OUTPUT_FILE )
                        downloadedSize = outputFile.length();
                    
                    if( statsEnabled )
                        stats.setTotalSize( fileSize );

                    result = true;  // goFurther
                }
                else
                    pendError( ERR_BAD_RESPONSE, Integer.toString( httpStatusCode ) );
                
                break;
        }
        
        return result;
    }
    
    /**
     * Applies the "easy" policy to this request and rebuilds the store from the cookies list at
     * each attempt, so cookies the server set in an earlier attempt are replaced by the list given
     * to setCookies().
     */
    private void configureRequest( HttpRequestBase request )
    {
        request.getParams().setParameter( ClientPNames.COOKIE_POLICY, "easy" );

        if( cookieStore != null )
        {
            cookieStore.clear();
            
            if( cookies != null )
                for( Cookie cook : cookies )
                    cookieStore.addCookie( cook );
        }
    }
    
    /**
     * Returns what the store holds, which after a request includes cookies the server set.
     */
    public List<Cookie> getCookies()
    {
        return cookieStore.getCookies();
    }

    /**
     * Copies the entries, so later changes to the caller's list have no effect; the copy is loaded
     * into the store at the next attempt.
     */
    public void setCookies( List<Cookie> cookies )
    {
        this.cookies.clear();
        this.cookies.addAll( cookies );
    }
    
    /**
     * Writes this download's connect and read timeouts into the shared client's parameters just
     * before execute, so the values last applied by any download are the ones in force.
     */
    private void applyParams()
    {
        HttpParams params = httpClient.getParams();
        DownloadParams dlParams = getParams();   
        
        HttpConnectionParams.setConnectionTimeout( params, dlParams.getConnectionTimeout() );
        HttpConnectionParams.setSoTimeout( params, dlParams.getSocketTimeout() );
    }
    
    /**
     * Only the codes and HTTP status are reset; errorText keeps its last value.
     */
    private void clearError()
    {
        errorCode = ERR_NONE;
        pendingErrorCode = ERR_NONE;
        httpStatusCode = 0;
    }

	/**
	 * One attempt. prepareOutput opens the file before considerDownloadResume seeks it, and
	 * cookies, range, proxy and timeouts are all set before execute. Fatal outcomes call setError,
	 * retryable ones call pendError, and success or stop change the state; the finally block
	 * closes the input and file, stops the stats and releases the connection in every case.
	 */
	private void download()
	{
	    clearError();
	    
	    if( !prepareOutput() )
	        return;
	    
		InputStream input = null;
		request = null;
		String urlStr = "";

		// Positions restart at each attempt; for file output, processResponse then sets
		// downloadedSize from the file length.
		downloadPos = 0;
		downloadedSize = 0;
		speedMeterDownloaded = 0;

		try
		{
		    if( statsEnabled )
		        stats.setDownloadStartTime();
		    
			// open resource and connect to it
	        urlStr = url.trim().isEmpty() ? downloadURL.toString() : url;
			dbg( "Executing method: " + urlStr );
			
			try
			{
			    // urlStr is the source URL when it is non-blank, else downloadURL; a syntax error
			    // is a fatal ERR_BAD_URL.
			    requestURI = new URI( urlStr );
                // Unless keep-alive is enabled, the request asks the server to close the
                // connection after the response.
                request = new HttpGet( requestURI );
            
                if( !connectionKeepAlive )
                    request.addHeader( HTTP.CONN_DIRECTIVE, HTTP.CONN_CLOSE );
			}
			catch( URISyntaxException e )
			{
			    e.printStackTrace();
			    setError( ERR_BAD_URL, urlStr );
			    return;
			}
			
			configureRequest( request ); // use client's cookies
			// Needs the file that prepareOutput() opened above.
			considerDownloadResume( request );
			configureProxy();
			applyParams();

			httpResponse = httpClient.execute( request, localContext ); // note that it throws IO/protocol exceptions

            if( processResponse( httpResponse ) )
            {
                // Continue as usual and download requested part
                updateProgressTime = System.currentTimeMillis();
                setState( DOWNLOADING );
                
                if( statsEnabled )
                {
                    stats.startSpeedMeter();
                    stats.resetSpeedMeter();
                }
                
                HttpEntity entity = httpResponse.getEntity();
                int bytesRead = -1;
                long totalBytesRead = 0;
                long contentLength = 0;
                
                if( entity != null )
                {
                    input = entity.getContent();
                    contentLength = entity.getContentLength();
                    byte[] buff = new byte[ DOWNLOAD_BUFFER_SIZE ];
                    
                    // Reads the first buffer before the loop so the retry counter can be refilled
                    // after a successful read.
                    bytesRead = input.read( buff );
                    
                    if( bytesRead > 0 ) // note that DownloadProgressUpdatedEvent is not fired until entire buffer is downloaded
                        retriesLeft = maxRetryCount;

                    while( !abortDownload && bytesRead != -1 )
                    {
                        // hiRange is the resource offset just past this buffer; only bytes past
                        // downloadedSize are new.
                        long hiRange = downloadPos + bytesRead;
                        
                        // write only the part of the buffer that is beyond the already downloaded data
                        if( hiRange > downloadedSize )
                        {
                            // A buffer that starts after the stored data would leave a gap in the
                            // output, so the attempt fails with a plain IOException, which the
                            // catch below reports as ERR_UNKNOWN.
                            if( downloadPos > downloadedSize )
                                throw new IOException( "Unacceptable download stream range" );
                            
                            // Example: resuming a 1000-byte file with bytes=999-, downloadPos is
                            // 999 and downloadedSize is 1000. A 32768-byte read gives hiRange
                            // 33767, srcStartPos 1 and newChunkBytes 32767, leaving both positions
                            // at 33767. After a 200, downloadPos starts at 0 and the first 1000
                            // bytes are skipped.
                            long srcStartPos = downloadedSize - downloadPos;
                            long newChunkBytes = bytesRead - srcStartPos;
                            
                            if( outputType != OUTPUT_FILE )
                                output.write( buff, (int)srcStartPos, (int)newChunkBytes );
                            else
                                randomAccessFile.write( buff, (int)srcStartPos, (int)newChunkBytes );
                            
                            downloadedSize += newChunkBytes;
                        }
                        
                        downloadPos += bytesRead;
                        // Counts every received byte, skipped ones included, so it can be compared
                        // with the entity length.
                        totalBytesRead += bytesRead;

                        checkUpdateInterval( bytesRead );
                        measureSpeed( bytesRead );
                        
                        bytesRead = input.read( buff ); // pre-read
                    }
                }
                
                // An abort raised during copying ends here rather than through an exception.
                if( abortDownload )
                {
                    request.abort();
                    setState( STOPPED );
                }
                else if( bytesRead == -1 )
                {
                    // Check data input completeness
                    if( entity != null && !entity.isChunked() && contentLength >= 0 && totalBytesRead != contentLength )
                    {
                        // A known, non-chunked length that differs from what arrived is treated as
                        // a lost connection. The error is pending, so run() retries and, for a
                        // file, resumes from what was written.
                        pendError( ERR_DATA_READ_FAILED );
                    }
                    else
                        setState( COMPLETED );
                }
                else
                    setState( ERROR );
            }
		}
		catch( IOException ex )
		{
		    dbg( "IOException occured. Download: " + ( abortDownload ? "aborted" : "not aborted" ) );
		    dbg( ex.getMessage() );
		    
		    // Note that some Exceptions above are actually descendants of IOException
		    if( !abortDownload )
		    {
		        // After an abort, the failure comes from the aborted request and ends as STOPPED.
		        // Otherwise, no route and unknown host are fatal, while connect timeouts, read
		        // timeouts and other socket errors are pending and retried. NoRouteToHostException
		        // is a SocketException, so it must be tested before the SocketException branch.
		        if( ex instanceof NoRouteToHostException )
		            setError( ERR_NO_ROUTE_TO_HOST );
		        else if( ex instanceof ConnectTimeoutException )
		        {
		            pendError( ERR_CONN_TIMEOUT );
		        }
                else if( ex instanceof SocketTimeoutException )
                {
                    pendError( ERR_SOCKET_TIMEOUT );
                }
                else if( ex instanceof UnknownHostException )
                    setError( ERR_UNKNOWN_HOST_IP );
                else if( ex instanceof SocketException )
                    pendError( ERR_SOCKET_ERROR );
                else
                {
                    setError( ERR_UNKNOWN );
                    ex.printStackTrace();
                }
		    }
		    else
		        setState( STOPPED );
		}
        catch( IllegalArgumentException ex )
        {
            // Reached by any IllegalArgumentException thrown while building or running the
            // request.
            setError( ERR_BAD_URL, urlStr );
        }
        catch( IllegalStateException ex )
        {
            // Only the "http" scheme is registered, so a URL with another scheme makes the client
            // throw IllegalStateException, which ends here.
            setError( ERR_BAD_PROTOCOL );
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
            setError( ERR_UNKNOWN );
        }
		finally
		{
			if( input != null )
			{
				closeSilent( input );
			}

            // Closed after every attempt; prepareOutput() reopens it for the next one.
            if( outputType == OUTPUT_FILE )
            {
                try
                {
                    randomAccessFile.close();
                }
                catch( IOException e )
                {
                    e.printStackTrace();
                    log.error( "Failed to close file: " + outputFile );
                }
            }

			if( statsEnabled )
			{
        		stats.setDownloadStopTime();
	            stats.stopSpeedMeter();
			}

            // Always release connection (the output stream is closed by run() after the last attempt)
            if( httpResponse != null )
                try
                {
                    httpResponse.getEntity().consumeContent();
                }
                catch( Exception ex )
                {
                }
		}
	}

    public String getCookie()
    {
        return cookie;
    }

    public void setCookie( String cookie )
    {
        this.cookie = cookie;
    }

    public int getMaxRetryCount()
    {
        return maxRetryCount;
    }

    /**
     * Ignored while downloading; run() reads the value when it starts and after the first
     * successful read of each attempt.
     */
    public void setMaxRetryCount( int maxRetryCount )
    {
        if( this.state != DOWNLOADING )
            this.maxRetryCount = maxRetryCount;
    }

    public int getRetriesLeft()
    {
        return retriesLeft;
    }
    
    public static boolean isProxyEnabled()
    {
        return proxyEnabled;
    }

    /**
     * Proxy settings are static, shared by all downloads, and read by configureProxy() at the
     * start of each attempt.
     */
    public static void setProxyEnabled( boolean proxyEnabled )
    {
        Download.proxyEnabled = proxyEnabled;
    }

    public static String getProxyHost()
    {
        return proxyHost;
    }

    public static void setProxyHost( String proxyHost )
    {
        Download.proxyHost = proxyHost;
    }

    public static int getProxyPort()
    {
        return proxyPort;
    }

    public static void setProxyPort( int proxyPort )
    {
        Download.proxyPort = proxyPort;
    }

    public static String getProxyUsername()
    {
        return proxyUsername;
    }

    public static void setProxyUsername( String proxyUsername )
    {
        Download.proxyUsername = proxyUsername;
    }

    public static String getProxyPassword()
    {
        return proxyPassword;
    }

    public static void setProxyPassword( String proxyPassword )
    {
        Download.proxyPassword = proxyPassword;
    }

    /**
     * Blocks until the worker thread ends, and an interrupt ends the wait early without being
     * reported. Requires start() to have been called, since downloadThread is null before that.
     */
    public void join()
    {
        try
        {
            downloadThread.join();
        }
        catch( InterruptedException e )
        {
        }
    }
    
    /**
     * Browser-compatible cookie handling used by the "easy" policy; the factory in
     * initHttpClient() also overrides validate(), so no domain check rejects a cookie.
     */
    private class EasyCookieSpec extends BrowserCompatSpec
    {
        public boolean match( Cookie cookie, CookieOrigin origin ) 
        {
            // Cookies made by the client without a domain match; others by domain and path
            return cookie.getDomain() == null || super.match( cookie, origin );
        }
    }
}
