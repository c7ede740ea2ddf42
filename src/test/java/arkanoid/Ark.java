package arkanoid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import gamelib.GameLib;
import gamelib.Phone;

/** Enters Arkanoid through the game choice and reads its private state for the tests. */
final class Ark
{
	static ArkanoidScreen game;

	/** Enters the game afresh from the game choice and waits for its menu. */
	static ArkanoidScreen enter()
	{
		if (GameLib.canvas == null) Phone.start();
		else if (!Phone.onChoice())
		{
			synchronized (GameLib.canvas)
			{
				GameLib.exit();
			}
		}
		// statics outlive the module: a fresh one starts from its splash with no game paused
		ArkanoidScreen.state = -1;
		ArkanoidScreen.gameInProgress = false;
		game = (ArkanoidScreen) Phone.enter(0);
		Phone.until(() -> ArkanoidScreen.state == 0, 10000);
		return game;
	}

	/** From the menu's first item "start": waits for the round and starts play with key. */
	static void play(int key)
	{
		Phone.tap(Canvas.FIRE);
		Phone.until(() -> ArkanoidScreen.state == 253, 5000);
		Phone.tap(key);
		Phone.until(() -> ArkanoidScreen.state == 254, 2000);
	}

	static Object get(String name)
	{
		return get(game, name);
	}

	static Object get(Object owner, String name)
	{
		try
		{
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static void set(String name, Object value)
	{
		try
		{
			Field f = ArkanoidScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(game, value);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static int lives()
	{
		return (Integer) get("lives");
	}

	static Playfield field()
	{
		return (Playfield) get("playfield");
	}

	static Object call(String name, Class<?>[] types, Object... args)
	{
		try
		{
			Method m = ArkanoidScreen.class.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(game, args);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
