import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless host, in this JVM (one game per
 * JVM), and reaches its GameCanvas and StoryCanvas by reflection, since their classes come from
 * MicroEmulator's class loader.
 */
public final class GameHarness {

	public final MIDlet midlet;
	public final Object canvas;
	public final Object game;

	private GameHarness(MIDlet midlet, Object canvas) throws Exception {
		this.midlet = midlet;
		this.canvas = canvas;
		this.game = get(canvas, "game");
	}

	/** Starts the game and waits until its GameCanvas is the current screen. */
	public static GameHarness start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Thread host = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] { "GameMIDlet" });
			}
		});
		host.setDaemon(true);
		host.start();
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			// the canvas is read from the MIDlet's own field: asking Display for it while the game
			// starts can race with the game's own first Display.getDisplay
			if (m != null && m.getClass().getName().equals("GameMIDlet") && get(m, "view") != null) {
				return new GameHarness(m, get(m, "view"));
			}
			Thread.sleep(50);
		}
		throw new AssertionError("GameCanvas never became current");
	}

	/** Presses a key the way the host does, through GameCanvas.keyPressed. */
	public void key(int code) throws Exception {
		canvas.getClass().getMethod("keyPressed", new Class[] { int.class }).invoke(canvas, new Object[] { new Integer(code) });
		Thread.sleep(40);
	}

	public int state() throws Exception {
		return getInt("state");
	}

	/** Sets the state, then lets the update and paint loop run a few frames in it. */
	public void setState(int state) throws Exception {
		setInt("state", state);
		Thread.sleep(200);
	}

	/** Goes from the sound prompt (music off) through the logo to the main menu and its images. */
	public void toMainMenu() throws Exception {
		waitState(2, 10000);
		key(-7);
		key(50);
		waitState(3, 2000);
		while (get(game, "fontImage") == null) {
			Thread.sleep(20);
		}
	}

	/**
	 * From the main menu: new game, the loading screen, the legend (skipped by the right soft key)
	 * and the memories (set to their last line) up to the story.
	 */
	public void toStory() throws Exception {
		toMainMenu();
		setInt("menuCursor", 0);
		key(53);
		waitState(15, 5000);
		key(-7);
		waitState(16, 1000);
		setInt("pageIndex", 7);
		waitState(13, 2000);
	}

	/** Waits until the game's update and paint loop reaches the state. */
	public void waitState(int state, long millis) throws Exception {
		waitFor("state", state, millis);
	}

	/** Waits until the host no longer runs the game's MIDlet, as after notifyDestroyed. */
	public boolean exited(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	/** The state of the game's MIDI player. */
	public int musicState() throws Exception {
		return ((Player) get(game, "music")).getState();
	}

	public int getInt(String name) throws Exception {
		return ((Number) get(game, name)).intValue();
	}

	public void setInt(String name, int value) throws Exception {
		Field f = field(game, name);
		f.set(game, f.getType() == byte.class ? (Object) new Byte((byte) value) : new Integer(value));
	}

	/** Waits until the named field of the game reaches the value. */
	public void waitFor(String name, int value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (getInt(name) != value) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(name + " is " + getInt(name) + ", expected " + value);
			}
			Thread.sleep(10);
		}
	}

	public static Object get(Object owner, String name) throws Exception {
		return field(owner, name).get(owner);
	}

	public static void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner, value);
	}

	private static Field field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
