/*
 * Checks the rules of Arkanoid by calling its internals directly while the game sits at its menu,
 * after a single entry in @BeforeClass. Private methods are reached by name through Ark.call. The
 * other checks use the public members of Board, Brick, Ball, Playfield and Shooter. Each test
 * works inside synchronized (GameLib.canvas) and sets the bricks, balls, lives or state it needs
 * itself. resetRound is called where the paddle, balls and lives must start afresh.
 */
package arkanoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import gamelib.GameLib;
import gamelib.Gfx;

/** The rules that play, bonuses and rounds rest on, called in the game's classes while its menu is shown. */
public class ArkanoidRulesTest
{
	/**
	 * The one game instance every test here acts on.
	 */
	private static ArkanoidScreen game;

	@BeforeClass
	public static void enter()
	{
		game = Ark.enter();
	}

	private static Board board()
	{
		return ArkanoidScreen.board;
	}

	/**
	 * Calls the game's resetRound through Ark.call, which the tests use to put the round back to
	 * its start.
	 */
	private static void newLife()
	{
		Ark.call("resetRound");
	}

	@Test
	public void reflectBallBouncesByBallStateAndBrickHits()
	{
		// ball state, brick kind and hits, whether the ball bounces, the brick's kind after
		int[][] cases = { { 0, 4, 1, 1, -1 }, { 1, 4, 1, 0, -1 }, { 1, 1, 2, 1, 1 }, { 2, 2, 3, 0, 2 },
			{ 2, 9, 5, 1, 9 }, { 3, 6, 1, 1, -1 }, { 4, 4, 1, 0, -1 }, { 4, 5, 1, 1, 5 }, { 5, 5, 1, 0, -1 } };
		synchronized (GameLib.canvas)
		{
			Ball ball = game.balls[0];
			Brick brick = board().cells[5][5];
			for (int[] c : cases)
			{
				String what = "ball " + c[0] + " on kind " + c[1];
				// Each case puts cells[5][5] into the given kind and hits and the ball into the
				// given state. Both velocities are reset so every case starts moving up at velY
				// -15. reflectBall is then called at a point 64 to the right of column 5's x, on
				// row 5's bottom edge. A bounce shows as velY flipped to 15. For example, {1, 4,
				// 1, 0, -1} is a state 1 ball going through a one-hit kind 4 brick: the brick is
				// destroyed and velY stays -15.
				brick.setType(c[1], c[2]);
				ball.setState(c[0]);
				ball.velX = 2;
				ball.velY = -15;
				Ark.call("reflectBall", ball, board().columnXFixed(5) + 64, board().rowBottomFixed(5), 5, 5, false);
				assertEquals(what, c[3] == 1 ? 15 : -15, ball.velY);
				assertEquals(what, c[4], brick.kind);
			}
		}
	}

	@Test
	public void bricksTakeHitsByKindAndTheFiveHitOneExplodes()
	{
		synchronized (GameLib.canvas)
		{
			// A 3x3 corner is cleared, then a one-hit kind 9 brick is set at its centre, with one
			// neighbour of a different kind on each side.
			Brick[][] cells = board().cells;
			for (int y = 0; y < 3; y++)
				for (int x = 0; x < 3; x++)
					cells[y][x].setType(0, 0);
			cells[1][1].setType(9, 1);
			cells[0][1].setType(4, 1);
			cells[1][0].setType(1, 2);
			cells[1][2].setType(5, 1);
			cells[2][1].setType(3, 1);
			board().remainingHits = 100;
			board().score = 0;
			// Hitting the centre sets it off. It and the kind 4 and kind 3 neighbours are
			// destroyed, the two-hit kind 1 brick loses one hit, and the kind 5 brick is
			// untouched. remainingHits falls by 3 (100 to 97): the centre, the kind 4 brick and
			// one hit of the kind 1 brick.
			cells[1][1].hit(game.balls[0]); // state 0
			assertEquals(-1, cells[1][1].kind);
			assertEquals(-1, cells[0][1].kind);
			assertEquals(1, cells[1][0].kind);
			assertEquals(1, cells[1][0].hits);
			assertEquals(5, cells[1][2].kind);
			assertEquals(-1, cells[2][1].kind);
			assertEquals(97, board().remainingHits); // kinds 3 and 5 are not counted
			assertEquals(4, board().score);
			// The second hit finishes the kind 1 brick: 97 to 96.
			cells[1][0].hit(game.balls[0]);
			assertEquals(-1, cells[1][0].kind);
			assertEquals(96, board().remainingHits);

			// a kind 3 brick fades out (passed by balls), stays away, fades back in
			Gfx.graphics = Image.createImage(8, 8).getGraphics();
			Brick fading = cells[2][2];
			fading.setType(3, 1);
			fading.init();
			// One frame counter runs through all three loops, with rising caps of 200, 400 and
			// 500. A brick that never changes ends the loop and fails the assert that follows,
			// instead of looping forever.
			int frames = 0;
			while (fading.kind == 3 && frames++ < 200)
				fading.update();
			assertEquals(-101, fading.kind);
			while (fading.kind != 3 && frames++ < 400)
				fading.update();
			assertEquals(3, fading.kind);
			cells[1][1].update(); // the detonation plays, then the cell is empty
			while (cells[1][1].kind == -1 && frames++ < 500)
				cells[1][1].update();
			assertEquals(0, cells[1][1].kind);
		}
	}

	// Drops a bonus of that type onto the paddle (or beside it) and steps until it is gone.
	private static int drop(Playfield field, int type, int dx, int lives)
	{
		// The bonus is spawned 4 pixels above the paddle, shifted by dx, and locked in as falling.
		// Up to 40 steps are run, each passing the lives count and getting back the one step
		// returns. An unlocked panel afterwards means the bonus was caught or fell past within
		// those steps.
		field.bonusPanel.spawn(type, field.paddleX - 8 + dx, field.paddleY - 4);
		field.bonusPanel.locked = true;
		for (int i = 0; i < 40 && field.bonusPanel.locked; i++)
			lives = field.step(lives, game.balls.length);
		assertFalse(field.bonusPanel.locked);
		return lives;
	}

	@Test
	public void caughtBonusesTakeEffectAndMissedOnesNot()
	{
		synchronized (GameLib.canvas)
		{
			newLife();
			Playfield field = Ark.field();
			int normal = field.paddleWidth;
			// With dx 80 the bonus falls beside the paddle and lives stay at 5. Caught, a type 1
			// bonus raises them to 6.
			assertEquals(5, drop(field, 1, 80, 5));
			assertEquals(6, drop(field, 1, 0, 5));
			// Traced in order: type 2 widens the paddle, type 4 makes it sticky and brings back
			// the normal width, and type 5 sets field.bonus to 5 and ends the stickiness.
			drop(field, 2, 0, 5);
			assertTrue(field.paddleWidth > normal);
			drop(field, 4, 0, 5);
			assertTrue(field.sticky);
			assertEquals(normal, field.paddleWidth);
			drop(field, 5, 0, 5);
			assertEquals(5, field.bonus);
			assertFalse(field.sticky);

			// With ball 0 moving, a type 9 bonus makes three balls in play. Type 6 then leaves
			// every ball in state 1, with three of them visible and moving.
			game.balls[0].moving = true;
			drop(field, 9, 0, 5);
			assertEquals(3, field.ballsInPlay);
			drop(field, 6, 0, 5);
			int moving = 0;
			for (Ball b : game.balls)
			{
				assertEquals(1, b.state);
				if (b.visible && b.moving) moving++;
			}
			assertEquals(3, moving);
		}
	}

	@Test
	public void monstersTakeBallsAndLetThemGoWhenHit()
	{
		synchronized (GameLib.canvas)
		{
			newLife();
			Playfield field = Ark.field();
			int lives = Ark.lives();
			// The monster is put exactly on the only moving ball, at (80, 100).
			Ball ball = game.balls[0];
			ball.moving = true;
			ball.setPosition(80, 100);
			Shooter monster = game.shooters[0];
			monster.active = true;
			monster.kind = 0;
			monster.posX = 80;
			monster.posY = 100;
			Ark.call("checkShooterHits");
			// the last ball: it costs a life and a new ball waits on the paddle
			assertEquals(3, monster.kind);
			assertSame(ball, monster.carriedBall);
			assertEquals(lives - 1, Ark.lives());
			assertEquals(1, field.ballsInPlay);
			Ball spare = game.balls[1];
			assertTrue(spare.visible && spare.active && !spare.moving);

			// Moving the spare onto the monster hits it. The monster goes inactive, the carried
			// ball becomes active again, and the next field step counts two balls in play.
			spare.moving = true;
			spare.setPosition(monster.posX, monster.posY);
			Ark.call("checkShooterHits");
			assertFalse(monster.active);
			assertTrue(ball.active);
			field.step(lives, game.balls.length);
			assertEquals(2, field.ballsInPlay);

			// one of two balls: no life lost
			spare.setPosition(20, 60);
			monster.active = true;
			monster.kind = 0;
			monster.posX = ball.posX;
			monster.posY = ball.posY;
			Ark.call("checkShooterHits");
			// lives was read before the first grab, so lives - 1 here means the second grab took
			// no further life.
			assertSame(ball, monster.carriedBall);
			assertEquals(1, field.ballsInPlay);
			assertEquals(lives - 1, Ark.lives());

			// a burning ball kills it instead
			monster.kill();
			monster.active = true;
			monster.kind = 0;
			spare.setState(3);
			monster.posX = spare.posX;
			monster.posY = spare.posY;
			Ark.call("checkShooterHits");
			assertFalse(monster.active);
			// Starts a fresh round so the balls changed here don't carry into other tests.
			newLife();
		}
	}

	@Test
	public void losingTheLastBallOrMeetingABombCostsALife()
	{
		synchronized (GameLib.canvas)
		{
			newLife();
			Playfield field = Ark.field();
			Ark.set("lives", 3);
			// With two balls in play, the first loseBall keeps 3 lives and state 0. The second is
			// the last ball, so it costs a life and sets state 256.
			field.ballsInPlay = 2;
			game.loseBall();
			assertEquals(3, Ark.lives());
			assertEquals(0, ArkanoidScreen.state);
			game.loseBall();
			assertEquals(2, Ark.lives());
			assertEquals(256, ArkanoidScreen.state);

			// State is put back to 0 first, so that 256 afterwards can only come from the bomb.
			ArkanoidScreen.state = 0;
			// The bullet starts 3 pixels above the paddle. Five updateItems calls bring it onto
			// the paddle, taking lives from 2 to 1 and putting the bullet out.
			field.bullet.setPosition(field.paddleX, field.paddleY - 3);
			field.bullet.setActive(true);
			for (int i = 0; i < 5; i++)
				field.updateItems();
			assertEquals(1, Ark.lives());
			assertEquals(256, ArkanoidScreen.state);
			assertFalse(field.bullet.active);
			// Puts back the menu state the other tests start from.
			ArkanoidScreen.state = 0;
		}
	}

	@Test
	public void everyRoundFileIsReadCellByCell() throws Exception
	{
		synchronized (GameLib.canvas)
		{
			// For every round file, the hits of all bricks other than kinds 3 and 5 must add up to
			// more than zero and equal remainingHits. This shows loadRound counts exactly the
			// bricks that must be broken.
			for (int round = 1; round <= 50; round++)
			{
				board().loadRound(round);
				int hits = 0;
				for (Brick[] row : board().cells)
					for (Brick b : row)
						if (b.kind != 3 && b.kind != 5) hits += b.hits;
				assertTrue("round " + round, hits > 0);
				assertEquals("round " + round, hits, board().remainingHits);
			}
			board().loadRound(2); // row 2 begins "ga": a one-hit brick, a two-hit brick
			assertEquals(7, board().cells[2][0].kind);
			assertEquals(1, board().cells[2][1].kind);
			assertEquals(2, board().cells[2][1].hits);
			// Kind 0 is an empty cell.
			assertEquals(0, board().cells[1][0].kind);
			board().loadRound(4); // a bomb brick in the middle of the diamond
			assertEquals(9, board().cells[6][5].kind);
			assertEquals(5, board().cells[6][5].hits);
		}
	}
}
