/*
 * Wraps a BasicPlayer so callers can open, play, pause, stop, seek and change volume on a local
 * audio file, and get their own MusicPlayerEvent notifications. Commands go straight to the
 * BasicPlayer. The inner PlayerListener receives its callbacks, turns them into this class's int
 * state codes and byte position, and setState and the fire methods then notify registered
 * MusicPlayerListeners on the thread that made the callback. Failures in open and play are printed
 * and set the state to ERROR; failures in stop, pause, seek and volume are only printed.
 */
package org.calmeza.player;

import java.io.File;
import java.util.Map;

import javax.swing.event.EventListenerList;

import javazoom.jlgui.basicplayer.BasicController;
import javazoom.jlgui.basicplayer.BasicPlayer;
import javazoom.jlgui.basicplayer.BasicPlayerEvent;
import javazoom.jlgui.basicplayer.BasicPlayerException;
import javazoom.jlgui.basicplayer.BasicPlayerListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MusicPlayer 
{
	private Log 				log = LogFactory.getLog(MusicPlayer.class);
	
	
	/**
	 * State codes reported by getState; UNKNOWN is the value before any file has been opened.
	 * Subclasses add their own codes, as PreviewPlayer does with 1000, so new codes must not clash
	 * with 0 or 9 to 17.
	 */
	public final static int 		UNKNOWN = 0;
	
	public final static int 		INITIALIZING = 9;
	public final static int 		OPENED = 11;
	public final static int 		STOPPED = 12;
	public final static int 		PAUSED = 13;
	public final static int 		PLAYING = 14;
	public final static int 		SEEKING = 15;
	public final static int 		SEEKED = 16;
	public final static int 		ERROR = 17;
	
	
	
	/**
	 * Volatile because BasicPlayer callbacks write it while listeners on other threads, such as
	 * the Swing panel, read it.
	 */
	private volatile int			state = UNKNOWN;
	
    BasicPlayer 					basicPlayer = null;
    private EventListenerList 		listenerList = new EventListenerList();
    
    
	/**
	 * Playable length in bytes: the stream length minus the header offset, set in opened(). It is
	 * the same unit as position and setPosition.
	 */
	private volatile long 			maxPosition = 0;
    /**
     * Byte offset from the most recent progress callback.
     */
    private volatile long 			position = 0;
    
    private String 					trackTitle;
	
	
	
	public MusicPlayer()
	{
		basicPlayer = new BasicPlayer();
		basicPlayer.addBasicPlayerListener(new PlayerListener(this));
	}

	
	public int getState()
	{
		return state;
	}
	
	
	/**
	 * automatically fires state changed event
	 * @param value
	 */
	protected void setState(int value)
	{
		// Events fire only on a real change, so two PLAYING callbacks in a row notify listeners
		// once.
		if(state != value)
		{
			state = value;
			fireStateChangedEvent(new MusicPlayerEvent(this, MusicPlayerEvent.PLAYER_STATE_CHANGED));			
		}		
	}
	

	public long getMaxPosition()
	{
		return maxPosition;
	}
	
	
	public long getPosition()
	{
		return position;
	}
	
	
	/**
	 * pos is a byte offset in the range 0..getMaxPosition(). Any SEEKING or SEEKED callbacks from
	 * BasicPlayer reach listeners through stateUpdated.
	 */
	public void setPosition(long pos)
	{
		try
		{
			basicPlayer.seek(pos);
		} catch (BasicPlayerException e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The path doubles as the displayed title.
	 */
	public void openFile(String fileName)
	{
		openFile(fileName, fileName);
	}
	
	
	public void openFile(String fileName, String trackTitle)
	{
		File f = new File(fileName);
		openFile(f,trackTitle);
	}
	
	
	public void openFile(File file, String trackTitle) 
	{
		try
		{
			// The title is updated only after the open succeeds, so a failed open keeps the
			// previous title and switches to ERROR.
			basicPlayer.open(file);
			setTitle(trackTitle);
		} catch (BasicPlayerException e)
		{
			e.printStackTrace();
			setState(ERROR);
		}
	}
	
	
	
	protected void setTitle(String trackTitle)
	{
		// The null test covers the first call. Passing the same title again fires nothing. The
		// title event goes out through fireStateChangedEvent, so listeners must check the event
		// type to tell it apart from a state change.
		if(this.trackTitle == null || !this.trackTitle.equals(trackTitle))
		{
			this.trackTitle = trackTitle;
			fireStateChangedEvent(new MusicPlayerEvent(this, MusicPlayerEvent.TITLE_CHANGED));
		}
	}
	
	
	public String getTitle()
	{
		return trackTitle;
	}
	
	
	
	
	public void stop()
	{
		try
		{
			basicPlayer.stop();
		} catch (BasicPlayerException e)
		{
			e.printStackTrace();
		}
	}
	
	
	public void play()
	{
		try
		{
		   // A paused track resumes from where it stopped; any other status starts playback
		   // through play().
		   if(basicPlayer.getStatus() == BasicPlayer.PAUSED)
		   {
			   basicPlayer.resume();
		   }
		   else
		   {
			   basicPlayer.play();
		   }
		} catch (BasicPlayerException e)
		{
			e.printStackTrace();
			setState(ERROR);
		}
		
		
	}
	
	
	public void pause()
	{
		try
		{
			basicPlayer.pause();
		} catch (BasicPlayerException e)
		{
			e.printStackTrace();
		}
	}
	
	
	public void setVolume(int volume)
	{
		// The volume is clamped to 0..100 and then mapped linearly to a gain of 0.0..1.0. For
		// example, 150 becomes 100 and gives 1.0, and 35 gives 0.35.
		if(volume < 0)
			volume = 0;
		if(volume > 100)
			volume = 100;
		
		try
		{
			basicPlayer.setGain((float) volume / 100);
		} catch (BasicPlayerException e)
		{
			e.printStackTrace();
		}
	}
	
	
	public int getVolume()
	{
		// Inverse of setVolume: a gain of 0.35 gives Math.round(35.0), which is 35.
		return Math.round(basicPlayer.getGainValue() * 100);
	}
	
	
	
	private class	PlayerListener implements BasicPlayerListener
	{
		/**
		 * Used only as the source of position events; fields and setState are reached through the
		 * enclosing instance.
		 */
		private MusicPlayer			owner = null;
		
		
		public PlayerListener(MusicPlayer owner)
		{
			this.owner = owner;
		}
		
		
		@Override
		public void opened(Object stream, Map properties) 
		{
			// The header offset is optional and counts as 0 when the property is absent.
			Integer headerSize = (Integer) properties.get("mp3.header.pos");
			if(headerSize == null)
				headerSize = 0;
			
			// Expects the length property to be an Integer. For example, 5,000,000 bytes with the
			// header at 1,000 gives a maxPosition of 4,999,000.
			maxPosition = ((Integer) properties.get("mp3.length.bytes")).intValue() - headerSize;
			setState(OPENED);
		}
		
		@Override
		public void progress(int bytesread, long microseconds, byte[] pcmdata, Map properties) 
		{
			// A position event fires on every progress callback, with no throttling.
			position = (Long) properties.get("mp3.position.byte");
			firePositionChangedEvent(new MusicPlayerEvent(owner));
		}
		
		
		@Override
		public void stateUpdated(BasicPlayerEvent event) 
		{
			// Codes not listed here are ignored; the OPENED state is set by opened() instead.
			switch(event.getCode())
			{
				case BasicPlayerEvent.PLAYING:
				case BasicPlayerEvent.RESUMED:
					setState(PLAYING);
					break;
					
				case BasicPlayerEvent.STOPPED:
					setState(STOPPED);
					break;
					
				case BasicPlayerEvent.PAUSED:
					setState(PAUSED);
					break;
					
				case BasicPlayerEvent.SEEKING:
					setState(SEEKING);
					break;
					
				case BasicPlayerEvent.SEEKED:
					setState(SEEKED);
					break;					
			}
			
		}
		
		@Override
		public void setController(BasicController controller) { }
		
	}
	
	
	
    public void addMusicPlayerListener(MusicPlayerListener listener) 
    {
        listenerList.add(MusicPlayerListener.class, listener);
    }

    public void removeMusicPlayerListener(MusicPlayerListener listener)
    {
        listenerList.remove(MusicPlayerListener.class, listener);
    }

    protected void fireStateChangedEvent(MusicPlayerEvent evt) 
    {
        Object[] listeners = listenerList.getListenerList();
        // Entries come in (class, listener) pairs, so the loop steps by 2 from the end and the
        // most recently added listener is notified first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) 
        {
            if (listeners[i] == MusicPlayerListener.class) 
            {
                ((MusicPlayerListener) listeners[i + 1]).stateChanged(evt);
            }
        }
    }

    protected void firePositionChangedEvent(MusicPlayerEvent evt) 
    {
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) 
        {
            if (listeners[i] == MusicPlayerListener.class) 
            {
                ((MusicPlayerListener) listeners[i + 1]).positionChanged(evt);
            }
        }
    }

    
    
	
}
