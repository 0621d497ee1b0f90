// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves: only the
// member the game calls, drawing the whole image turned through MIDP 2.0 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/**
	 * manipulation: FLIP_HORIZONTAL 8192 and FLIP_VERTICAL 16384, plus a counter-clockwise
	 * rotation of 0, 90, 180 or 270; the rotation is applied first, then the flips.
	 */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		boolean flipH = (manipulation & 8192) != 0;
		boolean flipV = (manipulation & 16384) != 0;
		int rotation = manipulation & ~(8192 | 16384);
		// A vertical flip is a horizontal one after half a turn; both flips are half a turn.
		if (flipV)
			rotation += 180;
		boolean mirror = flipH != flipV;
		int transform;
		switch (rotation % 360) {
		case 90:
			transform = mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
			break;
		case 180:
			transform = mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
			break;
		case 270:
			transform = mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
			break;
		default:
			transform = mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
			break;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}
}
