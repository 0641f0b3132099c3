import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * Starts Metalslug in MicroEmulator's headless runner, as the phone starts
 * it, and reaches into the game. The MIDlet's classes come from
 * MicroEmulator's own class loader, so the game is read and driven by name.
 */
public class Phone {

	/**
	 * Negative codes are the device's arrows, fire and soft keys, as FullCanvas names -5, -6 and
	 * -7. 42 and 48 are MIDP's KEY_STAR and KEY_NUM0.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
			LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, ZERO = 48;

	static MIDlet midlet;
	static Object game;
	static Thread loop;

	// starts the MIDlet, lets its own loop run to the main menu, pauses it
	static void start() throws Exception {
		// Only one MIDlet per JVM: every test class shares this game, so tests set the state they
		// need rather than expecting a fresh one.
		if (game != null) {
			return;
		}

		loop = new Thread() {
			public void run() {
				Headless.main(new String[] { "--resizableDevice", "176", "208",
						"Metalslug" });
			}
		};
		// A daemon, so the emulator thread does not keep the JVM alive after the tests.
		loop.setDaemon(true);
		loop.start();

		long end = System.currentTimeMillis() + 60000;

		while (game == null || num("screenState") != 1) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no main menu");
			}

			Thread.sleep(50);
			midlet = MIDletBridge.getCurrentMIDlet();

			if (midlet != null) {
				game = get(midlet, "gameScreen");
			}
		}

		// Ends the MIDlet's own loop, so that from here on frames advance only through tick and
		// tests stay deterministic.
		invoke(midlet, "pauseApp");
		loop.join(10000);
	}

	static Field field(Object owner, String name) throws Exception {
		Class type = owner instanceof Class ? (Class) owner : owner.getClass();

		// Walks up the superclasses. A name declared nowhere ends in a NullPointerException once
		// the walk passes Object.
		while (true) {
			try {
				Field found = type.getDeclaredField(name);
				found.setAccessible(true);
				return found;
			} catch (NoSuchFieldException ex) {
				type = type.getSuperclass();
			}
		}
	}

	static Object get(Object owner, String name) throws Exception {
		// A Class as owner means a static field, read with no instance.
		return field(owner, name).get(owner instanceof Class ? null : owner);
	}

	static Object get(String name) throws Exception {
		return get(game, name);
	}

	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		field(game, name).set(game, value);
	}

	static void press(int code) throws Exception {
		call("keyPressed", code);
	}

	static void release(int code) throws Exception {
		call("keyReleased", code);
	}

	static Object call(String name, Object... args) throws Exception {
		return invoke(game, name, args);
	}

	/**
	 * Matched on name and argument count only. With two overloads of one count, whichever
	 * getDeclaredMethods lists first is called.
	 */
	static Object invoke(Object owner, String name, Object... args) throws Exception {
		for (Class type = owner.getClass(); type != null; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				if (method.getName().equals(name)
						&& method.getParameterTypes().length == args.length) {
					method.setAccessible(true);
					return method.invoke(owner, args);
				}
			}
		}

		throw new NoSuchMethodException(name);
	}

	// one frame, as runGameLoop makes it
	static void tick(int frames) throws Exception {
		for (int frame = 0; frame < frames; frame++) {
			Field count = field(game, "tickCount");
			// tickCount is static, hence the null owner. It is advanced first, as the game's loop
			// would before updateState.
			count.setInt(null, count.getInt(null) + 1);
			call("updateState");
		}
	}

	// back on the main menu, with no key down
	static void menu() throws Exception {
		start();
		set("screenState", 1);
		set("menuIndex", 0);
		set("heldKeys", 0);
		set("pressedKeys", 0);
	}

	// a new game from the main menu, the hero landed and the banner gone
	static void newGame() throws Exception {
		menu();
		key(FIRE);
		// Twenty frames run the start delay out and let the hero land at y 165.
		tick(20);
	}

	// the hero put at x, y
	static void place(int x, int y) throws Exception {
		set("playerX", x);
		set("playerY", y);
		// One frame, so that landing and collisions take effect at the new spot.
		tick(1);
	}

	// the n-th entry of one of the game's Vectors of int arrays
	static int[] at(String vector, int n) throws Exception {
		return (int[]) ((java.util.Vector) get(vector)).elementAt(n);
	}

	static int size(String vector) throws Exception {
		return ((java.util.Vector) get(vector)).size();
	}

	// a key pressed for one frame
	static void key(int code) throws Exception {
		// Released only after the frame, so that the frame sees the key down.
		press(code);
		tick(1);
		release(code);
	}
}
