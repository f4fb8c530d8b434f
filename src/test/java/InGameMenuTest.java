/*
 * Checks the in-game menu (state 9), the pause (state 8), and the host's pauseApp, hideNotify and
 * showNotify on one game brought to the story (state 13). Each test first calls story, which
 * resets the row to 0 and sets the music through the menu's settings screen. Because of this
 * reset, no test relies on what an earlier one left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static javax.microedition.media.Player.STARTED;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The in-game menu, the pause, and the host pausing or hiding the game. */
public class InGameMenuTest {

	static GameHarness g;

	@BeforeClass
	public static void startStory() throws Exception {
		g = GameHarness.start();
		g.toStory();
	}

	/** The story on its first row, with music on or off as the player chose it. */
	void story(boolean music) throws Exception {
		// Key -6 opens the in-game menu and item 1 opens settings. There, cursor 0 turns the music
		// on and 1 turns it off. Confirming returns to the menu, and item 0 continues the story.
		g.setInt("scriptIndex", 0);
		g.setState(13);
		g.key(-6);
		g.setInt("menuCursor", 1);
		g.key(KEY_NUM5);
		g.setInt("menuCursor", music ? 0 : 1);
		g.key(KEY_NUM5);
		assertEquals(9, g.state());
		g.setInt("menuCursor", 0);
		g.key(KEY_NUM5);
		assertEquals(13, g.state());
		assertEquals(music, g.musicState() == STARTED);
		g.tick(); // a tick in the story records it as the state to resume
	}

	@Test
	public void theInGameMenuWrapsAndItsScreensComeBackToIt() throws Exception {
		story(false);
		// Row 2 is set before the menu opens, and the check after continue shows the story comes
		// back on that same row.
		g.setInt("scriptIndex", 2);
		g.key(-6);
		assertEquals(9, g.state());
		g.setInt("menuCursor", 0);
		g.key(-1);
		assertEquals(4, g.getInt("menuCursor"));
		g.key(-2);
		assertEquals(0, g.getInt("menuCursor"));
		int[] screens = { 4, 5, 6 };
		for (int item = 1; item <= 3; item++) {
			g.setInt("menuCursor", item);
			g.key(KEY_NUM5);
			assertEquals(screens[item - 1], g.state());
			g.key(-7);
			assertEquals(9, g.state());
			assertEquals(item, g.getInt("menuCursor"));
		}
		g.setInt("menuCursor", 0);
		g.key(KEY_NUM5);
		assertEquals(13, g.state());
		assertEquals(2, g.getInt("scriptIndex"));
	}

	@Test
	public void pauseResumesTheStoryAndRestartsOnlyMusicThatWasOn() throws Exception {
		// In the story, -7 pauses and a second -7 resumes; the player runs again only if music was
		// on.
		for (boolean music : new boolean[] { true, false }) {
			story(music);
			g.key(-7);
			assertEquals(8, g.state());
			g.key(-7);
			assertEquals(13, g.state());
			assertEquals(music, g.musicState() == STARTED);
		}
	}

	@Test
	public void theHostPausingOrHidingTheGameStopsTheMusic() throws Exception {
		for (boolean music : new boolean[] { false, true }) {
			story(music);
			// The host pausing the game leaves it in the pause state with the player stopped, and
			// -7 resumes it as a player pause would.
			MIDletBridge.getMIDletAccess(g.midlet).pauseApp();
			assertEquals(8, g.state());
			assertTrue(g.musicState() != STARTED);
			g.key(-7);
			assertEquals(13, g.state());
			assertEquals(music, g.musicState() == STARTED);
		}

		// The loop ends with music on, so hideNotify stops a running player. After showNotify the
		// story and musicPlaying stay as they were, but the player stays stopped.
		g.call(g.canvas, "hideNotify");
		assertTrue(g.musicState() != STARTED);
		g.call(g.canvas, "showNotify");
		assertEquals(13, g.state());
		assertEquals(Boolean.TRUE, g.get("musicPlaying"));
		assertTrue(g.musicState() != STARTED);
	}
}
