/*
 * Swing panel that drives a PreviewPlayer through play/pause and stop buttons, a track slider, a
 * volume slider, a title label and a status bar. PlayerHandler listens to the player and hands
 * each UI update to SwingTools.invokeOptimal. updatePlayerControls maps the player's state code
 * onto the buttons, slider and status bar. The track slider works in both directions: playback
 * progress moves it, and a user drag seeks the player, with innerTrackBarChange stopping either
 * one from setting off the other. The constructor looks up every widget before setPlayer and the
 * first updatePlayerControls call, because both of them use those widgets.
 */
package org.calmeza.widgets.previewplayer;

import com.lorsavan.ResourceLoader;
import com.lorsavan.SwingTools;
import com.fenvetor.gui.jfd.JFDPanel;
import com.fenvetor.gui.widgets.IWidget;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.calmeza.player.MusicPlayer;
import org.calmeza.player.MusicPlayerEvent;
import org.calmeza.player.MusicPlayerListener;

public class MusicPlayerPnl extends JFDPanel implements IWidget
{
	
	private JSlider 				trackBar;
	private JButton 				playPauseBtn;
	private JButton 				stopBtn;
	private Icon 					playIcon;
	private Icon 					pauseIcon;
	private Icon 					stopIcon;
	private JProgressBar 			playerStatusBar;
	private PreviewPlayer 			player;
	/**
	 * Set while the code itself is moving the slider or seeking, so the matching listener on the
	 * other side ignores the change it causes.
	 */
	private volatile boolean 		innerTrackBarChange = false;
	
	private PlayerHandler			playerHandler = new PlayerHandler();
	private JSlider volumeSlider;
	private JLabel trackTitleLbl;
	/**
	 * Starts at -1 so the first update, even for UNKNOWN (0), is applied rather than skipped as
	 * unchanged.
	 */
	private int 					componentsState = -1;
	
	
	
	
	public MusicPlayerPnl() 
	{
		trackBar = getSlider("trackBar");
		trackBar.addChangeListener(playerHandler);
		
		volumeSlider = getSlider("volumeSlider");
		volumeSlider.addChangeListener(new VolumeHandler());	
		trackTitleLbl = getLabel("trackTitleLbl");
		
		
		
		try
		{
			playIcon = ResourceLoader.loadResImageIcon("org/calmeza/res/icons/player/play.png");
			pauseIcon = ResourceLoader.loadResImageIcon("org/calmeza/res/icons/player/pause.png");
			stopIcon = ResourceLoader.loadResImageIcon("org/calmeza/res/icons/player/stop.png");
		} catch (IOException e)
		{
			// If loading fails, the icons stay null and the buttons show neither an icon nor text.
			e.printStackTrace();
		}
		
		
		playPauseBtn = getButton("playPauseBtn");
		stopBtn = getButton("stopBtn");
		
		playPauseBtn.setIcon(playIcon);
		playPauseBtn.setText("");
		stopBtn.setIcon(stopIcon);
		stopBtn.setText("");
		
		
		playerStatusBar = getProgressBar("playerStatusBar");
		// The 0..100 range matches the rounded download percent.
		playerStatusBar.setMaximum(100);
		
		
		setPlayer(new PreviewPlayer());
		updatePlayerControls(MusicPlayer.UNKNOWN);
	}
	
	
	
	public void setPlayer(PreviewPlayer player)
	{
		// Detaches the panel from the old player so that player stops updating it; the old player
		// itself is not stopped.
		if(this.player != null)
		{
			this.player.removeMusicPlayerListener(playerHandler);
		}
		
		this.player = player;
		player.addMusicPlayerListener(playerHandler);
		// The new player starts at the slider's current volume.
		player.setVolume(volumeSlider.getValue());
	}
	
	
	public PreviewPlayer getPlayer()
	{
		return player;
	}
	
	
	
	private void onPlayerBtnClicked(ActionEvent evt)
	{
		if(evt.getSource() == playPauseBtn)
		{
			// Acts as a toggle: pause while PLAYING, otherwise play, which resumes from a pause.
			if(player.getState() == MusicPlayer.PLAYING)
				player.pause();
			else
				player.play();
		}
		else if(evt.getSource() == stopBtn)
		{
			player.stop();
		}
	}
	
		
	
	private void updateDownloadProgress()
	{
		// For example, 42.6 rounds to 43 and the bar reads "Loading...(43%)".
		int percent = Math.round(player.getDownloadPercent());
		playerStatusBar.setString(String.format("Loading...(%d%%)", percent));
		playerStatusBar.setValue(percent);
	}
	
	
	
	private void updatePlayerControls(int state)
	{
		// Repeating a state is ignored, so playing and then playing again does not reset the
		// slider or the icons.
		if(componentsState == state)
			return;
		
		componentsState = state;
		
		
		switch(state)
		{
			case MusicPlayer.UNKNOWN:
				playPauseBtn.setEnabled(false);
				stopBtn.setEnabled(false);
				
				trackBar.setEnabled(false);
				trackBar.setValue(0);
				
				playerStatusBar.setValue(0);
				playerStatusBar.setString("");
				break;
				
			case MusicPlayer.INITIALIZING:
				trackBar.setValue(0);
				trackBar.setEnabled(false);
				
				playerStatusBar.setValue(0);
				playerStatusBar.setString("Opening...");
				
				playPauseBtn.setEnabled(false);
				stopBtn.setEnabled(false);
				
				break;							

				
				
			// The progress bar value is left alone so the percent set by updateDownloadProgress
			// stays visible.
			case PreviewPlayer.DOWNLOADING:
				playerStatusBar.setString("Loading...");
				playPauseBtn.setEnabled(false);
				stopBtn.setEnabled(false);
				trackBar.setEnabled(false);
				break;
				
			
				
			case PreviewPlayer.ERROR:
				playPauseBtn.setEnabled(false);
				stopBtn.setEnabled(false);
				
				trackBar.setEnabled(false);
				trackBar.setValue(0);
				
				playerStatusBar.setValue(0);
				playerStatusBar.setString("ErrorInfo");
				break;				
			
			
				
			// The slider range becomes the byte length from opened(), so slider values are the
			// byte offsets later passed to setPosition.
			case MusicPlayer.OPENED:
				//sets the maximum, then falls through to the STOPPED case
				trackBar.setMaximum((int)  player.getMaxPosition());
				
  			case MusicPlayer.STOPPED:
				
				playPauseBtn.setEnabled(true);
				playPauseBtn.setIcon(playIcon);
				stopBtn.setEnabled(false);
				
				trackBar.setValue(0);
				trackBar.setEnabled(true);
				
				playerStatusBar.setValue(0);
				playerStatusBar.setString("Stopped");
				
				break;				
				
				
				
			// PAUSED leaves the slider position and the status bar value where they are.
			case MusicPlayer.PAUSED:
				
				trackBar.setEnabled(true);
				
				playPauseBtn.setEnabled(true);
				playPauseBtn.setIcon(playIcon);
				stopBtn.setEnabled(true);
				
				playerStatusBar.setString("Paused");				
				
				break;
			
			case MusicPlayer.PLAYING:
				
				playPauseBtn.setEnabled(true);
				playPauseBtn.setIcon(pauseIcon);
				stopBtn.setEnabled(true);
				
				playerStatusBar.setString("Playing");				
				
				break;
				
				
			// Covers every other code, including SEEKING and SEEKED: both buttons are disabled and
			// the slider and status bar are reset.
			default:
				playPauseBtn.setEnabled(false);
				stopBtn.setEnabled(false);
			
				trackBar.setValue(0);
				
				playerStatusBar.setValue(0);
				playerStatusBar.setString("ErrorInfo");
				break;
		}		
	}
	
	
	
	
	/**
	 * Serves both as the player's listener and as the track slider's ChangeListener, so the two
	 * directions share innerTrackBarChange.
	 */
	private class PlayerHandler implements MusicPlayerListener,
										   ChangeListener
	{

		@Override
		public void stateChanged(final MusicPlayerEvent evt)
		{
			Runnable proc = null; 
			// Unknown event types produce no UI update.
			switch(evt.getEventType())
			{
				case MusicPlayerEvent.PLAYER_STATE_CHANGED:
					proc = new Runnable()
					{
						@Override
						public void run()
						{
							updatePlayerControls(evt.getState());
						}
					};
					break;
					
				case MusicPlayerEvent.TITLE_CHANGED:
					proc = new Runnable()
					{
						@Override
						public void run()
						{
							trackTitleLbl.setText(player.getTitle());							
						}
					};
					break;
					
				case PreviewPlayerEvent.DOWNLOAD_PROGRESS_CHANGED:
					proc = new Runnable()
					{
						@Override
						public void run()
						{
							updateDownloadProgress();
						}
					};
					break;					
			}
			
			if(proc != null)
			{
				SwingTools.invokeOptimal(proc);
			}
		}
	
		
		@Override
		public void positionChanged(final MusicPlayerEvent evt)
		{
			// Slider updates happen only while PLAYING; the state is read at the moment the event
			// fires.
			if(evt.getState() == MusicPlayer.PLAYING)
			{
				if(!innerTrackBarChange)
				{
					SwingTools.invokeOptimal(new Runnable()
					{
						@Override
						public void run()
						{
							// A slider the user is dragging is not moved under them.
							if(trackBar.getValueIsAdjusting())
								return;
							
							// setValue calls this handler's ChangeListener method on the same
							// thread, and the flag stops that call from seeking back to the
							// position just reported.
							innerTrackBarChange = true;
							trackBar.setValue((int) evt.getPosition());
							innerTrackBarChange = false;
						}
					});
				}
			}
		}

		
		
		@Override
		public void stateChanged(ChangeEvent e)
		{
			int playerState = player.getState();
			
			// Nothing happens until the drag is released, so one drag gives one seek.
			if(trackBar.getValueIsAdjusting())
			{
				return;
			}
			
			// Moving the slider seeks only during playback; while paused or stopped it changes
			// only the slider.
			if(playerState == MusicPlayer.PLAYING)
			{
				if(!innerTrackBarChange)
				{
					// Guards against a progress event moving the slider while the seek is in
					// progress.
					innerTrackBarChange = true;
					player.setPosition(trackBar.getValue());
					innerTrackBarChange = false;
				}
			}
		}

	}

	private class VolumeHandler implements ChangeListener
	{

		@Override
		public void stateChanged(ChangeEvent e)
		{
			// Applied on every change, including during a drag.
			player.setVolume(volumeSlider.getValue());
		}
	}
	

	
	@Override
	public Component getComponent()
	{
		return getSelf();
	}


	

}
