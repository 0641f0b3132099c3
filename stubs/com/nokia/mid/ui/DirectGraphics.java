/*
 * Replacement for the Nokia UI API's DirectGraphics, which no registry
 * serves: the flipped and turned images and the ARGB 4444 pixels that
 * GameView draws, done with MIDP 2.0's drawRegion and createRGBImage on the
 * Graphics it wraps, inside that Graphics' clip.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	// Nokia turns counter-clockwise, MIDP's Sprite clockwise
	public void drawImage(Image image, int x, int y, int anchor,
			int manipulation) {
		int transform;

		switch (manipulation) {
		case FLIP_HORIZONTAL:
			transform = Sprite.TRANS_MIRROR;
			break;
		case FLIP_VERTICAL:
			transform = Sprite.TRANS_MIRROR_ROT180;
			break;
		case ROTATE_90:
			transform = Sprite.TRANS_ROT270;
			break;
		case ROTATE_180:
			transform = Sprite.TRANS_ROT180;
			break;
		case ROTATE_270:
			transform = Sprite.TRANS_ROT90;
			break;
		default:
			transform = Sprite.TRANS_NONE;
			break;
		}

		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
				transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT
						: anchor);
	}

	// format TYPE_USHORT_4444_ARGB: each 4-bit channel widened to 8 bits
	public void drawPixels(short[] pixels, boolean transparency, int offset,
			int scanlength, int x, int y, int width, int height,
			int manipulation, int format) {
		// Manipulation and format are ignored here, unlike Nokia's DirectGraphics, which flips or
		// turns these pixels and reads other formats.
		int[] rgb = new int[width * height];

		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int pixel = pixels[offset + row * scanlength + col];

				rgb[row * width + col] = (pixel >> 12 & 15) * 0x11000000
						| (pixel >> 8 & 15) * 0x110000
						| (pixel >> 4 & 15) * 0x1100 | (pixel & 15) * 0x11;
			}
		}

		// an image, so that the alpha blends and the clip holds
		graphics.drawImage(Image.createRGBImage(rgb, width, height,
				transparency), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
