/*
 * Checks each soldier type's behaviour and the rules for losing and gaining lives. The hero is put
 * at chosen distances from soldiers placed by the level data, and each soldier's int array is
 * read: [2] and [3] hold its position, [6] its state and [8] its hit points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoldierTest extends Phone {

	@Test
	public void soldierThatFleesTurnsAwayOnceTheHeroComesNear() throws Exception {
		newGame();
		place(180, 165);
		int[] soldier = at("ogres", 0);

		tick(4);
		assertEquals(1, soldier[6]); // alerted, then running
		int x = soldier[2];
		tick(3);
		// The fleeing type moves 4 px a frame, so three frames carry it 12 px away from the hero.
		assertEquals(x + 12, soldier[2]);
	}

	@Test
	public void walkingSoldiersComeUpToStrikeOrShootTheHero() throws Exception {
		newGame();
		place(620, 165);
		int[] striker = at("ogres", 1);
		int x = striker[2];

		tick(3);
		// The hand-attack type walks toward the hero, leftward here, at 3 px a frame.
		assertEquals(x - 6, striker[2]); // seen, then walking up

		for (int frame = 0; frame < 40 && num("health") == 7; frame++) {
			tick(1);
		}

		assertEquals(6, num("health"));
		assertEquals(0, size("shots")); // a hand attack

		set("invulnerableTimer", 0);
		// The shooting soldier stands at x 860 with a reach of 80, so the hero is in range at 790.
		place(790, 165);

		for (int frame = 0; frame < 10 && size("shots") == 0; frame++) {
			tick(1);
		}

		int[] shot = at("shots", 0);
		assertEquals(2, shot[0]);
		assertEquals(-800, shot[6]); // flying at the hero

		for (int frame = 0; frame < 20 && num("health") == 6; frame++) {
			tick(1);
		}

		assertEquals(5, num("health"));
	}

	@Test
	public void flyingSoldiersKeepTheirHeightAndDropShots() throws Exception {
		newGame();
		call("startMission", 2);
		tick(20);
		place(240, 165);
		int[] flyer = at("ogres", 0);
		int x = flyer[2];

		tick(3);
		assertTrue(flyer[2] < x);

		for (int frame = 0; frame < 20 && size("shots") == 0; frame++) {
			tick(1);
		}

		assertEquals(150, flyer[3]);
		assertEquals(600, at("shots", 0)[7]); // dropped straight down

		place(790, 165); // beside the armoured one, which no knife reaches
		key(FIRE);
		// The bits show 256 rather than the knife's 512: the armoured type is marked as not
		// knifed, so FIRE shoots instead.
		assertEquals(256, num("playerState") & 3840);
	}

	@Test
	public void bossPacesShootsAndStrikesWithoutFlinching() throws Exception {
		newGame();
		call("startMission", 3);
		tick(20);
		place(955, 165);
		press(RIGHT);
		tick(2);
		release(RIGHT);
		assertEquals(16, num("levelId"));

		place(150, 165);
		int[] boss = at("ogres", 0);

		for (int frame = 0; frame < 5 && boss[6] == 0; frame++) {
			tick(1);
		}

		tick(1);
		assertEquals(248, boss[2]); // pacing
		int[] shot = at("shots", 0);
		assertEquals(4, shot[0]); // its own, thrown across and down
		assertEquals(700, shot[6]);
		assertEquals(700, shot[7]);

		call("hitOgre", boss, 10);
		// 120 − 10 leaves 110, and the state stays 1 instead of the hurt state 3 that other types
		// take.
		assertEquals(110, boss[8]);
		assertEquals(1, boss[6]);
		// Fifty frames match the boss's pause before it strikes.
		tick(50);
		assertEquals(2, boss[6]); // striking
	}

	@Test
	public void livesGoToWoundsPitsAndTheTimerAndComeEvery10000() throws Exception {
		newGame();

		// Seven points of damage empty a full health of 7.
		call("takeDamage", 7);
		assertEquals(41, num("animGroup")); // dying
		tick(10);
		assertEquals(2, num("lives"));
		assertEquals(7, num("health"));

		// The ledge ends at x 480 over a pit, and twelve frames of walking right take the hero
		// into it.
		place(470, 157);
		press(RIGHT);
		tick(12);
		release(RIGHT);
		assertEquals(1, num("lives"));
		tick(10);
		assertEquals(157, num("playerY")); // back before the pit

		set("stageTimer", 0);
		tick(1);
		assertEquals(0, num("lives"));
		assertEquals(99, num("stageTimer"));

		set("score", 10001);
		// Passing 10000 points brings a life back, from 0 to 1.
		tick(1);
		assertEquals(1, num("lives"));
	}

	@Test
	public void gameOverEntersTheScoreAmongTheBestEightThenShowsTheRanking() throws Exception {
		newGame();
		set("lives", 0);
		set("score", 4321);
		call("takeDamage", 7);

		for (int frame = 0; frame < 20 && num("screenState") == 2; frame++) {
			tick(1);
		}

		assertEquals(5, num("screenState")); // game over
		tick(5);
		assertEquals(5, num("screenState")); // waiting for a key
		key(FIRE);
		assertEquals(6, num("screenState"));
		int[] scores = (int[]) get("highScores");
		assertEquals(4321, scores[num("highlightRank")]);
		key(FIRE);
		assertEquals(1, num("screenState"));

		// Nine scores from 10000 to 90000 overflow the eight places, so 10000 and every lower
		// earlier score drop out, leaving 90000 down to 20000.
		for (int score = 1; score <= 9; score++) {
			call("saveHighScore", score * 10000);
		}

		scores = (int[]) call("loadHighScores");
		assertEquals(90000, scores[0]);
		assertEquals(20000, scores[7]); // the best eight, sorted
	}
}
