/*
 * Sets up small scenes of Asteroids play and runs one or a few update calls on them, checking
 * score, lives, phase and the contents of the game's arrays. level rebuilds level 1 through the
 * private buildLevel and then swaps in the wanted rocks, no UFOs and one free enemy shot slot.
 * shots puts player shots in place. Most tests run wholly inside synchronized (GameLib.canvas).
 * The big-UFO test waits outside the lock so the game's own loop moves it.
 */
package asteroids;

import gamelib.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import gamelib.GameLib;
import gamelib.Gfx;
import gamelib.Screen;

/** The rules of play: rocks, shots, UFOs, collisions, lives and walls. */
public class AsteroidsRulesTest
{
	private static AsteroidsGame game;

	@BeforeClass
	public static void enter()
	{
		game = Peek.enter();
	}

	/** Level 1 with only these rocks and no UFO; the ship still, far from them. Call it holding the canvas. */
	private static AsteroidsGame level(Asteroid... rocks)
	{
		// Walls are turned off so rocks and the ship wrap round unless a test sets them on. The
		// ship goes 20 pixels in from the bottom-right corner, clear of the test rocks near x 40
		// to 100.
		AsteroidsGame g = game;
		Phone.call(g, "buildLevel", 1, 0);
		AsteroidsGame.phase = 1;
		AsteroidsGame.boundsChecking = false;
		Phone.set(g, "asteroids", rocks);
		Phone.set(g, "ufos", new Asteroid[0]);
		Phone.set(g, "enemyShots", new Asteroid[1]);
		AsteroidsGame.ship.posX = Screen.width - 20;
		AsteroidsGame.ship.posY = Screen.height - 20;
		return g;
	}

	private static Asteroid shot(int x, int y)
	{
		// A still player shot at (x, y).
		return new Asteroid(x, y, 0, 0, 4, 50, 50, "bb1", 0);
	}

	private static void shots(AsteroidsGame g, Asteroid... shots)
	{
		// Writes the given shots into the game's own playerShots array from index 0 and sets
		// shotCount to their number, so update sees exactly these shots.
		Asteroid[] all = (Asteroid[]) Phone.get(g, "playerShots");
		System.arraycopy(shots, 0, all, 0, shots.length);
		Phone.set(g, "shotCount", shots.length);
	}

	@Test
	public void aShotSplitsABigRockAndBreaksASmallOne()
	{
		synchronized (GameLib.canvas)
		{
			// The three null slots leave room for the pieces a split rock adds.
			Asteroid[] rocks = { new Asteroid(40, 40, 0, 0, 1, 1, 1, null, 0), new Asteroid(90, 40, 0, 0, 1, 3, 1, null, 0), null, null, null };
			AsteroidsGame g = level(rocks);
			shots(g, shot(40, 40), shot(90, 40));
			g.update();
			assertEquals(100 + 200 + 200, g.score);
			assertNull(rocks[1]);
			int pieces = 0;
			for (int i = 0; i < rocks.length; i++)
				if (rocks[i] != null && rocks[i].hitRange < 350) pieces++;
			assertTrue(pieces >= 2);
			assertNull(((Asteroid[]) Phone.get(g, "playerShots"))[0]);
		}
	}

	@Test
	public void shotsHitUfosUfosEvadeRocksAndTheBigOneFiresAtTheShip()
	{
		synchronized (GameLib.canvas)
		{
			AsteroidsGame g = level(new Asteroid(100, 120, 3, 0, 1, 3, 1, null, 0));
			Asteroid small = new Asteroid(40, 40, 0, 0, 1, 150, 150, "ufo1", 0);
			Asteroid big = new Asteroid(100, 40, 0, 0, 1, 150, 150, "ufo3", 0);
			Asteroid evader = new Asteroid(40, 120, 0, 0, 1, 150, 150, "ufo1", 0);
			Asteroid[] ufos = { small, big, evader };
			Phone.set(g, "ufos", ufos);
			shots(g, shot(40, 40), shot(100, 40));
			// The evader is due to change course and lies near the rock moving at dx 3. The big
			// UFO's timer is one short of firing, with the ship straight below it at (100, 150).
			evader.age = 10;
			big.shotTimer = 29;
			AsteroidsGame.ship.posX = 100;
			AsteroidsGame.ship.posY = 150;
			g.update();
			assertNull(ufos[0]);
			assertEquals(200, g.score);
			assertEquals(3, big.hitPoints);
			assertTrue(evader.dx >= 2 && evader.age == 0);
			// On the second update the big UFO fires, and the rocket heads straight down at the
			// ship (dx 0, dy above 0).
			g.update();
			Asteroid rocket = ((Asteroid[]) Phone.get(g, "enemyShots"))[0];
			assertTrue(rocket.dx == 0 && rocket.dy > 0);
		}
	}

	@Test
	public void aRockThatHitsTheBigUfoCostsItAHitPointAndPlayGoesOn()
	{
		Asteroid big = new Asteroid(100, 40, 0, 0, 1, 150, 150, "ufo3", 0);
		synchronized (GameLib.canvas)
		{
			AsteroidsGame g = level(new Asteroid(100, 40, 0, 0, 1, 3, 1, null, 0));
			Phone.set(g, "ufos", new Asteroid[] { big });
			big.age = 10; // due to change course
			big.dx = 1;
		}
		// These waits run outside the lock, so the game loop does the stepping. A change in x
		// shows play goes on after the collision.
		Phone.until(() -> big.hitPoints == 3, 1000);
		int x = big.x;
		Phone.until(() -> big.x != x, 1000);
	}

	@Test
	public void rocksAndRocketsThatHitTheShipCostALifeAndTheLastEndsTheGame()
	{
		synchronized (GameLib.canvas)
		{
			// A rock and a rocket both sit on the ship, so one update takes both lives and the
			// game goes to phase 2.
			Asteroid[] rocks = { new Asteroid(Screen.width - 20, Screen.height - 20, 0, 0, 1, 3, 1, null, 0), null };
			AsteroidsGame g = level(rocks);
			((Asteroid[]) Phone.get(g, "enemyShots"))[0] = new Asteroid(Screen.width - 20, Screen.height - 20, 0, 0, 1, 50, 50, "rocket0", 0);
			AsteroidsGame.ship.lives = 2;
			g.update();
			assertEquals(0, AsteroidsGame.ship.lives);
			assertNull(rocks[0]);
			assertEquals(2, AsteroidsGame.phase);
			int[][] explosions = (int[][]) Phone.get(g, "explosions");
			assertEquals(0, explosions[0][2]);
			// the explosions run their course, with both kinds of shock wave, every frame of them drawn
			for (int kind = 1; kind <= 2; kind++)
			{
				explosions[2 + kind][2] = 5;
				Phone.call(g, "spawnExplosion", 50, 50, 2 + kind, kind);
			}
			// Each of the 25 frames is painted into a full-screen image, with Screen.graphics and
			// Gfx.graphics both pointed at it.
			Image image = Image.createImage(Screen.width, Screen.height);
			for (int i = 0; i < 25; i++)
			{
				g.update();
				Screen.graphics = Gfx.graphics = image.getGraphics();
				g.paint();
			}
		}
	}

	@Test
	public void anExtraLifeComesEvery5000Points()
	{
		synchronized (GameLib.canvas)
		{
			AsteroidsGame g = level(new Asteroid(40, 40, 0, 0, 1, 3, 1, null, 0));
			int lives = AsteroidsGame.ship.lives;
			// The checks add up, since lives is compared with its starting value: 4999 gives no
			// life, 5000 gives one, and 9999 adds none on top of that.
			int[] scores = { 4999, 5000, 9999 };
			int[] gained = { 0, 1, 1 };
			for (int i = 0; i < scores.length; i++)
			{
				g.score = scores[i];
				Phone.call(g, "checkExtraLife");
				assertEquals(lives + gained[i], AsteroidsGame.ship.lives);
			}
		}
	}

	@Test
	public void wallsBounceRocksAndTheShipOrLetThemWrapRound()
	{
		synchronized (GameLib.canvas)
		{
			// With walls on, a rock and the ship at width - 1 moving at 5 end exactly at width
			// with speed -5.
			Asteroid rock = new Asteroid(Screen.width - 1, 40, 5, 0, 1, 3, 1, null, 0);
			AsteroidsGame g = level(rock);
			Ship ship = AsteroidsGame.ship;
			ship.posX = Screen.width - 1;
			ship.velocityX = 5;
			AsteroidsGame.boundsChecking = true;
			g.update();
			assertTrue(rock.x == Screen.width && rock.dx == -5);
			assertTrue(ship.posX == Screen.width && ship.velocityX == -5);

			// With walls off, both start 20 past the right edge and wrap to under 30, keeping
			// speed 5.
			AsteroidsGame.boundsChecking = false;
			rock.x = ship.posX = Screen.width + 20;
			rock.dx = ship.velocityX = 5;
			g.update();
			assertTrue(rock.x < 30 && rock.dx == 5);
			assertTrue(ship.posX < 30 && ship.velocityX == 5);
		}
	}
}
