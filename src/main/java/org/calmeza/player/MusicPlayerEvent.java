/*
 * Event delivered to MusicPlayerListener. It stores only its type code and reads state and
 * position live from the source MusicPlayer when asked.
 */
package org.calmeza.player;

import java.util.EventObject;

public class MusicPlayerEvent extends EventObject 
{
	/**
	 * Event type codes; PreviewPlayerEvent adds 1000 for download progress.
	 */
	public final static int					COMMON = 0;
	
	public final static int					PLAYER_STATE_CHANGED = 1;
	public final static int					TITLE_CHANGED = 2;	
	
	
	private int 							state = -1;
	private long							position = 0;
	private int 							eventType = COMMON;
	
	
    public MusicPlayerEvent(MusicPlayer source) 
    {
        super(source);
        eventType = COMMON;
    }
    
    
    public MusicPlayerEvent(MusicPlayer source, int eventType)
    {
    	this(source);
    	this.eventType = eventType; 
    }

    
    /**
     * Reads the player's current state, so a handler that runs later sees the state at that
     * moment, not the state when the event fired.
     */
    public int getState()
    {
    	return ((MusicPlayer) getSource()).getState();
    }
    
    
    public long getPosition()
    {
    	return ((MusicPlayer) getSource()).getPosition();
    }
    
    
    
    public int getEventType()
    {
    	return eventType;
    }
    
}
