import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 7: picking exit in the main menu ends the MIDlet. */
public class ExitTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		GameHarness g = GameHarness.start();
		g.toMainMenu();
		g.key(-1); // wraps up to item 4, exit
		g.key(53);
		long end = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getCurrentMIDlet() == g.midlet && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(false, MIDletBridge.getCurrentMIDlet() == g.midlet);
	}
}
