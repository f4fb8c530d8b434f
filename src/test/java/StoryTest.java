import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * On the scenario files: narration and speakers, the three choice levels, scene and chapter ends,
 * and the credits. Row numbers are those of GameRank0Scenario0 (two rows an entry).
 */
public class StoryTest {

	static GameHarness g;

	@BeforeClass
	public static void startStory() throws Exception {
		g = GameHarness.start();
		g.toStory();
	}

	/** Reloads chapter 0 scene 0 through the game's own restartGame and puts the story at a row. */
	void at(int row) throws Exception {
		g.call(g.game, "restartGame");
		g.set("affection", new byte[3]);
		g.setInt("scriptIndex", row);
		g.setState(13);
	}

	short[][] script() throws Exception {
		return (short[][]) g.get("script");
	}

	/** Picks option n of the choice block shown (down from no selection gives option 1). */
	void pick(int n) throws Exception {
		assertEquals(Boolean.TRUE, g.get("choiceShown"));
		for (int i = 0; i < n; i++) {
			g.key(-2);
		}
		g.key(KEY_NUM5);
	}

	/** Confirms each row in turn and checks the row the story stands on after each press. */
	void walk(int... rows) throws Exception {
		for (int row : rows) {
			g.key(KEY_NUM5);
			assertEquals(row, g.getInt("scriptIndex"));
		}
	}

	@Test
	public void narrationAdvancesAndASpeakerSlidesInAndOut() throws Exception {
		at(0);
		walk(2);
		g.key(KEY_NUM5, KEY_NUM5); // the second confirm comes before the speaker has slid in: it is ignored
		assertEquals(4, g.getInt("scriptIndex"));
		int width = 120;
		g.waitUntil("the speaker to slide in", () -> script()[4][1] >= width);
		assertEquals(width, script()[4][1]);
		g.key(KEY_NUM5); // the speaker slides out, then the story moves on
		g.waitFor("scriptIndex", 6);
		assertEquals(Boolean.FALSE, g.get("lineConfirmed"));
	}

	@Test
	public void aFirstLevelPickShowsOnlyItsOwnBranchThenRejoins() throws Exception {
		at(22);
		walk(24);
		g.key(-1); // up wraps from no selection to the last option
		assertEquals(3, g.getInt("choiceIndex"));
		g.key(-2); // down wraps from the last option to the first
		assertEquals(1, g.getInt("choiceIndex"));
		g.key(-2);
		g.key(KEY_NUM5);
		assertEquals(60, g.getInt("scriptIndex"));
		walk(62, 68);
		at(22);
		walk(24);
		pick(3);
		assertEquals(64, g.getInt("scriptIndex"));
		walk(66, 68);
	}

	@Test
	public void nestedPicksShowTheirBranchAndAddAffection() throws Exception {
		at(22);
		walk(24);
		pick(1);
		assertEquals(30, g.getInt("scriptIndex"));
		walk(32, 34);
		pick(1);
		assertEquals(40, g.getInt("scriptIndex"));
		assertArrayEquals(new byte[] { 5, 0, 1 }, (byte[]) g.get("affection"));
		walk(42, 58, 68);

		at(22);
		walk(24);
		pick(1);
		walk(32, 34);
		pick(3);
		assertEquals(46, g.getInt("scriptIndex"));
		assertArrayEquals(new byte[] { 3, 3, 3 }, (byte[]) g.get("affection"));
		walk(50);
		pick(2);
		assertEquals(56, g.getInt("scriptIndex"));
		assertArrayEquals(new byte[] { 3, 5, 6 }, (byte[]) g.get("affection"));
		walk(58, 68);
	}

	/** Ends the loaded scene as if it were chapter c, scene s, and waits for the next story state. */
	int endSceneAs(int chapter, int scene) throws Exception {
		g.setInt("chapter", chapter);
		g.setInt("scene", scene);
		g.setInt("scriptIndex", script().length - 2);
		g.setState(13);
		g.key(KEY_NUM5);
		assertEquals(14, g.state());
		return g.highestWhile("fadeCounter", 14);
	}

	@Test
	public void aSceneEndLoadsTheNextSceneAndAChapterEndShowsItsDate() throws Exception {
		assertEquals(0, endSceneAs(0, 0));
		assertEquals(13, g.state());
		assertEquals(1, g.getInt("scene"));
		assertEquals(148, script().length);
		assertEquals(3, g.getInt("backgroundIndex"));

		assertEquals(20, endSceneAs(0, 3));
		assertEquals(13, g.state());
		assertEquals(1, g.getInt("chapter"));
		assertEquals(0, g.getInt("scene"));
		assertEquals(220, script().length);
		assertTrue(((String[]) g.get("storyLines"))[0].startsWith("1-0 #0"));
	}

	@Test
	public void theLastChapterLeadsToTheCreditsThenTheMainMenuWhereANewGameForgetsOldPicks() throws Exception {
		at(22);
		walk(24);
		pick(1);
		walk(32, 34);
		pick(3);
		walk(50);
		pick(2);
		assertEquals(56, g.getInt("scriptIndex"));
		endSceneAs(17, 0);
		assertEquals(11, g.state());
		assertEquals(18, g.getInt("chapter"));
		int lines = ((String[]) g.get("prologueLines")).length;
		g.setInt("scrollOffset", -(320 + lines * 25) + 4);
		g.waitUntil("the second scroll", () -> g.getInt("scrollY") < 0);
		assertEquals(11, g.state());
		lines = ((String[]) g.get("endingLines")).length;
		g.setInt("scrollY", -(320 + lines * 25) + 4);
		g.waitState(3);

		g.newGame();
		g.setInt("scriptIndex", 22);
		walk(24);
		pick(2);
		assertEquals(60, g.getInt("scriptIndex"));
		walk(62, 68);
	}
}
