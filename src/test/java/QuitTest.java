import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// each in a phone of its own: once the MIDlet ends, its screen is gone
public class QuitTest extends Phone {

	// the phone starting or resuming the MIDlet, whose loop then runs
	static Thread startApp() {
		Thread thread = new Thread() {
			public void run() {
				try {
					// startApp runs the game loop until the MIDlet pauses or ends, so it needs a
					// thread of its own that tests can join.
					invoke(midlet, "startApp");
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		};
		thread.start();
		return thread;
	}

	@Test
	public void quitFromTheMenuEndsTheMidlet() throws Exception {
		menu();
		set("menuIndex", 5);
		// Item 5 is the last one, quit. FIRE there must end startApp and mark the MIDlet
		// destroyed.
		Thread running = startApp();
		Thread.sleep(300);
		press(FIRE);
		running.join(3000);
		assertFalse(running.isAlive());
		assertTrue((Boolean) get(midlet, "destroyed"));
	}
}
