/*
 * Builds actor and sprite-frame data in memory with DataOutputStream and feeds it to the game's
 * own loaders, then checks the static tables they fill. The first test writes a count of three
 * records and expects Actor.load to pick out the player and the pickup icon, store bounds relative
 * to the position and set up a patrol from its parameters. The second test starts the emulator so
 * images can be made, loads two frames that share one image name and draws with the second.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Actor.load and SpriteFrame.load on streams built here. */
public class ActorLoadTest {
	/**
	 * Writes one actor record: a length that counts the bytes after itself (16 for the fixed
	 * fields plus 2 per parameter, so 32 for eight), then kind, state, flags, a zero pad byte, the
	 * position, the bounds box and the parameters.
	 */
	static void record(DataOutputStream d, int kind, int state, int flags, int x, int y, int l, int t, int r, int b, int... params) throws Exception {
		d.writeShort(16 + 2 * params.length);
		d.writeByte(kind);
		d.writeByte(state);
		d.writeByte(flags);
		d.writeByte(0);
		d.writeShort(x);
		d.writeShort(y);
		d.writeShort(l);
		d.writeShort(t);
		d.writeShort(r);
		d.writeShort(b);
		for (int p : params)
			d.writeShort(p);
	}

	@Test
	public void loadsPlayerIconAndPatrol() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeShort(3);
		record(d, 2, 3, 8, 100, 192, 92, 162, 108, 192);
		record(d, 1, 6, 8, 8, 8, 2, -4, 14, 8);
		record(d, 0, 0, 9, 0, 0, 0, 0, 32, 8, 1, 0, 400, 160, 480, 160, 2, 1);
		SpriteFrame.validIds = new int[] { -1, -1, -1, -1 };

		Actor.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		assertEquals(3, Actor.entryCount);
		Actor player = Actor.entries[0];
		assertSame(player, Actor.player);
		assertNull(player.params);
		// The record gave the box 92..108 by 162..192 around (100, 192), so the loader keeps
		// offsets from the position: 92 - 100 = -8 and 162 - 192 = -30.
		assertEquals(-8, player.left);
		assertEquals(-30, player.top);
		assertEquals(8, player.right);
		assertEquals(0, player.bottom);
		assertEquals(100, GameCanvas.checkpointX);
		assertEquals(192, GameCanvas.checkpointY);
		assertSame(Actor.entries[1], Actor.pickupIcon);
		assertFalse(Actor.pickupIcon.active);
		Actor patrol = Actor.entries[2];
		assertEquals(8, patrol.params.length);
		assertEquals(400, patrol.posX);
		assertEquals(160, patrol.posY);
		assertEquals(1, patrol.direction);
		// The values 2, 1, 0 match the kinds of the three records in order, and the fourth slot
		// stays -1.
		assertArrayEquals(new int[] { 2, 1, 0, -1 }, SpriteFrame.validIds);
	}

	@Test
	public void secondFrameOfAnImageSlotDraws() throws Exception {
		Phone.start();
		GameCanvas.stringTable = new String[12];
		GameCanvas.stringTable[11] = "s0.png";
		SpriteFrame.validIds = new int[] { 0, 1 };
		SpriteFrame frame = null;
		for (int type = 0; type < 2; type++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(bytes);
			d.writeShort(0);
			d.writeShort(11);
			// one rectangle, one cell with that rectangle at (0, 0), no animations
			d.writeInt(1);
			for (int v : new int[] { 0, 0, 32, 8 })
				d.writeInt(v);
			d.writeByte(1);
			d.writeShort(0);
			d.writeByte(1);
			d.write(new byte[8]);
			d.writeByte(0);
			frame = new SpriteFrame();
			frame.typeId = type;
			frame.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		}
		Image screen = Image.createImage(176, 60);
		frame.draw(screen.getGraphics(), 4, 30, false, false, 0);
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 10, 34, 1, 1);
		// getRGB gives ARGB, so the mask drops the alpha byte before the compare.
		assertEquals(0x99CC00, pixel[0] & 0xFFFFFF);
	}
}
