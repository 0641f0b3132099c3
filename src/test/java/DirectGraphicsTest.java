/*
 * Checks the DirectGraphics drawing layer against MIDP images. Each manipulation applied to a
 * two-pixel red-blue strip must put the pixels in the expected order, and an ARGB 4444 pixel must
 * blend with the white beneath it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

public class DirectGraphicsTest extends Phone {

	static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF;

	// a red-then-blue strip drawn with a Nokia manipulation
	static int[] draw(int manipulation, int width, int height) {
		Image strip = Image.createRGBImage(new int[] { RED, BLUE }, 2, 1, false);
		Image screen = Image.createImage(width, height);
		DirectUtils.getDirectGraphics(screen.getGraphics()).drawImage(strip, 0,
				0, 0, manipulation);
		int[] pixels = new int[width * height];
		screen.getRGB(pixels, 0, width, 0, 0, width, height);
		return pixels;
	}

	@Test
	public void flipsTurnsCounterClockwiseAndBlendsArgb4444() throws Exception {
		start();

		assertArrayEquals(new int[] { RED, BLUE }, draw(0, 2, 1));
		assertArrayEquals(new int[] { BLUE, RED }, draw(8192, 2, 1));
		// Turns are counter-clockwise, so ROTATE_90 moves the strip's right pixel, blue, to the
		// top of the 1×2 screen, and 270 puts red on top.
		assertArrayEquals(new int[] { BLUE, RED }, draw(90, 1, 2));
		assertArrayEquals(new int[] { RED, BLUE }, draw(270, 1, 2));
		assertArrayEquals(new int[] { BLUE, RED }, draw(180, 2, 1));

		Image screen = Image.createImage(1, 1);
		DirectGraphics direct = DirectUtils.getDirectGraphics(screen.getGraphics());
		// 0x8F00 widens to alpha 0x88 and red 0xFF, with green and blue 0; over white, green
		// becomes 255 × (255 − 136) / 255 = 119, which is 0x77, checked within 2 for rounding.
		direct.drawPixels(new short[] { (short) 0x8F00 }, true, 0, 1, 0, 0, 1, 1, 0, 4444);
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(0xFF, pixel[0] >> 16 & 0xFF); // red over white, half seen
		assertEquals(0x77, pixel[0] >> 8 & 0xFF, 2);
	}
}
