package asteroids;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import gamelib.Menu;
import gamelib.Phone;

/** Reads and sets AsteroidsGame's private members for the tests. */
final class Peek
{
	/** Enters Asteroids (or stays in it) and waits until it has loaded. */
	static AsteroidsGame enter()
	{
		AsteroidsGame g = (AsteroidsGame) Phone.enter(1);
		Phone.until(() -> AsteroidsGame.ship != null && AsteroidsGame.phase >= 0, 10000);
		return g;
	}

	static Menu menu(AsteroidsGame g)
	{
		return (Menu) get(g, "menu");
	}

	static Object get(Object o, String name)
	{
		try
		{
			return field(name).get(o);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	static void set(Object o, String name, Object value)
	{
		try
		{
			field(name).set(o, value);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	static void call(Object o, String name, Object... args)
	{
		for (Method m : AsteroidsGame.class.getDeclaredMethods())
			if (m.getName().equals(name))
				try
				{
					m.setAccessible(true);
					m.invoke(o, args);
					return;
				}
				catch (Exception e)
				{
					throw new AssertionError(e);
				}
		throw new AssertionError(name);
	}

	private static Field field(String name) throws NoSuchFieldException
	{
		Field f = AsteroidsGame.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
