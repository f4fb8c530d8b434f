import static javax.microedition.lcdui.Canvas.KEY_NUM5;

import org.junit.Test;

/** Picking exit in the main menu ends the MIDlet. */
public class ExitTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		GameHarness g = GameHarness.start();
		g.toMainMenu();
		g.key(-1); // wraps up to item 4, exit
		g.key(KEY_NUM5);
		g.waitExit();
	}
}
