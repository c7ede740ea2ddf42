package pacman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import gamelib.GameLib;
import gamelib.Menu;
import gamelib.Phone;
import gamelib.Sound;
import gamelib.Texts;

/** The menu, play and modes from the game choice, with the keys a player uses. */
public class PacmanJobsTest
{
	@Before
	public void enter()
	{
		Phone.enter(2);
		Phone.until(() -> PacmanScreen.screenState == 0, 15000);
	}

	static void keys(int... keys)
	{
		for (int key : keys)
			Phone.tap(key);
	}

	static void leave()
	{
		synchronized (GameLib.canvas)
		{
			PacmanScreen.screenState = 0;
			PacmanScreen.setMenu(PacmanScreen.MENU_MAIN);
		}
		keys(Canvas.UP, Canvas.FIRE); // round to the last item: exit
		Phone.until(Phone::onChoice, 5000);
	}

	@Test
	public void menusOfferHelpScoresPerModeSoundAndTheGameMenu()
	{
		Menu menu = PacmanScreen.menu;
		assertArrayEquals(new String[] { "Start", "High scores", "Help", "Sound: off", "Exit" }, menu.items);
		keys(Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
		assertEquals(3, menu.mode);
		assertTrue(Menu.loadedText.length > 3);
		keys(Canvas.FIRE);
		assertEquals(PacmanScreen.MENU_MAIN, PacmanScreen.menuState);

		synchronized (GameLib.canvas)
		{
			menu.submitScore("pacman", 2, 900);
		}
		keys(Canvas.DOWN, Canvas.FIRE); // high scores: first the mode
		assertEquals(Texts.get("modekill"), menu.items[3]);
		keys(Canvas.DOWN, Canvas.DOWN, Canvas.FIRE); // time
		assertEquals(2, menu.mode);
		assertEquals(900, menu.scores[0]);
		keys(Canvas.FIRE, Canvas.DOWN, Canvas.FIRE); // back to the modes, fruit
		assertEquals(Texts.get("empty") + " ", menu.items[0]);
		assertEquals(0, menu.scores[0]);
		keys(Canvas.FIRE, Canvas.UP, Canvas.FIRE); // modes, exit
		assertEquals(PacmanScreen.MENU_MAIN, PacmanScreen.menuState);

		keys(Canvas.UP, Canvas.UP, Canvas.FIRE); // sound, kept
		assertTrue(Sound.isEnabled());
		assertEquals("Sound: on", menu.items[3]);
		assertEquals(1, Menu.readSetting("pacmansound", 0));
		keys(Canvas.FIRE);
		assertFalse(Sound.isEnabled());
		assertEquals(0, Menu.readSetting("pacmansound", 1));

		keys(Canvas.UP, Canvas.UP, Canvas.UP, Canvas.FIRE); // start: the game menu
		assertEquals(PacmanScreen.MENU_PAUSE, PacmanScreen.menuState);
		assertArrayEquals(new String[] { "Continue", "Start", "Levels: original", "Mode: original", "Exit" }, menu.items);
		keys(Canvas.UP, Canvas.FIRE); // its quit leads back
		assertEquals(PacmanScreen.MENU_MAIN, PacmanScreen.menuState);
		keys(Canvas.UP, Canvas.FIRE); // exit
		Phone.until(Phone::onChoice, 5000);
	}

	@Test
	public void playMovesEatsPausesAndGameOverKeepsTheScore()
	{
		keys(Canvas.FIRE, Canvas.DOWN, Canvas.FIRE); // start, new game
		Phone.until(() -> PacmanScreen.screenState == 1 && PacmanGame.readyTimer == 0, 5000);
		assertEquals(1, PacmanGame.levelInfo[0]);
		Phone.press(Canvas.RIGHT); // it starts off to the left
		Phone.until(() -> PacmanGame.score >= 30 && PacmanGame.player.position.dx > PacmanGame.maze.playerStart.dx, 3000);
		Phone.release(Canvas.RIGHT);

		keys(Phone.SOFT_LEFT); // pause
		assertEquals(0, PacmanScreen.screenState);
		assertEquals("Continue", PacmanScreen.menu.items[0]);
		int score = PacmanGame.score;
		Phone.frames(10);
		assertEquals(score, PacmanGame.score);
		keys(Canvas.FIRE); // continue
		assertEquals(1, PacmanScreen.screenState);
		assertEquals(1, PacmanGame.levelInfo[0]);

		synchronized (GameLib.canvas)
		{
			PacmanGame.lives = 0;
			PacmanGame.score = 1234;
			PacmanGame.redGhost.releaseDelay = 1000;
			PacmanGame.redGhost.frightened = false;
			PacmanGame.redGhost.moveTo(PacmanGame.player.position.dx, PacmanGame.player.position.dy);
		}
		Phone.until(() -> PacmanScreen.screenState == 0, 8000);
		synchronized (GameLib.canvas)
		{
			assertNull(PacmanGame.player);
			Menu table = new Menu();
			table.loadScores(0, "pacman");
			assertEquals(1234, table.scores[0]);
		}
		keys(Canvas.FIRE); // the game menu's continue plays on, though the last menu was the pause one
		Phone.until(() -> PacmanGame.player != null && PacmanGame.readyTimer == 0, 5000);
		leave();
	}

	@Test
	public void modesRandomLevelsAndContinueFromTheSavedLevel()
	{
		keys(Canvas.FIRE, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE); // game menu, mode
		assertEquals(1, PacmanGame.gameMode);
		assertEquals("Mode: fruit", PacmanScreen.menu.items[3]);
		keys(Canvas.UP, Canvas.UP, Canvas.FIRE); // start
		Phone.until(() -> PacmanScreen.screenState == 1 && PacmanGame.bonusFruit != null, 8000);
		assertEquals(0, PacmanGame.maze.getCell(3, 2).kind); // no dots to eat
		synchronized (GameLib.canvas)
		{
			Player.fruitsEaten = 3; // as if three fruits were eaten
		}
		Phone.until(() -> PacmanGame.levelInfo[0] == 2, 5000);

		keys(Phone.SOFT_LEFT, Canvas.UP, Canvas.FIRE); // pause, exit to the first menu
		keys(Canvas.FIRE, Canvas.FIRE); // start, continue
		Phone.until(() -> PacmanScreen.screenState == 1, 3000);
		assertEquals(1, PacmanGame.gameMode);
		assertEquals(2, PacmanGame.levelInfo[0]);

		keys(Phone.SOFT_LEFT, Canvas.UP, Canvas.FIRE, Canvas.FIRE); // to the game menu again
		keys(Canvas.DOWN, Canvas.DOWN, Canvas.FIRE, Canvas.DOWN, Canvas.FIRE); // random levels, time mode
		assertEquals("Levels: random", PacmanScreen.menu.items[2]);
		assertEquals("Mode: time", PacmanScreen.menu.items[3]);
		keys(Canvas.UP, Canvas.UP, Canvas.FIRE); // start
		Phone.until(() -> PacmanScreen.screenState == 1 && PacmanGame.elapsedTime > 800, 5000);
		assertTrue(PacmanGame.randomLevels);
		assertEquals(60000, PacmanGame.timeLimit);

		keys(Phone.SOFT_LEFT, Canvas.UP, Canvas.FIRE, Canvas.FIRE); // to the game menu again
		keys(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE, Canvas.UP, Canvas.UP, Canvas.FIRE); // kill mode, start
		Phone.until(() -> PacmanScreen.screenState == 1, 3000);
		assertEquals(3, PacmanGame.gameMode);
		assertTrue(PacmanGame.redGhost.frightened && PacmanGame.greenGhost.frightened);
		leave();

		enter(); // the mode the label names on entry is the one Start plays
		keys(Canvas.FIRE, Canvas.DOWN, Canvas.FIRE);
		Phone.until(() -> PacmanScreen.screenState == 1, 3000);
		assertEquals(Texts.get(PacmanScreen.modeItems[PacmanGame.gameMode]), PacmanScreen.menu.items[3]);
		leave();
	}
}
