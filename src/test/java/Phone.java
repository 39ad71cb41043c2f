import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts GameMIDlet in MicroEmulator (headless, its own MIDlet class loader) once per test JVM,
 * sends keys the way the phone does, and reads the game's state through the MIDlet's class loader.
 */
public class Phone
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

	static ClassLoader loader;

	public static synchronized void start() throws Exception
	{
		if (loader != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] { "--resizableDevice", "240", "320", "GameMIDlet" });
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	/** Starts the game and goes through the splashes, the sound question (answered no) and the title to the main menu. */
	public static void toMainMenu() throws Exception
	{
		toMainMenu(RSK);
	}

	public static void toMainMenu(int soundAnswer) throws Exception
	{
		start();
		for (int i = 0; i < 400 && scene() != 2; i++) {
			int s = scene();
			if (s == 0) {
				key(LSK);
			} else if (s == 12) {
				key(soundAnswer);
			} else if (s != 20 || tick() >= 5) {
				key(FIRE);
			}
			frames(2);
		}
		check(scene() == 2, "main menu not reached");
	}

	/** From the main menu, starts a new game and waits for the first map. */
	public static void newGame() throws Exception
	{
		if (loader != null && scene() == 7) {
			return;
		}
		toMainMenu();
		pick(RIGHT, 1);
		waitScene(7, 20000);
	}

	/** Moves a menu's cursor (sceneTick) with the given key until it is on entry, then picks it. */
	public static void pick(int code, int entry) throws Exception
	{
		while (tick() != entry) {
			key(code);
		}
		key(FIRE);
	}

	public static void key(int code) throws Exception
	{
		DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
		d.keyPressed(code);
		frames(2);
		d.keyReleased(code);
		frames(2);
	}

	public static void keys(int... codes) throws Exception
	{
		for (int i = 0; i < codes.length; i++) {
			key(codes[i]);
		}
	}

	public static void frames(int n) throws Exception
	{
		int start = num("MainCanvas", "frameCounter");
		long end = System.currentTimeMillis() + 10000;
		while (num("MainCanvas", "frameCounter") - start < n && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
	}

	public static void waitScene(int scene, int millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (scene() != scene && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		check(scene() == scene, "scene " + scene + " not reached, at " + scene());
	}

	/** The running GameScreen, MainCanvas.instance.game. */
	public static Object game() throws Exception
	{
		return get(get("MainCanvas", "instance"), "game");
	}

	public static int scene() throws Exception
	{
		return num("MainCanvas", "currentScene");
	}

	public static int tick() throws Exception
	{
		return num("MainCanvas", "sceneTick");
	}

	public static Class<?> type(String name) throws Exception
	{
		return Class.forName(name, true, loader);
	}

	static Field field(Class<?> c, String name) throws Exception
	{
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A static field of a game class. */
	public static Object get(String cls, String name) throws Exception
	{
		return field(type(cls), name).get(null);
	}

	/** A field of a game object. */
	public static Object get(Object obj, String name) throws Exception
	{
		return field(obj.getClass(), name).get(obj);
	}

	public static int num(String cls, String name) throws Exception
	{
		return ((Number) get(cls, name)).intValue();
	}

	public static int num(Object obj, String name) throws Exception
	{
		return ((Number) get(obj, name)).intValue();
	}

	public static void set(String cls, String name, Object value) throws Exception
	{
		field(type(cls), name).set(null, value);
	}

	/**
	 * Calls a method by name and argument count, on an object or, given a class name, a static one.
	 * It goes through a method handle: after 15 reflective calls Java 17 would generate an accessor
	 * class in the MIDlet's class loader, which that loader cannot define.
	 */
	public static Object call(Object target, String name, Object... args) throws Exception
	{
		Class<?> c = target instanceof String ? type((String) target) : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			Method[] ms = c.getDeclaredMethods();
			for (int i = 0; i < ms.length; i++) {
				if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
					ms[i].setAccessible(true);
					MethodHandle handle = MethodHandles.lookup().unreflect(ms[i]);
					if (!(target instanceof String)) {
						handle = handle.bindTo(target);
					}
					try {
						return handle.invokeWithArguments(args);
					} catch (Exception | Error e) {
						throw e;
					} catch (Throwable t) {
						throw new RuntimeException(t);
					}
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static void check(boolean ok, String what)
	{
		if (!ok) {
			throw new AssertionError(what);
		}
	}

	/** A field of a game object, set. */
	public static void set(Object obj, String name, Object value) throws Exception
	{
		field(obj.getClass(), name).set(obj, value);
	}

	/** Waits until the popup (showPopup) has gone and returns its first line, or null if none was up. */
	public static String popup() throws Exception
	{
		frames(1);
		if (!((Boolean) get("MainCanvas", "messageVisible")).booleanValue()) {
			return null;
		}
		String line = ((String[]) get("MainCanvas", "messageLines"))[0];
		while (((Boolean) get("MainCanvas", "messageVisible")).booleanValue()) {
			frames(1);
		}
		return line;
	}
}
