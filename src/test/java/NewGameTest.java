/*
 * Starts its own game and runs a new game through to the story. Checks it opens at chapter 0,
 * scene 0, row 0 with a 98-row script.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** New game runs the loading screen, the legend and the memories, then the story. */
public class NewGameTest {

	@Test
	public void newGameOpensChapterZeroSceneZeroWithEveryImagePack() throws Exception {
		GameHarness g = GameHarness.start();
		g.toStory();
		assertEquals(0, g.getInt("chapter"));
		assertEquals(0, g.getInt("scene"));
		assertEquals(0, g.getInt("scriptIndex"));
		assertEquals(98, ((short[][]) g.get("script")).length);
		// Sizes pair with packs by index, and every image must be loaded.
		int[] sizes = { 8, 3, 5, 2, 1 };
		String[] packs = { "speakerImages", "portraitImages", "backgrounds", "frameImages", "loadingImages" };
		for (int i = 0; i < packs.length; i++) {
			Object[] images = (Object[]) g.get(packs[i]);
			assertEquals(packs[i], sizes[i], images.length);
			for (int k = 0; k < images.length; k++) {
				assertEquals(packs[i] + k, true, images[k] != null);
			}
		}
	}
}
