/*
 * Runs the MIDlet's own loop through pause, resume and destroy. Pausing must end the loop thread,
 * resuming must carry on the same game, and destroying must end it for good.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LifecycleTest extends Phone {

	@Test
	public void pauseStopsTheLoopStartGoesOnAndDestroyEndsIt() throws Exception {
		newGame();
		int x = num("playerX");
		Thread running = QuitTest.startApp();
		Thread.sleep(300);
		invoke(midlet, "pauseApp");
		running.join(3000);
		assertFalse(running.isAlive());
		int frames = num("tickCount");

		running = QuitTest.startApp();
		Thread.sleep(300);
		// More frames after resuming show that the loop runs again.
		assertTrue(num("tickCount") > frames);
		assertEquals(2, num("screenState")); // the same game
		assertEquals(x, num("playerX"));

		invoke(midlet, "destroyApp", true);
		running.join(3000);
		assertFalse(running.isAlive());
		assertTrue((Boolean) get(midlet, "destroyed"));
	}
}
