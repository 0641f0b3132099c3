/*
 * Runs the MIDlet's own loop on a 176 × 208 headless device until the main menu shows, then checks
 * that startup filled every table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends Phone {

	@Test
	public void startsThroughSplashAndLoadingToTheMenuWithEveryTableLoaded() throws Exception {
		start(); // the MIDlet's own loop, until the main menu shows

		assertEquals(1, num("screenState"));
		assertEquals(4, num("splashPhase")); // the splash played out
		assertEquals(10, num("loadProgress")); // the loading bar full
		assertEquals(176, num("screenWidth"));
		assertEquals(208, num("screenHeight"));

		Object[][] images = { (Object[]) get("uiImages"), (Object[]) get("faceImages"),
				(Object[]) get("moverImages") };
		// The counts follow the data files: 23 UI images, 25 face images, 44 hero animation
		// groups, 5 sound clips, 6 soldier types, 5 shot types and 3 mover types.
		assertEquals(23, images[0].length);
		assertEquals(25, images[1].length);

		for (Object[] each : images) {
			for (Object image : each) {
				assertNotNull(image);
			}
		}

		assertNotNull(get("heroImage"));
		assertEquals(44, ((Object[]) get("animations")).length);
		assertEquals(5, ((Object[]) get("soundClips")).length);
		assertEquals(6, ((Object[]) get("ogreInfo")).length);
		assertEquals(5, ((Object[]) get("shotInfo")).length);
		assertEquals(3, ((Object[]) get("moverInfo")).length);
	}
}
