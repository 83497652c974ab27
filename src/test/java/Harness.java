import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainJlet headless in MicroEmulator and reaches the running game. The game's classes come
 * from the emulator's class loader, so they are reached by reflection; changes made while the game
 * ticks are made under the lock of the Game canvas, which its tick holds too.
 */
public class Harness {

	public static Object game;

	public static void start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclasspath",
				new File("target/classes").getAbsolutePath(), "MainJlet" });
		for (int i = 0; i < 200 && game == null; i++) {
			Thread.sleep(50);
			game = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		}
		ticks(2);
	}

	/** A new game at stage 1, emptied of spawn points, enemies, shots, pickups and effects. */
	public static void emptyStage() {
		synchronized (game) {
			gcall("newGame");
			for (String name : new String[] { "spawnPoints", "scriptedActors", "actors", "pickups", "decorations" }) {
				call(g(name), "clear");
			}
		}
	}

	public static Class<?> type(String name) {
		try {
			return Class.forName(name, true, game.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A field of target, or a static field when target is a class name or a Class. */
	public static Object get(Object target, String name) {
		try {
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A static member of Game. */
	public static Object g(String name) {
		return get(game.getClass(), name);
	}

	public static int gi(String name) {
		return ((Number) g(name)).intValue();
	}

	public static void gset(String name, Object value) {
		set(game.getClass(), name, value);
	}

	/** Calls the method of that name and argument count on target, or on a Class's statics. */
	public static Object call(Object target, String name, Object... args) {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					try {
						return m.invoke(target instanceof Class ? null : target, args);
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** A static method of Game. */
	public static Object gcall(String name, Object... args) {
		return call(game.getClass(), name, args);
	}

	public static Object list(String name, int index) {
		return call(g(name), "get", index);
	}

	public static int size(String name) {
		return (Integer) call(g(name), "size");
	}

	public interface Match {
		boolean test(Object o);
	}

	/** The first element of Game's list of that name that matches, or null. */
	public static Object find(String name, Match match) {
		for (int i = 0; i < size(name); i++) {
			if (match.test(list(name, i))) {
				return list(name, i);
			}
		}
		return null;
	}

	public static int getInt(Object target, String name) {
		return ((Number) get(target, name)).intValue();
	}

	/** Waits until the game has ticked n more times while playing. */
	public static void ticks(int n) throws InterruptedException {
		int end = gi("frameCounter") + n;
		for (int i = 0; i < 400 && gi("frameCounter") < end; i++) {
			Thread.sleep(20);
		}
	}

	public interface Check {
		boolean holds();
	}

	/** Waits up to ten seconds for the check to hold, and answers whether it did. */
	public static boolean until(Check check) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			synchronized (game) {
				if (check.holds()) {
					return true;
				}
			}
			Thread.sleep(20);
		}
		return false;
	}

	public static void key(int gameAction, boolean down) {
		int code = (Integer) call(game, "getKeyCode", gameAction);
		call(game, down ? "keyPressed" : "keyReleased", code);
	}

	private static Field field(Object target, String name) {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new IllegalArgumentException(name);
	}
}
