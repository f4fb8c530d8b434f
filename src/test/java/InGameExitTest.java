import static javax.microedition.lcdui.Canvas.KEY_NUM5;

import org.junit.Test;

/** Exit in the in-game menu ends the MIDlet. */
public class InGameExitTest {

	@Test
	public void exitInTheInGameMenuEndsTheMidlet() throws Exception {
		GameHarness g = GameHarness.start();
		g.toStory();
		g.key(-6);
		g.key(-1); // wraps up from continue to exit
		g.key(KEY_NUM5);
		g.waitExit();
	}
}
