/*
 * Plays mission 1's first level from a new game and checks the hero's moves and weapons: walking,
 * climbing, crouching, jumping, aiming, the pistol, the knife, grenades, hostages, the crate and
 * its pickups, and the pause menu. Each test reads the game's fields and its Vectors of int arrays
 * by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends Phone {

	@Test
	public void newGameStartsMissionOneWithItsBannerAndHud() throws Exception {
		menu();
		key(FIRE);

		assertEquals(2, num("screenState"));
		assertEquals(1, num("currentMission"));
		assertEquals(1, num("levelId"));
		assertTrue(num("startDelay") > 0);
		assertEquals(7, num("health"));
		assertEquals(3, num("lives"));
		assertEquals(10, num("bombs"));
		assertEquals(0, num("score"));
		assertEquals(99, num("stageTimer"));

		// Twenty frames use up the start delay and let the hero land at y 165.
		tick(20);
		assertTrue(num("startDelay") < 0);
		assertEquals(165, num("playerY"));
	}

	@Test
	public void heroWalksStepsUpCrouchesJumpsAndAims() throws Exception {
		newGame();
		place(300, 165);

		press(RIGHT);
		tick(3);
		release(RIGHT);
		// At 6 px a frame, 300 + 3 × 6 = 318; the ledge starts at tile 40 (x 320) and sits 8 px
		// above the ground, so the hero steps up from 165 to 157.
		assertEquals(318, num("playerX"));
		assertEquals(157, num("playerY")); // up on the ledge

		press(DOWN);
		tick(1);
		release(DOWN);
		// Crouching sets 4096 within the posture bits 0xF000 and lowers the hit box to 12, the
		// height of the crouching frames.
		assertEquals(4096, num("playerState") & 61440);
		assertEquals(12, num("hitHeight"));
		key(UP);
		assertEquals(0, num("playerState") & 61440);

		press(UP);
		press(FIRE);
		tick(2);
		release(FIRE);
		release(UP);
		assertEquals(2, at("shots", size("shots") - 1)[3]); // shot upward

		key(STAR);
		tick(1);
		assertTrue(num("playerY") < 157);
		press(DOWN);
		press(FIRE);
		tick(2);
		release(FIRE);
		release(DOWN);
		assertEquals(3, at("shots", size("shots") - 1)[3]); // shot downward
		tick(10);
		assertEquals(157, num("playerY")); // landed again
	}

	@Test
	public void pistolHurtsThenKillsASoldierForScore() throws Exception {
		newGame();
		place(620, 165);
		int[] soldier = at("ogres", 1); // the one with a hand attack

		press(FIRE);

		// Type 1 soldiers start with 20 hit points and the pistol does 10, so the first hit leaves
		// 10 and scores 10.
		while (soldier[8] == 20) {
			tick(1);
		}

		assertEquals(10, soldier[8]);
		assertEquals(3, soldier[6]); // hurt
		assertEquals(10, num("score"));

		while (soldier[7] == 0) {
			tick(1);
		}

		release(FIRE);
		assertEquals(5, soldier[6]); // dying
		// The killing hit adds another 10 plus the type's 200: 10 + 10 + 200 = 220.
		assertEquals(220, num("score"));
		tick(8);
		assertEquals(2, size("ogres"));
	}

	@Test
	public void knifeStrikesTheSoldierBesideTheHero() throws Exception {
		newGame();
		place(660, 165);
		int[] soldier = at("ogres", 1);

		// The soldier at x 680 is 20 px away, close enough that FIRE swings the knife (512 within
		// bits 0x0F00) instead of shooting.
		key(FIRE);
		assertEquals(512, num("playerState") & 3840);
		tick(1);
		assertEquals(10, soldier[8]);
		assertEquals(100, num("score"));
		assertEquals(0, size("shots"));
	}

	@Test
	public void grenadeCountsDownTheBombsAndFalls() throws Exception {
		newGame();

		key(ZERO);
		tick(1);
		assertEquals(9, num("bombs"));
		int[] grenade = at("shots", 0);
		assertEquals(1, grenade[0]);
		int fall = grenade[7];
		tick(1);
		assertTrue(grenade[7] > fall);

		tick(20);
		assertEquals(0, size("shots")); // burst on the ground

		// x 420 is on the ledge, which ends at x 480 over a pit that runs to x 512.
		place(420, 157);
		key(ZERO);
		tick(30);
		assertEquals(0, size("shots")); // fallen into the pit, off the screen

		set("bombs", 0);
		key(ZERO);
		tick(2);
		assertEquals(0, size("shots"));
	}

	@Test
	public void hostagesFreedByShotOrKnifeDropTheirPickups() throws Exception {
		newGame();
		int[] hostage = at("hostages", 0);
		int[] other = at("hostages", 1);

		press(FIRE);

		while (hostage[5] == 0) {
			tick(1);
		}

		release(FIRE);
		tick(4);
		// Hostage 0 drops pickup type 0, worth 200 points, which the hero collects by walking
		// right.
		assertEquals(0, at("pickups", 0)[2]);
		press(RIGHT);
		tick(18);
		release(RIGHT);
		assertEquals(0, size("pickups"));
		assertEquals(200, num("score"));

		place(385, 157);
		key(FIRE);
		tick(8);
		assertTrue(other[5] > 0);
		// The second hostage carries pickup 6 with an amount of 5, so the bombs go from 10 to 15.
		assertEquals(15, num("bombs")); // its bombs picked up
	}

	@Test
	public void crateBreaksIntoTheHeavyGunWhoseCountDrops() throws Exception {
		newGame();
		place(540, 165);

		press(FIRE);

		while (size("blocks") > 0) {
			tick(1);
		}

		release(FIRE);
		assertEquals(0, at("movers", 1)[17]); // an explosion, played once
		// The crate at x 576 drops pickup 8 with an amount of 30, which gives the heavy gun with
		// 30 rounds.
		assertEquals(8, at("pickups", 0)[2]);
		press(RIGHT);
		tick(8);
		release(RIGHT);
		assertEquals(1, num("powerMode"));
		assertEquals(30, num("ammo"));

		int fired = 0;
		press(FIRE);

		for (int frame = 0; frame < 20; frame++) {
			int before = size("shots");
			tick(1);
			// Only frames that add a heavy-gun shot, type 3, are counted, so the ammo must drop by
			// exactly that many.
			fired += size("shots") > before && at("shots", size("shots") - 1)[0] == 3 ? 1 : 0;
		}

		assertTrue(fired > 1);
		assertEquals(30 - fired, num("ammo"));

		set("ammo", 1);
		tick(10);
		release(FIRE);
		assertEquals(0, num("powerMode")); // the pistol again
	}

	@Test
	public void pauseMenuFreezesPlayAndGoesBackToGameOrMenu() throws Exception {
		newGame();
		int x = num("playerX");

		key(LEFT_SOFT);
		assertTrue((Boolean) get("pauseVisible"));
		press(RIGHT);
		tick(5);
		release(RIGHT);
		assertEquals(x, num("playerX"));

		key(FIRE);
		assertEquals(false, get("pauseVisible"));
		assertEquals(2, num("screenState"));

		key(LEFT_SOFT);
		key(DOWN);
		key(FIRE);
		assertEquals(1, num("screenState"));
	}
}
