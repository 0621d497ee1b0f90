/*
 * Kills the hero in four ways in level 1 and checks that about three seconds later he is back at x
 * 40 with pickups, timer and exit reset. restartsReset times the gap from the moment the death
 * state is seen, so it allows 2.5 to 4 s.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: each way to die, then the restart at the level's start with the level reset. */
public class DeathTest {
	@BeforeClass
	public static void play() throws Exception {
		Phone.play(false);
	}

	/** Waits for the death state, then for the restart about 3 s later, and checks the level reset. */
	static void restartsReset(int deathState) throws Exception {
		Phone.resume();
		Phone.waitFor("GameCanvas", "heroState", deathState, 8000);
		long died = System.currentTimeMillis();
		while (Phone.heroX() != 40 && System.currentTimeMillis() - died < 5000)
			Thread.sleep(20);
		long waited = System.currentTimeMillis() - died;
		assertTrue("restarted after " + waited + " ms", waited > 2500 && waited < 4000);
		Phone.hold();
		assertEquals(0, Phone.num("GameCanvas", "collectedCount"));
		assertEquals(240, Phone.num("GameCanvas", "timeLimit"));
		assertEquals(1, Phone.at(Phone.get("Actor", "levelExit"), "state"));
		// State below 4 leaves out the floating pickup icon, a kind-1 actor that takes states 4 to
		// 6; every real pickup must be active again.
		for (Object a : (Object[]) Phone.get("Actor", "entries"))
			if (Phone.at(a, "kind") == 1 && Phone.at(a, "state") < 4)
				assertTrue((Boolean) Phone.of(a, "active"));
	}

	/** The hero running right from x into what kills him. */
	static void runsIntoFrom(int x, int deathState) throws Exception {
		Phone.place(x, 192, 0);
		Phone.face(1);
		restartsReset(deathState);
	}

	@Test
	public void deadlyTileTypeTwoAfterACrystal() throws Exception {
		Phone.respawn();
		// A crystal taken first makes collectedCount 1, so its reset to 0 can be seen.
		Phone.touch(Phone.actor(1, 3));
		assertEquals(1, Phone.num("GameCanvas", "collectedCount"));
		runsIntoFrom(1660, 14);
	}

	@Test
	public void deadlyTileTypeThree() throws Exception {
		Phone.respawn();
		runsIntoFrom(1790, 6);
	}

	@Test
	public void fallingOffTheMap() throws Exception {
		Phone.respawn();
		runsIntoFrom(1940, 6);
	}

	@Test
	public void timeRunningOut() throws Exception {
		Phone.respawn();
		// 200 ms short of the 240 s limit, so time runs out within a few frames.
		Phone.set("GameCanvas", "elapsedMs", Long.valueOf(240 * 1000 - 200));
		restartsReset(6);
	}
}
