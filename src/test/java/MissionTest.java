/*
 * Plays through the three missions frame by frame. Each mission's first level must match the level
 * tables, and clearing one must store progress and start the next, until the boss's defeat opens
 * the ranking.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class MissionTest extends Phone {

	@Test
	public void eachMissionStartsOnItsFirstLevelWithTheHeroOnTheGround() throws Exception {
		start();
		// mission, first level, soldiers, crates, hostages
		int[][] missions = { { 1, 1, 3, 1, 2 }, { 2, 5, 3, 0, 1 }, { 3, 11, 3, 1, 1 } };

		for (int[] mission : missions) {
			call("startMission", mission[0]);
			tick(20);
			assertEquals(mission[1], num("levelId"));
			assertEquals(165, num("playerY"));
			assertEquals(0, num("playerState") & 61440); // standing
			assertEquals(mission[2], size("ogres"));
			assertEquals(mission[3], size("blocks"));
			assertEquals(mission[4], size("hostages"));

			for (Object crate : (Vector) get("blocks")) {
				// 176 is the top of ground row 22 at 8 px a tile, so every crate rests on the
				// ground.
				assertEquals(176, ((int[]) crate)[2] + ((int[]) crate)[4]);
			}

			for (Object hostage : (Vector) get("hostages")) {
				assertEquals(0, ((int[]) hostage)[5]); // waiting, on the ground
				// 168 is row 21, the top of the ledges in these levels, so no hostage hangs above
				// the highest ground.
				assertTrue(((int[]) hostage)[2] + 14 >= 168);
			}
		}
	}

	// walks off the right edge of the level into the next one
	static void nextLevel() throws Exception {
		// Levels are 120 tiles, or 960 px, wide, so two frames of walking right from x 955 cross
		// the edge.
		place(955, 165);
		press(RIGHT);
		tick(2);
		release(RIGHT);
	}

	// holds fire, and walks right with the key given, until the mission ends
	static void fightUntilMissionEnds(int mission, int walk) throws Exception {
		press(FIRE);
		press(walk);

		// The 400-frame cap stops a failing fight from looping forever; the loop also ends once
		// play leaves screen 2.
		for (int frame = 0; frame < 400 && num("currentMission") == mission
				&& num("screenState") == 2; frame++) {
			tick(1);
		}

		release(walk);
		release(FIRE);
	}

	@Test
	public void missionsEndIntoTheNextAndTheBossIntoTheRanking() throws Exception {
		newGame();
		nextLevel();
		assertEquals(15, num("levelId"));
		fightUntilMissionEnds(1, RIGHT);
		assertEquals(2, call("loadMissionProgress"));
		assertEquals(2, num("currentMission"));
		assertEquals(5, num("levelId"));
		assertTrue(num("score") > 0);

		tick(20);
		nextLevel();
		assertEquals(10, num("levelId"));
		fightUntilMissionEnds(2, RIGHT);
		assertEquals(3, call("loadMissionProgress"));
		assertEquals(11, num("levelId"));

		tick(20);
		nextLevel();
		assertEquals(16, num("levelId"));
		place(100, 165);
		// Passing FIRE as the walk key means the hero only fires from x 100 and never walks.
		fightUntilMissionEnds(3, FIRE);
		assertEquals(6, num("screenState")); // the ranking
		int[] scores = (int[]) get("highScores");
		assertTrue(num("score") > 10000);
		assertEquals(num("score"), scores[num("highlightRank")]);
	}
}
