/*
 * Covers work that leaves the program. A link opened through RemoteService must appear in the file
 * named by BROWSER_LOG. MusicPlayer must play and stop a local MP3 and report ERROR for a missing
 * one. Three Substance skin classes must each become the look and feel through ThemeManager.
 */
package org.calmeza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvetor.FenveTor;
import com.fenvetor.ThemeManager.ThemeManager;
import com.fenvetor.service.RemoteService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Test;

/** Jobs that reach this machine's hosts: the web browser, the sound output and the themes. */
public class HostsTest {

	@Test
	public void linksAreHandedToTheBrowser() throws Exception {
		File log = new File(System.getenv("BROWSER_LOG"));
		// The log is deleted first, so a file found later can only come from this call.
		log.delete();
		FenveTor.getCore(); // as the program starts: the core before the service
		RemoteService.openURLInBrowser("http://127.0.0.1:8090/join");
		// Polls up to 100 times at 50 ms, 5 seconds in all. If the file never appears, reading it
		// below throws.
		for (int i = 0; i < 100 && !log.exists(); i++) {
			Thread.sleep(50);
		}
		assertEquals("http://127.0.0.1:8090/join\n", new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void previewPlaysAndStops() throws Exception {
		MusicPlayer player = new MusicPlayer();
		player.openFile(System.getProperty("basedir") + "/stubs/catalogue/track1.mp3", "Track 1");
		player.play();
		// Waits up to 5 seconds for the position to move past 0.
		for (int i = 0; i < 100 && player.getPosition() == 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(MusicPlayer.PLAYING, player.getState());
		assertTrue(player.getPosition() > 0);
		player.stop();
		assertEquals(MusicPlayer.STOPPED, player.getState());
	}

	@Test
	public void aMissingFileLeavesThePlayerInError() throws Exception {
		MusicPlayer player = new MusicPlayer();
		player.openFile(System.getProperty("basedir") + "/stubs/catalogue/missing.mp3", "Missing");
		assertEquals(MusicPlayer.ERROR, player.getState());
	}

	@Test
	public void skinPackThemesApply() throws Exception {
		final ThemeManager themes = new ThemeManager();
		final String[] classes = { "org.jvnet.substance.skinpack.SubstanceFieldOfWheatLookAndFeel",
				"org.jvnet.substance.skinpack.SubstanceGreenMagicLookAndFeel",
				"org.jvnet.substance.skinpack.SubstanceMangoLookAndFeel" };
		for (final String cls : classes) {
			final boolean[] applied = new boolean[1];
			// The look and feel is switched on the EDT. The one-element array carries the result
			// out of the Runnable.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					applied[0] = themes.setTheme(themes.registerTheme(cls, cls, cls));
				}
			});
			assertTrue(cls, applied[0]);
			assertEquals(cls, UIManager.getLookAndFeel().getClass().getName());
		}
	}
}
