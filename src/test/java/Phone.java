/*
 * Lets tests drive the game as a player would and read its state. start() runs MicroEmulator
 * without a window and keeps the MIDlet's class loader, and every field and method lookup then
 * goes through it by class name and reflection. Keys go to the emulator's display. Timing rests on
 * the game's frame counter: hold() and step() stop the loop through GameCanvas.paused, so tests
 * that read positions between frames call respawn() or hold() first and resume() to let the game
 * run freely.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator without a window, as the player starts it,
 * presses the phone's keys as the emulator's keyboard does and reads the game's statics from the
 * emulator's class loader.
 */
public final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/**
	 * Lookups by name through this loader reach the statics the running game uses, not classes the
	 * test's own loader could load.
	 */
	static ClassLoader loader;

	/** Starts the MIDlet, with records in memory or, given "--rms file", on disk. */
	static void start(String... rms) throws Exception {
		String[] args = { "--appclasspath", "target/classes", "Jump" };
		// Given "--rms" and a file, args become those two followed by the three defaults; only the
		// first two values are used.
		if (rms.length > 0)
			args = new String[] { rms[0], rms[1], args[0], args[1], args[2] };
		Headless.main(args);
		long end = System.currentTimeMillis() + 20000;
		// Polls every 50 ms, up to 20 s, until the current MIDlet is the Jump class.
		while (MIDletBridge.getCurrentMIDlet() == null || !"Jump".equals(MIDletBridge.getCurrentMIDlet().getClass().getName())) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the MIDlet did not start");
			Thread.sleep(50);
		}
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	/** Splash, sound prompt (yes or no), startup loading, then the main menu. */
	static void toMainMenu(boolean sound, String... rms) throws Exception {
		start(rms);
		// Screen 9 is the sound prompt, where SOFT_LEFT says yes and SOFT_RIGHT no.
		waitFor("GameCanvas", "screenState", 9, 10000);
		tap(sound ? SOFT_LEFT : SOFT_RIGHT);
		waitFor("GameCanvas", "menuState", 0, 1000);
		waitFor("GameCanvas", "screenState", 2, 5000);
		// the menu loads the records right after the screen changes
		Thread.sleep(200);
	}

	/** From the main menu: new game, tutorial yes or no, story skipped, level 1 loads and play starts. */
	static void newGame(boolean tutorial) throws Exception {
		tap(FIRE);
		// 15 is the tutorial prompt and 13 the story; play (4) may take up to 15 s while the level
		// loads.
		waitFor("GameCanvas", "screenState", 15, 2000);
		tap(tutorial ? SOFT_LEFT : SOFT_RIGHT);
		waitFor("GameCanvas", "screenState", 13, 2000);
		tap(FIRE);
		waitFor("GameCanvas", "screenState", 4, 15000);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void press(int key) {
		display().keyPressed(key);
	}

	static void release(int key) {
		display().keyReleased(key);
	}

	/** A press held for two frames. */
	static void tap(int key) throws Exception {
		press(key);
		// 200 ms down and 200 ms up, each longer than a frame of about 80 ms, so the loop sees
		// both the press and the release.
		Thread.sleep(200);
		release(key);
		Thread.sleep(200);
	}

	static Field field(String cls, String name) throws Exception {
		// getDeclaredField finds only fields declared on that class itself, and setAccessible
		// opens private ones; get and set pass null, so only static fields work.
		Field f = Class.forName(cls, true, loader).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String cls, String name) throws Exception {
		return field(cls, name).get(null);
	}

	static int num(String cls, String name) throws Exception {
		return ((Number) get(cls, name)).intValue();
	}

	static void set(String cls, String name, Object value) throws Exception {
		field(cls, name).set(null, value);
	}

	/** A field of an Actor object. */
	static Object of(Object actor, String name) throws Exception {
		// Uses the object's own class, so the field must be declared there and not inherited.
		Field f = actor.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(actor);
	}

	static void put(Object actor, String name, Object value) throws Exception {
		Field f = actor.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(actor, value);
	}

	static Object call(String cls, String name) throws Exception {
		Method m = Class.forName(cls, true, loader).getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(null);
	}

	static void waitFor(String cls, String name, int value, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// Polls every 20 ms; on timeout the error names the field and the value it had then.
		while (num(cls, name) != value) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError(cls + "." + name + " is " + num(cls, name) + ", not " + value);
			Thread.sleep(20);
		}
	}

	/** Sound on, a new game in level 1, and the hero landed. */
	static void play(boolean tutorial) throws Exception {
		toMainMenu(true);
		newGame(tutorial);
		waitFor("GameCanvas", "heroState", 0, 3000);
	}

	/** Stops the game loop between two frames. */
	static void hold() throws Exception {
		set("GameCanvas", "paused", Boolean.TRUE);
		// 150 ms is longer than one frame, so a frame already running ends before the test reads
		// state.
		Thread.sleep(150);
	}

	static void resume() throws Exception {
		set("GameCanvas", "paused", Boolean.FALSE);
	}

	/** On a held game: the key goes down for one frame and is up again. */
	static void pressOneFrame(int key) throws Exception {
		press(key);
		step(1);
		release(key);
	}

	/** Runs the game for n frames, then holds it while the loop waits out the last frame. */
	static void step(int n) throws Exception {
		// Counts changes of frameTick, not its value, so a reset to 0 also counts as a frame; it
		// polls every 2 ms.
		int tick = num("GameCanvas", "frameTick");
		resume();
		for (int seen = 0; seen < n;) {
			Thread.sleep(2);
			int now = num("GameCanvas", "frameTick");
			if (now != tick) {
				seen++;
				tick = now;
			}
		}
		// a screen change zeroes frameTick before the frame ends
		Thread.sleep(15);
		set("GameCanvas", "paused", Boolean.TRUE);
	}

	/** The game's respawn: the hero at the level's start, every actor reset; then held on the ground. */
	static void respawn() throws Exception {
		hold();
		invoke("GameCanvas", "startLevel");
		// Steps up to 40 frames until heroState is 0, the hero on the ground; step leaves the loop
		// held.
		for (int i = 0; i < 40 && num("GameCanvas", "heroState") != 0; i++)
			step(1);
	}

	static Object invoke(String cls, String name, Object... args) throws Exception {
		for (Method m : Class.forName(cls, true, loader).getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		throw new NoSuchMethodException(name);
	}

	static Object hero() throws Exception {
		return get("Actor", "player");
	}

	static int heroX() throws Exception {
		return ((Integer) of(hero(), "posX")).intValue();
	}

	static int heroY() throws Exception {
		return ((Integer) of(hero(), "posY")).intValue();
	}

	/** Puts the hero at (x, y), the camera with it, in the given heroState with no vertical speed. */
	static void place(int x, int y, int heroState) throws Exception {
		put(hero(), "posX", Integer.valueOf(x));
		put(hero(), "posY", Integer.valueOf(y));
		set("GameCanvas", "heroState", Integer.valueOf(heroState));
		set("GameCanvas", "verticalSpeed", Integer.valueOf(0));
		set("GameCanvas", "cameraReset", Boolean.TRUE);
	}

	/** Faces the hero right (1) or left (-1), as a turn does. */
	static void face(int direction) throws Exception {
		set("GameCanvas", "direction", Integer.valueOf(direction));
		put(hero(), "flipX", Boolean.valueOf(direction == -1));
	}

	/** Puts the hero running right onto the actor and steps until the touch changed its state. */
	static void touch(Object actor) throws Exception {
		int state = at(actor, "state");
		// Starts 4 px left of the actor on the line y 192, running right, and gives up after 6
		// frames.
		place(at(actor, "posX") - 4, 192, 0);
		face(1);
		for (int i = 0; i < 6 && at(actor, "state") == state && Boolean.TRUE.equals(of(actor, "active")); i++)
			step(1);
	}

	/** Collects one crystal with all others of the quota counted: the exit opens. */
	static void openExit() throws Exception {
		int[] quota = (int[]) get("Actor", "crystalQuotas");
		set("GameCanvas", "collectedCount", Integer.valueOf(quota[num("GameCanvas", "levelIndex")] - 1));
		touch(actor(1, 3));
	}

	/** Moves the menu arrow to the item. */
	static void select(int item) throws Exception {
		// Each DOWN tap takes 400 ms, and the loop ends only when the arrow reaches the item.
		while (num("GameCanvas", "menuIndex") != item)
			tap(DOWN);
	}

	/** The first actor of the kind and, unless -1, the state. */
	static Object actor(int kind, int state) throws Exception {
		Object[] entries = (Object[]) get("Actor", "entries");
		// The order of entries decides which matching actor is first.
		for (Object a : entries)
			if (((Integer) of(a, "kind")).intValue() == kind && (state == -1 || ((Integer) of(a, "state")).intValue() == state))
				return a;
		throw new AssertionError("no actor of kind " + kind);
	}

	static int at(Object actor, String name) throws Exception {
		return ((Number) of(actor, name)).intValue();
	}

	static short[] params(Object actor) throws Exception {
		return (short[]) of(actor, "params");
	}

	/** The game's frames: about 12 a second. */
	static void frames(int n) throws Exception {
		// 80 ms a frame; a wait of about n frames, not a count of them.
		Thread.sleep(n * 80L);
	}
}
