import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 9 to 12 on the scenario files: narration and speakers, the three choice levels, scene and
 * chapter ends, and the credits. Row numbers are those of GameRank0Scenario0 (two rows an entry).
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
		g.game.getClass().getMethod("restartGame").invoke(g.game);
		for (String name : new String[] { "choiceIndex", "choiceIndex2", "choiceIndex3" }) {
			g.setInt(name, 0);
		}
		GameHarness.set(g.game, "affection", new byte[3]);
		g.setInt("scriptIndex", row);
		g.setState(13);
	}

	/** Presses a key, then waits two frames so that the next row is painted. */
	void press(int key) throws Exception {
		g.key(key);
		Thread.sleep(160);
	}

	short[][] script() throws Exception {
		return (short[][]) GameHarness.get(g.game, "script");
	}

	/** Picks option n of the choice block shown (down from no selection gives option 1). */
	void pick(int n) throws Exception {
		assertEquals(Boolean.TRUE, GameHarness.get(g.game, "choiceShown"));
		for (int i = 0; i < n; i++) {
			press(-2);
		}
		press(53);
	}

	/** Confirms each row in turn and checks the row the story stands on after each press. */
	void walk(int... rows) throws Exception {
		for (int row : rows) {
			press(53);
			assertEquals(row, g.getInt("scriptIndex"));
		}
	}

	@Test
	public void narrationAdvancesAndASpeakerSlidesInAndOut() throws Exception {
		at(0);
		walk(2, 4);
		int width = 120;
		press(53); // the speaker has not slid in yet: confirm is ignored
		assertEquals(4, g.getInt("scriptIndex"));
		long end = System.currentTimeMillis() + 2000;
		while (script()[4][1] < width && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(width, script()[4][1]);
		press(53);
		assertEquals(Boolean.TRUE, GameHarness.get(g.game, "instantText"));
		g.waitFor("scriptIndex", 6, 2000);
		assertEquals(Boolean.FALSE, GameHarness.get(g.game, "instantText"));
	}

	@Test
	public void aFirstLevelPickShowsOnlyItsOwnBranchThenRejoins() throws Exception {
		at(22);
		walk(24);
		press(-1); // up wraps from no selection to the last option
		assertEquals(3, g.getInt("choiceIndex"));
		press(-2); // down wraps from the last option to the first
		assertEquals(1, g.getInt("choiceIndex"));
		press(-2);
		press(53);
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
		assertArrayEquals(new byte[] { 5, 0, 1 }, (byte[]) GameHarness.get(g.game, "affection"));
		walk(42, 58, 68);

		at(22);
		walk(24);
		pick(1);
		walk(32, 34);
		pick(3);
		assertEquals(46, g.getInt("scriptIndex"));
		assertArrayEquals(new byte[] { 3, 3, 3 }, (byte[]) GameHarness.get(g.game, "affection"));
		walk(50);
		pick(2);
		assertEquals(56, g.getInt("scriptIndex"));
		assertArrayEquals(new byte[] { 3, 5, 6 }, (byte[]) GameHarness.get(g.game, "affection"));
		walk(58, 68);
	}

	/** Ends the loaded scene as if it were chapter c, scene s, and waits for the next story state. */
	int endSceneAs(int chapter, int scene) throws Exception {
		g.setInt("chapter", chapter);
		g.setInt("scene", scene);
		g.setInt("scriptIndex", script().length - 2);
		g.setState(13);
		press(53);
		assertEquals(14, g.state());
		int dateFrames = 0;
		long end = System.currentTimeMillis() + 8000;
		while (g.state() == 14 && System.currentTimeMillis() < end) {
			dateFrames = Math.max(dateFrames, g.getInt("fadeCounter"));
			Thread.sleep(10);
		}
		return dateFrames;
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
		assertTrue(((String[]) GameHarness.get(g.game, "storyLines"))[0].startsWith("1-0 #0"));
	}

	@Test
	public void theLastChapterLeadsToTheCreditsThenTheMainMenu() throws Exception {
		endSceneAs(17, 0);
		assertEquals(11, g.state());
		assertEquals(18, g.getInt("chapter"));
		int lines = ((String[]) GameHarness.get(g.game, "prologueLines")).length;
		g.setInt("scrollOffset", -(320 + lines * 25) + 4);
		Thread.sleep(400);
		assertEquals(11, g.state());
		lines = ((String[]) GameHarness.get(g.game, "endingLines")).length;
		g.setInt("scrollY", -(320 + lines * 25) + 4);
		g.waitState(3, 1000);
	}
}
