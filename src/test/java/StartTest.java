/*
 * Drives a fresh start through its screens by their screenState values, each wait with its own
 * timeout: 10, then 9, then 2 after SOFT_LEFT with menuState 0, then 15, 13, 11 and 4. At 11 the
 * first music player must already be STARTED. At 4 the hero must move right by himself within five
 * frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.media.Player;

import org.junit.Test;

/** Start: splash, sound prompt, main menu; a new game reaches play in level 1 with its music. */
public class StartTest {
	@Test
	public void newGameReachesPlayInLevelOne() throws Exception {
		Phone.start();
		assertEquals(10, Phone.num("GameCanvas", "screenState"));
		Phone.waitFor("GameCanvas", "screenState", 9, 10000);
		Phone.tap(Phone.SOFT_LEFT);
		Phone.waitFor("GameCanvas", "screenState", 2, 5000);
		assertEquals(0, Phone.num("GameCanvas", "menuState"));
		Phone.tap(Phone.FIRE);
		Phone.waitFor("GameCanvas", "screenState", 15, 2000);
		Phone.tap(Phone.SOFT_LEFT);
		Phone.waitFor("GameCanvas", "screenState", 13, 2000);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("GameCanvas", "screenState", 11, 5000);
		Player music = (Player) Array.get(Phone.get("GameCanvas", "musicPlayers"), 0);
		assertEquals(Player.STARTED, music.getState());
		Phone.waitFor("GameCanvas", "screenState", 4, 10000);
		Phone.waitFor("GameCanvas", "heroState", 0, 3000);
		int x = Phone.heroX();
		Phone.frames(5);
		assertTrue(Phone.heroX() > x);
		// 192 is FEET in MakeResources, 12 floor rows of 16 px, the line the hero actor is placed
		// on.
		assertEquals(192, Phone.heroY());
		int[] quota = (int[]) Phone.get("Actor", "crystalQuotas");
		// The quota entry for the current level minus the collected count must leave 40 at the
		// start.
		assertEquals(40, quota[Phone.num("GameCanvas", "levelIndex")] - Phone.num("GameCanvas", "collectedCount"));
	}
}
