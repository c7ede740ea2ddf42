package asteroids;

import gamelib.Menu;
import gamelib.Phone;

/** Enters Asteroids for the tests. */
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
		return (Menu) Phone.get(g, "menu");
	}
}
