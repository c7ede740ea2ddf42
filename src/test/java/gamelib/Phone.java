/*
 * Starts the game MIDlet once inside a headless MicroEmulator and gives tests a way to drive it
 * like a player. start waits for the game choice, enter picks a game and returns its module, and
 * press, release and tap send key events to the shared GameLib.canvas while frames sleeps for
 * whole frame periods. until polls a condition and fails the test on timeout. get, set and call
 * reach private members by reflection and turn reflective errors into AssertionError. All state is
 * static, so every test in the JVM shares one running MIDlet.
 */
package gamelib;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/** Runs the real MIDlet once in headless MicroEmulator and drives it with key events. */
public final class Phone
{
	public static final int SOFT_LEFT = Keys.SOFT_LEFT;
	public static final int SOFT_RIGHT = Keys.SOFT_RIGHT;
	private static boolean started;

	/**
	 * The first call launches the MIDlet and waits for the registration Alert. Later calls skip
	 * both because GameLib.midlet is already set and started is true, and only wait until the
	 * choice list is back.
	 */
	public static synchronized void start()
	{
		if (GameLib.midlet == null)
			Headless.main(new String[] { "--appclassloader", "system", "gamelib.GameLib" });
		until(() -> GameLib.midlet != null && GameLib.midlet.choice != null, 10000);
		// the registration notice comes first, then the game choice again
		until(() -> started || Display.getDisplay(GameLib.midlet).getCurrent() instanceof Alert, 10000);
		started = true;
		// This wait also covers the Alert timing out and handing the screen back to the choice
		// list.
		until(Phone::onChoice, 10000);
	}

	/** Picks game 0 Arkanoid, 1 Asteroids or 2 Pacman in the choice list. */
	public static GameModule enter(int game)
	{
		start();
		GameLib midlet = GameLib.midlet;
		// Selecting the index and then firing SELECT_COMMAND on the list does what a player's
		// choice does. The module appears asynchronously, so it is polled for.
		midlet.choice.setSelectedIndex(game, true);
		midlet.commandAction(List.SELECT_COMMAND, midlet.choice);
		until(() -> GameLib.module != null, 5000);
		return GameLib.module;
	}

	public static boolean onChoice()
	{
		return GameLib.module == null && Display.getDisplay(GameLib.midlet).getCurrent() == GameLib.midlet.choice;
	}

	/**
	 * Checks about every 10 ms. A condition that is already true returns at once, even with millis
	 * of 0.
	 */
	public static void until(BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + millis + " ms");
			sleep(10);
		}
	}

	public static void press(int key)
	{
		GameLib.canvas.keyPressed(code(key));
	}

	public static void release(int key)
	{
		GameLib.canvas.keyReleased(code(key));
	}

	/**
	 * Holding the key for two frame periods lets at least one game frame see it pressed. The frame
	 * after release lets the release be handled before the next key.
	 */
	public static void tap(int key)
	{
		press(key);
		frames(2);
		release(key);
		frames(1);
	}

	public static void frames(int n)
	{
		// Sleeps n frame periods plus 10 ms of slack.
		sleep(n * GameLib.FRAME_MILLIS + 10);
	}

	/** The value of owner's own field name, private or not. */
	public static Object get(Object owner, String name)
	{
		try
		{
			return field(owner, name).get(owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	public static void set(Object owner, String name, Object value)
	{
		try
		{
			field(owner, name).set(owner, value);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Calls owner's own method name, private or not, with args. */
	public static Object call(Object owner, String name, Object... args)
	{
		// Matches by name only, among the methods declared on the runtime class itself. Inherited
		// methods are not found, and if no method matches, the name is thrown as an
		// AssertionError.
		for (Method m : owner.getClass().getDeclaredMethods())
			if (m.getName().equals(name))
				try
				{
					m.setAccessible(true);
					return m.invoke(owner, args);
				}
				catch (ReflectiveOperationException e)
				{
					throw new AssertionError(e);
				}
		throw new AssertionError(name);
	}

	private static Field field(Object owner, String name) throws NoSuchFieldException
	{
		// getDeclaredField looks only at the runtime class, not its superclasses.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * The game actions LEFT to FIRE become the canvas's own key codes. Anything else, such as the
	 * soft keys, is passed through as a raw key code.
	 */
	private static int code(int key)
	{
		switch (key)
		{
			case Canvas.LEFT:
			case Canvas.RIGHT:
			case Canvas.UP:
			case Canvas.DOWN:
			case Canvas.FIRE:
				return GameLib.canvas.getKeyCode(key);
			default:
				return key;
		}
	}

	private static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}
}
