/*
 * Generates the resources the game loads into the folder named by the first argument:
 * single-colour PNGs, the packed data file o.bin and the music file s.bin. strings must fill
 * STRINGS before writeData serialises it, while images and writeMusic depend on nothing but the
 * shared out folder. o.bin holds four sections behind an offset header: the string table, a table
 * of level maps, a table of actor lists built through Level, and the sprite definitions. s.bin
 * holds three short MIDI tunes behind a similar header, and all multi-byte numbers are big-endian
 * as DataOutputStream writes them, except the packed sprite state entries.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's resources in their plainest working form: flat-colour placeholder images, the
 * level and sprite data o.bin and the music s.bin. Run from the project root:
 * java tools/MakeResources.java src/main/resources
 */
public class MakeResources {
	/**
	 * Set by main before any writer runs; png, writeData and writeMusic resolve file names against
	 * it.
	 */
	static File out;

	// Tile ids (cells of tiles.png) and tile flags as GameCanvas reads them.
	static final int GROUND = 0, BOOST_FORWARD = 1, BOOST_BACK = 2, HAZARD_2 = 3, HAZARD_3 = 4, BLOCK = 5;
	/**
	 * Flag values; the map also stores 2 and 3 under hazard tiles and 4 and 5 above boost floors.
	 */
	static final int EMPTY = -1, SOLID = 1, STANDABLE = 0;
	/**
	 * FEET = 12 * 16 = 192, the pixel y of the top of the first floor row, where standing actors
	 * have their position.
	 */
	static final int ROWS = 14, FLOOR = 12, FEET = FLOOR * 16;
	/**
	 * Indexed by level; level() places two crystals more than the entry.
	 */
	static final int[] QUOTA = { 40, 50, 60, 60, 60 };
	// The string table: tileset name, tip texts, help text, final pages, sprite image names.
	static final String[] STRINGS = new String[26];

	public static void main(String[] args) throws Exception {
		// Falls back to src/main/resources, and mkdirs lets the writers create files even in a
		// folder that did not exist.
		out = new File(args.length > 0 ? args[0] : "src/main/resources");
		out.mkdirs();
		strings();
		images();
		writeData();
		writeMusic();
	}

	/**
	 * Fills all 26 slots: 0 names the tileset, 1 and 2 hold tip texts, 8 the help text with |
	 * between lines, 9 and 10 the ending pages, and 11 to 25 name s0.png to s14.png.
	 */
	static void strings() {
		STRINGS[0] = "tiles.png";
		STRINGS[1] = "按5键或确定键跳跃，按住不放跳得更高。在空中再按一次是二段跳，消耗5点能量。";
		STRINGS[2] = "跳上平台的边缘可以悬挂，按跳跃键爬上去，按上键松手。在空中按上键施展技能。";
		// Empty strings rather than null, because writeData passes every slot to writeUTF, which
		// throws on null.
		for (int i = 3; i < 8; i++)
			STRINGS[i] = "";
		STRINGS[8] = "～操作说明～|主角会自动向前奔跑|5键或确定键：跳跃|按住跳跃键跳得更高|空中再按跳跃键："
				+ "|二段跳，消耗5能量|地面按上键：转身|空中按上键：技能|技能消耗5能量|跳到平台边缘可悬挂"
				+ "|悬挂时按跳跃键爬上|悬挂时按上键松手|左软键：暂停菜单||～过关方法～|收集魔法石开启出口"
				+ "|剩余数量显示在左上|$|右上是剩余时间|$|时钟可以增加时间|能量瓶补满能量|$|碰到开启的出口过关";
		STRINGS[9] = "琳娜收集齐了|所有的魔法石碎片|空间的裂缝|渐渐合拢了";
		STRINGS[10] = "新的冒险|还在等待着她|感谢游玩";
		for (int k = 0; k < 15; k++)
			STRINGS[11 + k] = "s" + k + ".png";
	}

	/**
	 * TYPE_INT_RGB has no alpha channel, so every generated image is fully opaque.
	 */
	static void png(String name, int w, int h, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ImageIO.write(img, "png", new File(out, name));
	}

	static void images() throws IOException {
		png("yidong.png", 120, 60, 0x3366CC);
		png("logo.png", 120, 60, 0xCC3333);
		png("fengmian.png", 176, 176, 0x224466);
		png("caidan1.png", 15, 13, 0xFFCC33);
		// The five menu labels: one flat cell each, so the chosen item can be told.
		BufferedImage labels = new BufferedImage(190, 10, BufferedImage.TYPE_INT_RGB);
		Graphics2D lg = labels.createGraphics();
		int[] labelColours = { 0xFFFFFF, 0x66FF66, 0x6699FF, 0xFFFF66, 0xFF6666 };
		// Five 38 px cells fill the 190 px strip exactly.
		for (int i = 0; i < 5; i++) {
			lg.setColor(new Color(labelColours[i]));
			lg.fillRect(i * 38, 0, 38, 10);
		}
		ImageIO.write(labels, "png", new File(out, "ziti.png"));
		png("jiludi.png", 176, 90, 0x446622);
		int[] levelColours = { 0x996633, 0x339966, 0x336699, 0x993366, 0x669933 };
		for (int i = 1; i <= 5; i++) {
			png("j" + i + ".png", 130, 40, levelColours[i - 1]);
			// The OR sets the low bits of each channel, so the small image differs from the large
			// one: 0x996633 becomes 0xBB7733.
			png(i + ".png", 60, 20, levelColours[i - 1] | 0x333333);
		}
		png("energy.png", 176, 6, 0x33CC33);
		png("shuzi.png", 96, 14, 0xFFFFFF);
		png("zhuanshi.png", 12, 12, 0x33CCFF);
		png("tongguan1.png", 176, 88, 0x553377);
		png("tongguan2.png", 176, 88, 0x335577);
		for (int i = 0; i < 5; i++)
			png("bg" + i + ".png", 176, 176, 0x203040 + i * 0x0C0000);
		png("fanhuiditu.png", 110, 90, 0x444444);
		png("fanhuian.png", 8, 8, 0xFFCC33);
		png("fanhui.png", 176, 18, 0x888888);
		png("help.png", 176, 44, 0xEEEECC);
		// One flat cell per tile: ground, forward and back boost floor, the two hazards, a block.
		int[] tiles = { 0x886644, 0xFF9900, 0x3399FF, 0xFF0000, 0x990099, 0x777777 };
		// Cell i lies at x = 16 * i, so the tile ids GROUND = 0 to BLOCK = 5 index the six cells
		// in order.
		BufferedImage img = new BufferedImage(16 * tiles.length, 16, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		for (int i = 0; i < tiles.length; i++) {
			g.setColor(new Color(tiles[i]));
			g.fillRect(i * 16, 0, 16, 16);
		}
		ImageIO.write(img, "png", new File(out, "tiles.png"));
		// Sprite images, one per kind: width, height, colour.
		int[][] sprites = { { 32, 8, 0x99CC00 }, { 12, 12, 0x33CCFF }, { 16, 30, 0xFFFF66 }, { 32, 8, 0xCC9966 },
				{ 32, 8, 0x66CC99 }, { 16, 16, 0x999999 }, { 32, 8, 0xCC66CC }, { 32, 8, 0x6699CC },
				{ 16, 16, 0x999999 }, { 16, 16, 0x999999 }, { 32, 8, 0xFF6666 }, { 16, 16, 0x999999 },
				{ 16, 16, 0x999999 }, { 16, 32, 0xFFFFFF }, { 16, 16, 0xFF66CC } };
		// Entry k becomes s<k>.png, the name STRINGS[11 + k] holds.
		for (int k = 0; k < sprites.length; k++)
			png("s" + k + ".png", sprites[k][0], sprites[k][1], sprites[k][2]);
	}

	// ---- levels ----

	static class Level {
		int cols;
		/**
		 * Row-major, cell (col, row) at index row * cols + col, as set() and map() both use it.
		 */
		short[] ids;
		byte[] flags;
		ByteArrayOutputStream actors = new ByteArrayOutputStream();
		/**
		 * Actor records gather here while count tracks how many there are, since actorBlock writes
		 * the count ahead of them.
		 */
		DataOutputStream a = new DataOutputStream(actors);
		int count;

		/**
		 * Each column starts as air in rows 0 to 11 and as solid GROUND in rows 12 and 13.
		 */
		Level(int cols) {
			this.cols = cols;
			ids = new short[cols * ROWS];
			flags = new byte[cols * ROWS];
			for (int c = 0; c < cols; c++)
				for (int r = 0; r < ROWS; r++)
					set(c, r, r >= FLOOR ? GROUND : -1, r >= FLOOR ? SOLID : EMPTY);
		}

		void set(int col, int row, int id, int flag) {
			// The id narrows to short and the flag to byte, so -1 keeps its value in both.
			ids[row * cols + col] = (short) id;
			flags[row * cols + col] = (byte) flag;
		}

		/** kind, state, position, box relative to the position, parameters. */
		void actor(int kind, int state, int x, int y, int l, int t, int r, int b, int... params) throws IOException {
			// Each record starts with its own length: 16 fixed bytes (four single bytes and six
			// shorts) plus 2 per parameter, so a pickup gives 16 and the exit, with one parameter,
			// gives 18.
			a.writeShort(16 + 2 * params.length);
			a.writeByte(kind);
			a.writeByte(state);
			a.writeByte(8); // active
			a.writeByte(0);
			a.writeShort(x);
			a.writeShort(y);
			// The box is stored as absolute corners, position plus offset, so a pickup at x 100
			// gets left 94 and right 106.
			a.writeShort(x + l);
			a.writeShort(y + t);
			a.writeShort(x + r);
			a.writeShort(y + b);
			for (int p : params)
				a.writeShort(p);
			count++;
		}

		void pickup(int state, int x) throws IOException {
			// Sits 4 px above the floor line with a 12 by 12 box ending at that point; state picks
			// the type as listed for sprite kind 1.
			actor(1, state, x, FEET - 4, -6, -12, 6, 0);
		}

		void platform(int kind, int state, int x, int y, int... params) throws IOException {
			// A 32 by 8 box centred on x with y as its top edge, matching the plank sprite offset
			// (-16, 0).
			actor(kind, state, x, y, -16, 0, 16, 8, params);
		}

		byte[] map(int tileset) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(bytes);
			// Header is 7 bytes, then cols * ROWS id shorts and as many flag bytes; 160 columns
			// give 7 + 4480 + 2240 = 6727 bytes.
			d.writeByte(tileset);
			d.writeShort(cols);
			d.writeShort(ROWS);
			d.writeByte(16);
			d.writeByte(16);
			for (short id : ids)
				d.writeShort(id);
			d.write(flags);
			return bytes.toByteArray();
		}

		byte[] actorBlock() {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// write(int) keeps only the low 8 bits, so these two calls give the count as a
			// big-endian short.
			bytes.write(count >> 8);
			bytes.write(count);
			byte[] body = actors.toByteArray();
			bytes.write(body, 0, body.length);
			return bytes.toByteArray();
		}
	}

	/** The player, the floating pickup icon, the exit at the right end; crystals along x, skipping gaps. */
	static Level level(int index, int cols, int[] blocks, int[] gaps, int firstCrystal, int lastCrystal) throws IOException {
		Level l = new Level(cols);
		// Hero: kind 2, state 3, at x 40, standing on the floor line.
		l.actor(2, 3, 40, FEET, -6, -30, 6, 0);
		l.actor(1, 6, 8, 8, -6, -12, 6, 0);
		// Exit one tile short of the right edge, at x 2544 for 160 columns.
		l.actor(13, 1, cols * 16 - 16, FEET, -8, -32, 8, 0, 0);
		for (int c : blocks)
			l.set(c, FLOOR - 1, BLOCK, SOLID);
		List<Integer> places = new ArrayList<>();
		// Candidates every 4 px, kept only if more than 56 px from every gap column's centre c *
		// 16 + 8. Column 16 centres at 264, so x 208 to 320 is skipped.
		for (int x = firstCrystal; x < lastCrystal; x += 4) {
			boolean clear = true;
			for (int c : gaps)
				clear &= Math.abs(x - (c * 16 + 8)) > 56;
			if (clear)
				places.add(x);
		}
		// Spread evenly by list index: 42 crystals over 420 places put crystal i at place 10 * i.
		// Fewer places than crystals repeat positions, and an empty list makes get throw.
		int crystals = QUOTA[index] + 2;
		for (int i = 0; i < crystals; i++)
			l.pickup(3, places.get(i * places.size() / crystals));
		return l;
	}

	static Level[] levels() throws IOException {
		Level[] levels = new Level[5];
		// Level 1, the tutorial: tips, every moving layout, boost floors, the two hazards and a pit.
		int[] hazards = { 16, 106, 114, 122, 123 };
		Level l = levels[0] = level(0, 160, new int[] { 16 }, hazards, 120, 2200);
		// Two tips, kind 14, with first parameters 1 and 2.
		l.actor(14, 0, 96, FEET, -8, -16, 8, 0, 1, 0);
		l.actor(14, 0, 1290, FEET, -8, -16, 8, 0, 2, 0);
		// patrol: step x, step y, from, to, mode (1 moves only while ridden), 1 drags the rider
		l.platform(0, 0, 400, 160, 1, 0, 400, 160, 480, 160, 1, 1);
		// swing around (600, 110): angles 60..84 (72 hangs straight down), step 1, angle, radius 48,
		// swinging by itself, rider not dragged
		l.platform(0, 5, 600, 158, 600, 110, 60, 84, 1, 72, 48, 1, 0);
		// crumbling countdown of 20 ticks, latched on the first ride
		l.platform(3, 0, 760, 160, 20, 0, 0, 0, 0);
		// blinking: counter bound 20, step 1
		l.platform(6, 0, 880, 160, 20, 0, 1, 0);
		// route: waits (mode 3) for the hero within 64 px, two segments
		l.platform(4, 0, 1000, 150, 3, 64, 1, 2, 1000, 150, 1060, 150, 2, 0, 1060, 150, 1120, 120, 2, -1);
		// lift
		l.platform(10, 0, 1200, 160, 0, 1);
		// The cell above each boost tile has no image but carries flag 4 here and 5 over the
		// backward floor.
		for (int c = 80; c < 90; c++) {
			l.set(c, FLOOR, BOOST_FORWARD, STANDABLE);
			l.set(c, FLOOR - 1, -1, 4);
		}
		for (int c = 92; c < 102; c++) {
			l.set(c, FLOOR, BOOST_BACK, STANDABLE);
			l.set(c, FLOOR - 1, -1, 5);
		}
		// Hazards stand in row 11 on the floor, with flags 2 and 3 next to their tile ids.
		l.set(106, FLOOR - 1, HAZARD_2, 2);
		l.set(114, FLOOR - 1, HAZARD_3, 3);
		// Clearing both floor rows in columns 122 and 123 leaves a 32 px pit.
		for (int r = FLOOR; r < ROWS; r++) {
			l.set(122, r, -1, EMPTY);
			l.set(123, r, -1, EMPTY);
		}
		// One energy pickup (state 1) and one time pickup (state 2), as listed for sprite kind 1.
		l.pickup(1, 2150);
		l.pickup(2, 2250);
		// Levels 2 to 5: blocks to jump over.
		for (int i = 1; i < 5; i++) {
			// The block columns double as gaps, so no crystal lands within 56 px of a block; level
			// 2 (i = 1) has blocks in columns 34 and 73.
			int[] blocks = { 30 + i * 4, 70 + i * 3 };
			l = levels[i] = level(i, 140, blocks, blocks, 100, 1900);
			l.pickup(1, 400 + i * 100);
			l.pickup(2, 1000 + i * 100);
		}
		return levels;
	}

	// ---- sprite definitions ----

	/** One definition: an image, rectangles, cells of one part each and per-state animations. */
	static void sprite(DataOutputStream d, int kind, int[][] rects, int[][] offsets, int states, int[] cellOfState,
			int[] ticksOfState) throws IOException {
		d.writeShort(0);
		// The image is named by its string slot 11 + kind, which strings() fills with s<kind>.png.
		d.writeShort(11 + kind);
		// Rectangle count as an int and four ints per rectangle, then the count again as a byte
		// ahead of the cells.
		d.writeInt(rects.length);
		for (int[] r : rects)
			for (int v : r)
				d.writeInt(v);
		d.writeByte(rects.length);
		// One cell per rectangle, each a single part that draws rectangle i at its offset.
		for (int i = 0; i < rects.length; i++) {
			d.writeShort(0);
			d.writeByte(1);
			d.writeShort(i);
			d.writeShort(0);
			d.writeShort(offsets[i][0]);
			d.writeShort(offsets[i][1]);
		}
		d.writeByte(states);
		for (int s = 0; s < states; s++) {
			d.writeByte(0);
			d.writeByte(1);
			// Each state is one frame with cell and ticks packed as ticks << 10 | cell and written
			// low byte first. Ticks 6 and cell 1 give 6145 = 0x1801, so the bytes are 0x01 then
			// 0x18.
			int entry = ticksOfState[s] << 10 | cellOfState[s];
			d.writeByte(entry & 0xFF);
			d.writeByte(entry >> 8);
			d.writeShort(0);
			d.writeShort(0);
		}
	}

	/**
	 * Used where every state shares one cell or one tick count.
	 */
	static int[] fill(int n, int v) {
		int[] a = new int[n];
		java.util.Arrays.fill(a, v);
		return a;
	}

	static byte[] spriteDefs() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		// Must equal the number of sprite() calls below, kinds 0 to 14.
		d.writeShort(15);
		int[][] plank = { { 0, 0, 32, 8 } }, plankOffset = { { -16, 0 } };
		// A plank centres on x with its top at y, while a block stands centred on its position as
		// its bottom.
		int[][] block = { { 0, 0, 16, 16 } }, blockOffset = { { -8, -16 } };
		// 0: patrol and swing platforms, states 0..5
		sprite(d, 0, plank, plankOffset, 6, fill(6, 0), fill(6, 2));
		// 1: pickups; 0 collected, 1 energy, 2 time, 3 crystal, 4..6 the floating icons
		int[][] pickups = { { 0, 0, 12, 12 }, { 0, 0, 12, 6 }, { 0, 0, 6, 12 } };
		int[][] pickupOffsets = { { -6, -12 }, { -6, -6 }, { -3, -12 } };
		sprite(d, 1, pickups, pickupOffsets, 7, new int[] { 0, 1, 2, 0, 0, 1, 2 }, new int[] { 2, 2, 2, 2, 2, 2, 2 });
		// 2: the hero, states 0..15, each short enough to finish
		sprite(d, 2, new int[][] { { 0, 0, 16, 30 } }, new int[][] { { -8, -30 } }, 16, fill(16, 0), fill(16, 2));
		// 3: crumbling platform; 10 and 11 are the end animations, 12 a swing
		int[][] crumble = { { 0, 0, 32, 8 }, { 0, 0, 32, 4 } };
		int[] crumbleCells = fill(13, 0);
		int[] crumbleTicks = fill(13, 2);
		// All 13 states show the full plank except 10 and 11, which show the 4 px half plank
		// lowered by 4 for 6 ticks each.
		crumbleCells[10] = crumbleCells[11] = 1;
		crumbleTicks[10] = crumbleTicks[11] = 6;
		sprite(d, 3, crumble, new int[][] { { -16, 0 }, { -16, 4 } }, 13, crumbleCells, crumbleTicks);
		sprite(d, 4, plank, plankOffset, 1, fill(1, 0), fill(1, 2));
		sprite(d, 5, block, blockOffset, 1, fill(1, 0), fill(1, 2));
		sprite(d, 6, plank, plankOffset, 1, fill(1, 0), fill(1, 2));
		sprite(d, 7, plank, plankOffset, 1, fill(1, 0), fill(1, 2));
		sprite(d, 8, block, blockOffset, 1, fill(1, 0), fill(1, 2));
		sprite(d, 9, block, blockOffset, 1, fill(1, 0), fill(1, 2));
		sprite(d, 10, plank, plankOffset, 1, fill(1, 0), fill(1, 2));
		sprite(d, 11, block, blockOffset, 1, fill(1, 0), fill(1, 2));
		sprite(d, 12, block, blockOffset, 1, fill(1, 0), fill(1, 2));
		// 13: the exit, 0 open (whole door), 1 closed (half)
		sprite(d, 13, new int[][] { { 0, 0, 16, 32 }, { 0, 0, 16, 16 } }, new int[][] { { -8, -32 }, { -8, -16 } }, 2,
				new int[] { 0, 1 }, new int[] { 2, 2 });
		sprite(d, 14, block, blockOffset, 1, fill(1, 0), fill(1, 2));
		return bytes.toByteArray();
	}

	// ---- o.bin ----

	/** A count, that many cumulative ends, then the blocks. */
	static byte[] table(List<byte[]> blocks) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		// Blocks of 10 and 20 bytes give count 2 and ends 10 and 30, so block i runs from end i -
		// 1 (0 for the first) to end i, counted from the first block's byte.
		d.writeShort(blocks.size());
		int end = 0;
		for (byte[] b : blocks)
			d.writeInt(end += b.length);
		for (byte[] b : blocks)
			d.write(b);
		return bytes.toByteArray();
	}

	static void writeData() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeShort(STRINGS.length);
		// Count, then STRINGS.length * 4 zero bytes, then each string as writeUTF writes it: a
		// 2-byte length and modified UTF-8, three bytes per Chinese character, throwing past 65535
		// bytes.
		d.write(new byte[STRINGS.length * 4]);
		for (String s : STRINGS)
			d.writeUTF(s);
		byte[] strings = bytes.toByteArray();
		List<byte[]> maps = new ArrayList<>(), actors = new ArrayList<>();
		for (Level l : levels()) {
			// Every level uses tileset 0.
			maps.add(l.map(0));
			actors.add(l.actorBlock());
		}
		byte[][] sections = { strings, table(maps), table(actors), spriteDefs() };
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(out, "o.bin")))) {
			// Same layout as table at the top level: section count, cumulative ends, then the
			// sections; try-with-resources closes the file even when a write throws.
			o.writeShort(sections.length);
			int end = 0;
			for (byte[] s : sections)
				o.writeInt(end += s.length);
			for (byte[] s : sections)
				o.write(s);
		}
	}

	// ---- s.bin ----

	static byte[] tune(int... notes) throws Exception {
		// With 4 ticks per quarter note and 2 ticks per note, every note lasts an eighth, and each
		// NOTE_OFF shares its tick with the next NOTE_ON.
		Sequence seq = new Sequence(Sequence.PPQ, 4);
		Track t = seq.createTrack();
		long tick = 0;
		for (int n : notes) {
			t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, n, 90), tick));
			t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, n, 0), tick += 2));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// MIDI file type 0, the single-track form.
		MidiSystem.write(seq, 0, bytes);
		return bytes.toByteArray();
	}

	static void writeMusic() throws Exception {
		byte[][] tracks = { tune(60, 64, 67, 72, 67, 64, 60, 64, 67, 72), tune(72, 76, 79, 84), tune(84, 88, 91, 96, 91, 96) };
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(out, "s.bin")))) {
			// 4 counts the offsets that follow: 0 and the cumulative end of each of the three
			// tunes, so tune i lies between offsets i and i + 1 after the 16-byte header.
			o.writeInt(4);
			int offset = 0;
			o.writeInt(offset);
			for (byte[] t : tracks)
				o.writeInt(offset += t.length);
			for (byte[] t : tracks)
				o.write(t);
		}
	}
}
