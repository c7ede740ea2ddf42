/*
 * Walks the six Asteroids menu items with choose, which counts DOWN presses from wherever the
 * selection currently is. As traced below, the selection goes back to the first item after help or
 * the table closes, but stays on a toggle after it is chosen. The sound and wall choices survive
 * leaving and re-entering the game, and starting then pausing a game turns the first item into
 * "continue".
 */
package asteroids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import gamelib.Menu;
import gamelib.Phone;
import gamelib.Sound;
import gamelib.Texts;

/** The menu, from the game choice. */
public class AsteroidsMenuTest
{
	private static void choose(int downs)
	{
		for (int i = 0; i < downs; i++)
			Phone.tap(Canvas.DOWN);
		Phone.tap(Canvas.FIRE);
	}

	@Test
	public void menuShowsHelpAndScoresKeepsSoundAndWallsStartsPausesAndExits()
	{
		AsteroidsGame g = Peek.enter();
		Menu menu = Peek.menu(g);
		Phone.until(() -> AsteroidsGame.phase == 0, 5000);
		assertArrayEquals(new String[] { Texts.get("start"), Texts.get("highscores"), Texts.get("help"),
			Texts.get("soundoff"), Texts.get("boundsoff"), Texts.get("exit") }, menu.items);

		// From index 0, two DOWNs reach "help", which loads more than three lines of text. FIRE
		// closes it and clears Menu.loadedText.
		choose(2);
		Phone.until(() -> menu.mode == 3 && Menu.loadedText != null && Menu.loadedText.length > 3, 2000);
		Phone.tap(Canvas.FIRE);
		Phone.until(() -> menu.mode == 1 && Menu.loadedText == null, 2000);
		// The selection is back at index 0, so one DOWN reaches "highscores" (table mode 2, game
		// state 3).
		choose(1);
		Phone.until(() -> menu.mode == 2 && AsteroidsGame.state == 3, 2000);
		Phone.tap(Phone.SOFT_RIGHT);
		Phone.until(() -> menu.mode == 1 && AsteroidsGame.state == 0, 2000);

		// Again from 0: three DOWNs reach the sound toggle at index 3. The selection stays there,
		// so one DOWN each then reaches the walls toggle at 4 and "exit" at 5.
		choose(3);
		Phone.until(() -> Texts.get("soundon").equals(menu.items[3]) && Sound.isEnabled(), 2000);
		choose(1);
		Phone.until(() -> Texts.get("boundson").equals(menu.items[4]) && AsteroidsGame.boundsChecking, 2000);
		choose(1);
		Phone.until(Phone::onChoice, 2000);

		// Re-entering reads both toggles back, with labels and flags as they were left.
		g = Peek.enter();
		Menu again = Peek.menu(g);
		Phone.until(() -> AsteroidsGame.phase == 0, 5000);
		assertEquals(Texts.get("soundon"), again.items[3]);
		assertEquals(Texts.get("boundson"), again.items[4]);
		assertTrue(AsteroidsGame.boundsChecking && Sound.isEnabled());

		// "start" begins level 1. SOFT_LEFT pauses into the menu with state 1, and choosing the
		// first item, now "continue", resumes play.
		choose(0);
		Phone.until(() -> AsteroidsGame.phase == 1 && AsteroidsGame.level == 1, 3000);
		Phone.tap(Phone.SOFT_LEFT);
		Phone.until(() -> AsteroidsGame.phase == 0 && AsteroidsGame.state == 1, 2000);
		assertEquals(Texts.get("continue"), again.items[0]);
		choose(0);
		Phone.until(() -> AsteroidsGame.phase == 1, 2000);
	}
}
