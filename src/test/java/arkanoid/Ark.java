package arkanoid;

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
		return Phone.get(game, name);
	}

	static void set(String name, Object value)
	{
		Phone.set(game, name, value);
	}

	static int lives()
	{
		return (Integer) get("lives");
	}

	static Playfield field()
	{
		return (Playfield) get("playfield");
	}

	static Object call(String name, Object... args)
	{
		return Phone.call(game, name, args);
	}
}
