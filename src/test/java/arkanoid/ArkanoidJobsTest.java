/*
 * Drives Arkanoid end to end with Phone key taps, waiting after each step until
 * ArkanoidScreen.state reaches the expected value. The tests run in name order, so their letter
 * prefixes fix the sequence. Ark.enter brings each test back to the game's menu, while settings
 * written through Menu carry over: the sound choice made in the first test is read back in its
 * second half, and the cleared round saved in the last test is continued after re-entry. Direct
 * edits of game objects are made inside synchronized (GameLib.canvas) blocks, so each batch of
 * field changes happens as one step under that monitor.
 */
package arkanoid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gamelib.GameLib;
import gamelib.Menu;
import gamelib.Phone;
import gamelib.Screen;
import gamelib.Sound;
import gamelib.Texts;

/** Menu, play, bonuses and rounds, played through the game choice with keys; run in name order (the last keeps a best round). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArkanoidJobsTest
{
	/**
	 * Waits until the static state equals the given value, with a limit of 5000 passed to
	 * Phone.until.
	 */
	private static void waitState(int state)
	{
		Phone.until(() -> ArkanoidScreen.state == state, 5000);
	}

	// Every ball in flight drops below the paddle.
	private static void dropBalls()
	{
		// Only balls that are both active and visible are touched. Setting moving also covers a
		// ball still resting on the paddle, which otherwise would not fall. Each ball is placed
		// two pixels above the screen's bottom with a downward speed of 15.
		for (Ball b : Ark.game.balls)
		{
			if (b.active && b.visible)
			{
				b.moving = true;
				b.setPosition(b.posX, Screen.height - 2);
				b.velY = 15;
			}
		}
	}

	@Test
	public void aMenuShowsScoresAndHelpKeepsSoundAndExits()
	{
		Ark.enter();
		Menu menu = (Menu) Ark.get("mainMenu");
		// The menu items are the loaded texts for these keys, in this order, so the assert
		// compares the text shown on screen, not the key.
		String[] keys = { "start", "highscores", "help", "soundoff", "exit" };
		for (int i = 0; i < keys.length; i++)
			assertEquals(Texts.get(keys[i]), menu.items[i]);
		// One DOWN from "start" at index 0 reaches "highscores", which opens state 1, a table of 8
		// rows.
		Phone.tap(Canvas.DOWN);
		Phone.tap(Canvas.FIRE);
		waitState(1);
		assertEquals(8, ((Menu) Ark.get("highscoreMenu")).items.length);
		Phone.tap(Canvas.FIRE);
		waitState(0);
		// The selection is still on "highscores" after returning, so one more DOWN reaches "help"
		// at index 2. That gives state 2, with the menu in mode 3 and help text loaded.
		Phone.tap(Canvas.DOWN);
		Phone.tap(Canvas.FIRE);
		waitState(2);
		assertEquals(3, menu.mode);
		assertTrue(Menu.loadedText.length > 3);
		Phone.tap(Phone.SOFT_RIGHT);
		waitState(0);
		// The next DOWN reaches index 3, the sound toggle. Its label flips to the "soundon" text
		// and setting "ars" is written as 1.
		Phone.tap(Canvas.DOWN);
		Phone.tap(Canvas.FIRE);
		Phone.until(() -> Texts.get("soundon").equals(menu.items[3]), 2000);
		assertEquals(1, Menu.readSetting("ars", 0));
		// Index 4 is "exit", which returns to the game choice.
		Phone.tap(Canvas.DOWN);
		Phone.tap(Canvas.FIRE);
		Phone.until(Phone::onChoice, 2000);

		// Sound is turned off from outside the game, so re-entering must switch it back on from
		// the saved "ars" setting.
		Sound.setEnabled(false);
		Ark.enter();
		assertTrue(Sound.isEnabled());
		assertEquals(Texts.get("soundon"), ((Menu) Ark.get("mainMenu")).items[3]);
	}

	@Test
	public void bPlayLaunchesBreaksBricksLosesBallsAndEndsInTheTable()
	{
		ArkanoidScreen game = Ark.enter();
		Ark.play(Canvas.FIRE); // fire also launches the ball
		assertTrue(game.balls[0].moving);
		// A score above 0 means the launched ball has broken at least one brick.
		Phone.until(() -> ArkanoidScreen.board.score > 0, 5000);
		int lives = Ark.lives();
		synchronized (GameLib.canvas)
		{
			dropBalls();
		}
		// With lives to spare, losing every ball leads to state 256, costs one life and puts ball
		// 0 back at rest. The game then returns to play (254) by itself.
		waitState(256);
		assertEquals(lives - 1, Ark.lives());
		assertFalse(game.balls[0].moving);
		waitState(254);
		int score;
		synchronized (GameLib.canvas)
		{
			// Ball 0 is marked visible so dropBalls includes it. The score is read under the same
			// lock, so it is the final score before the last life goes.
			Ark.set("lives", 1);
			game.balls[0].visible = true;
			dropBalls();
			score = ArkanoidScreen.board.score;
		}
		// Losing the last life goes straight to the score table (state 1), headed by that score.
		waitState(1);
		Menu table = (Menu) Ark.get("highscoreMenu");
		assertEquals(score, table.scores[0]);
		Phone.tap(Canvas.FIRE);
		waitState(0);
	}

	@Test
	public void cBonusesAreCaughtAndMonstersTakeAndFreeBalls()
	{
		ArkanoidScreen game = Ark.enter();
		// DOWN starts play without FIRE, which in the test before also launched the ball.
		Ark.play(Canvas.DOWN);
		Playfield field = Ark.field();
		synchronized (GameLib.canvas)
		{
			// A type 5 bonus is spawned just above the paddle and locked in as falling. Once
			// caught, field.bonus becomes 5 and FIRE puts both shots in flight.
			field.bonusPanel.spawn(5, field.paddleX - 8, field.paddleY - 6);
			field.bonusPanel.locked = true;
		}
		Phone.until(() -> field.bonus == 5, 2000);
		Phone.tap(Canvas.FIRE);
		Ball[] shots = (Ball[]) Phone.get(field, "shots");
		assertTrue(shots[0].active && shots[1].active);

		Ball ball = game.balls[0];
		Phone.until(() -> ball.posY < field.paddleY - 40, 3000);
		Shooter monster = game.shooters[0];
		int lives = Ark.lives();
		synchronized (GameLib.canvas)
		{
			monster.spawn(); // one time in 2001 it comes by itself
			monster.active = true;
			monster.kind = 0;
			monster.posX = ball.posX;
			monster.posY = ball.posY;
		}
		Phone.until(() -> monster.kind == 3, 1000);
		assertSame(ball, monster.carriedBall);
		assertEquals(lives - 1, Ark.lives());
		assertEquals(1, field.ballsInPlay);

		Phone.tap(Canvas.FIRE);
		// The spare is whichever of the first two balls the monster is not carrying; the FIRE tap
		// above launches it.
		Ball spare = game.balls[0] == ball ? game.balls[1] : game.balls[0];
		Phone.until(() -> spare.posY < field.paddleY - 40, 3000);
		// Moving the monster onto the spare gets it hit: it goes inactive, the carried ball is
		// freed, and two balls are in play again.
		synchronized (GameLib.canvas)
		{
			monster.posX = spare.posX;
			monster.posY = spare.posY;
		}
		Phone.until(() -> !monster.active, 1000);
		assertTrue(ball.active);
		Phone.until(() -> field.ballsInPlay == 2, 1000);
		Phone.tap(Phone.SOFT_LEFT);
		waitState(0);
	}

	@Test
	public void dClearedRoundsLeadOnAreKeptContinuedAndJumpedTo()
	{
		Ark.enter();
		Ark.play(Canvas.DOWN);
		int lives, score;
		synchronized (GameLib.canvas)
		{
			// Emptying every cell and zeroing remainingHits clears the round. Lives and score are
			// read in the same block to compare with what the game saves.
			for (Brick[] row : ArkanoidScreen.board.cells)
				for (Brick b : row)
					b.setType(0, 0);
			ArkanoidScreen.board.remainingHits = 0;
			lives = Ark.lives();
			score = ArkanoidScreen.board.score;
		}
		// State 261 follows a cleared round. Level 2 is then saved in "arle", "arli" and "arsc" as
		// level, lives and score, and a fresh board with bricks to hit is loaded.
		waitState(261);
		assertEquals(2, Ark.get("level"));
		assertArrayEquals(new int[] { 2, lives, score },
			new int[] { Menu.readSetting("arle", 0), Menu.readSetting("arli", 0), Menu.readSetting("arsc", -1) });
		assertTrue(ArkanoidScreen.board.remainingHits > 0);

		waitState(253);
		Phone.tap(Canvas.DOWN);
		waitState(254);
		// Typing 0, 8, # during play jumps straight to level 8.
		Phone.tap(Canvas.KEY_NUM0);
		Phone.tap(Canvas.KEY_NUM8);
		Phone.tap(Canvas.KEY_POUND);
		waitState(260); // the level 8 message
		assertEquals(8, Ark.get("level"));
		Phone.tap(Canvas.DOWN);
		waitState(253);
		Phone.tap(Canvas.DOWN);
		waitState(254);

		Phone.tap(Phone.SOFT_LEFT); // pause
		waitState(0);
		Menu menu = (Menu) Ark.get("mainMenu");
		// With a game paused, the first item reads "continue" and the menu has 5 items.
		assertEquals(Texts.get("continue"), menu.items[0]);
		assertEquals(5, menu.items.length);
		Phone.tap(Canvas.FIRE);
		waitState(254);
		Phone.tap(Phone.SOFT_LEFT);
		waitState(0);
		// As Menu's own test shows, UP from the first item wraps round to the last one.
		Phone.tap(Canvas.UP); // exit: leaves the game for the menu
		Phone.tap(Canvas.FIRE);
		// After leaving the game the menu is rebuilt with 6 items; another UP and FIRE then leave
		// for the game choice.
		Phone.until(() -> menu.items.length == 6, 2000);
		Phone.tap(Canvas.UP);
		Phone.tap(Canvas.FIRE);
		Phone.until(Phone::onChoice, 2000);

		// The save offered on re-entry is the one from the cleared round: level 2 with its lives
		// and score, not level 8, which was jumped to but never cleared.
		Ark.enter();
		assertEquals(Texts.get("continue"), ((Menu) Ark.get("mainMenu")).items[0]);
		Phone.tap(Canvas.FIRE);
		waitState(253); // the level screen
		assertEquals(2, Ark.get("level"));
		assertEquals(lives, Ark.lives());
		assertEquals(score, ArkanoidScreen.board.score);
	}
}
