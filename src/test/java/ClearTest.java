/*
 * Drives the running game through a level clear and through the ending after level 5. Name order
 * is needed because both tests share the one game started in play(): the first must find level 1
 * in play, and the second jumps ahead to level 5 and leaves the game at the main menu.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 10 and 11: level clear, the next level, the saved records; the final scene after level 5. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClearTest {
	@BeforeClass
	public static void play() throws Exception {
		Phone.play(false);
	}

	/** Opens the exit, touches it and waits for the clear screen. */
	static void clear() throws Exception {
		Phone.respawn();
		Phone.openExit();
		Object exit = Phone.get("Actor", "levelExit");
		assertEquals(0, Phone.at(exit, "state"));
		Phone.touch(exit);
		assertEquals(12, Phone.num("GameCanvas", "screenState"));
		// touch leaves the loop held by step, so the clear screen only advances after resume.
		Phone.resume();
		Phone.frames(2);
	}

	@Test
	public void clearShowsTheTimeLoadsTheNextLevelAndSaves() throws Exception {
		clear();
		// Whole seconds, truncated: 7400 ms gives 7, and the best time for level 1 and the saved
		// record must hold this same value.
		int seconds = (int) (((Long) Phone.get("GameCanvas", "elapsedMs")).longValue() / 1000);
		assertEquals(1, Phone.num("GameCanvas", "levelIndex"));
		assertEquals(seconds, ((int[]) Phone.get("GameCanvas", "bestTimes"))[0]);
		RecordStore store = RecordStore.openRecordStore("jump", false);
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		// Record 1 of the "jump" store starts with a byte equal to the new level index 1, then the
		// seconds as an int.
		assertEquals(1, record.readByte());
		assertEquals(seconds, record.readInt());
		store.closeRecordStore();
		// the pause menu opens over the clear screen and resumes it
		Phone.tap(Phone.SOFT_LEFT);
		assertEquals(1, Phone.num("GameCanvas", "menuState"));
		Phone.tap(Phone.FIRE);
		assertEquals(12, Phone.num("GameCanvas", "screenState"));
		// the clear screen shows the time, then loads level 2
		Phone.frames(30);
		char[] digits = (char[]) Phone.get("GameCanvas", "timeDigits");
		// Single-digit seconds are padded: 7 gives "0:07", 42 gives "0:42".
		assertEquals("0:" + (seconds < 10 ? "0" : "") + seconds, new String(digits));
		Phone.waitFor("GameCanvas", "screenState", 11, 8000);
		// 140 columns shows the next level's map has been loaded.
		assertEquals(140, Phone.num("GameCanvas", "mapCols"));
		Phone.waitFor("GameCanvas", "screenState", 4, 10000);
	}

	@Test
	public void finalSceneAfterLevelFiveReturnsToTheMainMenu() throws Exception {
		Phone.hold();
		// levelIndex counts from 0, so 4 is level 5; screen 0 then goes on to load it, up to play
		// (4).
		Phone.set("GameCanvas", "levelIndex", Integer.valueOf(4));
		Phone.invoke("GameCanvas", "setScreen", Integer.valueOf(0));
		Phone.resume();
		Phone.waitFor("GameCanvas", "screenState", 4, 15000);
		clear();
		Phone.waitFor("GameCanvas", "screenState", 16, 8000);
		assertEquals(0, Phone.num("GameCanvas", "levelIndex"));
		Phone.waitFor("GameCanvas", "endingPhase", 1, 5000);
		String[] page = (String[]) Phone.get("GameCanvas", "textLines");
		// A page of text is the string table entry split at "|", so joining the lines back must
		// give entry 9.
		assertEquals(((String[]) Phone.get("GameCanvas", "stringTable"))[9], String.join("|", page));
		Phone.tap(Phone.FIRE);
		Phone.waitFor("GameCanvas", "endingPhase", 4, 5000);
		Phone.frames(2);
		page = (String[]) Phone.get("GameCanvas", "textLines");
		assertEquals(((String[]) Phone.get("GameCanvas", "stringTable"))[10], String.join("|", page));
		Phone.tap(Phone.FIRE);
		Phone.waitFor("GameCanvas", "screenState", 2, 8000);
		assertEquals(0, Phone.num("GameCanvas", "menuState"));
	}
}
