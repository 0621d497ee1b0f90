/*
 * Checks the hero's moves in level 1 frame by frame, using Phone.step on a held game so positions
 * are read between frames. jump() returns the rise in pixels; y grows downward, so the highest
 * point is the smallest posY.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5: the hero in level 1. */
public class HeroTest {
	@BeforeClass
	public static void play() throws Exception {
		Phone.play(false);
	}

	/** Fire pressed for one frame, or held; the highest the feet rose. */
	static int jump(boolean held) throws Exception {
		Phone.respawn();
		int floor = Phone.heroY(), top = floor;
		Phone.press(Phone.FIRE);
		Phone.step(1);
		if (!held)
			Phone.release(Phone.FIRE);
		// At least two frames so the hero has left the ground before heroState 0 can end the loop,
		// and 30 frames at most.
		for (int i = 0; i < 30 && (i < 2 || Phone.num("GameCanvas", "heroState") != 0); i++) {
			Phone.step(1);
			top = Math.min(top, Phone.heroY());
		}
		if (held)
			Phone.release(Phone.FIRE);
		return floor - top;
	}

	/**
	 * The key is down for the first of two frames only.
	 */
	static void tap(int key) throws Exception {
		Phone.pressOneFrame(key);
		Phone.step(1);
	}

	@Test
	public void runsOnItsOwnAndFireJumpsHigherWhenHeld() throws Exception {
		Phone.respawn();
		int x = Phone.heroX();
		Phone.step(5);
		assertTrue(Phone.heroX() > x);
		int tap = jump(false);
		assertEquals(42, tap);
		assertTrue(jump(true) > tap);
	}

	@Test
	public void doubleJumpOncePerFlightForFiveEnergy() throws Exception {
		Phone.respawn();
		tap(Phone.FIRE);
		assertEquals(1, Phone.num("GameCanvas", "heroState"));
		tap(Phone.FIRE);
		assertEquals(2, Phone.num("GameCanvas", "heroState"));
		// The double jump costs 5 energy, from 150 to 145; a third press in the same flight takes
		// nothing.
		assertEquals(145, Phone.num("GameCanvas", "energy"));
		tap(Phone.FIRE);
		assertEquals(145, Phone.num("GameCanvas", "energy"));
	}

	@Test
	public void upTurnsOnTheGroundAndUsesTheSkillInTheAir() throws Exception {
		Phone.respawn();
		Phone.pressOneFrame(Phone.UP);
		assertEquals(8, Phone.num("GameCanvas", "heroState"));
		assertEquals(-1, Phone.num("GameCanvas", "direction"));
		for (int i = 0; i < 20 && Phone.num("GameCanvas", "heroState") != 0; i++)
			Phone.step(1);
		tap(Phone.FIRE);
		tap(Phone.UP);
		assertEquals(12, Phone.num("GameCanvas", "heroState"));
		// The skill in the air also costs 5.
		assertEquals(145, Phone.num("GameCanvas", "energy"));
		for (int i = 0; i < 10 && Phone.num("GameCanvas", "heroState") == 12; i++)
			Phone.step(1);
		// the skill ends in the reversed jump
		assertEquals(3, Phone.num("GameCanvas", "heroState"));
		assertEquals(1, Phone.num("GameCanvas", "direction"));
	}

	/** Pixels a frame at full power, running right from x. */
	static int speedAt(int x) throws Exception {
		Phone.respawn();
		Phone.place(x, 192, 0);
		Phone.set("GameCanvas", "powerLevel", Integer.valueOf(80));
		Phone.step(3);
		int x0 = Phone.heroX();
		// Three frames first let the speed settle; the average over four frames is truncated, so
		// 33 pixels gives 8.
		Phone.step(4);
		return (Phone.heroX() - x0) / 4;
	}

	@Test
	public void boostFloorsPushForwardAndBack() throws Exception {
		assertEquals(8, speedAt(560));
		assertEquals(10, speedAt(1290));
		assertEquals(6, speedAt(1480));
	}

	@Test
	public void wallsStopTheHero() throws Exception {
		Phone.respawn();
		Phone.place(200, 192, 0);
		Phone.step(30);
		// The hero stops 8 px short of x 256 = 16 * 16 and stays in heroState 0.
		assertEquals(16 * 16 - 8, Phone.heroX());
		assertEquals(0, Phone.num("GameCanvas", "heroState"));
	}
}
