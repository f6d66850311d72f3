/*
 * Adds a download-progress event type to MusicPlayerEvent; 1000 keeps it clear of the base type
 * codes 0 to 2.
 */
package org.calmeza.widgets.previewplayer;

import org.calmeza.player.MusicPlayer;
import org.calmeza.player.MusicPlayerEvent;

public class PreviewPlayerEvent	extends MusicPlayerEvent
{
	public final static int 		DOWNLOAD_PROGRESS_CHANGED		= 1000;
	
	
	public PreviewPlayerEvent(MusicPlayer source)
	{
		super(source);
	}
	
	public PreviewPlayerEvent(MusicPlayer source, int eventType)
	{
		super(source, eventType);
	}	
	
}
