/*
 * Plays level 1 with the tutorial on and lets the hero run into the first tip. It pages through
 * the tip's text with FIRE until play resumes with the tip inactive. It then leaves through the
 * pause menu, starts a game without the tutorial, and requires every kind 14 actor to start
 * inactive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: tips in tutorial mode; none without it. */
public class TipTest {
	@Test
	public void tipOpensItsTextPagesWithFireAndOnlyInTutorialMode() throws Exception {
		Phone.play(true);
		Object tip = Phone.actor(14, -1);
		// the hero runs into the first tip by himself
		Phone.waitFor("GameCanvas", "screenState", 14, 5000);
		// One step after the tip screen opens, tipIndex must be 1, the first parameter
		// MakeResources gives the first tip.
		Phone.step(1);
		assertEquals(1, Phone.num("GameCanvas", "tipIndex"));
		// Two lines a page, rounded up: 5 lines give (5 + 1) / 2 = 3 pages. The loop then taps
		// twice, with scrollIndex 2 and then 4, and the last tap closes the tip.
		int pages = (((String[]) Phone.get("GameCanvas", "textLines")).length + 1) / 2;
		assertTrue(pages > 1);
		Phone.resume();
		for (int i = 1; i < pages; i++) {
			Phone.tap(Phone.FIRE);
			assertEquals(14, Phone.num("GameCanvas", "screenState"));
			assertEquals(2 * i, Phone.num("GameCanvas", "scrollIndex"));
		}
		Phone.tap(Phone.FIRE);
		assertEquals(4, Phone.num("GameCanvas", "screenState"));
		assertFalse((Boolean) Phone.of(tip, "active"));
		// MakeResources writes this tip with parameters 1, 0; once it has been read, the second
		// must be 1.
		assertEquals(1, Phone.params(tip)[1]);

		// pause menu, back to the main menu, a new game without the tutorial
		Phone.tap(Phone.SOFT_LEFT);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("GameCanvas", "screenState", 2, 5000);
		Phone.newGame(false);
		for (Object a : (Object[]) Phone.get("Actor", "entries"))
			if (Phone.at(a, "kind") == 14)
				assertFalse((Boolean) Phone.of(a, "active"));
	}
}
