import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The encrypted splash, then GameCanvas showing /sp and /cp, then the sound prompt. */
public class StartTest {

	@Test
	public void startShowsBothSplashesThenTheSoundPrompt() throws Exception {
		GameHarness g = GameHarness.start();
		Set<Integer> widths = new HashSet<Integer>();
		long end = System.currentTimeMillis() + GameHarness.WAIT;
		while (g.state() == 0 && System.currentTimeMillis() < end) {
			Image image = (Image) g.get("splashImage");
			if (image != null) {
				widths.add(image.getWidth());
			}
			Thread.sleep(10);
		}
		assertEquals(2, g.state());
		// /sp.png is 200 px wide, /cp.png 160 px
		assertTrue(widths.toString(), widths.contains(200) && widths.contains(160));
	}
}
