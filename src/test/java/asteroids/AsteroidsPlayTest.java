/*
 * Plays Asteroids with held keys, checking the ship's turn, thrust, shot and pause against the
 * game's fields. Each key is held until a condition shows the game acted on it, then released.
 */
package asteroids;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import gamelib.GameLib;
import gamelib.Phone;

/** Play, from the menu. */
public class AsteroidsPlayTest
{
	/** Holds the key until the game has acted on it. */
	private static void hold(int key, BooleanSupplier done)
	{
		Phone.press(key);
		Phone.until(done, 3000);
		Phone.release(key);
	}

	@Test
	public void shipTurnsThrustsFiresAndPauses()
	{
		AsteroidsGame g = Peek.enter();
		Phone.until(() -> AsteroidsGame.phase == 0, 5000);
		// FIRE on the menu starts the game; play (phase 1) follows.
		hold(Canvas.FIRE, () -> AsteroidsGame.phase != 0);
		Phone.until(() -> AsteroidsGame.phase == 1, 3000);
		// The first UFO's position, checked at the end to have changed while play ran.
		Asteroid ufo = ((Asteroid[]) Phone.get(g, "ufos"))[0];
		int x = ufo.x, y = ufo.y;
		synchronized (GameLib.canvas)
		{
			AsteroidsGame.ship.heading = 4; // up, still
			AsteroidsGame.ship.variantSuffix = "";
			AsteroidsGame.ship.velocityX = AsteroidsGame.ship.velocityY = 0;
		}
		// The heading as a string, together with its variant suffix, so that any change of either
		// ends the LEFT hold.
		String heading = AsteroidsGame.ship.heading + AsteroidsGame.ship.variantSuffix;
		hold(Canvas.LEFT, () -> !heading.equals(AsteroidsGame.ship.heading + AsteroidsGame.ship.variantSuffix));
		hold(Canvas.UP, () -> AsteroidsGame.ship.velocityX != 0);
		assertTrue(AsteroidsGame.ship.velocityX < 0 && AsteroidsGame.ship.velocityY < 0); // the nose turned from up to the left
		Phone.until(() -> (Integer) Phone.get(g, "shotDelay") > 3, 3000); // the gun is ready again
		// Fires until a player shot exists.
		hold(Canvas.FIRE, () -> (Integer) Phone.get(g, "shotCount") > 0);
		assertTrue(ufo.x != x || ufo.y != y);
		// SOFT_LEFT pauses to the menu, state 1.
		hold(Phone.SOFT_LEFT, () -> AsteroidsGame.phase == 0 && AsteroidsGame.state == 1);
	}
}
