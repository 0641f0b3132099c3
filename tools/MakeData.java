/*
 * Writes the game's data files into src/main/resources, in the formats that
 * GameView's loaders read. Every image is a blank placeholder: one flat
 * colour of the size the code needs, nothing drawn.
 * Run from the project's root: java tools/MakeData.java
 */

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;

public class MakeData {

	// little-endian writer
	static class Out extends ByteArrayOutputStream {
		/**
		 * write(int) keeps only the low 8 bits, so -1 goes out as 0xFF and 300 as 44. The signed
		 * bytes in the tables below rely on this.
		 */
		void u8(int... values) {
			for (int value : values) {
				this.write(value);
			}
		}

		/**
		 * Low byte first: 0x1234 goes out as 34 12. Bits above 16 are dropped.
		 */
		void s16(int value) {
			this.write(value);
			this.write(value >> 8);
		}

		void save(String name) throws IOException {
			// A relative path, so this works only when run from the project's root.
			FileOutputStream file = new FileOutputStream("src/main/resources/" + name);
			this.writeTo(file);
			file.close();
		}
	}

	// uiImages: width, height, colour
	static final int[][] UI = {
			{ 120, 60, 0xC03020 }, // 0 splash logo
			{ 150, 16, 0x404040 }, // 1 splash caption
			{ 60, 60, 0x3060C0 }, // 2 splash hero
			{ 40, 40, 0x608030 }, // 3 splash soldier
			{ 10, 4, 0xF0C000 }, // 4 splash bullet
			{ 60, 30, 0xE08020 }, // 5 splash sign
			{ 176, 208, 0x203048 }, // 6 menu background
			{ 150, 40, 0xD04020 }, // 7 title
			{ 176, 10, 0x808890 }, // 8 bottom line
			{ 70, 90, 0x6070A0 }, // 9 menu items, 6 rows of 15
			{ 6, 10, 0xF0F000 }, // 10 menu cursor
			{ 3, 10, 0x40E040 }, // 11 loading tick
			{ 58, 63, 0x7080B0 }, // 12 mission list, rows of 21
			{ 50, 6, 0xFFFFFF }, // 13 small digits
			{ 80, 8, 0xF0E0A0 }, // 14 digits
			{ 130, 17, 0xF0F0F0 }, // 15 timer digits
			{ 120, 30, 0xC02020 }, // 16 game over
			{ 149, 24, 0xE0A020 }, // 17 banner
			{ 52, 8, 0x303030 }, // 18 health bar frame
			{ 14, 11, 0x3060C0 }, // 19 lives icon
			{ 54, 15, 0x505860 }, // 20 weapon box
			{ 10, 5, 0xF0F000 }, // 21 endless-ammo mark
			{ 198, 16, 0x20D0D0 }, // 22 pickups, 11 types of 18
	};

	// faceImages: width, height, colour
	static final int[][] FACES = {
			{ 75, 28, 0xE0C090 }, // 0 hostage, 3 frames of 25
			{ 24, 32, 0x7A8A3A }, // 1 soldier that flees
			{ 24, 32, 0x5A7030 }, // 2 soldier with a hand attack
			{ 24, 32, 0x3A5020 }, // 3 soldier that shoots
			{ 24, 32, 0x708090 }, // 4 flying soldier
			{ 28, 32, 0x405060 }, // 5 armoured flying soldier
			{ 128, 72, 0x602060 }, // 6 boss
			{ 24, 24, 0xA06820 }, // 7 crate
			{ 32, 32, 0x6B4A2A }, // 8 ground
			{ 32, 40, 0x8B6A3A }, // 9 ledge
			{ 16, 208, 0x505050 }, // 10 wall
			{ 176, 208, 0x88B8E8 }, // 11 sky
			{ 176, 40, 0x5A8A5A }, // 12 hills
			{ 176, 208, 0x384858 }, // 13 arena backdrop
			{ 8, 3, 0xFFE040 }, // 14 pistol bullet
			{ 12, 6, 0xFFFFA0 }, // 15 small burst, 2 frames
			{ 6, 6, 0x204020 }, // 16 grenade
			{ 128, 32, 0xFF8020 }, // 17 explosion, 4 frames
			{ 6, 3, 0xFF4040 }, // 18 soldiers' bullet
			{ 12, 4, 0xFF9000 }, // 19 heavy gun bullet
			{ 8, 8, 0xE040E0 }, // 20 boss shot
			{ 16, 8, 0x909090 }, // 21 debris, 2 frames
			{ 32, 16, 0xE02020 }, // 22 flag, 2 frames
			{ 24, 8, 0x30A030 }, // 23 grass, drawn in front
			{ 8, 32, 0x705030 }, // 24 fallen post, turned
	};

	/**
	 * 22 rows of 8 px puts the ground at 176. 26 rows make 208 px, the screen height.
	 */
	static final int GROUND_ROW = 22;
	static final int HEIGHT = 26;

	public static void main(String[] args) throws IOException {
		writeImages(UI).save("game.bin");
		writeImages(FACES).save("face.bin");
		writeHero().save("hero.bin");
		writeOgres().save("ogre.bin");
		writeShots().save("shot.bin");
		writeMovers().save("movi.bin");
		writeSounds().save("sound.bin");
		writeLevels().save("plat.bin");
	}

	// a flat GIF without its first 6 bytes ("GIF89a")
	static byte[] gif(int width, int height, int colour) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, colour);
			}
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "gif", bytes);
		byte[] data = bytes.toByteArray();
		// The loaders expect the data to begin after the six signature bytes.
		byte[] stripped = new byte[data.length - 6];
		System.arraycopy(data, 6, stripped, 0, stripped.length);
		return stripped;
	}

	static Out writeImages(int[][] images) throws IOException {
		Out out = new Out();
		byte[][] gifs = new byte[images.length][];

		for (int idx = 0; idx < images.length; idx++) {
			gifs[idx] = gif(images[idx][0], images[idx][1], images[idx][2]);
		}

		// Layout: the count, then each entry's size including its 2-byte length, then each entry
		// as its length and GIF bytes. A 100-byte GIF is listed as 102.
		out.s16(images.length);

		for (int idx = 0; idx < images.length; idx++) {
			out.s16(gifs[idx].length + 2);
		}

		for (int idx = 0; idx < images.length; idx++) {
			out.s16(gifs[idx].length);
			out.write(gifs[idx], 0, gifs[idx].length);
		}

		return out;
	}

	static boolean in(int group, int... groups) {
		for (int each : groups) {
			if (each == group) {
				return true;
			}
		}

		return false;
	}

	// the hero: a 16x33 sheet, origin 11 px above the feet
	static Out writeHero() throws IOException {
		Out out = new Out();
		byte[] sheet = gif(16, 33, 0x3060C0);

		out.s16(6 + sheet.length);
		out.write(sheet, 0, sheet.length);
		// 44 animation groups, the count StartTest expects.
		out.u8(44);

		for (int group = 0; group < 44; group++) {
			int frames = 2;
			int height = 22;
			int shotX = 14;
			int shotY = 12;

			if (in(group, 2, 7, 14, 18, 26, 34, 3, 8, 15, 19, 27, 35)) {
				frames = 3; // knife and grenade act on frame 1
			} else if (in(group, 1, 9, 10, 11, 43)) {
				frames = 4;
			} else if (group == 41) {
				frames = 8; // dying
				height = 8;
			}

			// This chain is separate from the frame counts, so groups 14 and 15 are both
			// three-frame and crouching, and 10 and 11 both four-frame and aiming up.
			if (in(group, 12, 14, 15, 16)) {
				height = 12; // crouching
				shotY = 4;
			} else if (in(group, 5, 6, 10, 11, 21, 23, 29, 31, 37, 39)) {
				shotX = 2; // aiming up
				shotY = 30;
			} else if (in(group, 22, 24, 30, 32, 38, 40)) {
				shotX = 2; // aiming down in the air
				shotY = -14;
			}

			out.u8(frames);

			for (int frame = 0; frame < frames; frame++) {
				// Each frame takes 20 bytes: 6 for size and shot point, then two parts of 7.
				out.u8(8, height, shotX, shotY, 0, 0);
				// body above the origin, legs below it
				out.u8(8, height, 8, 0, 8, 22, 8);
				out.u8(8, 0, 8, 11, 8, 22, 8);
			}
		}

		return out;
	}

	// one frame of a soldier: hit box, attack point and box, one part
	static void ogreFrame(Out out, int[] size, int[] attack) {
		// A 24x32 soldier gives a half width of 12, a hit half width of 10 and 21 px above the
		// origin. The 128x72 boss gives 64, 62 and 61.
		int halfWidth = size[0] / 2;
		int up = size[1] - 11;

		out.u8(halfWidth - 2, up, attack[0], attack[1], attack[2], attack[3]);
		out.u8(0, halfWidth, up, halfWidth, 11, up, halfWidth);

		// Three empty parts pad every frame to four, 34 bytes in all.
		for (int part = 1; part < 4; part++) {
			out.u8(0, 0, 0, 0, 0, 0, 0);
		}
	}

	static Out writeOgres() {
		// Each row is 16 bytes. A score must fit 0 to 255, and every other entry -128 to 127.
		int[][] types = {
				// image, hit points, damage, score, behaviour, speed, pause,
				// attack frame, reach x, y, not knifed, shot x, y, shot type,
				// mover on death, debris (a byte each, all but the score signed)
				{ 1, 10, 0, 100, 0, 4, 10, 1, 10, 10, 0, 0, 0, -1, -1, -1 },
				{ 2, 20, 1, 200, 1, 3, 12, 1, 20, 12, 0, 0, 0, -1, -1, -1 },
				{ 3, 20, 1, 200, 1, 3, 20, 1, 80, 20, 0, 8, 0, 2, -1, -1 },
				{ 4, 20, 1, 250, 2, 3, 20, 1, 10, 10, 0, 0, 6, 2, -1, 1 },
				{ 5, 40, 1, 250, 2, 2, 20, 1, 10, 10, 1, 0, 6, 2, 0, 1 },
				{ 6, 120, 2, 250, 3, 2, 50, 0, 60, 40, 1, 0, 0, 4, 0, 1 },
		};
		// attack x, y, half width, half height of each type
		int[][] attacks = {
				{ 0, 0, 0, 0 },
				{ -14, 8, 10, 10 }, // in front: ogreAttack takes x from behind
				{ 12, 12, 0, 0 },
				{ 0, -11, 0, 0 },
				{ 0, -11, 0, 0 },
				{ 40, 5, 30, 8 },
		};
		Out out = new Out();

		out.u8(types.length);

		for (int type = 0; type < types.length; type++) {
			out.u8(types[type]);

			// The size comes from the type's face image, so the boss (image 6) gets 128x72.
			int[] size = FACES[types[type][0]];
			// idle, move, attack, hurt, alert, dying; the boss switches
			// between 1, 2 and 3 without a new frame, so they match
			int[] frames = type == 5 ? new int[] { 2, 2, 2, 2, 2, 8 }
					: new int[] { 2, 4, 3, 2, 3, 6 };

			for (int group = 0; group < 6; group++) {
				out.u8(frames[group]);

				for (int frame = 0; frame < frames[group]; frame++) {
					ogreFrame(out, size, attacks[type]);
				}
			}
		}

		return out;
	}

	static Out writeShots() {
		Out out = new Out();

		out.u8(5);
		// image, burst image, frames, burst frames, falls, -, damage,
		// anchor x, y, burst anchor x, y
		out.u8(14, 15, 1, 2, 0, 0, 10, 4, 1, 3, 3); // 0 pistol
		out.u8(16, 17, 1, 4, 1, 0, 40, 3, 3, 16, 24); // 1 grenade
		out.u8(18, 15, 1, 2, 0, 0, 1, 3, 1, 3, 3); // 2 soldiers' bullet
		out.u8(19, 15, 1, 2, 0, 0, 20, 6, 2, 3, 3); // 3 heavy gun
		out.u8(20, 17, 1, 4, 0, 0, 2, 4, 4, 16, 24); // 4 boss shot
		return out;
	}

	static Out writeMovers() {
		Out out = new Out();

		out.u8(3);
		// image, frames, anchor x, y
		out.u8(17, 4, 16, 28); // 0 explosion, played once
		out.u8(21, 2, 4, 4); // 1 debris, flies off the screen
		out.u8(22, 2, 8, 16); // 2 flag, loops
		return out;
	}

	static Out writeSounds() {
		Out out = new Out();

		out.u8(5);

		for (int clip = 0; clip < 5; clip++) {
			out.u8(4, 2, 74, 58 + clip, 64);
		}

		return out;
	}

	/*
	 * One level. terrain: {from tile, to tile, top row}, a raised top row
	 * being a ledge; the decor draws it. crates: {x, y, hit points, pickup,
	 * amount}, in tiles; hostages: {x, y, pickup, amount}, in tiles, each
	 * amount a byte; soldiers: {type, x, y}, in pixels.
	 */
	static byte[] level(int width, int next, boolean arena, int[][] terrain,
			int[][] crates, int[][] hostages, int[][] soldiers, int flagX) {
		Out out = new Out();
		// HEIGHT is 26, an even number, so width * HEIGHT is even and the two-cells-a-byte loop
		// below never reads past the end.
		byte[] cells = new byte[width * HEIGHT];
		Vector<int[]> back = new Vector<int[]>();
		Vector<int[]> front = new Vector<int[]>();

		for (int[] piece : terrain) {
			for (int x = piece[0]; x < piece[1]; x++) {
				for (int y = piece[2]; y < HEIGHT; y++) {
					// The top row of a piece raised above row 22 gets 2; every other filled cell
					// gets 1. Cells outside all pieces stay 0.
					cells[x + y * width] = (byte) (y == piece[2] && y < GROUND_ROW ? 2 : 1);
				}
			}

			// Ground and ledge images are 32 px, four tiles, so one entry every 4 tiles: tiles 0
			// to 40 take 10 entries.
			for (int x = piece[0]; x < piece[1]; x += 4) {
				back.addElement(new int[] { x, piece[2], 0, piece[2] < GROUND_ROW ? 9 : 8 });
			}

			front.addElement(new int[] { piece[0] + 1, piece[2] - 1, 0, 23 });
		}

		// terrain must have at least one piece, or this index fails.
		back.addElement(new int[] { terrain[0][0] + 8, GROUND_ROW - 1, 3, 24 });

		if (arena) {
			// The wall image is 16 px, two tiles wide, so the last two columns are made solid to
			// match it.
			for (int x = width - 2; x < width; x++) {
				for (int y = 0; y < HEIGHT; y++) {
					cells[x + y * width] = 1;
				}
			}

			back.addElement(new int[] { width - 2, 0, 0, 10 });
		}

		out.u8(3, 8, 9, 10);
		// width and next go out as single bytes, so only their low 8 bits survive.
		out.u8(width, HEIGHT, 0, next, 0, 0);

		if (arena) {
			// Both branches write 9 bytes, keeping what follows at one offset.
			out.u8(13, -1, -1, 0, 0, 0, 0, 0, 0);
		} else {
			// hills over the sky
			out.u8(-1, 12, 11);
			// 22 * 8 - 40 = 136, so the 40-px hills end at the ground's top, 176.
			out.s16(GROUND_ROW * 8 - 40);
			out.s16(0);
			out.u8(0, 0);
		}

		for (int cell = 0; cell < cells.length; cell += 2) {
			// Low nibble first: cells 1 and 2 pack to 0x21.
			out.u8(cells[cell] | cells[cell + 1] << 4);
		}

		out.s16(back.size());
		// The second count is the total. Front entries are appended after the back ones, so they
		// fill the indices from the first count up.
		out.s16(back.size() + front.size());
		back.addAll(front);

		for (int[] decor : back) {
			out.u8(decor);
		}

		// One mover, the flag (type 2), at tile flagX on the ground row. A crate's explosion
		// therefore comes after it in movers.
		out.u8(1, 2, flagX, GROUND_ROW);
		out.u8(crates.length);

		for (int[] crate : crates) {
			// explosion when broken
			out.u8(7, crate[0], crate[1], crate[2], crate[3], crate[4], 0);
		}

		out.u8(hostages.length);

		for (int[] hostage : hostages) {
			// 0 is the hostage's image in FACES.
			out.u8(0, hostage[0], hostage[1], hostage[2], hostage[3]);
		}

		out.u8(soldiers.length);

		for (int[] soldier : soldiers) {
			out.u8(soldier[0]);
			out.s16(soldier[1]);
			out.s16(soldier[2]);
		}

		return out.toByteArray();
	}

	/*
	 * Mission 1: levels 1 and 15, mission 2: 5 and 10, mission 3: 11 and
	 * 16. The other table entries point at level 1's record.
	 */
	static Out writeLevels() {
		byte[][] records = new byte[17][];

		// Tiles 60 to 63 are left without ground: the pit the tests fall into.
		records[1] = level(120, 15, false,
				new int[][] { { 0, 40, 22 }, { 40, 60, 21 }, { 64, 120, 22 } },
				new int[][] { { 72, 19, 20, 8, 30 } },
				new int[][] { { 16, 20, 0, 200 }, { 50, 19, 6, 5 } },
				new int[][] { { 0, 240, 160 }, { 1, 680, 160 }, { 2, 860, 160 } }, 6);
		records[15] = level(40, 0, true,
				new int[][] { { 0, 38, 22 } },
				new int[][] { { 12, 19, 20, 1, 100 }, { 12, 15, 20, 2, 150 }, { 24, 19, 30, 3, 250 } },
				new int[][] {},
				new int[][] {}, 32);
		records[5] = level(120, 10, false,
				new int[][] { { 0, 32, 22 }, { 32, 48, 21 }, { 52, 120, 22 } },
				new int[][] {},
				new int[][] { { 70, 20, 4, 250 } },
				new int[][] { { 3, 300, 150 }, { 3, 410, 110 }, { 4, 800, 150 } }, 6);
		records[10] = level(40, 0, true,
				new int[][] { { 0, 38, 22 } },
				new int[][] { { 16, 19, 20, 5, 200 }, { 28, 19, 20, 6, 5 } },
				new int[][] {},
				new int[][] { { 3, 220, 150 }, { 1, 260, 160 } }, 32);
		records[11] = level(120, 16, false,
				new int[][] { { 0, 36, 22 }, { 36, 56, 21 }, { 60, 120, 22 } },
				new int[][] { { 80, 19, 20, 6, 10 } },
				new int[][] { { 20, 20, 5, 150 } },
				new int[][] { { 2, 360, 150 }, { 1, 640, 160 }, { 2, 900, 160 } }, 6);
		records[16] = level(48, 0, true,
				new int[][] { { 0, 46, 22 } },
				new int[][] {},
				new int[][] {},
				new int[][] { { 5, 250, 165 } }, 4);

		Out out = new Out();
		int[] starts = new int[17];
		// 34 is 17 entries of 2 bytes.
		int next = 34; // after the offset table

		for (int level = 0; level < 17; level++) {
			if (records[level] != null) {
				starts[level] = next;
				next += records[level].length;
			}
		}

		for (int level = 0; level < 17; level++) {
			// Each offset counts from the end of its own entry. Level 1 at 34, with entry 1 ending
			// at 4, stores 30; the missing level 0 points at level 1, storing 32.
			out.s16((records[level] != null ? starts[level] : starts[1]) - (2 * level + 2));
		}

		for (int level = 0; level < 17; level++) {
			if (records[level] != null) {
				out.write(records[level], 0, records[level].length);
			}
		}

		return out;
	}
}
