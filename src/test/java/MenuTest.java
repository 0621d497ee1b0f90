/*
 * Walks the main menu and its sub-menus with real key taps in one emulator started once. menuState
 * tells which sub-menu is open (0 none, 1 pause, 4 help, 5 about, 6 level select) and menuIndex
 * where the arrow is; screenState 2 is the main menu, 11 loading and 4 play. Test order is not
 * fixed, so mainMenu() brings every test back to the main menu first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 12 to 15: pause menu, help, level select, about; and quick key taps in the main menu. */
public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.toMainMenu(true);
	}

	static int screen() throws Exception {
		return Phone.num("GameCanvas", "screenState");
	}

	static int sub() throws Exception {
		return Phone.num("GameCanvas", "menuState");
	}

	/** Back to the main menu from play or a sub-menu. */
	@Before
	public void mainMenu() throws Exception {
		Phone.resume();
		// From play or loading, pause item 2 quits to the main menu.
		if (screen() == 4 || screen() == 11) {
			Phone.tap(Phone.SOFT_LEFT);
			Phone.select(2);
			Phone.tap(Phone.FIRE);
			Phone.waitFor("GameCanvas", "screenState", 2, 5000);
		}
		if (sub() != 0)
			Phone.tap(Phone.SOFT_RIGHT);
		assertEquals(0, sub());
	}

	@Test
	public void keyTapsShorterThanAFrameEachMoveTheMenu() throws Exception {
		Phone.select(0);
		Phone.hold();
		// Press and release both happen while the loop is held, so no frame sees DOWN down;
		// menuIndex 2 shows each tap still moves the arrow once, and the held check shows nothing
		// stays latched.
		for (int i = 0; i < 2; i++) {
			Phone.press(Phone.DOWN);
			Phone.release(Phone.DOWN);
			Thread.sleep(50);
			Phone.step(2);
		}
		assertEquals(2, Phone.num("GameCanvas", "menuIndex"));
		assertFalse((Boolean) Phone.invoke("GameCanvas", "isKeyHeld", Integer.valueOf(16)));
		Phone.resume();
	}

	@Test
	public void pauseMenuInTheOpeningAndInPlay() throws Exception {
		Phone.select(0);
		Phone.tap(Phone.FIRE);
		Phone.tap(Phone.SOFT_RIGHT);
		// Fire on new game, SOFT_RIGHT declines the tutorial, Fire skips the story.
		Phone.tap(Phone.FIRE);
		Phone.waitFor("GameCanvas", "screenState", 11, 5000);
		Phone.tap(Phone.SOFT_LEFT);
		// In the opening the pause menu shows on screen 2, and Fire goes back to screen 11.
		assertEquals(2, screen());
		assertEquals(1, sub());
		Phone.tap(Phone.FIRE);
		assertEquals(11, screen());
		Phone.waitFor("GameCanvas", "screenState", 4, 10000);
		Phone.tap(Phone.SOFT_LEFT);
		assertEquals(1, sub());
		Phone.tap(Phone.DOWN);
		// Item 1 toggles sound and the menu stays open, so a second Fire turns it back on.
		Phone.tap(Phone.FIRE);
		assertFalse((Boolean) Phone.get("GameCanvas", "soundOn"));
		Phone.tap(Phone.FIRE);
		assertTrue((Boolean) Phone.get("GameCanvas", "soundOn"));
		Phone.tap(Phone.UP);
		Phone.tap(Phone.FIRE);
		assertEquals(4, screen());
		Phone.tap(Phone.SOFT_LEFT);
		// With the pause menu opened again, one UP puts the arrow on item 2, the quit item.
		Phone.tap(Phone.UP);
		assertEquals(2, Phone.num("GameCanvas", "menuIndex"));
		Phone.tap(Phone.FIRE);
		Phone.waitFor("GameCanvas", "screenState", 2, 5000);
		assertEquals(0, sub());
	}

	@Test
	public void hidingTheAppDuringPlayOpensThePauseMenu() throws Exception {
		Phone.select(2);
		Phone.tap(Phone.FIRE);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("GameCanvas", "screenState", 4, 15000);
		Displayable canvas = (Displayable) Phone.get("Jump", "canvas");
		// Showing another Displayable hides the canvas as a call would; the game pauses into the
		// pause menu, and showing the canvas again runs the loop but keeps the menu open until
		// Fire.
		Phone.display().setCurrent(new Form("call"));
		Thread.sleep(300);
		assertEquals(2, screen());
		assertEquals(1, sub());
		Phone.display().setCurrent(canvas);
		Thread.sleep(300);
		assertFalse((Boolean) Phone.get("GameCanvas", "paused"));
		Phone.tap(Phone.FIRE);
		assertEquals(4, screen());
	}

	@Test
	public void helpPagesThroughElevenLinesWithIcons() throws Exception {
		Phone.select(1);
		Phone.tap(Phone.FIRE);
		assertEquals(4, sub());
		String[] lines = (String[]) Phone.get("GameCanvas", "textLines");
		// 24 lines at 11 a page start pages at 0, 11 and 22, so the third RIGHT stays at 22. The
		// "$" lines are where icons go.
		assertEquals(24, lines.length);
		assertEquals("$", lines[17]);
		assertEquals("$", lines[19]);
		assertEquals("$", lines[22]);
		Phone.tap(Phone.RIGHT);
		assertEquals(11, Phone.num("GameCanvas", "scrollIndex"));
		Phone.tap(Phone.RIGHT);
		Phone.tap(Phone.RIGHT);
		assertEquals(22, Phone.num("GameCanvas", "scrollIndex"));
		Phone.tap(Phone.LEFT);
		assertEquals(11, Phone.num("GameCanvas", "scrollIndex"));
		Phone.tap(Phone.FIRE);
		assertEquals(0, sub());
	}

	@Test
	public void levelSelectOffersReachedLevelsAndPlaysWithoutTips() throws Exception {
		Phone.select(2);
		Phone.tap(Phone.FIRE);
		assertEquals(6, sub());
		Phone.tap(Phone.DOWN);
		// With fresh records in memory only level 1 is reached, so DOWN has nowhere to go.
		assertEquals(0, Phone.num("GameCanvas", "menuIndex"));
		Phone.tap(Phone.FIRE);
		assertEquals(0, Phone.num("GameCanvas", "levelIndex"));
		assertFalse((Boolean) Phone.get("GameCanvas", "tutorialEnabled"));
		Phone.waitFor("GameCanvas", "screenState", 11, 5000);
		// Kind 14 actors stay inactive when tips are off.
		assertFalse((Boolean) Phone.of(Phone.actor(14, -1), "active"));
	}

	@Test
	public void aboutScrollsTheCreditsAndReturns() throws Exception {
		Phone.select(3);
		Phone.tap(Phone.FIRE);
		assertEquals(5, sub());
		int y = Phone.num("GameCanvas", "textY");
		Phone.frames(5);
		assertTrue(Phone.num("GameCanvas", "textY") < y);
		Phone.tap(Phone.SOFT_RIGHT);
		assertEquals(0, sub());
	}
}
