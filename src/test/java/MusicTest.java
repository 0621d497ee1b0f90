/*
 * Checks which of the three music players is started as sound goes off and on. With sound off the
 * game still records the chosen track in musicTrack without starting its player, and turning sound
 * on starts that recorded track.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Array;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 18: track 0 at the level opening, 1 on a jump, 2 on a crystal; none with sound off. */
public class MusicTest {
	static int state(int track) throws Exception {
		// musicPlayers is read by reflection as an array; the track number indexes it.
		return ((Player) Array.get(Phone.get("GameCanvas", "musicPlayers"), track)).getState();
	}

	/** Pause menu, the sound item; the menu stays open. */
	static void toggleSound() throws Exception {
		Phone.tap(Phone.SOFT_LEFT);
		Phone.select(1);
		Phone.tap(Phone.FIRE);
	}

	@Test
	public void tracksPlayWithSoundOnAndNoneWithSoundOff() throws Exception {
		Phone.toMainMenu(true);
		Phone.tap(Phone.FIRE);
		Phone.tap(Phone.SOFT_RIGHT);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("GameCanvas", "screenState", 11, 5000);
		assertEquals(Player.STARTED, state(0));
		toggleSound();
		assertNotEquals(Player.STARTED, state(0));
		// SOFT_RIGHT closes the pause menu and the opening goes on to play.
		Phone.tap(Phone.SOFT_RIGHT);

		Phone.waitFor("GameCanvas", "screenState", 4, 10000);
		Phone.respawn();
		// On the held game, one frame with Fire down starts a jump.
		Phone.pressOneFrame(Phone.FIRE);
		assertEquals(1, Phone.num("GameCanvas", "musicTrack"));
		assertNotEquals(Player.STARTED, state(1));
		Phone.respawn();
		Phone.touch(Phone.actor(1, 3));
		Phone.resume();
		assertEquals(2, Phone.num("GameCanvas", "musicTrack"));
		assertNotEquals(Player.STARTED, state(2));

		// sound on again replays the last track; a jump plays track 1
		toggleSound();
		assertEquals(Player.STARTED, state(2));
		Phone.tap(Phone.SOFT_RIGHT);
		Phone.respawn();
		Phone.pressOneFrame(Phone.FIRE);
		assertEquals(1, Phone.num("GameCanvas", "heroState"));
		assertEquals(Player.STARTED, state(1));
		Phone.resume();
	}
}
