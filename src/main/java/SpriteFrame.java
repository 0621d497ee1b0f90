/*
 * Loads one sprite definition from a binary stream and draws its frames. load reads an image
 * reference, source rectangles, cells and animations with velocity pairs in that order. draw
 * builds a frame by blitting each cell's source rectangle, combining caller and per-cell flips.
 * typeId and validIds must be set before load.
 */
import java.io.DataInputStream;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame {
	/**
	 * Shared by all instances and filled lazily, so frames with the same imageSlot reuse one
	 * Image.
	 */
	public static Image[] images = new Image[19];
	public static int[] validIds;
	
	private short[] rects;
	private short[][] cells;
	public short[][] animations;
	public int typeId;			// Sprite type id
	public int imageSlot;		// imageIndex - 11
	public int imageIndex;		// index into GameCanvas.stringTable
	private short imageWidth, imageHeight;
	public static SpriteFrame[] frames;
	public short[] velocities;
	
	public final void load(DataInputStream dis) throws Exception {
		dis.skipBytes(2);
		imageIndex = dis.readUnsignedShort();
		imageSlot = imageIndex - 11;
		
		boolean isValidType = false;
		for (int i=0; i<validIds.length; i++) {
			if (validIds[i] == typeId) {
				isValidType = true;
			}
		}
		
		// If typeId is not listed, no image is loaded and imageWidth and imageHeight stay 0.
		if (isValidType) {
			if (images[imageSlot] == null)
				images[imageSlot] = Image.createImage("/"+GameCanvas.stringTable[imageIndex]);
			imageWidth = (short) images[imageSlot].getWidth();
			imageHeight = (short) images[imageSlot].getHeight();
		}
		
		int len = dis.readInt();
		// Flattened as x, y, width, height per rectangle.
		rects = new short[len*4];
		for (int i=0; i<len; i++) {
			rects[i*4] = (short) dis.readInt();
			rects[i*4+1] = (short) dis.readInt();
			rects[i*4+2] = (short) dis.readInt();
			rects[i*4+3] = (short) dis.readInt();
		}

		len = dis.readUnsignedByte();
		cells = new short[len][];
		for (int i=0; i<len; i++) {
			dis.skipBytes(2);
			int len2 = dis.readUnsignedByte();
			// Each cell entry is four shorts: rectangle number, flip bits, x offset, y offset.
			cells[i] = new short[len2*4];
			for (int j = 0; j < cells[i].length; j++)
				cells[i][j] = (short) dis.readUnsignedShort();
		}

		len = dis.readUnsignedByte();
		animations = new short[len][];
		velocities = new short[len*2];
		for (int i = 0; i < len; i++) {
			dis.skipBytes(1);
			int len2 = dis.readUnsignedByte();
			animations[i] = new short[len2];
			for (int j = 0; j < len2; j++) {
				// little-endian 16-bit value
				int k = dis.readUnsignedByte();
				int l = dis.readUnsignedByte();
				// Bytes 0x34 then 0x12 give 0x1234.
				animations[i][j] = (short)((l << 8) + k);
			}
			// Keeps the signed high byte: 0x0300 gives 3, 0xFF00 gives -1.
			velocities[i*2] = (short) (dis.readShort() >> 8);
			velocities[i*2+1] = (short) (dis.readShort() >> 8);
		}
	}
	
	public final void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame) {
	Image image = images[imageSlot];
	short[] d = cells[frame];
	for (int i = 0; i < d.length; i+=4) {
		// Rectangle number times four is its offset in rects.
		int j = (d[i] & 0xffff) << 2;
		int f = d[i + 1] & 0xffff;
		
		short srcX = rects[j];
		short srcY = rects[j + 1];
		short srcW = rects[j + 2];
		short srcH = rects[j + 3];
		// keep the source rectangle inside the image
		if (srcX + srcW > imageWidth)
			srcW = (short) (imageWidth - srcX);
		if (srcY + srcH > imageHeight)
			srcH = (short) (imageHeight - srcY);
		if (srcW <= 0 || srcH <= 0)
			continue;
		// Bit 0 toggles horizontal and bit 1 vertical flip, XORed with the caller's flags, so a
		// flipped cell in a flipped sprite draws unflipped.
		boolean flipHorizontal = flipX ^ (f & 1) != 0;
		boolean flipVertical = flipY ^ (f & 2) != 0;
		int drawX = x;
		int drawY = y;
			
		if(flipX)
			drawX -= d[i+2];
		else
			drawX += d[i+2];
		
		if(flipY)
			drawY -= d[i+3];
		else
			drawY += d[i+3];
		
		// A flipped cell is anchored at its right or bottom edge, so shift back by its size.
		if (flipHorizontal)
			drawX -= srcW;
		if (flipVertical)
			drawY -= srcH;

		int transform = getTransform(flipHorizontal, flipVertical);
		// Cells entirely outside 0 to 176 horizontally are skipped; otherwise the clip is narrowed
		// to the visible part, with its top held at 22.
		if(drawX + srcW >= 0 && drawX < 176) {
			int x1 = drawX;
			int y1 = drawY;
			int width = srcW;
			int height = srcH;
			if(y1 < 22) {
				height += y1-22;
				y1 = 22;
			}
			if(x1 < 0) {
				width += x1;
				x1 = 0;
			}
			if(x1+width > 176)
				width = 176-x1;
			g.setClip(x1,y1,width,height);
			g.clipRect(x1,y1,width,height);
		} else {
			continue;
		}
		// drawImage places the whole image, so it is offset until the source rectangle falls
		// inside the clip; flipped, it sits at imageWidth - srcX - srcW, e.g. 64 - 10 - 16 = 38.
		int dx = drawX - (flipHorizontal ? imageWidth - srcX - srcW : srcX);
		int dy = drawY - (flipVertical ? imageHeight - srcY - srcH : srcY);
		if(transform == 0) {
			g.drawImage(image, dx, dy, Graphics.TOP|Graphics.LEFT);
		} else {
			GameCanvas.directGraphics.drawImage(image, dx, dy, Graphics.TOP|Graphics.LEFT, transform);
		}
	}
		// Restores the full clip for later drawing.
		g.setClip(0,0,176,220);
		g.clipRect(0,0,176,220);
	}

	/**
	 * @param hFlip
	 * @param vFlip
	 * @return transform
	 */
	public static final int getTransform(boolean hFlip, boolean vFlip) {
		// Both flips give ROTATE_180, one flip its single flag, none 0 so draw uses plain
		// drawImage.
		int transform = 0;
		if(hFlip) {
			if (vFlip) {
				transform = DirectGraphics.ROTATE_180;
			} else {
				transform |= DirectGraphics.FLIP_HORIZONTAL;
			}
		}
		if (vFlip && !hFlip) {
			transform |= DirectGraphics.FLIP_VERTICAL;
		}
		return transform;
	}
}
