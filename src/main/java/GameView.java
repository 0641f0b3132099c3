/*
 * Runs a side-scrolling platform shooter on a full-screen canvas. The constructor loads the UI
 * image bundle and the sounds. runGameLoop then calls updateState at most once per frameIntervalMs
 * (100 ms), and most update methods finish with repaintFrame, whose paint call draws the screen
 * chosen by screenState. Level data, the entity lists and the hero's bit-packed playerState are
 * instance fields shared by the update and draw passes, and each entity is a plain int array in a
 * Vector read by fixed slot numbers. The key handlers fold keys into the static heldKeys and
 * pressedKeys bit masks that the update methods poll. The face image bundle must be loaded in
 * STATE_LOAD_FACES before any table or level that indexes faceImages is read.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameView extends FullCanvas {

	/**
	 * Set once in the constructor from the microedition.platform property. PLATFORM_N3650 moves
	 * the jump key from star and pound to 9, and it changes the key legend on the controls screen.
	 */
	private static int platformType = 2;
	private static final int PLATFORM_N3650 = 1;
	private static final int PLATFORM_OTHER = 2;
	/**
	 * Replaced on every paint. All draw helpers write through these two statics, so they are only
	 * valid while paint is running.
	 */
	private static Graphics screenGraphics;
	private static DirectGraphics directGraphics;
	private static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Canvas size, read once in the constructor and used for culling, camera clamping and layout.
	 */
	private static int screenWidth;
	private static int screenHeight;
	/**
	 * World-pixel position of the screen's top-left corner. A world x minus cameraX gives the
	 * screen x, as toScreenX does.
	 */
	private static int cameraX = 0;
	private static int cameraY = 0;

	/**
	 * Selects both the update method run by updateState and the draw method run by paint. It holds
	 * one of the STATE_ constants.
	 */
	private int screenState;
	private static final int STATE_SPLASH = 0;
	private static final int STATE_MENU = 1;
	private static final int STATE_GAME = 2;
	private static final int STATE_CONTROLS = 3;
	private static final int STATE_CREDITS = 4;
	private static final int STATE_GAME_OVER = 5;
	private static final int STATE_RANKING = 6;
	private static final int STATE_LEVEL_SELECT = 7;
	private static final int STATE_LOAD_FACES = 8;

	/**
	 * Level number in plat.bin last passed to loadLevel. Levels 10, 15 and 16 switch on the
	 * two-way camera and are the levels checkLevelEnd watches.
	 */
	private static int levelId = 1;
	/**
	 * Map size in 8-pixel tiles, so the world measures mapWidth * 8 by mapHeight * 8 pixels.
	 */
	private static int mapWidth;
	private static int mapHeight;
	/**
	 * Level loaded when the hero walks off the right edge of the map; 0 means this map has no exit
	 * that way.
	 */
	private static int nextLevelTrigger;
	/**
	 * Shared image table loaded from face.bin. Decor, blocks, hostages, ogres, shots and movers
	 * all refer to it by index.
	 */
	private static Image[] faceImages;
	/**
	 * Images from game.bin for the menus, HUD, digit strips and splash, addressed by fixed indices
	 * in the draw code.
	 */
	private static Image[] uiImages;
	/**
	 * Each row holds left, top, right and bottom in world pixels, a DirectGraphics transform and a
	 * faceImages index.
	 */
	private int[][] decorSprites;
	/**
	 * Rows below this index are drawn behind the entities by drawDecorBack, and the remaining rows
	 * in front by drawDecorFront.
	 */
	private int decorCount;
	/**
	 * Two 4-bit tile codes per byte in row-major order, read only through tileAt.
	 */
	private byte[] tileData;
	private int bgTileWidth;
	private int bgTileHeight;
	/**
	 * faceImages index of a full-screen tiled backdrop, or -1 to draw the two scrolling strips
	 * instead.
	 */
	private int bgImageIndex;
	/**
	 * Screen y of the near strip, which is repeated horizontally every layer1TileWidth pixels.
	 */
	private int layer1Y;
	private int layer1TileWidth;
	/**
	 * Pixels added to layer1Offset each tick. A value of 0 makes the strip follow the camera at a
	 * quarter of its speed instead.
	 */
	private int layer1Speed;
	/**
	 * -1 means this strip is not drawn; layer2Image follows the same rule.
	 */
	private int layer1Image = -1;
	private int layer1Offset;
	private int layer2Y;
	private int layer2TileWidth;
	private int layer2Speed;
	private int layer2Image = -1;
	private int layer2Offset;
	/**
	 * Each entry is {x, bottom y, pickup type, amount}. The type also selects the 18-pixel frame
	 * shown from uiImages[22].
	 */
	private Vector pickups = new Vector();
	/**
	 * Each entry holds image, centre x, centre y, released pickup type and amount, state (0
	 * waiting, 1 releasing, 2 leaving), facing, sprite column, leave timer and release timer.
	 */
	private Vector hostages = new Vector();
	/**
	 * Each entry holds image, x, y, width, height, the mover type spawned on destruction, pickup
	 * type, pickup amount and hit points.
	 */
	private Vector blocks = new Vector();
	/**
	 * Animated effects and scenery; addMover lists the 18 slots.
	 */
	private Vector movers = new Vector();
	/**
	 * Per mover type: frame count, anchor x, anchor y, frame width and frame height, read from
	 * movi.bin.
	 */
	private int[][] moverInfo;
	private Image[] moverImages;
	private Image heroImage;
	/**
	 * Hero anchor in world pixels. Every collision test puts the feet at playerY + 11, with the
	 * body spanning hitHalfWidth to either side.
	 */
	private int playerX;
	private int playerY;
	/**
	 * Last position where both foot probes stood on a tile. respawnPlayer drops the hero from 100
	 * pixels above it.
	 */
	private int lastSafeX;
	private int lastSafeY;
	private int health = 7;
	private int attackPower = 10;
	private int lives = 3;
	private int score = 0;
	/**
	 * Vertical speed in tenths of a pixel per tick, negative upward. handleFallInput moves the
	 * hero by velocityY / 10 each tick.
	 */
	private int velocityY = 0;
	/**
	 * 0 is the default gun and 1 the ammo-limited gun. updatePlayer falls back to 0 once ammo runs
	 * out.
	 */
	private int powerMode = 0;
	private int ammo = 0;
	/**
	 * Ticks left before fireShot may fire again, counted down in updatePlayer.
	 */
	private int fireCooldown = 0;
	private int bombs = 0;
	/**
	 * Ticks left before another grenade may be thrown, set to throwDelay after each throw.
	 */
	private int throwCooldown = 0;
	private int throwDelay = 5;
	/**
	 * Number of 10000-point bonuses already awarded. awardExtraLife compares the score against the
	 * next threshold.
	 */
	private int extraLifeCounter = 0;
	private boolean gameOver = false;
	/**
	 * Tenths of a pixel per tick, so every horizontal step is 6 pixels.
	 */
	private int moveSpeed = 60;
	private int gravity = 50;
	/**
	 * Same units as velocityY, so a jump starts at 18 pixels per tick upward.
	 */
	private int jumpVelocity = -180;
	private int maxFallSpeed = 200;
	/**
	 * -1 means left and 1 means right. It is used as a sign in position maths and to choose sprite
	 * flips.
	 */
	private int facing = 1;
	/**
	 * While this is positive, takeDamage does nothing. drawPlayer counts it down once per paint
	 * and skips drawing on odd values, which makes the hero blink.
	 */
	private int invulnerableTimer;
	/**
	 * Four 4-bit fields. Bits 12-15 hold the stance (0 ground, 4096 crouch, 8192 air). Bits 8-11
	 * hold the action (0 none, 256 shoot, 512 melee, 768 throw, 1024 dying). Bits 4-7 hold the
	 * pose (0 still, 16 moving, 32 rising, 48 apex, 64 falling). Bits 0-3 hold the aim (0 level, 1
	 * up, 2 down).
	 */
	private int playerState;
	private int animGroup;
	private int animFrame;
	/**
	 * Copied from the current animation frame: half the hero's width, and the height above
	 * playerY.
	 */
	private int hitHalfWidth;
	private int hitHeight;
	/**
	 * Indexed [group][frame][20]: hit box, muzzle offset and two further values, then two 7-value
	 * body parts as read by loadHeroSprites.
	 */
	private int[][][] animations;
	private Image[][] shotImages;
	/**
	 * Per shot type, 19 values filled in by loadShotInfo.
	 */
	private int[][] shotInfo;
	/**
	 * Live projectiles from both sides; addShot lists the slots.
	 */
	private Vector shots = new Vector();
	/**
	 * Live enemies; addOgre lists the 15 slots.
	 */
	private Vector ogres = new Vector();
	/**
	 * Per ogre type, 16 values from ogre.bin, such as image, hit points, damage, score, behaviour
	 * and speed.
	 */
	private int[][] ogreInfo;
	/**
	 * Indexed [type][anim state][frame][38]: hit box, attack offset and size, then four 8-value
	 * sprite parts.
	 */
	private int[][][][] ogreAnims;
	/**
	 * Ticks counted during the last whole second by runGameLoop.
	 */
	private static int framesPerSecond = 0;
	/**
	 * Minimum milliseconds between ticks, which allows at most 10 ticks per second.
	 */
	private static int frameIntervalMs = 100;
	/**
	 * Tick counter that wraps from 9999 to 0. Blinking effects read its bits, and fireShot uses
	 * its parity so the default gun fires every other tick.
	 */
	private static int tickCount = 0;
	/**
	 * runGameLoop keeps going while running is true and stopRequested is false.
	 */
	private static boolean running = false;
	private static boolean stopRequested = false;
	/**
	 * Countdown shown in the HUD. Each unit lasts 19 ticks.
	 */
	private int stageTimer;
	private int tickCounter;
	/**
	 * Nonzero only during the mission-end sequence. It blocks hero input and ogre updates, and it
	 * changes what the banner shows.
	 */
	private int freezeTimer;
	/**
	 * Ticks the level stays still after it starts. The banner is shown while it is positive.
	 */
	private int startDelay;
	/**
	 * Mission 1-3 being played, or 0 before any. It decides which end condition checkLevelEnd
	 * tests.
	 */
	private int currentMission;
	private boolean fadeActive;
	/**
	 * One screen row of ARGB4444 pixels, which drawFade repeats down the whole screen while
	 * fadeActive is set.
	 */
	private short[] fadeLine;
	/**
	 * Number of bar segments, 0 to 10, drawn on the loading screen.
	 */
	private int loadProgress;
	private int menuIndex;
	private int menuCount;
	private int pauseIndex;
	private boolean pauseVisible;
	private String[] pauseItems;
	/**
	 * Highest unlocked mission, which limits the level-select cursor.
	 */
	private int levelCount;
	private int levelCursor;
	private byte[][] soundClips;
	private Sound sound;
	private int creditsPage;
	/**
	 * Eight scores in descending order, as kept in the record store.
	 */
	private int[] highScores;
	/**
	 * Row of the ranking list to highlight, or -1 for none.
	 */
	private int highlightRank;
	/**
	 * Floating score numbers, each holding x, y, colour, value, age and lifetime.
	 */
	private Vector popups;
	private Image splashText;
	private Image splashBackdrop;
	private Image splashSign;
	private Image splashHero;
	private Image splashEnemy;
	private Image splashBullet;
	/**
	 * Counter whose meaning depends on the splash phase: reveal width, hold ticks or a sprite x.
	 */
	private int splashTick;
	private int splashPhase;

	/**
	 * Bits of every key now held down. keyPressed sets them and keyReleased clears them one at a
	 * time.
	 */
	private static int heldKeys = 0;
	/**
	 * Bits of the most recent key press only. Update methods read it and reset it to 0, so one
	 * press acts once.
	 */
	private static int pressedKeys = 0;

	/**
	 * Reads game.bin in this order: a little-endian image count, an index table of two bytes per
	 * image that is skipped, then for each image a little-endian length and that many GIF bytes
	 * without the 6-byte signature. A failure is printed, and any entries not yet read stay null.
	 */
	private final void loadUiImages() {
	    InputStream stream = this.openResource("/game.bin");
		
		try {
			uiImages = new Image[stream.read() + (stream.read() << 8)];
			
			// The per-image table is skipped because the images are read in sequence.
			this.skipBytes(stream, uiImages.length* 2);
			
			DataInputStream input = new DataInputStream(stream);

			for (int idx = 0; idx < uiImages.length; idx++) {
				// Length of this GIF body, low byte first.
				int size = (stream.read() + (stream.read() << 8));
				byte[] gif = new byte[size + 6];
				
				// images are stored without their GIF header
				System.arraycopy("GIF89a".getBytes(), 0, gif, 0, 6);
				
				// readFully waits until all size bytes have arrived, whereas a plain read may
				// return fewer.
				input.readFully(gif, 6, size);
				
				uiImages[idx] = Image.createImage(gif, 0, gif.length);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Draws decor rows 0 to decorCount-1 with their stored transforms, culling each row by its
	 * world rectangle. It runs before the entities are drawn, so these rows sit behind them.
	 */
	private final void drawDecorBack() {
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);

		for (int idx = 0; idx < decorCount; idx++) {
			int[] sprite = decorSprites[idx];
			
			if (this.isOnScreen(sprite[0], sprite[1], sprite[2], sprite[3])) {
				directGraphics.drawImage(faceImages[sprite[5]], sprite[0]
						- cameraX, sprite[1] - cameraY, 0, sprite[4]);
			}
		}
	}

	/**
	 * Works like drawDecorBack on rows decorCount onward. It runs after the entities, so these
	 * rows cover them.
	 */
	private final void drawDecorFront() {
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);

		for (int idx = this.decorCount; idx < decorSprites.length; idx++) {
			int[] sprite = decorSprites[idx];
			
			if (this.isOnScreen(sprite[0], sprite[1], sprite[2], sprite[3])) {
				directGraphics.drawImage(faceImages[sprite[5]], sprite[0]
						- cameraX, sprite[1] - cameraY, 0, sprite[4]);
			}
		}
	}

	/**
	 * Reads the back-row count, the total count, then for each sprite its tile x, tile y, a
	 * transform code and an image index. The right and bottom edges come from the image size, with
	 * width and height swapped for 90 and 270 degree turns. Example: a 16x32 image at tile (5,3)
	 * turned 90 degrees spans x 40..72 and y 24..40. faceImages must already be loaded.
	 */
	private final void readDecor(InputStream stream) throws IOException {
		decorCount = this.readShort(stream);
		
		int count = this.readShort(stream);
		
		decorSprites = new int[count][6];

		for (int idx = 0; idx < decorSprites.length; idx++) {
			decorSprites[idx][0] = this.readByte(stream) * 8;
			decorSprites[idx][1] = this.readByte(stream) * 8;
			// Maps the file's 0-5 code to a DirectGraphics transform.
			decorSprites[idx][4] = this.decodeRotation(stream.read());
			decorSprites[idx][5] = stream.read();

			if (decorSprites[idx][4] == DirectGraphics.ROTATE_90
					|| decorSprites[idx][4] == DirectGraphics.ROTATE_270) {
				decorSprites[idx][2] = decorSprites[idx][0]
						+ faceImages[decorSprites[idx][5]].getHeight();
				decorSprites[idx][3] = decorSprites[idx][1]
						+ faceImages[decorSprites[idx][5]].getWidth();
			} else {
				decorSprites[idx][2] = decorSprites[idx][0]
						+ faceImages[decorSprites[idx][5]].getWidth();
				decorSprites[idx][3] = decorSprites[idx][1]
						+ faceImages[decorSprites[idx][5]].getHeight();
			}
		}

	}

	/**
	 * Returns the tile code at a tile position, or -1 outside the map. 0 is empty and 1 is solid
	 * from every side. 2 counts as floor only in landing tests; the side and ceiling tests ignore
	 * it.
	 */
	private final int tileAt(int tileX, int tileY) {
		if (tileX < 0 || tileX >= mapWidth || tileY < 0 || tileY >= mapHeight) {
			return -1;
		}

		// two 4-bit tiles are packed into each byte
		int cell = tileX + tileY * mapWidth;
		
		// Example with mapWidth 40: tile (3,2) is cell 83, which is odd, so its code is the upper
		// four bits of byte 41.
		return (cell & 1) == 1 ? tileData[cell >> 1] >> 4
				: tileData[cell >> 1] & 15;
	}

	/**
	 * Reads width * height / 2 bytes, two tiles per byte. mapWidth and mapHeight must be set
	 * first.
	 */
	private final void readTileData(InputStream stream) throws IOException {
		tileData = new byte[mapHeight * mapWidth >> 1];
		
		stream.read(tileData);
	}

	/**
	 * Reads three image indices, two strip y positions and two strip speeds. An index outside
	 * faceImages turns that layer off. When the backdrop image is valid the strips are still
	 * stored, but drawBackground ignores them.
	 */
	private final void readBackground(InputStream stream) throws IOException {
		byte imageA = this.readByte(stream);
		byte imageB = this.readByte(stream);
		byte imageC = this.readByte(stream);
		
		int offsetA = this.readShort(stream);
		int offsetB = this.readShort(stream);
		
		byte speedA = this.readByte(stream);
		byte speedB = this.readByte(stream);

		if (imageA >= 0 && imageA < faceImages.length) {
			bgImageIndex = imageA;
			bgTileWidth = faceImages[imageA].getWidth();
			bgTileHeight = faceImages[imageA].getHeight();
		} else {
			bgImageIndex = -1;
		}

		if (imageB >= 0 && imageB < faceImages.length) {
			layer1Image = imageB;
			layer1Y = offsetA;
			layer1TileWidth = faceImages[imageB].getWidth();
			layer1Offset = 0;
			layer1Speed = speedA;
		} else {
			layer1Image = -1;
		}

		if (imageC >= 0 && imageC < faceImages.length) {
			layer2Image = imageC;
			layer2Y = offsetB;
			layer2TileWidth = faceImages[imageC].getWidth();
			layer2Offset = 0;
			layer2Speed = speedB;
		} else {
			layer2Image = -1;
		}

	}

	/**
	 * Either tiles the backdrop over the whole screen, offset by the camera, or draws the far
	 * strip and then the near strip, each repeated across the screen width.
	 */
	private final void drawBackground() {
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		
		int x;
		int y;
		
		if (bgImageIndex >= 0) {
			// Starting at -cameraY modulo the tile size keeps tiles aligned with the world. For
			// example, cameraY 70 with a 32-pixel tile starts rows at -6, then 26, 58 and so on.
			for (y = -cameraY % bgTileHeight; y < screenHeight; y += bgTileHeight) {
				for (x = -cameraX % bgTileWidth; x < screenWidth; x += bgTileWidth) {
					screenGraphics.drawImage(faceImages[bgImageIndex], x, y, 0);
				}
			}
			
		} else {
			if (layer2Image >= 0) {
				// layer2 is drawn first so that layer1 covers it.
				for (x = -layer2Offset % layer2TileWidth; x < screenWidth; x += layer2TileWidth) {
					screenGraphics.drawImage(faceImages[layer2Image], x,
							layer2Y, 0);
				}
			}

			if (layer1Image >= 0) {
				for (y = -layer1Offset % layer1TileWidth; y < screenWidth; y += layer1TileWidth) {
					screenGraphics.drawImage(faceImages[layer1Image], y,
							layer1Y, 0);
				}
			}

		}

	}

	/**
	 * Moves each strip's offset. A nonzero speed scrolls the strip on its own every tick. A zero
	 * speed ties it to the camera at one eighth (layer2) or one quarter (layer1) of cameraX,
	 * giving parallax.
	 */
	private final void scrollBackground() {
		if (layer2Image >= 0) {
			if (layer2Speed != 0) {
				layer2Offset += layer2Speed;
			} else {
				layer2Offset = cameraX >> 3;
			}
		}

		if (layer1Image >= 0) {
			if (layer1Speed != 0) {
				layer1Offset += layer1Speed;
			} else {
				layer1Offset = cameraX >> 2;
			}
		}

	}

	/**
	 * Queues a pickup at a world point. y is its bottom edge, and settlePickups drops it until it
	 * rests on a floor.
	 */
	private final void addPickup(int x, int y, int type, int amount) {
		int[] params = new int[4];
		params[0] = x;
		params[1] = y;
		params[2] = type;
		params[3] = amount;
		
		pickups.addElement(params);
	}

	/**
	 * Drops each pickup 4 pixels per tick until the tile under its bottom point is floor code 1 or
	 * 2. It then snaps the pickup to that tile's top by clearing the low three bits, so y 45
	 * becomes 40.
	 */
	private final void settlePickups() {
		for (int idx = pickups.size() - 1; idx >= 0; idx--) {
			int[] pickup = (int[]) pickups.elementAt(idx);
			
			int cell = this.tileAt(pickup[0] >> 3, pickup[1] >> 3);
			
			if (cell == 1 || cell == 2) {
				pickup[1] = pickup[1] >> 3 << 3;
			} else {
				pickup[1] += 4;
			}
		}

	}

	/**
	 * Pickup frames are 18 pixels wide and sit side by side in uiImages[22]. The clip shows one
	 * cell, and the image is shifted left by type * 18 so the wanted frame falls inside it.
	 */
	private final void drawPickups() {
		for (int idx = pickups.size() - 1; idx >= 0; idx--) {
			int[] pickup = (int[]) pickups.elementAt(idx);
			
			this.setCameraClip(pickup[0] - 9, pickup[1] - 16, 18, pickup[1]);
			this.drawImageCam(uiImages[22], pickup[0] - pickup[2] * 18 - 9,
					pickup[1] - 16, 0);
		}

	}

	/**
	 * Starts the release sequence only for a hostage that is still waiting, so later hits on it do
	 * nothing.
	 */
	private final void freeHostage(int[] hostage) {
		if (hostage[5] == 0) {
			hostage[5] = 1;
			hostage[7] = 1;
		}

	}

	/**
	 * Reads a count byte, then for each hostage its image, tile x, tile y, pickup type and amount.
	 * Every hostage starts waiting and facing left.
	 */
	private final void readHostages(InputStream stream) throws IOException {
		for (int idx = stream.read() - 1; idx >= 0; idx--) {
			int[] hostage = new int[10];
			
			hostage[0] = stream.read();
			hostage[1] = this.readByte(stream) * 8;
			hostage[2] = this.readByte(stream) * 8;
			hostage[3] = stream.read();
			hostage[4] = stream.read();
			hostage[5] = 0;
			hostage[6] = -1;
			hostage[7] = 0;
			hostage[8] = 0;
			hostage[9] = 0;
			
			hostages.addElement(hostage);
		}

	}

	/**
	 * Waiting hostages fall 4 pixels per tick unless the tile at their feet (centre + 14) is
	 * floor, and they turn toward the hero. A releasing hostage waits four ticks, steps to sprite
	 * column 2 and drops one pickup, then starts leaving and is removed after 22 ticks.
	 */
	private final void updateHostages() {
		for (int idx = hostages.size() - 1; idx >= 0; idx--) {
			int[] hostage = (int[]) hostages.elementAt(idx);
			
			switch (hostage[5]) {
			case 0:
				int cel = this.tileAt((hostage[1]) >> 3, (hostage[2] + 14) >> 3);

				if (cel != 1 && cel != 2) {
					hostage[2] += 4;
				}

				hostage[6] = hostage[1] > playerX ? -1 : 1;
				break;
			case 1:
				if (hostage[7] < 2) {
					// Post-increment means the test sees 0, 1, 2 and 3, so the pickup appears on
					// the fourth tick.
					if (hostage[9]++ > 2) {
						hostage[7]++;
						hostage[9] = 0;
						this.addPickup(hostage[1], hostage[2], hostage[3], hostage[4]);
					}
				} else {
					hostage[5]++;
				}
				
				break;
			case 2:
				// hostage[8] counts up here, and drawHostages blinks on its bit 1 while it does.
				if (hostage[8]++ > 20) {
					hostages.removeElementAt(idx);
				}
				
				break;
			}
		}

	}

	/**
	 * Sprites are 25x28 cells centred on the hostage, and hostage[7] picks the cell column. Facing
	 * right mirrors the whole sheet, so the column offset is counted from the other end.
	 */
	private final void drawHostages() {
		for (int idx = hostages.size() - 1; idx >= 0; idx--) {
			int[] hostage = (int[]) hostages.elementAt(idx);

			// blink while dying
			if (hostage[5] == 2 && (hostage[8] & 2) == 2) {
				continue;
			}

			this.setCameraClip(hostage[1] - 12, hostage[2] - 14, 25, 28);

			switch (hostage[6]) {
			case -1:
				this.drawImageCam(faceImages[hostage[0]], hostage[1] - 12 - hostage[7]
						* 25, hostage[2] - 14, 0);
				break;
			case 1:
				this.drawImageCam(faceImages[hostage[0]], hostage[1] + 12
						+ hostage[7] * 25 - 75, hostage[2] - 14,
						DirectGraphics.FLIP_HORIZONTAL);
				break;
			}
		}

	}

	/**
	 * Inclusive point test against an array in the block layout: x at [1], y at [2], width at [3],
	 * height at [4].
	 */
	private final boolean containsPoint(int[] rect, int x, int y) {
		return x >= rect[1] && y >= rect[2] && x <= rect[1] + rect[3]
				&& y <= rect[2] + rect[4];
	}

	/**
	 * Reads a count, then for each block its image, tile x, tile y, hit points, pickup type,
	 * pickup amount and mover type. Width and height come from the image, so faceImages must be
	 * loaded.
	 */
	private final void readBlocks(InputStream stream) throws IOException {
		int count = stream.read();

		for (int j = 0; j < count; j++) {
			int[] block = new int[9];
			
			block[0] = stream.read();
			block[1] = this.readByte(stream) * 8;
			block[2] = this.readByte(stream) * 8;
			block[8] = stream.read();
			block[6] = this.readByte(stream);
			block[7] = stream.read();
			block[5] = this.readByte(stream);
			block[3] = faceImages[block[0]].getWidth();
			block[4] = faceImages[block[0]].getHeight();
			
			blocks.addElement(block);
		}

	}

	/**
	 * Lets blocks fall 4 pixels per tick. A block stops on a floor tile probed 4 pixels below
	 * either bottom corner (each corner inset 3 pixels), or on another block containing one of
	 * three probe points. A block resting on another takes the top of the block beneath it.
	 */
	private final void settleBlocks() {
		for (int idx = blocks.size() - 1; idx >= 0; idx--) {
			boolean moved = false;
			
			int[] block = (int[]) blocks.elementAt(idx);
			
			int leftX = block[1] + 3;
			int rightX = block[1] + block[3] - 3;
			int bottomY = block[2] + block[4] + 4;
			
			int cel = this.tileAt(leftX >> 3, bottomY >> 3);
			int cer = this.tileAt(rightX >> 3, bottomY >> 3);

			if (cel == 1 || cer == 1 || cel == 2 || cer == 2) {
				// Puts the bottom on the probed tile's top. Example: y 30 and height 16 give
				// bottomY 50, which is tile row 6, so y becomes 48 - 16 = 32.
				block[2] = (bottomY >> 3 << 3) - block[4];
				continue;
			}
			
			for (int other = blocks.size() - 1; other >= 0; other--) {
				if (idx == other) {
					continue;
				}

				int[] supporter = (int[]) blocks.elementAt(other);
				
				// The shift binds more loosely than the addition, so the third probe is the
				// midpoint (leftX + rightX) / 2.
				if (this.containsPoint(supporter, leftX, bottomY)
						|| this.containsPoint(supporter, rightX, bottomY)
						|| this.containsPoint(supporter, leftX + rightX >> 1,
								bottomY)) {
					block[2] = supporter[2] - block[4];
					moved = true;
				}
			}

			if (!moved) {
				block[2] += 4;
			}
		}

	}

	/**
	 * Subtracts hit points. At 0 or less the block is removed, after spawning its one-shot mover
	 * and its pickup at the block centre; each is spawned only when its type is not negative.
	 */
	private final void damageBlock(int[] block, int damage) {
		block[8] -= damage;

		// (2x + w) / 2 equals x + w / 2, the centre of the block.
		int centerX = (block[1] << 1) + block[3] >> 1;
		int centerY = (block[2] << 1) + block[4] >> 1;

		if (block[8] > 0) {
			return;

		}

		if (block[5] >= 0) {
			this.addMover(block[5], centerX, centerY, 0, 0, 0, 0, -1, 0);
		}

		if (block[6] >= 0) {
			this.addPickup(centerX, centerY, block[6], block[7]);
		}

		blocks.removeElement(block);
	}

	private final void drawBlocks() {
		for (int idx = blocks.size() - 1; idx >= 0; idx--) {
			int[] block = (int[]) blocks.elementAt(idx);

			int x = block[1];
			int y = block[2];

			if (!this.isOnScreen(x, y, x + block[3], y + block[4])) {
				continue;
			}

			this.drawImageCam(faceImages[block[0]], block[1], block[2], 0);
		}

	}

	/**
	 * Reads movi.bin: a count, then for each type an image index into faceImages, a frame count,
	 * an anchor x and an anchor y. Frame width is the image width divided by the frame count. This
	 * must run after the face images load. A failure is swallowed, leaving unread rows at zero.
	 */
	private final void loadMoverInfo() {
		InputStream stream = this.openResource("/movi.bin");

		try {
			moverInfo = new int[stream.read()][5];
			
			moverImages = new Image[moverInfo.length];
			
			for (int i = 0; i < moverInfo.length; ++i) {
				moverImages[i] = faceImages[stream.read()];

				moverInfo[i][0] = stream.read();
				moverInfo[i][1] = stream.read();
				moverInfo[i][2] = stream.read();
				moverInfo[i][3] = moverImages[i].getWidth() / moverInfo[i][0];
				moverInfo[i][4] = moverImages[i].getHeight();
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * Level scenery movers: a count byte, then a type and a tile position for each. Kind 1 keeps
	 * them until the level's lists are replaced.
	 */
	private final void readMovers(InputStream stream) throws IOException {
		for (int idx = stream.read() - 1; idx >= 0; idx--) {
			this.addMover(stream.read(), this.readByte(stream) * 8,
					this.readByte(stream) * 8, 0, 0, 0, 0, -1, 1);
		}

	}

	/**
	 * Builds an 18-slot mover: type, x, y, then extents left, up, right and down of the anchor,
	 * image size, frame width, frame count and current frame. Next come velocity x and y and
	 * acceleration x and y, in hundredths of a pixel per tick. Last are the flip mode (-1 means
	 * unflipped) and the kind (0 removed after one cycle, 1 permanent, 2 removed once off screen).
	 */
	private final void addMover(int type, int x, int y, int velX, int velY,
			int accX, int accY, int flipMode, int kind) {
		int[] mover = new int[18];
		
		mover[0] = type;
		mover[1] = x;
		mover[2] = y;
		
		mover[3] = moverInfo[type][1];
		mover[4] = moverInfo[type][2];
		// The right and bottom extents are the rest of the frame beyond the anchor.
		mover[5] = moverInfo[type][3] - moverInfo[type][1];
		mover[6] = moverInfo[type][4] - moverInfo[type][2];
		
		mover[7] = moverImages[type].getWidth();
		mover[8] = moverImages[type].getHeight();
		
		mover[10] = moverInfo[type][0];
		mover[9] = moverInfo[type][3];
		mover[11] = 0;
		mover[12] = velX;
		mover[13] = velY;
		mover[14] = accX;
		mover[15] = accY;
		mover[16] = flipMode;
		mover[17] = kind;
		
		movers.addElement(mover);
	}

	/**
	 * Removes finished one-shot movers and off-screen kind-2 movers. It then moves each mover by
	 * velocity / 100 and adds the acceleration. Example: a debris piece with velY -300 and accY
	 * 100 moves up 3, then 2, then 1 pixel, and then falls.
	 */
	private final void updateMovers() {
		for (int idx = movers.size() - 1; idx >= 0; idx--) {
			int[] mover = (int[]) movers.elementAt(idx);
			
			int left = mover[1]
					- (mover[16] == -1 ? mover[3] : mover[5]);
			int top = mover[2] - mover[4];
			int right = mover[1]
					+ (mover[16] == -1 ? mover[5] : mover[3]);
			int bottom = mover[2] + mover[6];

			switch (mover[17]) {
			case 0:
				if (mover[11] == mover[10] - 1) {
					movers.removeElementAt(idx);

				}

				break;
			case 2:
				if (!this.isOnScreen(left, top, right, bottom)) {
					movers.removeElementAt(idx);
				}

				break;
			}

			mover[1] += mover[12] / 100;
			mover[2] += mover[13] / 100;
			mover[12] += mover[14];
			mover[13] += mover[15];
			// Wraps the frame to 0 after the last one.
			mover[11] = mover[11] < mover[10] - 1 ? mover[11] + 1 : 0;
		}

	}

	/**
	 * Frames sit side by side in one image. The clip is one frame wide at the mover's box, and the
	 * image is shifted by frame * frame width so the current frame shows.
	 */
	private final void drawMovers() {
		for (int idx = movers.size() - 1; idx >= 0; idx--) {
			int[] mover = (int[]) movers.elementAt(idx);
			
			int left = mover[1]
					- (mover[16] == -1 ? mover[3] : mover[5]);
			int top = mover[2] - mover[4];
			int right = mover[1]
					+ (mover[16] == -1 ? mover[5] : mover[3]);
			int bottom = mover[2] + mover[6];
			
			int drawX = mover[16] == -1 ? left - mover[11] * mover[9] : right
					+ mover[11] * mover[9] - mover[7];

			if (this.isOnScreen(left, top, right, bottom)) {
				this.setCameraClip(left, top, mover[9], mover[8]);
				screenGraphics.drawImage(moverImages[mover[0]], drawX
						- cameraX, top - cameraY, mover[16] == -1 ? 0 : 8192);
			}

		}

	}

	/**
	 * Unknown codes, including 0, mean no transform.
	 */
	private int decodeRotation(int code) {
		switch (code) {
		case 1:
			return DirectGraphics.FLIP_HORIZONTAL;
		case 2:
			return DirectGraphics.FLIP_VERTICAL;
		case 3:
			return DirectGraphics.ROTATE_90;
		case 4:
			return DirectGraphics.ROTATE_180;
		case 5:
			return DirectGraphics.ROTATE_270;
		}
		return 0;
	}

	/**
	 * Reads hero.bin: a GIF length that counts the missing 6-byte signature, the GIF body, then
	 * the animation groups, each a count of frames with 20 values per frame.
	 */
	private final void loadHeroSprites() {
		InputStream stream = this.openResource("/hero.bin");
		
		try {
			byte[] gif = new byte[this.readShort(stream)];
			// The body goes after the first 6 bytes, which the next line fills with the signature.
			new DataInputStream(stream).readFully(gif, 6, gif.length - 6);
			System.arraycopy("GIF89a".getBytes(), 0, gif, 0, 6);
			heroImage = Image.createImage(gif, 0, gif.length);
			animations = new int[stream.read()][][];
			for (int i = 0; i < animations.length; ++i) {
				int fcount = stream.read();
				
				animations[i] = new int[fcount][20];
				
				for (int f = 0; f < fcount; ++f) {
					// Frame header: half width, height, muzzle x, muzzle y and two more signed
					// values.
					for (int k = 0; k < 6; ++k) {
						animations[i][f][k] = (byte) stream.read();
					}

					for (int part = 0; part < 2; ++part) {
						for (int k = 0; k < 7; ++k) {
							// For each body part: the left, up, right and down extents as signed
							// bytes, then the image x offset when facing left, the image y offset
							// and the image x offset when facing right, read unsigned.
							animations[i][f][6 + part * 7 + k] = (k < 4 ? (byte) stream
									.read() : stream.read());
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Replaces bits 12-15, the stance, and keeps the rest; -61441 is the complement of 0xF000.
	 */
	private final void setStanceState(int bits) {
		playerState = (playerState & -61441 | bits);
	}

	/**
	 * Replaces bits 8-11, the action; -3841 is the complement of 0xF00.
	 */
	private final void setActionState(int bits) {
		playerState = (playerState & -3841 | bits);
	}

	/**
	 * Replaces bits 4-7, the pose; -241 is the complement of 0xF0.
	 */
	private final void setPoseState(int bits) {
		playerState = (playerState & -241 | bits);
	}

	/**
	 * Replaces bits 0-3, the aim; -16 is the complement of 0xF.
	 */
	private final void setLimbState(int bits) {
		playerState = (playerState & -16 | bits);
	}

	/**
	 * Only a change of group rewinds to frame 0, so calling this every tick does not restart the
	 * animation.
	 */
	private final void setAnimGroup(int group) {
		if (animGroup == group) {
			return;
		}

		animGroup = group;
		this.setFrame(0);
	}

	/**
	 * Also refreshes the hit box from the new frame.
	 */
	private final void setFrame(int frame) {
		animFrame = frame;
		hitHalfWidth = animations[animGroup][animFrame][0];
		hitHeight = animations[animGroup][animFrame][1];
	}

	/**
	 * Melee and throw animations stop on their last frame, so the handlers can detect it with
	 * isLastFrame. Every other animation loops.
	 */
	private final void advanceFrame() {
		if ((playerState & 3840) == 512 || (playerState & 3840) == 768) {
			animFrame = animFrame < animations[animGroup].length - 1 ? animFrame + 1
					: animFrame;
		} else {
			animFrame = animFrame < animations[animGroup].length - 1 ? animFrame + 1
					: 0;
		}

	}

	private final boolean isLastFrame() {
		return animFrame == animations[animGroup].length - 1;
	}

	/**
	 * Moves the hero and snaps the camera to it without easing.
	 */
	private final void resetPlayerAt(int x, int y) {
		playerX = x;
		playerY = y;
		this.snapCamera();
	}

	/**
	 * Draws the hero as two clipped parts of heroImage. Each clip is one part's box around the
	 * anchor, and the image is placed so that part's pixels fall inside it. Facing left uses the
	 * unflipped image and the left-side offsets; facing right mirrors it and uses the right-side
	 * offsets.
	 */
	private final void drawPlayer() {
		int[] frame = animations[animGroup][animFrame];
		
		if (invulnerableTimer > 0) {
			invulnerableTimer--;
		}

		// Odd countdown values skip drawing, which gives the blink.
		if ((invulnerableTimer & 1) == 1) {
			return;
		}

		int flip = facing == -1 ? 0 : DirectGraphics.FLIP_HORIZONTAL;

		for (int part = 0; part < 2; ++part) {
			int srcX = playerX
					- (facing == -1 ? frame[6 + part * 7 + 0]
							: frame[6 + part * 7 + 2]);
			int srcY = playerY - frame[6 + part * 7 + 1];
			int srcW = frame[6 + part * 7 + 0] + frame[6 + part * 7 + 2];
			int srcH = frame[6 + part * 7 + 1] + frame[6 + part * 7 + 3];
			int dstX = playerX
					- (facing == -1 ? frame[6 + part * 7 + 4]
							: frame[6 + part * 7 + 6]);
			int dstY = playerY - frame[6 + part * 7 + 5];

			this.setCameraClip(srcX, srcY, srcW, srcH);
			this.drawImageCam(heroImage, dstX, dstY, flip);
		}

	}

	/**
	 * True when a living, melee-able ogre or a waiting hostage overlaps a box 17 pixels deep in
	 * front of the hero and 22 pixels tall. The stance handlers then choose a melee attack instead
	 * of a shot.
	 */
	private final boolean hasTargetNearby() {
		int left = playerX - (facing == -1 ? 17 : 0);
		
		int right = playerX + (facing == -1 ? 0 : 17);
		int top = playerY - 11;
		int bottom = playerY + 11;

		boolean found = false;

		for (int idx = ogres.size() - 1; idx >= 0; idx--) {
			int[] ogre = (int[]) ogres.elementAt(idx);

			int[] info = this.getOgreInfo(ogre);

			// Dead ogres, and types with info[10] set to 1, are never melee targets.
			if (ogre[7] > 0 || info[10] == 1) {
				continue;
			}

			int[] frame = this.getOgreFrame(ogre);

			if (ogre[2] - frame[0] < right && ogre[2] + frame[0] > left
					&& ogre[3] - frame[1] < bottom && ogre[3] + 11 > top) {
				found = true;
				break;

			}

		}

		for (int idx = hostages.size() - 1; idx >= 0; idx--) {
			int[] hostage = (int[]) hostages.elementAt(idx);

			if (hostage[1] - 12 < right && hostage[1] + 12 > left
					&& hostage[2] - 14 < bottom && hostage[2] + 14 > top
					&& hostage[5] == 0) {
				found = true;
				break;

			}

		}

		return found;
	}

	/**
	 * Grants one life per 10000 points, checked every tick. Once one bonus has been given, the
	 * score must pass 20000 for the next.
	 */
	private final void awardExtraLife() {
		if (score - extraLifeCounter * 10000 > 10000) {
			lives++;
			extraLifeCounter++;
			this.playSound(2);
		}

	}

	/**
	 * Spends a life and restores health, 10 bombs, the stage timer and 20 ticks of
	 * invulnerability. It then places the hero 100 pixels above a spot to fall onto. It returns
	 * early when no lives are left.
	 */
	private final void respawnPlayer() {
		
		if (lives <= 0) {
			return;
		}

		this.resetStageTimer();
		
		invulnerableTimer = 20;
		health = 7;
		bombs = 10;
		this.setActionState(0);
		
		gameOver = false;
		lives--;
		velocityY = 0;

		// If the last safe spot has scrolled off the left edge, the visible map is scanned column
		// by column from just right of that edge, and the first non-empty tile is used. If none is
		// found, the position stays as it was.
		if (lastSafeX < cameraX) {
			for (int x = (cameraX >> 3) + 1; x < (cameraX + screenWidth >> 3) - 3; x++) {
				for (int y = cameraY >> 3; y < cameraY + screenHeight >> 3; y++) {
					if (this.tileAt(x, y) > 0) {
						playerX = x << 3;
						playerY = (y << 3) - 100;
						return;
					}
				}
			}
		} else {
			playerX = lastSafeX;
			playerY = lastSafeY - 100;
		}
	}

	private final void addScore(int amount) {
		score += amount;
	}

	/**
	 * Collects every pickup overlapping the hero, testing the pickup box x-9..x+9, y-16..y against
	 * the hero box. Types 0-5 add score and show a popup, and type 6 adds bombs. Types 7 and 8 add
	 * ammo when that gun is already selected; otherwise they switch to it and set ammo to the
	 * amount.
	 */
	private final void collectPickups() {
		for (int idx = pickups.size() - 1; idx >= 0; idx--) {
			int[] pickup = (int[]) pickups.elementAt(idx);

			if (pickup[0] + 9 <= playerX - hitHalfWidth
					|| pickup[1] <= playerY - hitHeight
					|| playerX + hitHalfWidth <= pickup[0] - 9
					|| playerY + 11 <= pickup[1] - 16) {
				continue;
			}

			switch (pickup[2]) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				this.addScore(pickup[3]);
				this.addPopup(playerX, playerY - 10, pickup[3], 0);
				break;
			case 6:
				bombs += pickup[3];
				break;
			case 7:
				if (powerMode == 0) {
					ammo += pickup[3];
				} else {
					ammo = pickup[3];
					powerMode = 0;

				}
				
				break;
			case 8:
				if (powerMode == 1) {
					ammo += pickup[3];
				} else {
					ammo = pickup[3];
					powerMode = 1;

				}

				break;
			case 9:
			case 10:
				if (powerMode == 3) {
				}
				
				break;
			}

			pickups.removeElementAt(idx);
		}

	}

	/**
	 * One hero tick: read input, run the cooldowns and handle falling out of the map. Then collect
	 * pickups, run the stance handler, choose the animation group and carry out the current
	 * action, and finally advance the frame.
	 */
	private final void updatePlayer() {
		// OR-ing the last press into the held keys means a tap between two ticks is not lost.
		int input = pressedKeys | heldKeys;
		
		// A pending soft key 1 press is kept so updatePauseMenu sees it on the next tick. Any
		// other press is consumed here.
		if ((input & 262144) == 0) {
			pressedKeys = 0;
		}

		if (freezeTimer > 0) {
			input = 0;
		}

		// Input is ignored while dying.
		if ((playerState & 3840) == 1024) {
			input = 0;
		}

		if (throwCooldown > 0) {
			throwCooldown--;
		}

		if (fireCooldown > 0) {
			fireCooldown--;
		}

		if (powerMode != 0 && ammo <= 0) {
			powerMode = 0;
		}

		// Below the bottom of the map the hero respawns, or the game ends when no lives are left.
		if (playerY > mapHeight * 8) {

			if (lives > 0) {
				this.respawnPlayer();
			} else {
				gameOver = true;
			}

		} else {
			this.collectPickups();
			this.awardExtraLife();
			
			// The hit box is refreshed before and after the handler, because the handler may
			// change the frame or the group.
			hitHalfWidth = animations[animGroup][animFrame][0];
			hitHeight = animations[animGroup][animFrame][1];

			switch (playerState & 61440) {
			case 0:
				this.handleGroundInput(input);
				break;
			case 4096:
				this.handleCrouchInput(input);
				break;
			case 8192:
				this.handleFallInput(input);
				break;
			}
			
			hitHalfWidth = animations[animGroup][animFrame][0];
			hitHeight = animations[animGroup][animFrame][1];

			this.updateAnimGroup();
			
			// Action effects run after the group is chosen, so they read the frame of the current
			// animation.
			switch (playerState & 3840) {
			case 256:
				this.fireShot();
				break;
			case 512:
				this.meleeAttack();
				break;
			case 768:
				this.throwGrenade();
				break;
			}
		}

		this.advanceFrame();
	}

	/**
	 * Ground stance. Without a floor under the feet the hero becomes airborne. Down crouches and
	 * jump sets velocityY. Pressing away from the current facing only turns the hero on that tick,
	 * while pressing the facing direction sets the moving pose and steps. Up aims upward. The
	 * action machine that follows is the same in all three stance handlers.
	 */
	private final void handleGroundInput(int input) {
		if (!this.checkLanding()) {
			this.setStanceState(8192);
			return;
		}

		if ((input & 16777216) != 0) {
			this.setStanceState(4096);
			this.setLimbState(0);
		} else if ((input & 67108864) != 0) {
			this.setStanceState(8192);
			velocityY = jumpVelocity;
		} else if ((input & 2097152) != 0) {
			if (facing == 1) {
				facing = -1;
			} else {
				this.setPoseState(16);
				this.climbStep();
			}
		} else if ((input & 4194304) != 0) {
			if (facing == -1) {
				facing = 1;
			} else {
				this.setPoseState(16);
				this.climbStep();
			}
		} else {
			this.setPoseState(0);
		}

		if ((input & 8388608) != 0) {
			this.setLimbState(1);
		} else {
			this.setLimbState(0);
		}
		
		// Action machine. Key 0 throws when the cooldown allows. Fire starts a melee when a target
		// is in reach and shoots otherwise, and releasing fire stops shooting. Melee and throw end
		// on their last frame, and dying ends in a respawn or game over.
		switch (playerState & 3840) {
		case 0:
			if ((input & 1) != 0 && throwCooldown <= 0) {
				this.setActionState(768);
				break;
			}

			if ((input & 33554432) != 0) {
				if (this.hasTargetNearby()) {
					this.setActionState(512);
					break;
				}

				// fireShot fires only on an odd tickCount. Zeroing it here makes the first shot
				// come on the next tick.
				tickCount = 0;
				this.setActionState(256);
			}
			
			break;
		case 256:
			if ((input & 1) != 0 && throwCooldown <= 0) {
				this.setActionState(768);
				break;
			}

			if ((input & 33554432) == 0) {
				this.setActionState(0);
				break;
			}

			if (this.hasTargetNearby()) {
				this.setActionState(512);
			}

			break;
		case 512:
			if (this.isLastFrame()) {
				if ((input & 33554432) != 0) {
					tickCount = 0;
					this.setActionState(256);
					break;
				}

				this.setActionState(0);
			}

			break;
		case 768:
			if (this.isLastFrame()) {
				this.setActionState(0);
			}

			break;
		case 1024:
			if (this.isLastFrame()) {
				if (lives > 0) {
					this.respawnPlayer();
					break;
				}

				gameOver = true;
			}

			break;
		}

	}

	/**
	 * Crouch stance. The hero jumps or falls as in the ground handler, and left, right or up makes
	 * the hero stand up again. The aim stays as it was set when the crouch began.
	 */
	private final void handleCrouchInput(int input) {

		if (!this.checkLanding()) {
			this.setStanceState(8192);
		} else if ((input & 67108864) != 0) {
			velocityY = jumpVelocity;
			this.setStanceState(8192);
		} else if ((input & 2097152) != 0) {
			this.setStanceState(0);
		} else if ((input & 4194304) != 0) {
			this.setStanceState(0);
		} else if ((input & 8388608) != 0) {
			this.setStanceState(0);
		}

		switch (playerState & 3840) {
		case 0:
			if ((input & 1) != 0 && throwCooldown <= 0) {
				this.setActionState(768);
				break;
			}

			if ((input & 33554432) != 0) {
				if (this.hasTargetNearby()) {
					this.setActionState(512);
					break;
				}

				tickCount = 0;
				this.setActionState(256);
			}
			
			break;
		case 256:
			if ((input & 1) != 0 && throwCooldown <= 0) {
				this.setActionState(768);
				break;
			}

			if ((input & 33554432) == 0) {
				this.setActionState(0);
				break;
			}

			if (this.hasTargetNearby()) {
				this.setActionState(512);
			}

			break;
		case 512:
			if (this.isLastFrame()) {
				if ((input & 33554432) != 0) {
					tickCount = 0;
					this.setActionState(256);
					break;
				}

				this.setActionState(0);
			}

			break;
		case 768:
			if (this.isLastFrame()) {
				this.setActionState(0);
			}

			break;
		case 1024:
			if (this.isLastFrame()) {
				if (lives > 0) {
					this.respawnPlayer();
					break;
				}

				gameOver = true;
			}

			break;
		}

	}

	/**
	 * Air stance. The hero stops at a ceiling, lands on a floor, or otherwise moves by velocityY /
	 * 10 and gains gravity. From a jump at -180 the hero rises 18, 13, 8 and 3 pixels, then falls
	 * faster each tick. The fall speed is capped only once it has passed maxFallSpeed: 170 goes to
	 * 220, then to 200.
	 */
	private final void handleFallInput(int input) {
		
		if (this.checkCeiling()) {
			velocityY = 0;
		}

		if (this.checkLanding()) {
			this.setStanceState(0);
			this.setPoseState(0);
			return;
		}

		playerY += velocityY / 10;
		velocityY = velocityY < maxFallSpeed ? velocityY + gravity
				: maxFallSpeed;

		// The pose comes from the speed: under 10 either way is the apex, otherwise falling or
		// rising. It drives the animation group.
		if (Math.abs(velocityY) < 10) {
			this.setPoseState(48);
		} else if (velocityY > 0) {
			this.setPoseState(64);
		} else if (velocityY < 0) {
			this.setPoseState(32);
		}

		// Air control moves 6 pixels and faces the pressed direction at once, without a turning
		// tick.
		if ((input & 2097152) != 0) {
			facing = -1;

			if (!this.collideHorizontal()) {
				playerX -= moveSpeed / 10;
			}
		} else if ((input & 4194304) != 0) {
			facing = 1;

			if (!this.collideHorizontal()) {
				playerX += moveSpeed / 10;
			}
		}

		if ((input & 8388608) != 0) {
			this.setLimbState(1);
		} else if ((input & 16777216) != 0) {
			this.setLimbState(2);
		} else {
			this.setLimbState(0);
		}

		switch (playerState & 3840) {
		case 0:
			if ((input & 1) != 0 && throwCooldown <= 0) {
				this.setActionState(768);
				break;
			}

			if ((input & 33554432) != 0) {
				if (this.hasTargetNearby()) {
					this.setActionState(512);
					break;
				}

				tickCount = 0;
				this.setActionState(256);
			}
			
			break;
		case 256:
			if ((input & 1) != 0 && throwCooldown <= 0) {
				this.setActionState(768);
				break;
			}

			if ((input & 33554432) == 0) {
				this.setActionState(0);
				break;
			}

			if (this.hasTargetNearby()) {
				this.setActionState(512);
			}

			break;
		case 512:
			if (this.isLastFrame()) {
				if ((input & 33554432) != 0) {
					tickCount = 0;
					this.setActionState(256);
					break;
				}

				this.setActionState(0);
			}

			break;
		case 768:
			if (this.isLastFrame()) {
				this.setActionState(0);
			}

			break;
		case 1024:
			if (this.isLastFrame()) {
				if (lives > 0) {
					this.respawnPlayer();
					break;
				}

				gameOver = true;
			}

			break;
		}

	}

	/**
	 * Maps the stance, pose, action and aim fields to an animation group. On the ground that is
	 * groups 0-11 (still or moving), crouching uses 12-16, and the air uses 17-40 split by rising,
	 * apex and falling. Dying uses 41 in every stance. Combinations without a case keep the
	 * current group.
	 */
	private final void updateAnimGroup() {
		switch (playerState & 61440) {
		case 0:
			switch (playerState & 240) {
			case 0:
				switch (playerState & 3840) {
				case 0:
					switch (playerState & 15) {
					case 0:
						this.setAnimGroup(0);
						break;
					case 1:
						this.setAnimGroup(6);
						break;
					}

					break;
				case 256:
					switch (playerState & 15) {
					case 0:
						this.setAnimGroup(4);
						break;
					case 1:
						this.setAnimGroup(5);
						break;
					}

					break;
				case 512:
					this.setAnimGroup(2);
					break;
				case 768:
					this.setAnimGroup(3);
					break;
				case 1024:
					this.setAnimGroup(41);
					break;
				}

				break;
			case 16:
				switch (playerState & 3840) {
				case 0:
					switch (playerState & 15) {
					case 0:
						this.setAnimGroup(1);
						break;
					case 1:
						this.setAnimGroup(11);
						break;
					}

					break;
				case 256:
					switch (playerState & 15) {
					case 0:
						this.setAnimGroup(9);
						break;
					case 1:
						this.setAnimGroup(10);
						break;
					}

					break;
				case 512:
					this.setAnimGroup(7);
					break;
				case 768:
					this.setAnimGroup(8);
					break;
				case 1024:
					this.setAnimGroup(41);
					break;
				}

				break;
			}

			break;
		case 4096:
			switch (playerState & 3840) {
			case 0:
				this.setAnimGroup(12);
				break;
			case 256:
				this.setAnimGroup(16);
				break;
			case 512:
				this.setAnimGroup(14);
				break;
			case 768:
				this.setAnimGroup(15);
				break;
			case 1024:
				this.setAnimGroup(41);
				break;
			}

			break;
		case 8192:
			switch (playerState & 240) {
			case 32:
				switch (playerState & 3840) {
				case 0:
					switch (playerState & 15) {
					case 0:
						this.setAnimGroup(17);
						break;
					case 1:
						this.setAnimGroup(23);
						break;
					case 2:
						this.setAnimGroup(24);
						break;
					}

					break;
				case 256:
					switch (playerState & 15) {
					case 0:
						this.setAnimGroup(20);
						break;
					case 1:
						this.setAnimGroup(21);
						break;
					case 2:
						this.setAnimGroup(22);
						break;
					}

					break;
				case 512:
					this.setAnimGroup(18);
					break;
				case 768:
					this.setAnimGroup(19);
					break;
				case 1024:
					this.setAnimGroup(41);
					break;
				}

				break;
			case 48:
				switch (playerState & 3840) {
				case 0:
					switch (playerState & 15) {
					case 0:
						this.setAnimGroup(25);
						break;
					case 1:
						this.setAnimGroup(31);
						break;
					case 2:
						this.setAnimGroup(32);
						break;
					}

					break;
				case 256:
					switch (playerState & 15) {
					case 0:
						this.setAnimGroup(28);
						break;
					case 1:
						this.setAnimGroup(29);
						break;
					case 2:
						this.setAnimGroup(30);
						break;
					}

					break;
				case 512:
					this.setAnimGroup(26);
					break;
				case 768:
					this.setAnimGroup(27);
					break;
				case 1024:
					this.setAnimGroup(41);
					break;
				}

				break;
			case 64:
				switch (playerState & 3840) {
				case 0:
					switch (playerState & 15) {
					case 0:
						this.setAnimGroup(33);
						break;
					case 1:
						this.setAnimGroup(39);
						break;
					case 2:
						this.setAnimGroup(40);
						break;
					}

					break;
				case 256:
					switch (playerState & 15) {
					case 0:
						this.setAnimGroup(36);
						break;
					case 1:
						this.setAnimGroup(37);
						break;
					case 2:
						this.setAnimGroup(38);
						break;
					}

					break;
				case 512:
					this.setAnimGroup(34);
					break;
				case 768:
					this.setAnimGroup(35);
					break;
				case 1024:
					this.setAnimGroup(41);
					break;
				}

				break;
			}

			break;
		}

	}

	/**
	 * The default gun fires a type 0 shot every other tick at no ammo cost. Gun 1 fires type 3
	 * with a 6-tick cooldown and uses one ammo per shot. Shots start at the frame's muzzle point
	 * and travel 10 pixels per tick level, up or down according to the aim field.
	 */
	private final void fireShot() {
		
		if (fireCooldown > 0) {
			return;
		}

		int kind = 0;
		
		switch (powerMode) {
		case 0:
			if ((tickCount & 1) == 0) {
				return;

			}

			fireCooldown = 0;
			kind = 0;
			break;
		case 1:
			fireCooldown = 6;
			kind = 3;
			ammo--;
			break;
		}

		int[] frame = animations[animGroup][animFrame];

		int shotX = playerX + facing * frame[2];
		int shotY = playerY - frame[3];

		switch (playerState & 15) {
		case 0:
			// dir is the facing for level shots, 2 for up and 3 for down. The last argument, 1,
			// marks a hero shot.
			this.addShot(kind, shotX, shotY, facing * 1000, 0, facing, 1);
			break;
		case 1:
			this.addShot(kind, shotX, shotY, 0, -1000, 2, 1);
			break;
		case 2:
			this.addShot(kind, shotX, shotY, 0, 1000, 3, 1);
			break;
		}

	}

	/**
	 * Spawns one grenade on frame 1 of the throw animation, and the cooldown stops a held frame
	 * from throwing again. The grenade starts at 4 pixels per tick forward and 7 up, and
	 * updateShots bends its path with gravity.
	 */
	private final void throwGrenade() {
		
		if (animFrame == 1 && bombs > 0 && throwCooldown <= 0) {
			this.addShot(1, playerX + facing * 10, playerY - 5, facing * 400,
					-700, facing, 1);
			
			throwCooldown = throwDelay;
			bombs--;
		}
		
	}

	/**
	 * Acts only on frame 1, hitting every target in the same box that hasTargetNearby uses. Each
	 * ogre loses attackPower and gives 100 points, hostages are freed and blocks are damaged.
	 */
	private final void meleeAttack() {
		
		if (animFrame != 1) {
			return;
		}

		int left = playerX - (facing == -1 ? 17 : 0);
		int right = playerX + (facing == -1 ? 0 : 17);
		int top = playerY - 11;
		int bottom = playerY + 11;

		for (int idx = ogres.size() - 1; idx >= 0; idx--) {
			int[] ogre = (int[]) ogres.elementAt(idx);
			
			int[] info = this.getOgreInfo(ogre);

			if (ogre[7] > 0 || info[10] == 1) {
				continue;
			}

			int[] frame = this.getOgreFrame(ogre);

			if (ogre[2] - frame[0] < right && ogre[2] + frame[0] > left
					&& ogre[3] - frame[1] < bottom && ogre[3] + 11 > top) {
				this.hitOgre(ogre, attackPower);
				this.addScore(100);
			}

		}

		for (int idx = hostages.size() - 1; idx >= 0; idx--) {
			int[] hostage = (int[]) hostages.elementAt(idx);

			if (hostage[1] - 12 < right && hostage[1] + 12 > left
					&& hostage[2] - 14 < bottom && hostage[2] + 14 > top) {
				this.freeHostage(hostage);
			}

		}
		
		for (int idx = blocks.size() - 1; idx >= 0; idx--) {
			int[] block = (int[]) blocks.elementAt(idx);

			if (block[1] < right && block[2] < bottom
					&& block[1] + block[3] > left && block[2] + block[4] > top) {
				this.damageBlock(block, attackPower);
			}

		}

	}

	/**
	 * Ignored while the hero is blinking or when the damage is 0 or less. Otherwise it gives 10
	 * ticks of invulnerability and starts dying at 0 health.
	 */
	private final void takeDamage(int amount) {

		if (invulnerableTimer > 0) {
			return;
		}

		if (amount <= 0) {
			return;
		}
		health -= amount;
		invulnerableTimer = 10;

		if (health <= 0) {
			this.setActionState(1024);
			this.setAnimGroup(41);
		}

	}

	/**
	 * Inclusive box test against the hero's current frame box, with the feet at playerY + 11.
	 */
	private final boolean overlapsPlayer(int left, int top, int right,
			int bottom) {
		int[] frame = animations[animGroup][animFrame];
		return left <= playerX + frame[0] && right >= playerX - frame[0]
				&& top <= playerY + 11 && bottom >= playerY - frame[1];
	}

	/**
	 * Walks one step, following one-tile rises and drops. If the tile in front, one row above the
	 * feet, is floor with air above it, the hero moves up 8. If the foot tile in front is empty
	 * with floor under it, the hero moves down 8.
	 */
	private final void climbStep() {
		int tileX = playerX + facing * hitHalfWidth >> 3;
		int tileY = playerY + 11 >> 3;

		if ((this.tileAt(tileX, tileY - 1) == 1 || this.tileAt(tileX, tileY - 1) == 2)
				&& this.tileAt(tileX, tileY - 2) == 0) {
			playerY -= 8;
		} else if (this.tileAt(tileX, tileY) == 0
				&& (this.tileAt(tileX, tileY + 1) == 1 || this.tileAt(tileX,
						tileY + 1) == 2)) {
			playerY += 8;

		}

		if (!this.collideHorizontal()) {
			playerX += facing * moveSpeed / 10;
		}
	}

	/**
	 * Sweeps the front edge pixel by pixel over the next 6-pixel step. It stops at the first solid
	 * tile (code 1 only) in the rows between head and feet, each inset 3 pixels, or at the first
	 * block overlapping at the head, feet or anchor row. The hero is then placed flush against it
	 * and true is returned. Moving left past the camera's left edge is also blocked.
	 */
	private final boolean collideHorizontal() {
		int targetX = playerX + facing * (hitHalfWidth + moveSpeed / 10);

		int top = playerY - hitHeight + 3;
		int bottom = playerY + 11 - 3;
		
		// Example facing right with hitHalfWidth 5: x runs from playerX+5 up to, but not
		// including, playerX+11.
		for (int x = playerX + facing * hitHalfWidth; x != targetX; x += facing) {
			for (int y = top >> 3; y <= bottom >> 3; y++) {
				if (this.tileAt(x >> 3, y) == 1) {
					playerX = x - facing * hitHalfWidth;
					return true;
				}
			}

			boolean hit = false;
			
			for (int idx = blocks.size() - 1; idx >= 0; idx--) {
				int[] block = (int[]) blocks.elementAt(idx);
				
				int bLeft = block[1];
				int bRight = bLeft + block[3];
				int bTop = block[2];
				int bBottom = bTop + block[4];

				if (x <= bLeft || x >= bRight) {
					continue;
				}

				hit = hit | (top > bTop && top < bBottom);
				hit = hit | (bottom > bTop && bottom < bBottom);
				hit = hit | (playerY > bTop && playerY < bBottom);

				if (hit) {
					playerX = x - facing * hitHalfWidth;
					return true;
				}
			}

		}

		// the player may not walk back past the left edge of the view
		if (facing == -1
				&& playerX - hitHalfWidth + facing * moveSpeed / 10 < cameraX) {
			return true;
		}

		return false;
	}

	/**
	 * Never lands while rising. It scans each pixel row the feet cross this tick. A floor tile
	 * under either inset foot snaps the feet to that tile's top, and a block snaps them to that
	 * row. At rest velocityY is 0, so only the row at the feet is tested; after a snap that row
	 * lies inside the floor tile, which keeps the hero grounded.
	 */
	private final boolean checkLanding() {
		
		if (velocityY < 0) {
			return false;
		}

		boolean hit = false;
		boolean hitLeft = false;
		boolean hitRight = false;
		
		int footY = playerY + 11;
		int footYEnd = playerY + 11 + velocityY / 10;

		int leftX = playerX - hitHalfWidth + 3;
		int rightX = playerX + hitHalfWidth - 3;
		
		for (int y = footY; y <= footYEnd; y++) {

			int cell = this.tileAt(leftX >> 3, y >> 3);
			hitLeft |= (cell == 1 || cell == 2);

			cell = this.tileAt(rightX >> 3, y >> 3);
			hitRight |= (cell == 1 || cell == 2);

			// Only a spot with floor under both feet is remembered for respawning.
			if (hitLeft && hitRight) {
				lastSafeX = playerX;
				lastSafeY = playerY;
			}

			if (hitLeft || hitRight) {
				playerY = (y >> 3 << 3) - 11;
				return true;
			}

			boolean blockHit = false;
			
			for (int idx = blocks.size() - 1; idx >= 0; idx--) {
				int[] block = (int[]) blocks.elementAt(idx);
				
				int bLeft = block[1];
				int bRight = bLeft + block[3];
				int bTop = block[2];
				int bBottom = bTop + block[4];

				if (y <= bTop || y >= bBottom) {
					continue;
				}

				blockHit |= leftX > bLeft && leftX < bRight;
				blockHit |= rightX > bLeft && rightX < bRight;
				blockHit |= playerX > bLeft && playerX < bRight;

				if (blockHit) {
					playerY = y - 11;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Runs only while rising. It scans tile rows from the head up to where the head moves this
	 * tick. A solid tile puts the head just below it and stops the jump.
	 */
	private final boolean checkCeiling() {

		if (velocityY >= 0) {
			return false;
		}
		
		int fromY = (playerY - hitHeight) >> 3;
		int toY = (playerY - hitHeight + velocityY / 10) >> 3;
		int leftTile = (playerX - hitHalfWidth + 3) >> 3;
		int rightTile = (playerX + hitHalfWidth - 3) >> 3;
		
		for (int y = fromY; y >= toY; y--) {
			for (int x = leftTile; x <= rightTile; x++) {
				if (this.tileAt(x, y) == 1) {
					playerY = (y + 1 << 3) + hitHeight;
					velocityY = 0;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Reads shot.bin. For each type it reads the flight and impact image indices, their frame
	 * counts, an arc flag, a further signed value, the damage, and the anchor offsets of each
	 * phase. Frame widths and image sizes are derived from faceImages.
	 */
	private final void loadShotInfo() {
		InputStream stream = this.openResource("/shot.bin");
		
		try {
			shotInfo = new int[stream.read()][19];
			shotImages = new Image[shotInfo.length][2];
			
			for (int i = 0; i < shotInfo.length; ++i) {
				shotInfo[i][0] = stream.read();
				shotInfo[i][1] = stream.read();
				shotInfo[i][2] = stream.read();
				shotInfo[i][3] = stream.read();
				shotInfo[i][4] = this.readByte(stream);
				shotInfo[i][5] = this.readByte(stream);
				shotInfo[i][6] = this.readByte(stream);
				shotInfo[i][7] = stream.read();
				shotInfo[i][8] = stream.read();
				shotInfo[i][9] = stream.read();
				shotInfo[i][10] = stream.read();
				
				shotImages[i][0] = faceImages[shotInfo[i][0]];
				shotImages[i][1] = faceImages[shotInfo[i][1]];
				shotInfo[i][13] = shotImages[i][0].getWidth();
				shotInfo[i][14] = shotImages[i][0].getHeight();
				shotInfo[i][11] = shotImages[i][0].getWidth() / shotInfo[i][2];
				shotInfo[i][12] = shotImages[i][0].getHeight();
				shotInfo[i][17] = shotImages[i][1].getWidth();
				shotInfo[i][18] = shotImages[i][1].getHeight();
				shotInfo[i][15] = shotImages[i][1].getWidth() / shotInfo[i][3];
				shotInfo[i][16] = shotImages[i][1].getHeight();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Shot slots: type, x, y, direction (-1 left, 1 right, 2 up, 3 down), frame, phase (0 flying,
	 * 1 impact), then velocity x and y in hundredths of a pixel per tick, owner (1 hero, 0 enemy),
	 * 100, and gravity 100 used by arc shots.
	 */
	private final void addShot(int type, int x, int y, int velX, int velY,
			int dir, int kind) {
		int[] shot = new int[11];
		
		shot[0] = type;
		shot[1] = x;
		shot[2] = y;
		shot[3] = dir;
		shot[4] = 0;
		shot[5] = 0;
		shot[6] = velX;
		shot[7] = velY;
		shot[8] = kind;
		
		shot[9] = 100;
		shot[10] = 100;
		shots.addElement(shot);
	}

	/**
	 * Draws the current frame of the flight or impact strip. Up and down shots are rotated, so the
	 * frame's width runs vertically and the clip swaps width and height.
	 */
	private final void drawShots() {
		for (int idx = shots.size() - 1; idx >= 0; idx--) {
			int[] shot = (int[]) shots.elementAt(idx);

			int[] info = shotInfo[shot[0]];
			int phase = shot[5];

			int frameW = phase == 0 ? info[11] : info[15];
			int frameH = phase == 0 ? info[12] : info[16];
			int frameSrcW = phase == 0 ? info[13] : info[17];
			int imageW = phase == 0 ? info[7] : info[9];
			int imageH = phase == 0 ? info[8] : info[10];

			int drawX = 0;
			int drawY = 0;
			int rot = 0;
			
			switch (shot[3]) {
			case -1:
				drawX = shot[1] - imageW;
				drawY = shot[2] - imageH;

				rot = 0;
				this.setCameraClip(drawX, drawY, frameW, frameH);
				this.drawImageCam(shotImages[shot[0]][phase], drawX - shot[4]
						* frameW, drawY, rot);
				break;
			case 1:
				drawX = shot[1] + imageW - frameW;
				drawY = shot[2] - imageH;

				rot = DirectGraphics.FLIP_HORIZONTAL;
				this.setCameraClip(drawX, drawY, frameW, frameH);
				this.drawImageCam(shotImages[shot[0]][phase], drawX + shot[4]
						* frameW + frameW - frameSrcW, drawY, rot);
				break;
			case 2:
				drawX = shot[1] + imageH - frameH;
				drawY = shot[2] - imageW;

				rot = DirectGraphics.ROTATE_270;
				this.setCameraClip(drawX, drawY, frameH, frameW);
				this.drawImageCam(shotImages[shot[0]][phase], drawX, drawY
						- shot[4] * frameW, rot);
				break;
			case 3:
				drawX = shot[1] - imageH;
				drawY = shot[2] + imageW - frameH;

				rot = DirectGraphics.ROTATE_90;
				this.setCameraClip(drawX, drawY, frameH, frameW);
				this.drawImageCam(shotImages[shot[0]][phase], drawX, drawY
						+ shot[4] * frameW + frameW - frameSrcW, rot);
				break;
			}
		}

	}

	/**
	 * Impact shots play their strip once and then vanish. A flying shot gets a box from its anchor
	 * offsets and direction, is removed when off screen, tests its targets, then sweeps the tile
	 * map along this tick's movement. Any hit switches it to impact. Otherwise it moves, an arc
	 * shot gains gravity, and the frame loops.
	 */
	private final void updateShots() {

		for (int idx = shots.size() - 1; idx >= 0; idx--) {
			int[] shot = (int[]) shots.elementAt(idx);

			int[] info = shotInfo[shot[0]];

			if (shot[5] == 1) {
				if (shot[4] < info[3] - 1) {
					shot[4]++;
				} else {
					shots.removeElementAt(idx);

				}
				
				continue;
			}
			
			int w = info[11];
			int h = info[12];

			int offX = info[7];
			int offY = info[8];

			int left;
			int top;
			int right;
			int bottom;
			
			switch (shot[3]) {
			case -1:
				left = shot[1] - offX;
				top = shot[2] - offY;
				
				right = left + w;
				bottom = top + h;
				break;
			case 1:
				left = shot[1] + offX - w;
				top = shot[2] - offY;
				
				right = left + w;
				bottom = top + h;
				break;
			case 2:
				left = shot[1] + offY - h;
				top = shot[2] - offX;
				
				right = left + h;
				bottom = top + w;
				break;
			case 3:
				left = shot[1] - offY;
				top = shot[2] + offX - h;
				
				right = left + h;
				bottom = top + w;
				break;
			default:
				bottom = 0;
				top = 0;
				left = top;
				right = top;
			}

			// Arc shots are not removed above the top edge, so a grenade can rise off screen and
			// come back down.
			if (info[4] == 1 ) {
				if (left - cameraX > screenWidth || top - cameraY > screenHeight
						|| right - cameraX < 0) {
					shots.removeElementAt(idx);
					continue;
				}
				
			} else if (!this.isOnScreen(left, top, right, bottom)) {
				shots.removeElementAt(idx);
				continue;
			}
			
			boolean hit = false;
			
			// Hero shots damage every overlapping on-screen ogre that is not dead, for 10 points
			// each, free waiting hostages and damage blocks. Enemy shots test only the hero.
			if (shot[8] == 1) {
				for (int j = ogres.size() - 1; j >= 0; j--) {
					int[] ogre = (int[]) ogres.elementAt(j);

					if (ogre[7] != 1) {
						int[] frame = this.getOgreFrame(ogre);
						
						int hw = frame[0];
						int hh = frame[1];

						int oLeft = ogre[2] - hw;
						int oTop = ogre[3] - hh;
						int oRight = ogre[2] + hw;
						int oBottom = ogre[3] + 11;

						if (this.isOnScreen(oLeft, oTop, oRight, oBottom) && oRight > left && oBottom > top && oLeft < right
								&& oTop < bottom) {
							this.hitOgre(ogre, info[6]);
							this.addScore(10);
							hit = true;
						}
					}
				}

				for (int j = hostages.size() - 1; j >= 0; j--) {
					int[] hostage = (int[]) hostages.elementAt(j);

					if (hostage[5] == 0) {
						int eLeft = hostage[1] - 12;
						int eTop = hostage[2] - 14;
						int eRight = hostage[1] + 12;
						int eBottom = hostage[2] + 14;

						if (right > eLeft && bottom > eTop && left < eRight
								&& top < eBottom) {
							this.freeHostage(hostage);
							hit = true;
						}
					}
				}

				for (int j = blocks.size() - 1; j >= 0; j--) {
					int[] block = (int[]) blocks.elementAt(j);

					int bLeft = block[1];
					int bTop = block[2];
					int bRight = bLeft + block[3];
					int bBottom = bTop + block[4];

					if (right > bLeft && bottom > bTop && left < bRight
							&& top < bBottom) {
						this.damageBlock(block, info[6]);
						hit = true;
					}
				}
			} else {
				hit = this.overlapsPlayer(left, top, right, bottom);
				if (hit) {
					this.takeDamage(info[6]);
				}
			}

			if (!hit) {
				// walk along this frame's movement and stop at the first solid tile
				int x0 = shot[1];
				int y0 = shot[2];
				
				int dxTotal = shot[6] / 100;
				int dyTotal = shot[7] / 100;
				
				int sx = shot[6] > 0 ? 1 : (shot[6] < 0 ? -1 : 0);
				int sy = shot[7] > 0 ? 1 : (shot[7] < 0 ? -1 : 0);

				// Steps one pixel along the longer axis and interpolates the other, so tiles
				// thinner than the move are not skipped. Example: velocity (1000, 0) checks x0
				// through x0+9 at y0.
				if (sx != 0 && sy != 0) {
					if (Math.abs(dyTotal) > Math.abs(dxTotal)) {
						for (int k = 0; k != dyTotal; k += sy) {
							int dx = k * dxTotal / dyTotal;
							if (this.tileAt(x0 + dx >> 3, y0 + k >> 3) == 1) {
								hit = true;
								shot[1] = x0 + dx;
								shot[2] = y0 + k;
								break;
							}
						}
					} else {
						for (int k = 0; k != dxTotal; k += sx) {
							int dy = k * dyTotal / dxTotal;
							if (this.tileAt(x0 + k >> 3, y0 + dy >> 3) == 1) {
								hit = true;
								shot[1] = x0 + k;
								shot[2] = y0 + dy;
								break;
							}
						}
					}
					
				} else if (sx != 0) {
					for (int dx = 0; dx != dxTotal; dx += sx) {
						if (this.tileAt(x0 + dx >> 3, y0 >> 3) == 1) {
							hit = true;
							shot[1] = x0 + dx;
							shot[2] = y0;
							break;
						}
					}
					
				} else if (sy != 0) {
					for (int dy = 0; dy != dyTotal; dy += sy) {
						if (this.tileAt(x0 >> 3, y0 + dy >> 3) == 1) {
							hit = true;
							shot[1] = x0;
							shot[2] = y0 + dy;
							break;
						}
					}
				}
			}

			if (hit) {
				shot[5] = 1;
				shot[4] = 0;
				continue;
			}
			shot[1] += shot[6] / 100;
			shot[2] += shot[7] / 100;

			// Arc shots gain 1 pixel per tick of downward speed each tick, so a grenade thrown at
			// -700 rises 7, then 6, then 5 pixels, and so on.
			if (info[4] == 1) {
				shot[7] += shot[10];
			}

			if (shot[4] < info[2] - 1) {
				shot[4]++;
			} else {
				shot[4] = 0;
			}
		}

	}

	/**
	 * Ogre slots: type, image, x, y (feet at y + 11), frame, direction, animation state, dead
	 * flag, hit points and attack cooldown. Behaviour 3 also uses an attack window (10), a pace
	 * offset (11) and a shot timer (13). Slot 12 marks a behaviour-0 ogre that has finished state
	 * 4.
	 */
	private final void addOgre(int type, int x, int y) {
		int[] ogre = new int[15];
		
		ogre[0] = type;
		ogre[1] = ogreInfo[type][0];
		ogre[2] = x;
		ogre[3] = y;
		ogre[4] = 0;
		ogre[5] = 1;
		ogre[6] = 0;
		ogre[7] = 0;
		ogre[8] = ogreInfo[ogre[0]][1];
		ogre[9] = 0;
		ogre[12] = 0;
		ogre[13] = 0;
		ogre[14] = 0;
		
		ogres.addElement(ogre);
	}

	/**
	 * A count byte, then for each ogre a type and signed 16-bit world x and y, in pixels rather
	 * than tiles.
	 */
	private final void readOgres(InputStream stream) throws IOException {
		for (int idx = stream.read() - 1; idx >= 0; idx--) {
			this.addOgre(stream.read(), this.readShort(stream), this
					.readShort(stream));
		}
	}

	/**
	 * Reads ogre.bin. For each type it reads 16 info values, all signed except the score at index
	 * 3, and six animation states of frames. Each frame has a hit box, an attack offset and an
	 * attack half-size, then four parts of extents and image offsets. The right-facing x offset is
	 * derived as the image width minus the left-facing one. This must run after the face images
	 * load.
	 */
	private void loadOgreData() {
		InputStream stream = this.openResource("/ogre.bin");
		
		try {
			int count = stream.read();
			ogreInfo = new int[count][16];
			
			ogreAnims = new int[count][6][][];
			
			for (int idx = 0; idx < count; idx++) {
				for (int k = 0; k < 16; k++) {
					ogreInfo[idx][k] = k == 3 ? stream.read()
							: this.readByte(stream);
				}

				for (int group = 0; group < 6; group++) {
					int phaseCount = stream.read();
					
					ogreAnims[idx][group] = new int[phaseCount][38];
					
					for (int f = 0; f < phaseCount; ++f) {
						for (int k = 0; k < 6; ++k) {
							ogreAnims[idx][group][f][k] = (byte) stream.read();
						}

						for (int part = 0; part < 4; ++part) {
							for (int k = 0; k < 6; ++k) {
								ogreAnims[idx][group][f][6 + part * 8 + k] = this
										.readByte(stream);
							}

							ogreAnims[idx][group][f][6 + part * 8 + 6] = stream
									.read();
							
							ogreAnims[idx][group][f][6 + part * 8 + 7] = faceImages[ogreInfo[idx][0]]
									.getWidth()
									- ogreAnims[idx][group][f][6 + part * 8 + 6];
						}
					}
				}
			}

			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		System.gc();
	}

	/**
	 * Returns the current frame array, selected by type, animation state and frame index.
	 */
	private final int[] getOgreFrame(int[] ogre) {
		return ogreAnims[ogre[0]][ogre[6]][ogre[4]];
	}

	private final int[] getOgreInfo(int[] ogre) {
		return ogreInfo[ogre[0]];
	}

	/**
	 * Loops the animation and always returns true.
	 */
	private final boolean advanceOgreCycle(int[] ogre) {
		if (ogre[4] < ogreAnims[ogre[0]][ogre[6]].length - 1) {
			ogre[4]++;
		} else {
			ogre[4] = 0;
		}
		
		return true;
	}

	/**
	 * Advances the frame and returns true only when the animation wraps, which lets callers end
	 * one-shot states.
	 */
	private final boolean stepOgreAnim(int[] ogre) {
		if (ogre[4] < ogreAnims[ogre[0]][ogre[6]].length - 1) {
			ogre[4]++;
			return false;
		}
		
		ogre[4] = 0;
		return true;
	}

	/**
	 * Uses the same step-up and step-down rule as climbStep. It then moves info[5] pixels in
	 * ogre[5]'s direction unless isOgreBlocked says otherwise.
	 */
	private final void moveOgreGround(int[] ogre) {
		
		int[] frame = this.getOgreFrame(ogre);

		int tileX = ogre[2] + ogre[5] * frame[0] >> 3;
		int tileY = ogre[3] + 11 >> 3;

		if ((this.tileAt(tileX, tileY - 1) == 1 || this.tileAt(tileX, tileY - 1) == 2)
				&& this.tileAt(tileX, tileY - 2) == 0) {
			ogre[3] -= 8;
		} else if ((this.tileAt(tileX, tileY + 1) == 1 || this.tileAt(tileX,
				tileY + 1) == 2)
				&& this.tileAt(tileX, tileY) == 0) {
			ogre[3] += 8;

		}

		if (!this.isOgreBlocked(ogre)) {
			ogre[2] += ogre[5] * ogreInfo[ogre[0]][5];
		}
	}

	/**
	 * Blocked by a solid tile in front at anchor height or at foot-4 height. Also blocked when
	 * there is no floor in front (an empty tile or the map edge), which keeps walkers on their
	 * ledge, or by a block at head, feet or anchor height.
	 */
	private final boolean isOgreBlocked(int[] ogre) {
		boolean blocked = false;
		
		int[] frame = this.getOgreFrame(ogre);
		
		int frontX = ogre[2] + ogre[5] * frame[0];
		int footY = ogre[3] + 11;

		int topY = ogre[3] - frame[1];
		int midY = ogre[3];

		blocked = blocked | this.tileAt(frontX >> 3, footY - 11 >> 3) == 1;
		blocked = blocked | this.tileAt(frontX >> 3, footY - 4 >> 3) == 1;
		blocked = blocked | this.tileAt(frontX >> 3, footY + 3 >> 3) == 0;
		blocked = blocked | this.tileAt(frontX >> 3, footY + 3 >> 3) == -1;

		if (blocked) {
			return true;
		}

		for (int idx = blocks.size() - 1; idx >= 0; idx--) {
			int[] block = (int[]) blocks.elementAt(idx);

			int bLeft = block[1];
			int bRight = bLeft + block[3];
			int bTop = block[2];
			int bBottom = bTop + block[4];

			if (frontX <= bLeft || frontX >= bRight) {
				continue;
			}

			blocked = blocked | (topY > bTop && topY < bBottom);
			blocked = blocked | (footY > bTop && footY < bBottom);
			blocked = blocked | (midY > bTop && midY < bBottom);

			if (blocked) {
				return blocked;
			}
		}

		return blocked;
	}

	/**
	 * Checks the centre and the inset edges at the feet. On a floor tile, y is set so the feet sit
	 * on the tile's top (tile top minus 11); on a block, y is set to the block top minus 10.
	 */
	private final boolean ogreOnGround(int[] ogre) {
		
		int[] frame = this.getOgreFrame(ogre);
		
		int footY = ogre[3] + 11;

		int centerX = ogre[2];
		int leftX = centerX - frame[0] + 3;
		int rightX = centerX + frame[0] - 3;

		boolean ground = false;

		int cell1 = this.tileAt(centerX >> 3, footY >> 3);
		ground = ground | (cell1 == 1 || cell1 == 2);

		int cell2 = this.tileAt(leftX >> 3, footY >> 3);
		ground = ground | (cell2 == 1 || cell2 == 2);

		int cell3 = this.tileAt(rightX >> 3, footY >> 3);
		ground = ground | (cell3 == 1 || cell3 == 2);

		if (ground) {
			
			ogre[3] = (footY >> 3 << 3) - 10 - 1;
			
			return true;

		}

		for (int idx = blocks.size() - 1; idx >= 0; idx--) {
			int[] block = (int[]) blocks.elementAt(idx);
			
			int bLeft = block[1];
			int bRight = bLeft + block[3];
			int bTop = block[2];
			int bBottom = bTop + block[4];

			if (footY <= bTop || footY >= bBottom) {
				continue;
			}

			ground = ground | (leftX > bLeft && leftX < bRight);
			ground = ground | (rightX > bLeft && rightX < bRight);
			ground = ground | (centerX > bLeft && centerX < bRight);

			if (ground) {
				ogre[3] = bTop - 10;
				return ground;
			}

		}

		return ground;
	}

	/**
	 * Respects the cooldown, and types with info[10] set to 0 strike only on frame info[7]. A
	 * negative shot type in info[13] means a melee box at the frame's attack offset. Otherwise it
	 * fires a shot with speeds info[11] and info[12] in pixels per tick. Either way the cooldown
	 * is set to info[6].
	 */
	private final void ogreAttack(int[] ogre) {

		if (ogre[9] > 0) {
			return;
		}

		int[] info = this.getOgreInfo(ogre);
		int[] frame = this.getOgreFrame(ogre);

		if (info[10] == 0 && ogre[4] != info[7]) {
			return;
		}

		if (info[13] < 0) {
			// melee attack: no projectile type
			int cx = ogre[2] - ogre[5] * frame[2];
			int cy = ogre[3] - frame[3];

			int hw = frame[4];
			int hh = frame[5];

			if (this.overlapsPlayer(cx - hw, cy - hh, cx + hw, cy + hh)) {
				this.takeDamage(ogreInfo[ogre[0]][2]);
			}

		} else {
			this.addShot(info[13], ogre[2] + ogre[5] * frame[2], ogre[3]
					- frame[3], ogre[5] * info[11] * 100, info[12] * 100,
					ogre[5], 0);
		}

		ogre[9] = info[6];
	}

	/**
	 * Draws four clipped parts per ogre. A part's flag inverts the mirroring, and the facing
	 * chooses which stored x offset places the image.
	 */
	private final void drawOgres() {
		for (int idx = ogres.size() - 1; idx >= 0; idx--) {
			int[] ogre = (int[]) ogres.elementAt(idx);

			int image = ogre[1];

			int[] frame = this.getOgreFrame(ogre);

			for (int part = 0; part < 4; ++part) {
				int dstX = ogre[2]
						- (ogre[5] == -1 ? frame[6 + 8 * part + 1]
								: frame[6 + 8 * part + 3]);
				int dstY = ogre[3] - frame[6 + 8 * part + 2];
				int srcW = frame[6 + 8 * part + 1] + frame[6 + 8 * part + 3];
				int srcH = frame[6 + 8 * part + 2] + frame[6 + 8 * part + 4];
				int imgX = ogre[2]
						- (ogre[5] == -1 ? frame[6 + 8 * part + 6]
								: frame[6 + 8 * part + 7]);
				int imgY = ogre[3] - frame[6 + 8 * part + 5];
				int sign = frame[6 + 8 * part + 0] == 0 ? 1 : -1;
				int flip = ogre[5] * sign == -1 ? 0
						: DirectGraphics.FLIP_HORIZONTAL;

				if (this.isOnScreen(dstX, dstY, dstX + srcW, dstY + srcH)) {
					this.setCameraClip(dstX, dstY, srcW, srcH);
					this.drawImageCam(faceImages[image], imgX, imgY, flip);
				}
			}
			

		}

	}

	/**
	 * Rewinds only on a real change of state, like setAnimGroup.
	 */
	private final void setOgreState(int[] ogre, int state) {
		if (ogre[6] != state) {
			ogre[6] = state;
			ogre[4] = 0;
		}
	}

	/**
	 * Skipped entirely while frozen. Each ogre counts down its cooldown, then acts according to
	 * info[4]. Behaviour 0 falls under gravity and runs from the hero once the hero is near.
	 * Behaviour 1 falls under gravity, walks toward the hero and attacks within reach. Behaviour 2
	 * moves straight toward the hero, ignoring tiles, and attacks within 35 pixels. Behaviour 3
	 * paces, strikes and fires. State 5 removes the ogre when its death animation ends.
	 */
	private final void updateOgres() {
		
		if (freezeTimer > 0) {
			return;
		}

		for (int idx = ogres.size() - 1; idx >= 0; idx--) {
			int[] ogre = (int[]) ogres.elementAt(idx);

			int[] info = this.getOgreInfo(ogre);
			int[] frame = this.getOgreFrame(ogre);

			int ox = ogre[2];
			int oy = ogre[3];
			int dir = ogre[5];
			
			int left = ogre[2] - frame[0];
			int top = ogre[3] - frame[1];
			
			int right = ogre[2] + frame[0];
			int bottom = ogre[3] + 11;
			
			int behavior = info[4];
			int dxPlayer = Math.abs(playerX - ox);
			int dyPlayer = Math.abs(playerY - oy);

			if (ogre[9] > 0) {
				ogre[9]--;
			}

			if (behavior == 0) {
				if (!this.ogreOnGround(ogre)) {
					ogre[3] += 4;
				}

				// Ogres of this kind keep falling while off screen but otherwise wait.
				if (!this.isOnScreen(left, top, right, bottom)) {
					continue;
				}
				
				switch (ogre[6]) {
				case 0:
					ogre[12] = 0;
					// Within 71 pixels across and 46 pixels vertically, the ogre enters state 4
					// and then runs away in state 1.
					if (dxPlayer < 71 && dyPlayer < 46) {
						this.setOgreState(ogre, 4);
						continue;
					}
					
					ogre[5] = playerX < ox ? 1 : -1;
					this.advanceOgreCycle(ogre);
					continue;
				case 1: {
					if (!this.isOnScreen(left, top, right, bottom)) {
						ogres.removeElementAt(idx);
						continue;
					}

					ogre[5] = playerX > ox ? -1 : 1;
					this.moveOgreGround(ogre);
					this.advanceOgreCycle(ogre);
					continue;
				}
				case 3:
					if (this.stepOgreAnim(ogre)) {
						this.setOgreState(ogre, 0);
					}
					
					continue;
				case 4:
					ogre[5] = playerX > ox ? 1 : -1;
					
					if (this.stepOgreAnim(ogre)) {
						this.setOgreState(ogre, 1);
						ogre[12] = 1;
					}
					
					continue;
				case 5:
					if (this.stepOgreAnim(ogre)) {
						ogres.removeElementAt(idx);
					}
					
					continue;
				}
				
				continue;
			}

			if (behavior == 1) {
				if (!this.ogreOnGround(ogre)) {
					ogre[3] += 4;
				}

				if (!this.isOnScreen(left, top, right, bottom)) {
					continue;
				}

				switch (ogre[6]) {
				case 0:
					this.setOgreState(ogre, 1);
					ogre[5] = playerX > ox ? 1 : -1;
					
					continue;
				case 1: {
					if (this.overlapsPlayer(ox - info[8], oy - info[9], ox
							+ info[8], oy + info[9])
							&& ogre[9] <= 0) {
						ogre[5] = playerX > ox ? 1 : -1;
						this.setOgreState(ogre, 2);
						continue;
					}

					// Walks only while the hero is at least info[5] pixels away horizontally.
					if (dxPlayer >= info[5]) {
						ogre[5] = playerX > ox ? 1 : -1;
						this.moveOgreGround(ogre);
					}

					this.advanceOgreCycle(ogre);
					continue;
				}
				case 2:
					this.ogreAttack(ogre);
					
					if (this.stepOgreAnim(ogre)) {
						this.setOgreState(ogre, 1);
						ogre[9] = info[6];
					}
					
					continue;
				case 3:
					this.ogreAttack(ogre);
					
					if (this.stepOgreAnim(ogre)) {
						this.setOgreState(ogre, 1);
					}
					
					break;
				case 5:
					if (this.stepOgreAnim(ogre)) {
						ogres.removeElementAt(idx);
					}

					continue;
				}
				
				continue;
			}

			if (behavior == 2) {
				switch (ogre[6]) {
				case 0:
					if (this.isOnScreen(left, top, right, bottom)) {
						ogre[5] = playerX > ox ? 1 : -1;
						this.setOgreState(ogre, 1);
					}
					
					continue;
				case 1: {
					if (dxPlayer < 35 && ogre[9] <= 0) {
						this.setOgreState(ogre, 2);
						continue;
					}

					if (dxPlayer >= info[5]) {
						ogre[5] = playerX > ox ? 1 : -1;
						ogre[2] += ogre[5] * info[5];
					}

					this.advanceOgreCycle(ogre);
					continue;
				}
				case 2:
					if (ogre[4] == info[7]) {
						this.ogreAttack(ogre);
					}
					
					if (this.stepOgreAnim(ogre)) {
						this.setOgreState(ogre, 0);
						ogre[9] = info[6];
					}
					
					continue;
				case 3:
					this.ogreAttack(ogre);
					
					if (this.stepOgreAnim(ogre)) {
						this.setOgreState(ogre, 1);
					}
					
					continue;
				case 5:
					if (this.stepOgreAnim(ogre)) {
						ogres.removeElementAt(idx);
					}
					
					continue;
				}
				
				continue;
			}

			if (behavior == 3) {
				switch (ogre[6]) {
				case 0:
					if (this.isOnScreen(left, top, right, bottom)) {
						ogre[5] = playerX > ox ? 1 : -1;
						this.setOgreState(ogre, 1);
						ogre[9] = 50;
						ogre[11] = 0;
					}
					
					continue;
				case 1:
				case 2:
				case 3: {
					// boss paces back and forth around its start point
					if (ogre[11] < -50) {
						ogre[5] = 1;
					} else if (ogre[11] > 50) {
						ogre[5] = -1;
					}

					ogre[2] += ogre[5] * info[5];
					ogre[11] += ogre[5] * info[5];

					// ogre[9] counts down each tick from 50. When it reaches 0, a 40-tick strike
					// window opens that hits both sides of the body, so strikes run for 40 of
					// every 50 ticks.
					if (ogre[9] <= 0) {
						ogre[10] = 40;
						ogre[9] = 50;
					}

					if (ogre[10] > 0) {
						int cx = ogre[2] - frame[2];
						int cy = ogre[3] - frame[3];

						int hw = frame[4];
						int hh = frame[5];

						if (this.overlapsPlayer(cx - hw, cy - hh, cx + hw, cy
								+ hh)) {
							this.takeDamage(ogreInfo[ogre[0]][2]);
						}

						cx = ogre[2] + frame[2];
						if (this.overlapsPlayer(cx - hw, cy - hh, cx + hw, cy
								+ hh)) {
							this.takeDamage(ogreInfo[ogre[0]][2]);
						}

						ogre[6] = 2;
						ogre[10]--;
					} else {
						ogre[6] = 1;
					}

					// Fires two shots every 15 ticks, from 62 pixels to either side and 49 above
					// the anchor. Each moves 7 pixels per tick down and toward the middle.
					if (ogre[13] <= 0) {
						int shotY = oy - 49;
						
						this.addShot(info[13], ox + 62, shotY, -700, 700, dir,
								0);
						this.addShot(info[13], ox - 62, shotY, 700, 700, dir,
								0);
						
						ogre[13] = 14;
					} else {
						ogre[13]--;
					}
					
					this.advanceOgreCycle(ogre);
					continue;
				}
				
				case 5:
					if (this.stepOgreAnim(ogre)) {
						ogres.removeElementAt(idx);
					}
					
					continue;
				}
				
				continue;
			}
		}

	}

	/**
	 * On death the ogre adds info[3] points and spawns its death mover and debris: one piece flung
	 * along the hero's facing, or four scattered pieces for info[10] types. It is then marked
	 * dead, gives 10000 more points for behaviour 3, and plays state 5. A surviving ogre other
	 * than behaviour 3 shows state 3.
	 */
	private final void hitOgre(int[] ogre, int damage) {
		ogre[8] -= damage;

		int[] info = this.getOgreInfo(ogre);
		
		if (ogre[8] <= 0) {
			int ox = ogre[2];
			int oy = ogre[3];
			
			this.addScore(info[3]);
			
			if (info[14] >= 0) {
				this.addMover(info[14], ox, oy, 0, 0, 0, 0, -1, 0);
			}

			if (info[15] >= 0) {
				if (info[10] == 0) {
					this.addMover(info[15], ox, oy, facing * 400, -300, 0, 100,
							-1, 2);
				} else {
					this.addMover(info[15], ox, oy, 400, -700, 0, 100, -1, 2);
					this.addMover(info[15], ox, oy, -200, -800, 0, 100, -1, 2);
					this.addMover(info[15], ox, oy, -500, -600, 0, 100, -1, 2);
					this.addMover(info[15], ox, oy, 700, -400, 0, 100, -1, 2);
				}

			}

			ogre[7] = 1;
			
			if (info[4] == 3) {
				this.addScore(10000);
			}

			this.setOgreState(ogre, 5);
		} else if (info[4] != 3) {
			this.setOgreState(ogre, 3);
		}
	}

	/**
	 * Sets the defaults, detects the platform, reads the screen size, loads the UI images and
	 * sounds, and sizes faceImages from the face.bin header. The faces themselves are read later,
	 * in STATE_LOAD_FACES after the splash.
	 */
	public GameView() {
		screenState = STATE_SPLASH;
		bgImageIndex = -1;
		stageTimer = 0;
		tickCounter = 0;
		freezeTimer = 0;
		currentMission = 0;
		loadProgress = 0;
		menuIndex = 0;
		menuCount = 6;
		pauseIndex = 0;
		pauseVisible = false;
		// Index 0 resumes the game and index 1 returns to the main menu, as updatePauseMenu
		// handles them.
		pauseItems = new String[] { "返回游戏", "回主菜单" };
		levelCount = 1;
		levelCursor = 1;
		// A single Sound object that playSound reinitialises for each clip.
		sound = new Sound(1, 100L);
		creditsPage = 0;
		highScores = new int[8];
		highlightRank = -1;
		popups = new Vector();
		splashTick = 0;
		splashPhase = 0;

		if (System.getProperty("microedition.platform").toLowerCase().equals(
				"nokia3650")) {
			platformType = PLATFORM_N3650;
		} else {
			platformType = PLATFORM_OTHER;
		}

		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		cameraX = 0;
		cameraY = 0;

		this.loadUiImages();
		this.loadSounds();
		faceImages = new Image[this.readFaceCount()];

	}

	/**
	 * serviceRepaints waits until paint has run, so the screen shows the state just updated. The
	 * blocking loops in checkLevelEnd and fadeScreen rely on this to show each step.
	 */
	public final void repaintFrame() {
		this.repaint();
		this.serviceRepaints();
	}

	public final void stopLoop() {
		running = false;
	}

	public final void requestQuit() {
		stopRequested = true;
	}

	/**
	 * Busy-waits until frameIntervalMs has passed since the last tick, then advances tickCount and
	 * calls updateState. It counts ticks per wall-clock second into framesPerSecond. It returns
	 * true when a quit was requested and false after stopLoop.
	 */
	public final boolean runGameLoop() {
		int frameCountInSecond = 0;
		long lastSecond = 0L;
		long lastFrameTime = 0L;

		running = true;

		while (running && !stopRequested) {
			if (stopRequested) {
				return true;
			}

			long currentTimeMillis = System.currentTimeMillis();

			if (currentTimeMillis < frameIntervalMs + lastFrameTime) {
				continue;
			}

			lastFrameTime = currentTimeMillis;

			if (tickCount < 9999) {
				tickCount++;
			} else {
				tickCount = 0;
			}

			this.updateState();

			// The first tick of a new second stores the previous count and starts the new one at
			// 1.
			if (lastSecond < currentTimeMillis / 1000L) {
				lastSecond = currentTimeMillis / 1000L;
				framesPerSecond = frameCountInSecond;
				frameCountInSecond = 1;
				continue;
			}
			frameCountInSecond++;
		}

		return stopRequested;
	}

	/**
	 * Most update methods finish by calling repaintFrame, so drawing happens within this call.
	 */
	public final void updateState() {
		switch (screenState) {
		case STATE_SPLASH:
			this.updateSplash();
			break;
		case STATE_MENU:
			this.updateMenu();
			break;
		case STATE_GAME:
			this.updateGame();
			break;
		case STATE_CONTROLS:
			this.updateControls();
			break;
		case STATE_CREDITS:
			this.updateCredits();
			break;
		case STATE_GAME_OVER:
			this.updateGameOverInput();
			break;
		case STATE_RANKING:
			this.updateRanking();
			break;
		case STATE_LEVEL_SELECT:
			this.updateLevelSelect();
			break;
		case STATE_LOAD_FACES:
			this.loadFaceAssets();
			break;
		}

	}

	/**
	 * Stores the Graphics and its DirectGraphics wrapper for the draw helpers, resets the clip and
	 * font, then draws the current screen.
	 */
	protected void paint(Graphics graphics) {
		screenGraphics = graphics;
		directGraphics = DirectUtils.getDirectGraphics(graphics);

		graphics.setClip(0, 0, screenWidth, screenHeight);
		
		graphics.setFont(smallFont);
		
		switch (screenState) {
		case STATE_SPLASH:
			this.drawSplash();
			break;
		case STATE_MENU:
			this.drawMenu();
			break;
		case STATE_GAME:
			this.drawGame();
			break;
		case STATE_CONTROLS:
			this.drawControls();
			break;
		case STATE_CREDITS:
			this.drawCredits();
			break;
		case STATE_GAME_OVER:
			this.drawGameOver();
			break;
		case STATE_RANKING:
			this.drawRanking();
			break;
		case STATE_LEVEL_SELECT:
			this.drawLevelSelect();
			break;
		case STATE_LOAD_FACES:
			this.drawLoadingScreen();
			break;
		}

	}

	/**
	 * While time remains, it takes one unit off every 19 ticks, because the counter test passes
	 * only after the counter reaches 18. At zero the hero respawns, which resets the timer, or the
	 * game ends.
	 */
	private final void updateStageTimer() {
		if (stageTimer <= 0) {
			if (lives > 0) {
				this.respawnPlayer();
			} else {
				gameOver = true;
			}
		} else {
			if (tickCounter++ > 17) {
				stageTimer--;
				tickCounter = 0;

			}
			
		}

	}

	private final void resetStageTimer() {
		stageTimer = 99;
		tickCounter = 0;
	}

	/**
	 * Below 11 units the timer shows only while bit 1 of tickCount is set, blinking two ticks on
	 * and two off.
	 */
	private final void drawStageTimer() {
		if ((stageTimer <= 10 && (tickCount & 2) != 0) || stageTimer > 10) {
			this.drawTwoDigitNumber(stageTimer, 75, 6, 0);
		}
	}

	/**
	 * uiImages[17] is wider than 100 pixels, and its first 100 columns show during the start
	 * delay. During the freeze, columns 0-43 and 91-99 stay in place, and the 47-pixel middle gap
	 * shows image columns 101-147 instead.
	 */
	private final void drawBanner() {
		
		int x = screenWidth - 100 >> 1;

		if (startDelay > 0) {
			
			screenGraphics.setClip(x, 30, 100, 24);
			screenGraphics.drawImage(uiImages[17], x, 30, 0);

		} else {
			if (freezeTimer > 0) {
				
				screenGraphics.setClip(x, 30, 44, 24);
				screenGraphics.drawImage(uiImages[17], x, 30, 0);

				screenGraphics.setClip(x + 91, 30, 9, 24);
				screenGraphics.drawImage(uiImages[17], x, 30, 0);

				screenGraphics.setClip(x + 44, 30, 47, 24);
				screenGraphics.drawImage(uiImages[17], x + 44 - 101, 30, 0);

			}
			
		}
	}

	/**
	 * Drops the map and empties every entity list. Score, lives and the hero's fields are kept.
	 */
	private final void clearLevelData() {
		tileData = null;
		decorSprites = null;

		popups.removeAllElements();
		blocks.removeAllElements();
		movers.removeAllElements();
		pickups.removeAllElements();
		ogres.removeAllElements();
		shots.removeAllElements();
		hostages.removeAllElements();
	}

	/**
	 * Saves the score into the high-score table before showing the game-over screen.
	 */
	private final void finishLevel() {
		this.clearLevelData();
		this.saveHighScore(score);
		screenState = STATE_GAME_OVER;
	}

	/**
	 * The order matters. checkLevelEnd may run its own blocking sequence, startDelay-- counts down
	 * only when the level has not ended, and an open pause menu takes the whole tick. Blocks
	 * settle before the ogres and the hero, so their ground tests use this tick's block positions,
	 * and the camera follows last.
	 */
	private final void updateGame() {
		
		if (gameOver) {
			this.playSound(4);
			this.finishLevel();
			pressedKeys = 0;
			return;
		}

		// A startDelay of 10 holds the level still for 10 ticks; after that the value keeps
		// counting below 0.
		if (!this.checkLevelEnd() && startDelay-- <= 0 && !this.updatePauseMenu()) {
			this.checkStageEnd();
			
			this.updateStageTimer();
			this.scrollBackground();
			this.settleBlocks();
			this.updateOgres();
			this.updatePlayer();
			this.updateHostages();
			this.settlePickups();
			this.updateShots();
			this.updatePopups();
			this.updateMovers();
			this.updateCamera();
		}

		this.repaintFrame();
	}

	/**
	 * Drawing order: backdrop, back decor, world objects, hero, effects, front decor, then the HUD
	 * and overlays on top.
	 */
	private final void drawGame() {
		this.drawBackground();
		this.drawDecorBack();
		this.drawBlocks();
		this.drawOgres();
		this.drawPlayer();
		this.drawHostages();
		this.drawPickups();
		this.drawMovers();
		this.drawShots();
		this.drawPopups();
		this.drawDecorFront();
		this.drawBanner();
		this.drawHud();
		this.drawStageTimer();
		this.drawFade();
		this.drawPauseMenu();
	}

	/**
	 * Clears the per-life hero state and starts a 10-tick start delay. Score, lives and bombs are
	 * left to the caller.
	 */
	private final void resetPlayer() {
		
		startDelay = 10;
		freezeTimer = 0;

		this.resetStageTimer();

		health = 7;
		gameOver = false;
		playerState = 0;
		animGroup = 0;
		animFrame = 0;
		powerMode = 0;
		ammo = 0;
		fireCooldown = 0;
		throwCooldown = 0;
		playerX = 0;
		playerY = 0;
		velocityY = 0;
		facing = 1;
		invulnerableTimer = 0;
		hitHalfWidth = 0;
		hitHeight = 0;
		
	}

	/**
	 * Does the same clearing as clearLevelData.
	 */
	private final void clearEntities() {
		tileData = null;
		decorSprites = null;

		popups.removeAllElements();
		blocks.removeAllElements();
		movers.removeAllElements();
		pickups.removeAllElements();
		ogres.removeAllElements();
		shots.removeAllElements();
		hostages.removeAllElements();
		
	}

	/**
	 * Accepts only missions 1-3. Each starts at a fixed level of plat.bin (1, 5 or 11) with the
	 * hero at (10, 100).
	 */
	private final boolean startMission(int mission) {
		
		if (mission != 1 && mission != 2 && mission != 3) {
			return false;
		}

		currentMission = mission;
		screenState = STATE_GAME;
    
		this.resetPlayer();
		
		switch (mission) {
		case 1:
			this.loadLevel(1);
			this.resetPlayerAt(10, 100);
			break;
		case 2:
			this.loadLevel(5);
			this.resetPlayerAt(10, 100);
			break;
		case 3:
			this.loadLevel(11);
			this.resetPlayerAt(10, 100);
			break;
		default:
			return false;
		}

		return true;
	}

	/**
	 * Detects that a mission's final level has been cleared and unlocks the next mission. It then
	 * runs a blocking finish: ogres and shots are removed, and the world keeps updating until the
	 * hero lands. A 30-frame victory animation plays and the screen fades out. The next mission
	 * then starts with a fade in, or after mission 3 the ranking screen opens. It returns true
	 * when it has handled the tick.
	 */
	private final boolean checkLevelEnd() {

		switch (currentMission) {
		case 1:
			if (levelId != 15 || blocks.size() != 0) {
				return false;
			}

			this.saveMissionProgress(2);
			break;
		case 2:
			if (levelId != 10 || blocks.size() != 0
					|| ogres.size() != 0) {
				return false;
			}

			this.saveMissionProgress(3);
			break;
		case 3:
			if (levelId != 16 || ogres.size() != 0) {
				return false;
			}

			this.saveHighScore(score);
			break;
		default:
			return false;
		}

		// A freezeTimer above 0 stops hero input and ogre updates during the sequence, and the
		// loop below counts it from 1 to 30.
		freezeTimer = 1;
		ogres.removeAllElements();
		shots.removeAllElements();
		
		// let the hero land, then play the victory animation
		while (!this.checkLanding()) {
			this.settleBlocks();
			this.updateOgres();
			this.updatePlayer();
			this.updateHostages();
			this.settlePickups();
			this.updateShots();
			this.updatePopups();
			this.updateMovers();
			this.repaintFrame();
		}

		// Group 43 is set directly, and advanceFrame in the next loop plays it.
		this.playSound(3);
		this.setAnimGroup(43);

		while (freezeTimer < 30) {
			freezeTimer++;
			this.advanceFrame();
			this.settleBlocks();
			this.updateHostages();
			this.settlePickups();
			this.updatePopups();
			this.updateMovers();
			this.repaintFrame();
		}

		this.fadeScreen(0, 1);

		freezeTimer = 0;
		
		switch (currentMission) {
		case 1: {
			this.startMission(2);
			this.fadeScreen(0, -1);
			return true;
		}
		case 2: {
			this.startMission(3);
			this.fadeScreen(0, -1);
			return true;
		}
		case 3:
			highScores = this.loadHighScores();
			highlightRank = -1;
			
			// highlightRank is taken from the position of the first stored score lower than this
			// one.
			for (int idx = 0; idx < highScores.length - 1; idx++) {
				if (highScores[idx] < score) {
					highlightRank = idx - 1;
					break;
				}
			}

			screenState = STATE_RANKING;

			this.clearEntities();
			break;
		}

		return true;
	}

	/**
	 * Leaving by the right edge, with the hero's left side past the last tile column, loads
	 * nextLevelTrigger and puts the hero at x 9, keeping y.
	 */
	private final boolean checkStageEnd() {
		if (playerX - hitHalfWidth > mapWidth * 8 - 8 && nextLevelTrigger > 0) {
			this.loadLevel(nextLevelTrigger);
			playerX = 9;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Replaces every entity list and reads one level record from plat.bin in this order: flag
	 * list, map size, next level, background, tiles, decor, movers, blocks, hostages and ogres. A
	 * read error is printed and leaves whatever was read so far.
	 */
	private final void loadLevel(int level) {
		levelId = level;
		this.resetStageTimer();
	    
		InputStream stream = openResource("/plat.bin");

		try {
			this.resetStageTimer();
		    
			tileData = null;
			decorSprites = null;

			popups = new Vector();
			pickups = new Vector();
			movers = new Vector();
			blocks = new Vector();
			ogres = new Vector();
			shots = new Vector();
			hostages = new Vector();
			
			// skip the offset table and all preceding levels
			this.skipBytes(stream, level * 2);
			// The little-endian word at byte 2 * level says how far past its own end the level's
			// record begins.
			this.skipBytes(stream, stream.read() + (stream.read() << 8));
			
			this.readFlags(stream);
			
			mapWidth = stream.read();
			mapHeight = stream.read();
			
			// This byte, and the two bytes after the next-level byte, are skipped.
			stream.read();
			
			nextLevelTrigger = stream.read();
			
			stream.read();
			stream.read();
			
			this.readBackground(stream);
			this.readTileData(stream);
			this.readDecor(stream);
			this.readMovers(stream);
			this.readBlocks(stream);
			this.readHostages(stream);
			this.readOgres(stream);
			
			cameraX = 0;
			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			System.gc();
		}

	}

	/**
	 * Draws decimal digits from the 5x6 digit strip in uiImages[13]. Each clip is one digit cell,
	 * and the strip is shifted left by digit * 5. Align 0 starts at x, 1 ends at x and 2 centres
	 * on x; for example, 123 right-aligned at 60 starts at 45.
	 */
	private final void drawSmallNumber(int value, int x, int y, int align) {
		
		String text = String.valueOf(value);
		int length = text.length();
		int startX = 0;
		
		switch (align) {
		case 0:
			startX = x;
			break;
		case 1:
			startX = x - length * 5;
			break;
		case 2:
			startX = (x << 1) - length * 5 >> 1;
			break;
		}

		for (int idx = 0; idx < length; idx++) {
			int cx = startX + idx * 5;

			screenGraphics.setClip(cx, y, 5, 6);
			screenGraphics.drawImage(uiImages[13], cx
					- (text.charAt(idx) - 48) * 5, y, 0);
		}

	}

	/**
	 * Uses the same scheme with 8x8 digits from uiImages[14].
	 */
	private final void drawNumber(int value, int x, int y, int align) {
		
		String text = String.valueOf(value);
		int length = text.length();
		int startX = 0;
		
		switch (align) {
		case 0:
			startX = x;
			break;
		case 1:
			startX = x - length * 8;
			break;
		case 2:
			startX = (x << 1) - length * 8 >> 1;
			break;
		}

		for (int idx = 0; idx < length; idx++) {
			int cx = startX + idx * 8;

			screenGraphics.setClip(cx, y, 8, 8);
			screenGraphics.drawImage(uiImages[14], cx
					- (text.charAt(idx) - 48) * 8, y, 0);
		}

	}

	/**
	 * Uses 13x17 digits from uiImages[15] and pads to at least two digits, so 7 shows as 07.
	 */
	private final void drawTwoDigitNumber(int value, int x, int y, int align) {
		
		String text = String.valueOf(value);
		
		if (text.length() == 1) {
			text = "0" + text;
		}

		int length = text.length();
		int startX = 0;
		
		switch (align) {
		case 0:
			startX = x;
			break;
		case 1:
			startX = x - length * 13;
			break;
		case 2:
			startX = (x << 1) - length * 13 >> 1;
			break;
		}

		for (int idx = 0; idx < length; idx++) {
			int cx = startX + idx * 13;

			screenGraphics.setClip(cx, y, 13, 17);
			screenGraphics.drawImage(uiImages[15], cx
					- (text.charAt(idx) - 48) * 13, y, 0);
		}

	}

	/**
	 * Blocks while it repaints 16 times. A positive step moves the overlay's alpha from 0 to 15,
	 * fading to the base colour; a negative step moves it from 15 to 0. baseValue is the 12-bit
	 * RGB part of an ARGB4444 pixel.
	 */
	private void fadeScreen(int baseValue, int step) {
		fadeLine = new short[screenWidth];
		fadeActive = true;
		
		// step through the 16 alpha levels of the ARGB4444 overlay
		for (short level = (short) (step > 0 ? 0 : 15); level <= 15
				&& level >= 0; level += step) {
			short pixel = (short) (level << 12 | baseValue);
			
			for (int idx = 0; idx < screenWidth; idx++) {
				fadeLine[idx] = pixel;
			}
			
			this.repaintFrame();
		}

		fadeActive = false;
		fadeLine = null;
		System.gc();
	}

	/**
	 * Draws the prepared row on every screen line, blending over everything drawn before it.
	 */
	private void drawFade() {
		if (fadeActive) {
			screenGraphics.setClip(0, 0, screenWidth, screenHeight);
			
			for (int y = 0; y < screenHeight; y++) {
				directGraphics.drawPixels(fadeLine, true, 0, screenWidth, 0, y,
						screenWidth, 1, 0,
						DirectGraphics.TYPE_USHORT_4444_ARGB);
			}
		}
	}

	/**
	 * The health bar is 48 pixels long at 7 health and scales down, so 4 health draws 48 * 4 / 7 =
	 * 27 pixels.
	 */
	private final void drawHud() {
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);

		screenGraphics.drawImage(uiImages[18], 9, 14, 0);
		screenGraphics.drawImage(uiImages[19], 9, 23, 0);
		
		screenGraphics.setColor(22932);
		screenGraphics.fillRect(11, 16, health * 48 / 7, 4);
		screenGraphics.setColor(165, 170, 189);
		screenGraphics.drawLine(107, 8, 107, 24);
		screenGraphics.setColor(165, 170, 189);
		screenGraphics.drawLine(108, 7, 167, 7);
		screenGraphics.setColor(79, 83, 87);
		screenGraphics.drawLine(168, 7, 168, 24);
		screenGraphics.setColor(79, 83, 87);
		screenGraphics.drawLine(107, 25, 167, 25);
		screenGraphics.drawImage(uiImages[20], 111, 9, 0);
		
		// Gun 0 has no ammo count, so uiImages[21] is drawn where the number would go.
		if (powerMode == 0) {
			screenGraphics.drawImage(uiImages[21], 125, 18, 17);
		} else {
			this.drawSmallNumber(ammo, 125, 18, 2);
		}

		this.drawSmallNumber(bombs, 153, 18, 2);
		this.drawSmallNumber(lives, 26, 28, 0);
		this.drawNumber(score, 60, 5, 1);

	}

	/**
	 * Draws a framed bar of up to 10 segments, 4 pixels apart, and the hero animation that
	 * loadFaceAssets advances once per image.
	 */
	private final void drawLoadingScreen() {
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		
		this.drawGradient(19581);
		screenGraphics.setColor(8352296);
		screenGraphics.drawLine(5, 180, 46, 180);
		screenGraphics.drawLine(5, 181, 5, 192);
		screenGraphics.setColor(4404741);
		screenGraphics.drawLine(47, 180, 47, 191);
		screenGraphics.drawLine(6, 192, 47, 192);

		for (int idx = 0; idx < loadProgress; idx++) {
			screenGraphics.drawImage(uiImages[11], 7 + idx * 4, 182, 0);
		}

		this.drawPlayer();
	}

	/**
	 * Runs as the STATE_LOAD_FACES update. It loads the hero first so the loading screen can draw
	 * it, then reads face.bin in the same format as game.bin, repainting after each image. After
	 * that it loads the ogre, shot and mover tables, which index faceImages. If anything throws,
	 * the state is unchanged and the next tick starts the whole load again.
	 */
	private final void loadFaceAssets() {
		InputStream stream = this.openResource("/face.bin");
		
		this.loadHeroSprites();

		playerX = 24;
		playerY = 163;
		
		this.setAnimGroup(1);
		
		try {
			faceImages = new Image[stream.read() + (stream.read() << 8)];
			
			this.skipBytes(stream, faceImages.length * 2);

			DataInputStream input = new DataInputStream(stream);

			for (int idx = 0; idx < faceImages.length; idx++) {
				int size = stream.read() + (stream.read() << 8);
				byte[] gif = new byte[size + 6];
				
				System.arraycopy("GIF89a".getBytes(), 0, gif, 0, 6);
				
				input.readFully(gif, 6, size);
				
				faceImages[idx] = Image.createImage(gif, 0, gif.length);
				// Scales progress to 0-10; for example, image 5 of 20 gives 2.
				loadProgress = (idx + 1) * 10 / faceImages.length;

				this.advanceFrame();
				this.repaintFrame();
			}

			this.loadOgreData();
			this.loadShotInfo();
			this.loadMoverInfo();
			
			screenState = STATE_MENU;
			pressedKeys = 0;
			heldKeys = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Menu rows in order: new game, level select, controls, credits, ranking, quit.
	 */
	private final void onMenuSelect(int index) {

		switch (index) {
		case 0:
			this.resetPlayer();
			score = 0;
			health = 7;
			lives = 3;
			bombs = 10;
			extraLifeCounter = 0;

			this.startMission(1);
			break;

		case 1:
			levelCount = this.loadMissionProgress();
			screenState = STATE_LEVEL_SELECT;
			break;
		case 2:
			screenState = STATE_CONTROLS;
			break;
		case 3:
			creditsPage = 0;
			screenState = STATE_CREDITS;
			break;
		case 4:
			System.arraycopy(this.loadHighScores(), 0, highScores, 0, 8);
			screenState = STATE_RANKING;
			break;
		case 5:
			stopRequested = true;
			break;
		}

	}

	/**
	 * Down and up move the cursor and stop at the ends; fire or soft key 1 picks the row.
	 */
	private final void updateMenu() {
		int input = pressedKeys;
		pressedKeys = 0;

		if ((input & 16777216) != 0) {
			if (menuIndex < menuCount - 1) {
				menuIndex++;
			}

		} else if ((input & 8388608) != 0) {
			if (menuIndex > 0) {
				menuIndex--;
			}

		} else if ((input & 33554432) != 0 || (input & 262144) != 0) {
			this.onMenuSelect(menuIndex);
		}

		this.repaintFrame();
	}

	/**
	 * Fills 208 rows, darkening from the colour toward black, using fixed point scaled by 10000. A
	 * red component of 208 drops by 1 per row, starting at 207.
	 */
	private final void drawGradient(int color) {
		int r1 = ((color >> 16) & 0xff) * 10000;
		int g1 = ((color >> 8) & 0xff) * 10000;
		int b1 = ((color >> 0) & 0xff) * 10000;
		int stepR = r1 / 208;
		int stepG = g1 / 208;
		int stepB = b1 / 208;
		
		for (int row = 0; row < 208; row++) {
			r1 -= stepR;
			g1 -= stepG;
			b1 -= stepB;
			
			screenGraphics.setColor(((r1 / 10000 & 0xff) << 16)
					+ ((g1 / 10000 & 0xff) << 8)
					+ ((b1 / 10000 & 0xff) << 0));
			
			screenGraphics.drawLine(0, row, screenWidth, row);
		}
	}

	/**
	 * The cursor image moves 15 pixels per row.
	 */
	private final void drawMenu() {
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		screenGraphics.drawImage(uiImages[6], 0, 0, 0);
		screenGraphics.drawImage(uiImages[7], screenWidth >> 1, 8, 17);
		screenGraphics.drawImage(uiImages[8], screenWidth >> 1, 198, 17);
		screenGraphics.drawImage(uiImages[9], screenWidth >> 1, 80, 17);
		screenGraphics.drawImage(uiImages[10], 45, 82 + menuIndex * 15, 0);
	}

	/**
	 * Draws a panel from (30,60) to (146,100) with a 13-pixel highlight bar under the selected
	 * item. The text is centred on the screen.
	 */
	private final void drawPauseMenu() {
		if (!pauseVisible) {
			return;
		}

		screenGraphics.setClip(0, 0, screenWidth, screenHeight);

		int left = 30;
		int top = 60;
		int right = 146;
		
		this.drawPanel(left, top, right, 100);

		screenGraphics.setColor(16154399);
		if (pauseIndex >= 0 && pauseIndex < pauseItems.length) {
			screenGraphics.fillRect(left + 4, top + 4 + 13 * pauseIndex, right
					- 8 - left, 13);
		}

		screenGraphics.setColor(16777215);
		
		for (int idx = 0; idx < pauseItems.length; idx++) {
			screenGraphics.drawString(pauseItems[idx], screenWidth >> 1, top + 4
					+ 13 * idx, 17);
		}

	}

	/**
	 * Returns true when it has used the tick, which stops the game update. Soft key 1 opens the
	 * menu. While it is open, up and down move the selection, soft key 2 closes it, and soft key 1
	 * or fire runs the selected item.
	 */
	private final boolean updatePauseMenu() {
		
		if (!pauseVisible) {
			if ((pressedKeys & 262144) != 0) {
				pauseVisible = true;
				pressedKeys = 0;
				pauseIndex = 0;
				return true;

			}

			return false;
		}

		int input = pressedKeys;
		pressedKeys = 0;
		
		if ((input & 8388608) != 0) {
			if (pauseIndex > 0) {
				pauseIndex--;
			}
		} else if ((input & 16777216) != 0) {
			if (pauseIndex < pauseItems.length - 1) {
				pauseIndex++;
			}
		} else if ((input & 524288) != 0) {
			pauseVisible = false;
		} else if ((input & 262144) != 0 || (input & 33554432) != 0) {
			pauseVisible = false;
			
			switch (pauseIndex) {
			case 0:
				pauseVisible = false;
				break;
			case 1:
				screenState = STATE_MENU;
				this.clearLevelData();
				break;
			}
		}

		return true;
	}

	/**
	 * Adds the score to the stored eight, sorts all nine in descending order and writes the top
	 * eight as 32 bytes to record 1 of highmark, adding the record the first time. Example: 500,
	 * 300 and zeros plus 400 becomes 500, 400, 300 and zeros.
	 */
	private final void saveHighScore(int newScore) {
		int[] scores = this.loadHighScores();
		int[] sorted = new int[9];
		
		System.arraycopy(scores, 0, sorted, 0, 8);
		
		sorted[8] = newScore;

		for (int i = 0; i < 8; i++) {
			for (int j = i + 1; j < 9; j++) {
				if (sorted[i] < sorted[j]) {
					int tmp = sorted[i];
					sorted[i] = sorted[j];
					sorted[j] = tmp;
				}
			}
		}

		try {
			RecordStore store = RecordStore.openRecordStore("highmark", true);
			
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			
			for (int idx = 0; idx < 8; idx++) {
				output.writeInt(sorted[idx]);
			}

			byte[] record = bytes.toByteArray();
			
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}

			store.closeRecordStore();
			output.close();
			bytes.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Returns eight zeros when the store is empty or reading fails.
	 */
	private final int[] loadHighScores() {
		
		int[] scores = new int[8];
		
		try {
			RecordStore store = RecordStore.openRecordStore("highmark", true);
			
			if (store.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				
				DataInputStream input = new DataInputStream(
						new ByteArrayInputStream(record));
				
				for (int idx = 0; idx < 8; idx++) {
					scores[idx] = input.readInt();
				}
			}

			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return scores;
	}

	/**
	 * Only ever raises the stored value; a lower mission is never written.
	 */
	private final void saveMissionProgress(int progress) {
		if (this.loadMissionProgress() > progress) {
			return;
		}

		try {
			RecordStore store = RecordStore.openRecordStore("mission_mark",
					true);
			
			byte[] record = new byte[1];
			record[0] = (byte) progress;

			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}

			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Returns at least 1, so a missing, malformed or low record reads as mission 1.
	 */
	private final int loadMissionProgress() {
		
		byte saved = 1;

		try {
			RecordStore store = RecordStore.openRecordStore("mission_mark",
					true);
			
			if (store.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);

				if (record.length == 1) {
					saved = record[0];
				}
			}

			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return saved <= 1 ? 1 : saved;
	}

	/**
	 * A clip height of levelCount * 21 reveals only the unlocked rows of the list image, and the
	 * cursor box marks row levelCursor.
	 */
	private final void drawLevelSelect() {
		screenGraphics.setColor(0);
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
		screenGraphics.setColor(16777215);
		screenGraphics.drawString("[关卡选择]", 58, 28, 0);
		screenGraphics.setClip(59, 78, 60, levelCount * 21);
		screenGraphics.drawImage(uiImages[12], 61, 79, 0);
		screenGraphics.setColor(12434877);
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		screenGraphics.drawRect(59, 78 + (levelCursor - 1) * 21, 59, 21);
	}

	/**
	 * Starting a mission from here resets score, lives, bombs and the bonus counter after calling
	 * startMission, which leaves them untouched.
	 */
	private final void updateLevelSelect() {
		int input = pressedKeys;
		pressedKeys = 0;

		if ((input & 8388608) != 0) {
			if (levelCursor > 1) {
				levelCursor--;
			}
		} else if ((input & 16777216) != 0) {
			if (levelCursor < levelCount) {
				levelCursor++;
			}
		} else if ((input & 33554432) != 0 || (input & 262144) != 0) {
			this.startMission(levelCursor);
			
			extraLifeCounter = 0;
			health = 7;
			bombs = 10;
			lives = 3;
			score = 0;

		} else if ((input & 524288) != 0) {
			screenState = STATE_MENU;
		}

		this.repaintFrame();
	}

	/**
	 * On levels 10, 15 and 16 the camera moves both ways with look-ahead. It aims to place the
	 * hero a third of the screen in from the side the hero faces. Within 100 pixels of that target
	 * it eases by a third of the gap per tick; further away it jumps to within 100. For example, a
	 * gap of 30 moves 10 and a gap of 160 moves 60. Other levels only scroll right, keeping the
	 * hero at most a third of the way in, and collideHorizontal stops the hero at the left edge.
	 * Both modes clamp to the map.
	 */
	private final void updateCamera() {
		if (levelId == 15 || levelId == 10 || levelId == 16) {
			// look ahead in the facing direction
			int dx = (facing == -1 ? playerX - screenWidth * 2 / 3
					: playerX + screenWidth * 2 / 3 - screenWidth)
					- cameraX;

			if (dx <= 100 && dx >= -100) {
				cameraX += dx / 3;
			} else {
				cameraX += dx > 0 ? dx - 100 : dx + 100;

			}

			int dy = playerY - screenHeight / 2 - cameraY;
			
			if (dy <= 100 && dy >= -100) {
				cameraY += dy / 3;
			} else {
				cameraY += dy > 0 ? dy - 100 : dy + 100;
			}

			if (cameraX < 0) {
				cameraX = 0;
			} else if (cameraX + screenWidth > mapWidth * 8) {
				cameraX = mapWidth * 8 - screenWidth;
			}

			if (cameraY < 0) {
				cameraY = 0;
			} else if (cameraY + screenHeight > mapHeight * 8) {
				cameraY = mapHeight * 8 - screenHeight;
			}
			
		} else {
			// the camera only scrolls forward on normal stages
			if (playerX - screenWidth / 3 > cameraX) {
				cameraX = playerX - screenWidth / 3;

			}

			if (cameraX < 0) {
				cameraX = 0;
			} else if (cameraX + screenWidth > mapWidth * 8) {
				cameraX = mapWidth * 8 - screenWidth;
			}

			int dy = playerY - screenHeight / 2 - cameraY;
			
			if (dy <= 100 && dy >= -100) {
				cameraY += dy / 3;
			} else {
				cameraY += dy > 0 ? dy - 100 : dy + 100;
			}

			if (cameraY < 0) {
				cameraY = 0;
			} else if (cameraY + screenHeight > mapHeight * 8) {
				cameraY = mapHeight * 8 - screenHeight;

			}

		}
	}

	/**
	 * Uses the same targets as updateCamera, with no easing and no forward-only rule, clamped to
	 * the map.
	 */
	private final void snapCamera() {
		cameraX = facing == -1 ? playerX - screenWidth * 2 / 3 : playerX
				+ screenWidth * 2 / 3 - screenWidth;
		
		cameraY = playerY - screenHeight / 2;

		if (cameraX + screenWidth > mapWidth * 8) {
			cameraX = mapWidth * 8 - screenWidth;
		} else if (cameraX < 0) {
			cameraX = 0;

		}

		if (cameraY + screenHeight > mapHeight * 8) {
			cameraY = mapHeight * 8 - screenHeight;
		} else if (cameraY < 0) {
			cameraY = 0;

		}
	}

	private final int toScreenX(int worldX) {
		return worldX - cameraX;
	}

	private final int toScreenY(int worldY) {
		return worldY - cameraY;
	}

	/**
	 * World-space overlap test that excludes the edges.
	 */
	private final boolean isOnScreen(int left, int top, int right, int bottom) {
		return right > cameraX && left < cameraX + screenWidth
				&& bottom > cameraY && top < cameraY + screenHeight;
	}

	private final void setCameraClip(int x, int y, int w, int h) {
		screenGraphics.setClip(this.toScreenX(x), this.toScreenY(y), w, h);
	}

	private final void drawImageCam(Image image, int x, int y, int transform) {
		directGraphics.drawImage(image, this.toScreenX(x), this.toScreenY(y),
				0, transform);
	}

	/**
	 * Takes two corners, (x, y) and (w, h), both included, rather than a width and height. It
	 * blends a translucent ARGB4444 colour one row at a time.
	 */
	private final void fillRectColor(int x, int y, int w, int h, short color) {
		short[] line = new short[w - x + 1];
		
		for (int idx = w - x; idx >= 0; idx--) {
			line[idx] = color;
		}

		for (int row = 0; row < h - y + 1; row++) {
			directGraphics.drawPixels(line, true, 0, w - x + 1, x, y + row, w
					- x + 1, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}

	}

	/**
	 * Draws a frame with 3-pixel cut corners as three nested outlines in different colours.
	 */
	private final void drawBevel(int x1, int y1, int x2, int y2) {
		screenGraphics.setColor(10772);
		screenGraphics.drawLine(x1 + 3, y1, x2 - 3, y1);
		screenGraphics.drawLine(x2 - 3, y1, x2, y1 + 3);
		screenGraphics.drawLine(x2, y1 + 3, x2, y2 - 3);
		screenGraphics.drawLine(x2, y2 - 3, x2 - 3, y2);
		screenGraphics.drawLine(x1 + 3, y2, x2 - 3, y2);
		screenGraphics.drawLine(x1 + 3, y2, x1, y2 - 3);
		screenGraphics.drawLine(x1, y1 + 3, x1, y2 - 3);
		screenGraphics.drawLine(x1, y1 + 3, x1 + 3, y1);
		screenGraphics.setColor(15500800);
		screenGraphics.drawLine(x1 + 3, y1 + 1, x2 - 3, y1 + 1);
		screenGraphics.drawLine(x2 - 3, y1 + 1, x2 - 1, y1 + 3);
		screenGraphics.drawLine(x2 - 1, y1 + 3, x2 - 1, y2 - 3);
		screenGraphics.drawLine(x2 - 1, y2 - 3, x2 - 3, y2 - 1);
		screenGraphics.drawLine(x1 + 3, y2 - 1, x2 - 3, y2 - 1);
		screenGraphics.drawLine(x1 + 3, y2 - 1, x1 + 1, y2 - 3);
		screenGraphics.drawLine(x1 + 1, y1 + 3, x1 + 1, y2 - 3);
		screenGraphics.drawLine(x1 + 1, y1 + 3, x1 + 3, y1 + 1);
		screenGraphics.setColor(10246663);
		screenGraphics.drawLine(x1 + 3, y1 + 2, x2 - 3, y1 + 2);
		screenGraphics.drawLine(x1 + 3, y2 - 2, x2 - 3, y2 - 2);
		screenGraphics.drawLine(x1 + 2, y1 + 3, x1 + 2, y2 - 3);
		screenGraphics.drawLine(x2 - 2, y1 + 3, x2 - 2, y2 - 3);
	}

	private final void drawPanel(int x1, int y1, int x2, int y2) {
		this.fillRectColor(x1, y1, x2, y2, (short) -28144);
		this.drawBevel(x1, y1, x2, y2);
	}

	/**
	 * sound.bin holds a count, then for each clip a one-byte length and that many bytes, so a clip
	 * holds at most 255 bytes.
	 */
	private void loadSounds() {
		InputStream stream = this.openResource("/sound.bin");

		try {
			int count = stream.read();
			soundClips = new byte[count][];
			
			for (int idx = 0; idx < count; idx++) {
				soundClips[idx] = new byte[stream.read()];
				stream.read(soundClips[idx]);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Out-of-range indices are ignored. The current clip is stopped before the new one is loaded
	 * and played once.
	 */
	private void playSound(int index) {
		if (index < 0 || index >= soundClips.length) {
			return;
		}
		
		sound.stop();
		sound.init(soundClips[index], 1);
		sound.play(1);
	}

	/**
	 * Soft key 2 returns to the menu, and any other key flips between the two pages.
	 */
	private final void updateCredits() {
		int input = pressedKeys;
		pressedKeys = 0;

		if ((input & 524288) != 0) {
			screenState = STATE_MENU;
		} else if (input != 0) {
			creditsPage = (creditsPage < 1 ? creditsPage + 1
					: 0);

		}

		this.repaintFrame();
	}

	private final void drawCredits() {
		screenGraphics.setColor(16777215);
		this.fillRectColor(0, 0, screenWidth, screenHeight, (short) 24576);
		screenGraphics.drawString("相关信息", screenWidth >> 1, 13, 17);
		
		switch (creditsPage) {
		case 0:
			screenGraphics.drawString("版权归属：", 6, 47, 0);
			screenGraphics.drawString("示例发行商", 6, 61, 0);
			screenGraphics.drawString("发行单位：", 6, 75, 0);
			screenGraphics.drawString("示例发行商", 6, 89, 0);
			screenGraphics.drawString("网站地址：", 6, 103, 0);
			screenGraphics.drawString("www.publisher.example", 6, 117, 0);
			screenGraphics.drawString("邮箱地址：", 6, 131, 0);
			screenGraphics.drawString("service@publisher.example", 6, 145, 0);
			screenGraphics.drawString("客服电话：0000-00000000", 6, 159, 0);
			break;
		case 1:
			screenGraphics.drawString("开发公司:", 6, 47, 0);
			screenGraphics.drawString("示例开发商", 6, 61, 0);
			screenGraphics.drawString("网站地址：", 6, 75, 0);
			screenGraphics.drawString("www.developer.example", 6, 89, 0);
			screenGraphics.drawString("邮箱地址：", 6, 103, 0);
			screenGraphics.drawString("service@developer.example", 6, 117, 0);
			break;
		}

	}

	/**
	 * Any key returns to the menu.
	 */
	private final void updateControls() {
		if (pressedKeys != 0) {
			screenState = STATE_MENU;
			pressedKeys = 0;
		}

		this.repaintFrame();
	}

	/**
	 * Lists each action with its key. The N3650 layout matches keyPressed, which moves jump to key
	 * 9 on that platform.
	 */
	private final void drawControls() {
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		screenGraphics.drawImage(uiImages[6], 0, 0, 0);
		this.fillRectColor(0, 0, screenWidth, screenHeight, (short) 24576);
		screenGraphics.setColor(16777215);
		screenGraphics.drawString("[操作指南]", 58, 28, 0);
		screenGraphics.setColor(15826176);
		screenGraphics.drawString("举枪/起身：", 10, 58, 0);
		screenGraphics.drawString("向左移动：", 10, 73, 0);
		screenGraphics.drawString("向右移动：", 10, 88, 0);
		screenGraphics.drawString("下蹲：", 10, 103, 0);
		screenGraphics.drawString("开枪：", 10, 118, 0);
		screenGraphics.drawString("跳跃：", 10, 133, 0);
		screenGraphics.drawString("投掷手雷：", 10, 148, 0);

		if (platformType == PLATFORM_N3650) {
			screenGraphics.setColor(16776192);
			screenGraphics.drawString("1", 115, 58, 0);
			screenGraphics.drawString("2", 115, 73, 0);
			screenGraphics.drawString("*", 115, 88, 0);
			screenGraphics.drawString("3", 115, 103, 0);
			screenGraphics.drawString("#", 115, 118, 0);
			screenGraphics.drawString("9", 115, 133, 0);
			screenGraphics.drawString("0", 115, 148, 0);
			screenGraphics.setColor(16777215);
			screenGraphics.drawString("/", 123, 58, 0);
			screenGraphics.drawString("/", 123, 73, 0);
			screenGraphics.drawString("/", 123, 88, 0);
			screenGraphics.drawString("/", 123, 103, 0);
			screenGraphics.drawString("/", 123, 118, 0);
			screenGraphics.drawString("/", 123, 133, 0);
			screenGraphics.drawString("/", 123, 148, 0);
			screenGraphics.drawString("上", 127, 58, 0);
			screenGraphics.drawString("左", 127, 73, 0);
			screenGraphics.drawString("右", 127, 88, 0);
			screenGraphics.drawString("下", 127, 103, 0);
			screenGraphics.drawString("导航键", 127, 118, 0);
		} else {
			screenGraphics.setColor(16776192);
			screenGraphics.drawString("2", 115, 58, 0);
			screenGraphics.drawString("4", 115, 73, 0);
			screenGraphics.drawString("6", 115, 88, 0);
			screenGraphics.drawString("8", 115, 103, 0);
			screenGraphics.drawString("5", 115, 118, 0);
			screenGraphics.drawString("*", 115, 133, 0);
			screenGraphics.drawString("0", 115, 148, 0);
			screenGraphics.setColor(16777215);
			screenGraphics.drawString("/", 123, 58, 0);
			screenGraphics.drawString("/", 123, 73, 0);
			screenGraphics.drawString("/", 123, 88, 0);
			screenGraphics.drawString("/", 123, 103, 0);
			screenGraphics.drawString("/", 123, 118, 0);
			screenGraphics.drawString("/", 123, 133, 0);
			screenGraphics.drawString("/", 123, 148, 0);
			screenGraphics.drawString("上", 127, 58, 0);
			screenGraphics.drawString("左", 127, 73, 0);
			screenGraphics.drawString("右", 127, 88, 0);
			screenGraphics.drawString("下", 127, 103, 0);
			screenGraphics.drawString("导航键", 127, 118, 0);
			screenGraphics.setColor(16776192);
			screenGraphics.drawString("#", 127, 133, 0);
		}

	}

	private final void updateRanking() {
		if (pressedKeys != 0) {
			screenState = STATE_MENU;
			pressedKeys = 0;
		}

		this.repaintFrame();
	}

	/**
	 * Draws eight rows 14 pixels apart, right-aligning each score at x 156 and shading the
	 * highlightRank row.
	 */
	private final void drawRanking() {
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		screenGraphics.drawImage(uiImages[6], 0, 0, 0);

		this.fillRectColor(0, 0, screenWidth, screenHeight, (short) 24576);
		screenGraphics.setColor(15826176);
		screenGraphics.drawString("游戏积分榜", 88, 9, 17);
		screenGraphics.setColor(16777215);
		screenGraphics.drawString("排名：", 6, 39, 0);
		screenGraphics.drawString("分数", 133, 39, 0);
		screenGraphics.setColor(16776192);
		screenGraphics.drawLine(0, 57, screenWidth, 57);
		screenGraphics.drawLine(0, 180, screenWidth, 180);

		for (int idx = 0; idx < 8; idx++) {
			screenGraphics.setClip(0, 0, screenWidth, screenHeight);
			
			if (highlightRank == idx) {
				screenGraphics.setColor(4473924);
				screenGraphics.fillRect(0, 62 + idx * 14, screenWidth, 14);
			}

			screenGraphics.setColor(15826176);
			screenGraphics.drawString((idx + 1) + ".", 6, 64 + idx * 14, 0);
			
			this.drawNumber(highScores[idx], 156, 66 + idx * 14, 1);
		}

	}

	/**
	 * A popup lives for 16 ticks and rises one pixel per tick.
	 */
	private final void addPopup(int x, int y, int value, int color) {
		int[] popup = new int[7];
		
		popup[0] = x;
		popup[1] = y;
		popup[2] = color;
		popup[4] = value;
		popup[5] = 0;
		popup[6] = 15;
		
		popups.addElement(popup);
	}

	/**
	 * Moves each popup up one pixel and removes it once its age passes its lifetime.
	 */
	private final void updatePopups() {
		for (int idx = popups.size() - 1; idx >= 0; idx--) {
			int[] popup = (int[]) popups.elementAt(idx);
			
			popup[1]--;
			popup[5]++;

			if (popup[5] > popup[6]) {
				popups.removeElementAt(idx);
			}
		}

	}

	/**
	 * Converts the popup's position to screen coordinates first, because drawSmallNumber draws in
	 * screen space.
	 */
	private final void drawPopups() {
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);

		for (int idx = popups.size() - 1; idx >= 0; idx--) {
			int[] popup = (int[]) popups.elementAt(idx);

			screenGraphics.setColor(popup[2]);
			this.drawSmallNumber(popup[4], this.toScreenX(popup[0]), this
					.toScreenY(popup[1]), 2);
		}

	}

	/**
	 * Any key opens the ranking, marking the row for the final score; finishLevel has already
	 * saved that score.
	 */
	private final void updateGameOverInput() {

		if (pressedKeys != 0) {
			pressedKeys = 0;
			highlightRank = -1;
			highScores = this.loadHighScores();

			for (int idx = 0; idx < highScores.length - 1; idx++) {
				if (highScores[idx] < score) {
					highlightRank = idx - 1;
					break;
				}
			}

			screenState = STATE_RANKING;
			
		} else {
			this.repaintFrame();
		}

	}

	private final void drawGameOver() {
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
		screenGraphics.drawImage(uiImages[16], screenWidth >> 1, 45, 17);
	}

	/**
	 * Plays the intro in phases. Phase 0 reveals uiImages[1], 15 pixels wider each tick. Phase 1
	 * holds it with uiImages[0] for 10 ticks. Phase 2 slides uiImages[3] in from the left. Phase 3
	 * moves uiImages[4] in from the right edge to x 85. Phase 4 adds uiImages[5] and, after one
	 * tick, switches to loading and drops the splash references.
	 */
	private final void updateSplash() {

		splashText = uiImages[1];
		splashBackdrop = uiImages[0];
		splashHero = uiImages[2];
		splashEnemy = uiImages[3];
		splashBullet = uiImages[4];
		splashSign = uiImages[5];

		switch (splashPhase) {
		case 0:
			splashTick += 15;

			if (splashTick >= splashText.getWidth()) {
				splashPhase = 1;
				splashTick = 0;
			}

			this.repaintFrame();
			break;
		case 1:
			splashTick++;

			if (splashTick >= 10) {
				splashPhase = 2;
				splashTick = 0;
			}

			this.repaintFrame();
			break;
		case 2:
			splashTick += 15;

			if (splashTick >= 87) {
				splashPhase = 3;
				splashTick = screenWidth;
			}

			this.repaintFrame();
			break;
		case 3:
			splashTick -= 15;

			if (splashTick <= 85) {
				splashPhase = 4;
				splashTick = 0;
			}

			this.repaintFrame();
			break;
		case 4:
			splashTick += 5;
			this.repaintFrame();

			if (splashTick >= 5) {
				screenState = STATE_LOAD_FACES;
				splashText = null;
				splashBackdrop = null;
				splashHero = null;
				splashEnemy = null;
				splashBullet = null;
				splashSign = null;
				pressedKeys = 0;
				System.gc();
			}
			break;
		}

	}

	/**
	 * Draws the splash phase that updateSplash has reached on a white screen. Phase 0 clips the
	 * text image to splashTick pixels wide to reveal it.
	 */
	private final void drawSplash() {
		screenGraphics.setColor(16777215);
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
		
		switch (splashPhase) {
		case 0:
			screenGraphics.setClip(
					screenWidth - splashText.getWidth() >> 1,
					(screenHeight + splashBackdrop.getHeight() >> 1) + 3,
					splashTick, splashText.getHeight());
			
			screenGraphics.drawImage(splashText, screenWidth
					- splashText.getWidth() >> 1
					, (screenHeight + splashBackdrop.getHeight() >> 1) + 3, 0);
			break;
		case 1:
			screenGraphics.drawImage(splashBackdrop, (screenWidth - splashBackdrop
					.getWidth()) / 2, screenHeight - splashBackdrop.getHeight() >> 1, 0);
			
			screenGraphics.drawImage(splashText, (screenWidth - splashText.getWidth()) / 2,
					(screenHeight + splashBackdrop.getHeight() >> 1) + 3, 0);
			break;
		case 2:
			screenGraphics.drawImage(splashHero, 32, 48, 0);
			screenGraphics.drawImage(splashEnemy, splashTick - splashEnemy.getWidth(), 110, 0);
			break;
		case 3:
			screenGraphics.drawImage(splashHero, 32, 48, 0);
			screenGraphics.drawImage(splashEnemy, 17, 110, 0);
			screenGraphics.drawImage(splashBullet, splashTick, 129, 0);
			break;
		case 4:
			screenGraphics.drawImage(splashHero, 32, 48, 0);
			screenGraphics.drawImage(splashEnemy, 17, 110, 0);
			screenGraphics.drawImage(splashBullet, 85, 129, 0);
			screenGraphics.drawImage(splashSign, 99, 81, 0);
			break;
		}

	}

	/**
	 * Keeps calling getResourceAsStream until it returns a stream, so it does not return while the
	 * resource cannot be found.
	 */
	private final InputStream openResource(String name) {
		InputStream stream;
		for (stream = this.getClass().getResourceAsStream(name); stream == null; stream = getClass()
				.getResourceAsStream(name)) {
		}
		
		return stream;
	}

	/**
	 * skip may skip fewer bytes than asked, so it repeats until the whole count is used up.
	 */
	private final void skipBytes(InputStream stream, int count)
			throws IOException {
		while (count != 0) {
			count -= stream.skip(count);
		}

	}

	/**
	 * Advances the stream past a count byte and that many image-index bytes. An index outside
	 * faceImages throws, and loadLevel catches it.
	 */
	private final void readFlags(InputStream stream) throws IOException {
		boolean[] flags = new boolean[faceImages.length];
		
		for (int idx = stream.read() - 1; idx >= 0; idx--) {
			flags[stream.read()] = true;
		}

	}

	// little-endian signed 16-bit value
	private final int readShort(InputStream stream) throws IOException {
		// Example: bytes 0xFE, 0xFF give -2, and 0x10, 0x00 give 16.
		return (short) (stream.read() + (stream.read() << 8));
	}

	private final byte readByte(InputStream stream) throws IOException {
		// Signed, so a byte of 200 reads as -56, and the end of the stream reads as -1.
		return (byte) stream.read();
	}

	/**
	 * Reads only the two-byte count at the start of face.bin, to size faceImages before the images
	 * themselves load.
	 */
	private final int readFaceCount() {
		int count = 0;
		InputStream stream = this.openResource("/face.bin");
		
		try {
			count = stream.read() + (stream.read() << 8);
			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return count;
	}

	/**
	 * Turns a key into bits. Number and special keys get their own bits, and game actions add the
	 * direction, fire and game bits. The jump bit comes with star and pound, or with 9 under
	 * PLATFORM_N3650. heldKeys gains the bits while pressedKeys is replaced by this press alone.
	 */
	protected synchronized void keyPressed(int keyCode) {
		int bits = 0;
		
		switch (keyCode) {
		case KEY_END:
			bits |= 8192;
			break;
		case KEY_SEND:
			bits |= 4096;
			break;
		case KEY_SOFTKEY2:
			bits |= 524288;
			break;
		case KEY_SOFTKEY1:
			bits |= 262144;
			break;
		case KEY_SOFTKEY3:
			bits |= 1048576;
			break;

		case KEY_STAR:
			bits |= 2048;
			if (platformType != PLATFORM_N3650) {
				bits |= 67108864;
			}
			break;
		case KEY_POUND:
			bits |= 1024;
			
			if (platformType != PLATFORM_N3650) {
				bits |= 67108864;
			}
			break;
		case KEY_NUM0:
			bits |= 1;
			break;
		case KEY_NUM1:
			bits |= 2;
			break;
		case KEY_NUM2:
			bits |= 4;
			break;
		case KEY_NUM3:
			bits |= 8;
			break;
		case KEY_NUM4:
			bits |= 16;
			break;
		case KEY_NUM5:
			bits |= 32;
			break;
		case KEY_NUM6:
			bits |= 64;
			break;
		case KEY_NUM7:
			bits |= 128;
			break;
		case KEY_NUM8:
			bits |= 256;
			break;
		case KEY_NUM9:
			bits |= 512;
            if (platformType == PLATFORM_N3650) {
                bits |= 67108864;
            }
			break;
		}

		switch (this.getGameAction(keyCode)) {
		case LEFT:
			bits |= 2097152;
			break;
		case RIGHT:
			bits |= 4194304;
			break;
		case FIRE:
			bits |= 33554432;
			break;
		case GAME_A:
			bits |= 16384;
			break;
		case UP:
			bits |= 8388608;
			break;
		case DOWN:
			bits |= 16777216;
			break;
		case GAME_C:
			bits |= 65536;
			break;
		case GAME_D:
			bits |= 131072;
			break;
		case GAME_B:
			bits |= 32768;
			break;
		}

		heldKeys |= bits;
		pressedKeys = bits;
	}

	/**
	 * Clears the same bits that keyPressed set. Each mask is the complement of one bit; for
	 * example, -8193 is the complement of 8192.
	 */
	protected synchronized void keyReleased(int keyCode) {
		switch (keyCode) {
		case KEY_END:
			heldKeys &= -8193;
			break;
		case KEY_SEND:
			heldKeys &= -4097;
			break;
		case KEY_SOFTKEY2:
			heldKeys &= -524289;
			break;
		case KEY_SOFTKEY1:
			heldKeys &= -262145;
			break;
		case KEY_SOFTKEY3:
			heldKeys &= -1048577;
			break;

		case KEY_STAR:
			heldKeys &= -2049;
			if (platformType != PLATFORM_N3650) {
				heldKeys &= -67108865;
			}
			break;
		case KEY_POUND:
			heldKeys &= -1025;
			
			if (platformType != PLATFORM_N3650) {
				heldKeys &= -67108865;
			}
			break;
		case KEY_NUM0:
			heldKeys &= -2;
			break;
		case KEY_NUM1:
			heldKeys &= -3;
			break;
		case KEY_NUM2:
			heldKeys &= -5;
			break;
		case KEY_NUM3:
			heldKeys &= -9;
			break;
		case KEY_NUM4:
			heldKeys &= -17;
			break;
		case KEY_NUM5:
			heldKeys &= -33;
			break;
		case KEY_NUM6:
			heldKeys &= -65;
			break;
		case KEY_NUM7:
			heldKeys &= -129;
			break;
		case KEY_NUM8:
			heldKeys &= -257;
			break;
		case KEY_NUM9:
			heldKeys &= -513;
			if (platformType == PLATFORM_N3650) {
				heldKeys &= -67108865;
			}
			break;
		}

		switch (this.getGameAction(keyCode)) {
		case LEFT:
			heldKeys &= -2097153;
			break;
		case RIGHT:
			heldKeys &= -4194305;
			break;
		case FIRE:
			heldKeys &= -33554433;
			break;
		case GAME_A:
			heldKeys &= -16385;
			break;
		case UP:
			heldKeys &= -8388609;
			break;
		case DOWN:
			heldKeys &= -16777217;
			break;
		case GAME_C:
			heldKeys &= -65537;
			break;
		case GAME_D:
			heldKeys &= -131073;
			break;
		case GAME_B:
			heldKeys &= -32769;
			break;
		}

	}
}
