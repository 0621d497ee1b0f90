/*
 * Runs level 1's moving actors on a held game, checks each by its own rule, then drops the hero
 * onto them. Actors are found by kind and state: patrol 0/0, swing 0/5, route kind 4, blink kind
 * 6, crumble 3/0. Hero states here: 5 falling, 13 standing on a carrier, 9 hanging from an edge, 0
 * on the ground; carrierSprite is the actor the hero rides.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6: the moving actors of level 1 and the hero on them. */
public class PlatformTest {
	@BeforeClass
	public static void play() throws Exception {
		Phone.play(false);
	}

	static Object patrol() throws Exception {
		return Phone.actor(0, 0);
	}

	static int heroState() throws Exception {
		return Phone.num("GameCanvas", "heroState");
	}

	/** Steps until heroState is the given one, at most n frames. */
	static void stepUntil(int state, int n) throws Exception {
		// Stops as soon as the state is reached, and fails if n frames pass without it.
		for (int i = 0; i < n && heroState() != state; i++)
			Phone.step(1);
		assertEquals(state, heroState());
	}

	@Test
	public void eachLayoutMovesByItsRule() throws Exception {
		Phone.respawn();
		Object swing = Phone.actor(0, 5), blink = Phone.actor(6, -1), route = Phone.actor(4, -1);
		int patrolX = Phone.at(patrol(), "posX");
		Set<Integer> angles = new HashSet<>(), swingX = new HashSet<>();
		Set<Object> blinkShown = new HashSet<>();
		for (int i = 0; i < 50; i++) {
			Phone.step(1);
			short angle = Phone.params(swing)[5];
			// params[5] of the swing holds its angle, which must stay within 60..84 and reach both
			// ends within 50 frames.
			assertTrue(angle >= 60 && angle <= 84);
			angles.add(Integer.valueOf(angle));
			swingX.add(Integer.valueOf(Phone.at(swing, "posX")));
			// shown must take both values, so the blinking actor toggles at least once.
			blinkShown.add(Phone.of(blink, "shown"));
		}
		assertTrue(angles.contains(Integer.valueOf(60)) && angles.contains(Integer.valueOf(84)));
		assertTrue(swingX.size() > 10);
		assertEquals(2, blinkShown.size());
		// the patrol moves only while ridden, the route waits for the hero
		assertEquals(patrolX, Phone.at(patrol(), "posX"));
		assertEquals(3, Phone.params(route)[0]);
		assertEquals(1000, Phone.at(route, "posX"));
	}

	@Test
	public void standsOnThePatrolAndIsCarried() throws Exception {
		Phone.respawn();
		Object patrol = patrol();
		// Falling (state 5) from y 150 straight over the patrol.
		Phone.place(Phone.at(patrol, "posX"), 150, 5);
		stepUntil(13, 15);
		assertSame(patrol, Phone.get("GameCanvas", "carrierSprite"));
		int offset = Phone.heroX() - Phone.at(patrol, "posX"), x = Phone.at(patrol, "posX");
		Phone.step(10);
		assertTrue(Phone.at(patrol, "posX") > x);
		// The hero keeps the same horizontal offset from the patrol and stands at its posY, so he
		// is carried.
		assertEquals(offset, Phone.heroX() - Phone.at(patrol, "posX"));
		assertEquals(Phone.at(patrol, "posY"), Phone.heroY());
	}

	@Test
	public void routeWaitsForTheHeroThenRuns() throws Exception {
		Phone.respawn();
		Object route = Phone.actor(4, -1);
		Phone.step(5);
		assertEquals(1000, Phone.at(route, "posX"));
		Phone.place(990, 192, 0);
		Phone.step(5);
		// Once the hero is near, params[0] goes from 3 to 4 and the route moves right.
		assertEquals(4, Phone.params(route)[0]);
		assertTrue(Phone.at(route, "posX") > 1000);
	}

	@Test
	public void crumblingPlatformShakesEndsAndDisappears() throws Exception {
		Phone.respawn();
		Object crumble = Phone.actor(3, 0);
		Phone.place(760, 150, 5);
		Set<Integer> xs = new HashSet<>();
		boolean ended = false;
		for (int i = 0; i < 40 && Boolean.TRUE.equals(Phone.of(crumble, "active")); i++) {
			Phone.step(1);
			xs.add(Integer.valueOf(Phone.at(crumble, "posX")));
			// State 10 must be seen at least once before the platform turns inactive, and 761 is
			// one of the positions it shakes through.
			ended |= Phone.at(crumble, "state") == 10;
		}
		assertTrue(xs.contains(Integer.valueOf(761)));
		assertTrue(ended);
		assertFalse((Boolean) Phone.of(crumble, "active"));
	}

	@Test
	public void liftRaisesTheRiderFacingRight() throws Exception {
		Phone.respawn();
		Phone.place(1200, 150, 5);
		int lowest = 0, highest = 200;
		for (int i = 0; i < 20; i++) {
			Phone.step(1);
			if (Phone.get("GameCanvas", "carrierSprite") != null)
				lowest = Math.max(lowest, Phone.heroY());
			highest = Math.min(highest, Phone.heroY());
		}
		assertEquals(160, lowest);
		assertTrue(highest < 160);
	}

	/** Falling beside the patrol's edge, facing the given way. */
	static void fallBeside(boolean rightEdge, int facing) throws Exception {
		Phone.respawn();
		Object patrol = patrol();
		// 6 px outside the patrol's right or left bound and 20 px below its top, falling.
		int x = Phone.at(patrol, "posX") + (rightEdge ? Phone.at(patrol, "right") + 6 : Phone.at(patrol, "left") - 6);
		Phone.place(x, Phone.at(patrol, "posY") + 20, 5);
		Phone.face(facing);
		Phone.step(2);
	}

	@Test
	public void hangsFromEitherEdgeWhenFacingItClimbsAndLetsGo() throws Exception {
		// Facing away from the edge, he falls past it without hanging.
		fallBeside(true, 1);
		assertNotEquals(9, heroState());
		fallBeside(false, -1);
		assertNotEquals(9, heroState());

		fallBeside(true, -1);
		assertEquals(9, heroState());
		// Hanging puts the feet 28 px below the patrol's top; Fire climbs onto it (13), while UP
		// lets go (5) so he falls to the ground at 192.
		assertEquals(Phone.at(patrol(), "posY") + 28, Phone.heroY());
		Phone.pressOneFrame(Phone.FIRE);
		stepUntil(13, 10);
		assertEquals(Phone.at(patrol(), "posY"), Phone.heroY());

		fallBeside(false, 1);
		assertEquals(9, heroState());
		Phone.pressOneFrame(Phone.UP);
		assertEquals(5, heroState());
		stepUntil(0, 20);
		assertEquals(192, Phone.heroY());
	}
}
