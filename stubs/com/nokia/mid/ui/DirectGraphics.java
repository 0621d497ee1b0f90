// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves: only the
// members the game uses, drawing the whole image turned through MIDP 2.0 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * DirectGraphics is a class here with a package constructor, whereas Nokia's API declares it an
 * interface with many more drawing and pixel methods.
 */
public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/**
	 * manipulation: FLIP_HORIZONTAL and FLIP_VERTICAL, plus a counter-clockwise rotation of 0,
	 * ROTATE_90, ROTATE_180 or ROTATE_270; the rotation is applied first, then the flips.
	 */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
		boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
		int rotation = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
		// A vertical flip is a horizontal one after half a turn; both flips are half a turn.
		if (flipV)
			rotation += ROTATE_180;
		boolean mirror = flipH != flipV;
		int transform;
		switch (rotation % 360) {
		case ROTATE_90:
			transform = mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
			break;
		case ROTATE_180:
			transform = mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
			break;
		case ROTATE_270:
			transform = mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
			break;
		default:
			transform = mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
			break;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}
}
