/*
 * Receives MusicPlayer notifications; stateChanged handles every event type, and positionChanged
 * handles playback progress.
 */
package org.calmeza.player;

import java.util.EventListener;

public interface MusicPlayerListener extends EventListener 
{
	public void 	stateChanged(MusicPlayerEvent evt);
	public void 	positionChanged(MusicPlayerEvent evt);
}
