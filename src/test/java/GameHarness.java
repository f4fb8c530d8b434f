import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless host, in this JVM (one game per
 * JVM), and reaches its GameCanvas and StoryCanvas by reflection, since their classes come from
 * MicroEmulator's class loader. Like the host, it presses keys and reads or sets the game's fields
 * on the display's event thread, one after another with the paints.
 */
public final class GameHarness {

	/** The longest any wait lasts before the test fails. */
	static final long WAIT = 20000;

	public final MIDlet midlet;
	public final Object canvas;
	public final Object game;
	/** The game's display, looked up once: after the game exits the host no longer gives it out. */
	private final Display display;

	private GameHarness(MIDlet midlet, Object canvas) throws Exception {
		this.midlet = midlet;
		this.canvas = canvas;
		this.game = read(canvas, "game");
		this.display = Display.getDisplay(midlet);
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
		long end = System.currentTimeMillis() + WAIT;
		while (System.currentTimeMillis() < end) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			// the canvas is read from the MIDlet's own field: asking Display for it while the game
			// starts can race with the game's own first Display.getDisplay
			if (m != null && m.getClass().getName().equals("GameMIDlet") && read(m, "view") != null) {
				return new GameHarness(m, read(m, "view"));
			}
			Thread.sleep(50);
		}
		throw new AssertionError("GameCanvas never became current");
	}

	/**
	 * Runs the task on the display's event thread, after the keys and paints queued before it, and
	 * returns its result; returns null once the game has exited, as nothing runs there any more.
	 */
	public Object serially(String what, Callable<Object> task) throws Exception {
		Object[] result = new Object[2];
		CountDownLatch done = new CountDownLatch(1);
		display.callSerially(() -> {
			try {
				result[0] = task.call();
			} catch (Exception e) {
				result[1] = e;
			} finally {
				done.countDown();
			}
		});
		long end = System.currentTimeMillis() + WAIT;
		while (!done.await(20, TimeUnit.MILLISECONDS)) {
			if (MIDletBridge.getCurrentMIDlet() != midlet) {
				return null;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the event thread did not get to " + what + " in " + WAIT + " ms");
			}
		}
		if (result[1] != null) {
			throw (Exception) result[1];
		}
		return result[0];
	}

	/**
	 * Presses the keys the way the host does, queued one right after another on the display's event
	 * thread, and waits until they and a paint after them have run.
	 */
	public void key(int... codes) throws Exception {
		serially("pressing keys", () -> {
			for (int code : codes) {
				MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
			}
			return null;
		});
		paint();
	}

	/** Waits until all that is queued has run, then asks for a paint and waits until it has run. */
	public void paint() throws Exception {
		serially("the queued events", () -> null);
		((Canvas) canvas).repaint();
		serially("a paint", () -> null);
	}

	public int state() throws Exception {
		return getInt("state");
	}

	/** Sets the state, then waits for a whole tick of the update loop and a paint in it. */
	public void setState(int state) throws Exception {
		setInt("state", state);
		tick();
		paint();
	}

	/** Waits until the update loop has run a whole tick in the state (the second time it records it). */
	public void tick() throws Exception {
		int state = state();
		for (int i = 0; i < 2; i++) {
			setInt("previousState", -1);
			waitFor("previousState", state);
		}
	}

	/** Goes from the sound prompt (music off) through the logo to the main menu and its images. */
	public void toMainMenu() throws Exception {
		waitState(2);
		key(-7);
		key(50);
		waitState(3);
		waitUntil("the menu images", () -> get("fontImage") != null);
	}

	/** From the start to the story of a new game. */
	public void toStory() throws Exception {
		toMainMenu();
		newGame();
	}

	/**
	 * From the main menu: new game, the loading screen, the legend (skipped by the right soft key)
	 * and the memories (set to their last line) up to the story.
	 */
	public void newGame() throws Exception {
		setInt("menuCursor", 0);
		key(Canvas.KEY_NUM5);
		waitState(15);
		key(-7);
		setInt("pageIndex", 7);
		waitState(13);
	}

	/** Waits until the game's update and paint loop reaches the state. */
	public void waitState(int state) throws Exception {
		waitFor("state", state);
	}

	/** Waits until the host no longer runs the game's MIDlet, as after notifyDestroyed. */
	public void waitExit() throws Exception {
		waitUntil("the game to exit", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	/** The state of the game's MIDI player. */
	public int musicState() throws Exception {
		return ((Player) get("music")).getState();
	}

	/** Reads a field of the game on the event thread. */
	public Object get(String name) throws Exception {
		return serially("reading " + name, () -> read(game, name));
	}

	/** Sets a field of the game on the event thread. */
	public void set(String name, Object value) throws Exception {
		serially("setting " + name, () -> {
			field(game, name).set(game, value);
			return null;
		});
	}

	public int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	public void setInt(String name, int value) throws Exception {
		set(name, field(game, name).getType() == byte.class ? (Object) (byte) value : value);
	}

	/** Calls a method of the game or its canvas on the event thread. */
	public void call(Object owner, String method) throws Exception {
		serially(method, () -> owner.getClass().getMethod(method).invoke(owner));
	}

	/** Waits until the condition, checked on this thread, holds. */
	public void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited " + WAIT + " ms for " + what);
			}
			Thread.sleep(10);
		}
	}

	/** Waits until the named field of the game reaches the value. */
	public void waitFor(String name, int value) throws Exception {
		waitUntil(name + " to be " + value, () -> getInt(name) == value);
	}

	/**
	 * Waits until the game leaves the state, and returns the highest value the named field took
	 * meanwhile, read on the event thread after every paint.
	 */
	public int highestWhile(String name, int state) throws Exception {
		int[] highest = { 0 };
		Exception[] failure = { null };
		CountDownLatch left = new CountDownLatch(1);
		long end = System.currentTimeMillis() + WAIT;
		display.callSerially(new Runnable() {
			public void run() {
				try {
					if (((Number) read(game, "state")).intValue() == state && System.currentTimeMillis() < end) {
						highest[0] = Math.max(highest[0], ((Number) read(game, name)).intValue());
						Thread.yield();
						display.callSerially(this); // runs again behind the paint queued meanwhile
						return;
					}
				} catch (Exception e) {
					failure[0] = e;
				}
				left.countDown();
			}
		});
		if (!left.await(2 * WAIT, TimeUnit.MILLISECONDS) || state() == state) {
			throw new AssertionError("the game stayed in state " + state + " for " + WAIT + " ms");
		}
		if (failure[0] != null) {
			throw failure[0];
		}
		return highest[0];
	}

	private static Object read(Object owner, String name) throws Exception {
		return field(owner, name).get(owner);
	}

	private static Field field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
