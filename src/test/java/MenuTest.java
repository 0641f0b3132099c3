/*
 * Walks the main menu and the screens it opens, pressing each key for one frame through Phone.key
 * and reading the game's screenState, cursors and stored tables by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends Phone {

	@Test
	public void cursorWalksTheSixItemsStopsAtTheEndsAndOpensOne() throws Exception {
		menu();

		// Seven presses over six items: the cursor must stop at 5 rather than wrap.
		for (int step = 0; step < 7; step++) {
			key(DOWN);
		}

		assertEquals(5, num("menuIndex"));

		for (int step = 0; step < 7; step++) {
			key(UP);
		}

		assertEquals(0, num("menuIndex"));
		// With the cursor back on item 0, the left soft key starts play, which is screen 2.
		key(LEFT_SOFT);
		assertEquals(2, num("screenState"));
	}

	@Test
	public void levelSelectListsTheOpenedMissionsAndStartsOneAfresh() throws Exception {
		menu();
		key(DOWN);
		key(FIRE);
		assertEquals(7, num("screenState"));
		assertEquals(1, num("levelCount")); // a new phone
		key(DOWN);
		assertEquals(1, num("levelCursor"));
		key(RIGHT_SOFT);
		assertEquals(1, num("screenState"));

		// Saving progress to mission 3 makes the list hold three missions once it is reopened.
		call("saveMissionProgress", 3);
		key(FIRE);
		assertEquals(3, num("levelCount"));
		key(DOWN);
		key(DOWN);
		key(DOWN);
		assertEquals(3, num("levelCursor"));
		set("score", 500);
		set("lives", 1);
		// Starting mission 3 from the list resets the stats to a new game's values, so the score
		// and lives set just before must not carry over; level 11 is mission 3's first level.
		key(FIRE);
		assertEquals(3, num("currentMission"));
		assertEquals(11, num("levelId"));
		assertEquals(0, num("score"));
		assertEquals(3, num("lives"));
		assertEquals(7, num("health"));
		assertEquals(10, num("bombs"));
	}

	@Test
	public void controlsScreenGoesBackOnAnyKey() throws Exception {
		menu();
		key(DOWN);
		key(DOWN);
		key(FIRE);
		assertEquals(3, num("screenState"));
		key(STAR);
		assertEquals(1, num("screenState"));
	}

	@Test
	public void aboutTurnsItsTwoPagesAndGoesBack() throws Exception {
		menu();
		set("menuIndex", 3);
		key(FIRE);
		assertEquals(4, num("screenState"));
		assertEquals(0, num("creditsPage"));
		key(UP);
		assertEquals(1, num("creditsPage"));
		key(ZERO);
		assertEquals(0, num("creditsPage"));
		key(RIGHT_SOFT);
		assertEquals(1, num("screenState"));
	}

	@Test
	public void highScoresShowTheStoredTableAndGoBack() throws Exception {
		menu();
		call("saveHighScore", 700);
		set("menuIndex", 4);
		key(FIRE);
		assertEquals(6, num("screenState"));
		assertEquals(700, ((int[]) get("highScores"))[0]);
		key(LEFT);
		assertEquals(1, num("screenState"));
	}
}
