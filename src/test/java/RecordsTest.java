/*
 * Checks that a cleared level and its best time survive leaving the MIDlet and starting it again.
 * The first run clears level 1, reads the first bestTimes entry and then exits through the main
 * menu. The second run must report maxLevel 1 and the same stored time. Pointing user.home at a
 * freshly emptied folder keeps records from earlier runs out of it, so the steps depend on each
 * other in this order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 16 and 17: exit ends the MIDlet; a new start offers the cleared level with its best time. */
public class RecordsTest {
	/**
	 * Deletes depth first, so a directory's children are removed before the directory itself,
	 * because File.delete does nothing to a non-empty directory. listFiles returns null for a
	 * plain file or a missing path, which ends the recursion.
	 */
	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	@Test
	public void exitEndsTheGameAndTheNextStartOffersTheClearedLevel() throws Exception {
		// the emulator's file record store, in a folder of its own
		File home = new File("target/records-home");
		delete(home);
		// Set before the first start, so the storage the emulator opens lies in the folder that
		// was just emptied.
		System.setProperty("user.home", home.getAbsolutePath());
		Phone.toMainMenu(true, "--rms", "file");
		Phone.newGame(false);
		Phone.respawn();
		Phone.openExit();
		Phone.touch(Phone.get("Actor", "levelExit"));
		Phone.resume();
		assertEquals(12, Phone.num("GameCanvas", "screenState"));
		// Kept from the first run and compared after the restart.
		int seconds = ((int[]) Phone.get("GameCanvas", "bestTimes"))[0];
		Phone.tap(Phone.SOFT_LEFT);
		Phone.select(2);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("GameCanvas", "screenState", 2, 5000);

		// Item 4 opens menuState 2, SOFT_RIGHT returns to 0, and a second pass that fires twice
		// confirms the exit; the sleep gives the MIDlet switch time before the Launcher check.
		Phone.select(4);
		Phone.tap(Phone.FIRE);
		assertEquals(2, Phone.num("GameCanvas", "menuState"));
		Phone.tap(Phone.SOFT_RIGHT);
		assertEquals(0, Phone.num("GameCanvas", "menuState"));
		Phone.select(4);
		Phone.tap(Phone.FIRE);
		Phone.tap(Phone.FIRE);
		Thread.sleep(1000);
		assertTrue(MIDletBridge.getCurrentMIDlet().getClass().getName().endsWith("Launcher"));

		// The second start sees only what the first run stored: maxLevel 1, and in the menu behind
		// item 2 the cursor can move down to index 1.
		Phone.toMainMenu(true, "--rms", "file");
		assertEquals(1, Phone.num("GameCanvas", "maxLevel"));
		Phone.select(2);
		Phone.tap(Phone.FIRE);
		Phone.tap(Phone.DOWN);
		assertEquals(1, Phone.num("GameCanvas", "menuIndex"));
		Phone.tap(Phone.UP);
		assertEquals(seconds, ((int[]) Phone.get("GameCanvas", "bestTimes"))[0]);
		assertTrue(seconds < 180);
	}
}
