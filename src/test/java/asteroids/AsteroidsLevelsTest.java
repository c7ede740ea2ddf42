/*
 * Plays Asteroids through its levels by key taps. A level is cleared by emptying the rock and UFO
 * arrays. The progress saved as settings is then checked, game over sends the score to the table,
 * a fresh entry resumes from the save, and clearing level 20 ends at the table with the level back
 * to 1.
 */
package asteroids;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import gamelib.GameLib;
import gamelib.Menu;
import gamelib.Phone;
import gamelib.Texts;

/** Levels, progress kept, game over and the last level. */
public class AsteroidsLevelsTest
{
	/** Clears the level being played, as if the last rock and UFO were shot. */
	private static void clear(AsteroidsGame g, int score)
	{
		// Waits for play (phase 1). It then sets the score and empties both arrays under the lock,
		// so the game finds the level empty on its next step.
		Phone.until(() -> AsteroidsGame.phase == 1, 3000);
		synchronized (GameLib.canvas)
		{
			g.score = score;
			Phone.set(g, "asteroids", new Asteroid[0]);
			Phone.set(g, "ufos", new Asteroid[0]);
		}
	}

	@Test
	public void clearedLevelsLeadOnAndAreKeptGameOverAndTheLastLevelShowTheTable()
	{
		AsteroidsGame g = Peek.enter();
		Phone.until(() -> AsteroidsGame.phase == 0, 5000);
		Phone.tap(Canvas.FIRE);
		Phone.until(() -> AsteroidsGame.phase == 1, 3000);
		// Lives are set to 2 so the saved "asteroidslife" can be checked against a known value.
		AsteroidsGame.ship.lives = 2;
		clear(g, 1234);
		Phone.until(() -> AsteroidsGame.level == 2 && AsteroidsGame.phase == 1, 5000);
		assertEquals(2, Menu.readSetting("asteroidslevel", 1));
		assertEquals(2, Menu.readSetting("asteroidslife", 0));
		assertEquals(1234, Menu.readSetting("asteroidsscore", 0));

		// With no lives left the game reaches phase 2. It then opens the table (menu mode 2) with
		// the game's score at the top.
		AsteroidsGame.ship.lives = 0;
		Phone.until(() -> AsteroidsGame.phase == 2, 1000);
		int score = g.score;
		Menu menu = Peek.menu(g);
		Phone.until(() -> AsteroidsGame.phase == 0 && menu.mode == 2, 3000);
		assertEquals(score, menu.scores[0]);
		Phone.tap(Phone.SOFT_RIGHT);
		Phone.until(() -> menu.mode == 1 && Texts.get("continue").equals(menu.items[0]), 1000);
		// UP from the first item wraps to the last, "exit".
		Phone.tap(Canvas.UP);
		Phone.tap(Canvas.FIRE);
		Phone.until(Phone::onChoice, 2000);

		AsteroidsGame again = Peek.enter();
		Phone.until(() -> AsteroidsGame.phase == 0, 5000);
		Phone.tap(Canvas.FIRE);
		// Phase 4 with level 2, score 1234 and 2 lives shows that the saved progress was restored
		// on this entry.
		Phone.until(() -> AsteroidsGame.phase == 4 && AsteroidsGame.level == 2 && again.score == 1234
			&& AsteroidsGame.ship.lives == 2, 2000);

		// Clearing level 20 ends the game at the table and sets the level back to 1.
		AsteroidsGame.level = 20;
		clear(again, 99999);
		Menu table = Peek.menu(again);
		Phone.until(() -> AsteroidsGame.phase == 0 && table.mode == 2 && AsteroidsGame.level == 1, 3000);
		assertEquals(99999, table.scores[0]);
	}
}
