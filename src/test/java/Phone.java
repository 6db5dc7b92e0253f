import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the game in the emulator inside the test JVM, beside the score server stand-in that the
 * proxy setting points at. Keys go in through the display; the MIDlet's classes come from another
 * class loader, so their state is read by reflection.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	// All that the game printed, to find "lack Image" in.
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	static HttpServer server;

	/**
	 * Starts the MIDlet once for the test class and waits for the title screen.
	 */
	static void start() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = ScoreServer.start(port);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		System.setProperty("sms.gateway", "http://127.0.0.1:" + port + "/sms");
		System.setProperty("java.awt.headless", "true");
		PrintStream console = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				printed.write(b);
				console.write(b);
			}
		}, true));
		Headless.main(new String[] { "--rms", "memory", "--appclasspath", "target/classes", "ExampleMIDlet" });
		// screen starts at 0 before the splash sets it to -5; titleImage comes with the title.
		waitFor(() -> get(canvas(), "titleImage") != null && !(Boolean) get(canvas(), "needsRedraw"), 20000);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Object current() {
		return display().getCurrent();
	}

	/**
	 * Holds the key for two frames, then lets go and waits two more.
	 */
	static void press(int... keys) {
		for (int key : keys) {
			display().keyPressed(key);
			sleep(200);
			display().keyReleased(key);
			sleep(200);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A condition that throws, as one on a MIDlet not yet loaded does, counts as not met.
	 */
	static void waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!met(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			sleep(50);
		}
	}

	private static boolean met(BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * A class of the game, as the MIDlet's class loader has it.
	 */
	static Class<?> game(String name) {
		try {
			return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	static Object canvas() {
		return get(game("ExampleMIDlet"), "instance", "canvas");
	}

	/**
	 * Follows a path of fields from target, a Class for a static start.
	 */
	static Object get(Object target, String... names) {
		try {
			for (String name : names) {
				Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				target = field.get(target instanceof Class ? null : target);
			}
			return target;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static Object call(Object target, String name, Object... args) {
		try {
			for (Method method : target.getClass().getMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == args.length) {
					return method.invoke(target, args);
				}
			}
			throw new NoSuchMethodException(name);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
			field.setAccessible(true);
			field.set(target instanceof Class ? null : target, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static int screen() {
		return (Integer) get(game("GameCanvas"), "screen");
	}

	/**
	 * From the main menu, opens the level intro and waits until its bar is full.
	 */
	static void toIntro() {
		press(FIRE, FIRE);
		waitFor(() -> screen() == 11, 5000);
		sleep(2500);
	}

	static Object session() {
		return get(canvas(), "session");
	}

	static int[] ints(String name) {
		return (int[]) get(session(), name);
	}

	// The highest piece type that is not a target; four of it in a row make no combo.
	static int wrongType() {
		for (int type = 9;; type--) {
			int candidate = type;
			if (Arrays.stream(ints("targetTypes")).noneMatch(t -> t == candidate)) {
				return type;
			}
		}
	}

	static void catchAllTargets() {
		for (int j = 0; j < ints("targetTypes").length; j++) {
			while (ints("targetCounts")[j] > 0) {
				call(session(), "catchPiece", ints("targetTypes")[j]);
			}
		}
	}

	/**
	 * From a level intro whose bar is full, plays a game that catches targets target pieces, then
	 * loses it on energy, and leaves the lose screen for the score table.
	 */
	static void loseGame(int targets) {
		press(FIRE);
		for (int j = 0; j < targets; j++) {
			call(session(), "catchPiece", ints("targetTypes")[0]);
		}
		for (int j = 0; j < 4; j++) {
			call(session(), "catchPiece", wrongType());
		}
		waitFor(() -> screen() == 14, 1000);
		sleep(800);
		press(FIRE);
	}
}
