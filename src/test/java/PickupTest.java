/*
 * Touches level 1's pickups one by one and checks the count, the level exit and the floating icon.
 * The exit's state goes from 1 to 0 when collectedCount reaches the quota of 40, and the icon's
 * state tells which pickup was last taken: 4 crystal, 5 energy, 6 time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 7: crystals, the exit they open, energy and time pickups, the floating icon. */
public class PickupTest {
	@BeforeClass
	public static void play() throws Exception {
		Phone.play(false);
	}

	@Test
	public void crystalsCountDownTheQuotaAndOpenTheExit() throws Exception {
		Phone.respawn();
		Object exit = Phone.get("Actor", "levelExit"), icon = Phone.get("Actor", "pickupIcon");
		assertEquals(1, Phone.at(exit, "state"));
		for (Object a : (Object[]) Phone.get("Actor", "entries")) {
			// Only crystals not yet taken (kind 1, state 3), and none once the count is 40.
			if (Phone.at(a, "kind") != 1 || Phone.at(a, "state") != 3 || Phone.num("GameCanvas", "collectedCount") == 40)
				continue;
			int before = Phone.num("GameCanvas", "collectedCount");
			Phone.touch(a);
			assertEquals(0, Phone.at(a, "state"));
			assertTrue(Phone.num("GameCanvas", "collectedCount") > before);
			// The icon shows from the first crystal on, while the exit stays closed until the last
			// one.
			if (before == 0) {
				assertTrue((Boolean) Phone.of(icon, "active"));
				assertEquals(4, Phone.at(icon, "state"));
				assertEquals(1, Phone.at(exit, "state"));
			}
		}
		assertEquals(40, Phone.num("GameCanvas", "collectedCount"));
		assertEquals(0, Phone.at(exit, "state"));
	}

	@Test
	public void energyRefillsAndTimeAddsNinetySeconds() throws Exception {
		Phone.respawn();
		Object icon = Phone.get("Actor", "pickupIcon");
		Phone.set("GameCanvas", "energy", Integer.valueOf(50));
		Object energy = Phone.actor(1, 1), time = Phone.actor(1, 2);
		Phone.touch(energy);
		// Energy goes to the full 150, not 50 more.
		assertEquals(150, Phone.num("GameCanvas", "energy"));
		assertFalse((Boolean) Phone.of(energy, "active"));
		assertEquals(5, Phone.at(icon, "state"));
		Phone.touch(time);
		assertEquals(240 + 90, Phone.num("GameCanvas", "timeLimit"));
		assertEquals(6, Phone.at(icon, "state"));
	}
}
