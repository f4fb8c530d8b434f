/*
 * Checks the front screens on one game, started once and brought to the main menu (state 3): the
 * sound prompt (2), the logo (1), the menu, and settings, help and about (4, 5, 6). Each test
 * jumps to a screen with setState, which waits for a tick and a paint, and then presses keys. It
 * asserts the state, menuCursor and the music player that follow. The tests share the game, so
 * each sets its own state and cursor rather than relying on test order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static javax.microedition.media.Player.STARTED;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sound prompt, logo, main menu, settings, help and about. */
public class FrontScreensTest {

	static GameHarness g;

	@BeforeClass
	public static void startGame() throws Exception {
		g = GameHarness.start();
		g.toMainMenu();
	}

	@Test
	public void soundPromptTurnsMusicOnOrOffThenShowsTheLogo() throws Exception {
		// On the prompt, key -6 starts the music and -7 leaves it stopped; both go on to the logo.
		g.setState(2);
		g.key(-6);
		assertEquals(1, g.state());
		assertEquals(STARTED, g.musicState());
		assertEquals(Boolean.TRUE, g.get("musicPlaying"));
		g.setState(2);
		g.key(-7);
		assertEquals(1, g.state());
		assertTrue(g.musicState() != STARTED);
		assertEquals(Boolean.FALSE, g.get("musicPlaying"));
	}

	@Test
	public void anyKeyOnTheLogoOpensTheMenuWithItsImages() throws Exception {
		g.setState(1);
		assertNotNull(g.get("logoImage"));
		g.key(50);
		assertEquals(3, g.state());
		assertNotNull(g.get("menuBackground"));
	}

	@Test
	public void mainMenuWrapsAndOpensSettingsHelpAndAbout() throws Exception {
		g.setState(3);
		g.setInt("menuCursor", 0);
		// Up from item 0 wraps to the last item, 4, and down from 4 wraps back to 0.
		g.key(-1);
		assertEquals(4, g.getInt("menuCursor"));
		g.key(-2);
		assertEquals(0, g.getInt("menuCursor"));
		// Items 1 to 3 open states 4 to 6; item 2 is confirmed with key -5 instead of KEY_NUM5.
		int[] screens = { 4, 5, 6 };
		for (int item = 1; item <= 3; item++) {
			g.setState(3);
			g.setInt("menuCursor", item);
			g.key(item == 2 ? -5 : KEY_NUM5);
			assertEquals(screens[item - 1], g.state());
		}
	}

	@Test
	public void settingsSwitchMusicAndGoBackToTheMenu() throws Exception {
		g.setState(4);
		g.setInt("menuCursor", 0);
		g.key(-1);
		assertEquals(1, g.getInt("menuCursor"));
		g.key(-2);
		assertEquals(0, g.getInt("menuCursor"));
		// Item 0 turns the music on and item 1 turns it off; either way the menu comes back with
		// its cursor on settings, item 1.
		g.key(KEY_NUM5);
		assertEquals(3, g.state());
		assertEquals(1, g.getInt("menuCursor"));
		assertEquals(STARTED, g.musicState());
		g.key(KEY_NUM5);
		assertEquals(4, g.state());
		g.setInt("menuCursor", 1);
		g.key(KEY_NUM5);
		assertEquals(3, g.state());
		assertTrue(g.musicState() != STARTED);
		g.setState(4);
		g.setInt("menuCursor", 0);
		// Leaving settings with -7 changes nothing and also returns to item 1.
		g.key(-7);
		assertEquals(3, g.state());
		assertEquals(1, g.getInt("menuCursor"));
	}

	@Test
	public void helpAndAboutGoBackToTheirMenuItems() throws Exception {
		// Going back from help lands on item 2, and from about on item 3.
		g.setState(5);
		g.key(-7);
		assertEquals(3, g.state());
		assertEquals(2, g.getInt("menuCursor"));
		g.setState(6);
		g.key(-7);
		assertEquals(3, g.state());
		assertEquals(3, g.getInt("menuCursor"));
	}
}
