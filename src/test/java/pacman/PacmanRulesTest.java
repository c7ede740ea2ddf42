/*
 * Checks the rules of Pacman play inside a running game. The class enters Pacman once; then each
 * test starts a fresh game of a chosen mode through the game menu. Holding the GameLib.canvas
 * lock, it places the player or ghosts and sets counters. It then either steps the player directly
 * with update or waits for the game loop to react. Ghosts are kept at home by a long release
 * delay, so only the test moves them.
 */
package pacman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import gamelib.GameLib;
import gamelib.Gfx;
import gamelib.Menu;
import gamelib.Phone;
import gamelib.Screen;

/** The rules the play rests on, in a game the menu started, with the loop running. */
public class PacmanRulesTest
{
	/**
	 * Cell (col, row) sits at pixel (col * T, row * T). For example, cell (3, 2) is pixel (24,
	 * 16).
	 */
	static final int T = 8; // tile size of the placeholder art
	/**
	 * The module returned by enter, used to reach its private game field.
	 */
	private static Object screen;

	@BeforeClass
	public static void enter()
	{
		screen = Phone.enter(2);
		Phone.until(() -> PacmanScreen.screenState == 0, 15000);
	}

	/** A new game of that mode from the game menu, past the "ready" pause, ghosts kept at home. */
	static void newGame(int mode)
	{
		// Setting screen state 0, the mode and the pause menu together under the canvas lock means
		// the next taps act on that menu, and the game's mode is the one asked for.
		synchronized (GameLib.canvas)
		{
			PacmanScreen.screenState = 0;
			PacmanGame.gameMode = mode;
			PacmanScreen.setMenu(PacmanScreen.MENU_PAUSE);
		}
		// DOWN moves from the first item to the second, Start, and FIRE picks it.
		Phone.tap(Canvas.DOWN);
		Phone.tap(Canvas.FIRE);
		// Play has begun only once the ready pause has run out.
		Phone.until(() -> PacmanScreen.screenState == 1 && PacmanGame.readyTimer == 0, 5000);
		synchronized (GameLib.canvas)
		{
			hold(PacmanGame.redGhost);
			hold(PacmanGame.greenGhost);
			hold(PacmanGame.orangeGhost);
			hold(PacmanGame.yellowGhost);
		}
	}

	static void hold(Ghost g)
	{
		g.releaseDelay = 100000;
	}

	/**
	 * Puts the player on a tile and sets its direction. previousTile is the cell one step back;
	 * for example, (3, 2) moving (-1, 0) gives (4, 2).
	 */
	static void placePlayer(int col, int row, int dx, int dy)
	{
		Player p = PacmanGame.player;
		p.moveTo(col * T, row * T);
		p.direction.setOffset(dx, dy);
		p.previousTile.setCell(col - dx, row - dy); // the cell it comes from
	}

	@Test
	public void mazeReadsWallsFloorDoorsTunnelsDotsAndStarts()
	{
		// The loaded grid gains a wall border, so columns and rows 0 and 20 are border cells and
		// the file's cells start at 1.
		Maze maze = new Maze(19, 19, T, T);
		synchronized (GameLib.canvas)
		{
			PacmanGame.gameMode = 0;
			// loadLevel depends on PacmanGame.gameMode, so the mode is set first.
			maze.loadLevel("/pac/maps/map00.txt");
		}
		// walkable 2 is a wall and 1 is passable. Kinds are 3 for a dot, 4 for a pellet, 2 for the
		// door, 1 for a tunnel and 0 for bare floor.
		assertEquals(2, maze.getCell(0, 0).walkable); // the border around the file
		assertEquals(2, maze.getCell(20, 10).walkable);
		assertEquals(2, maze.getCell(1, 1).walkable);
		Tile dot = maze.getCell(3, 2), pellet = maze.getCell(2, 2), door = maze.getCell(9, 9), tunnel = maze.getCell(1, 10);
		assertEquals(1, dot.walkable);
		assertEquals(3, dot.kind);
		assertEquals(4, pellet.kind);
		assertEquals(1, door.walkable);
		assertEquals(2, door.kind);
		assertEquals(1, tunnel.kind);
		assertEquals(0, maze.getCell(10, 10).kind);
		// The count includes pellets as well as dots; eating either lowers it, as
		// aDotAndAPelletAreEatenOnce shows.
		assertEquals(161, maze.dotCount);
		// Starts are kept in pixels. The player's cell (10, 16) is (80, 128).
		assertEquals(10 * T, maze.playerStart.dx);
		assertEquals(16 * T, maze.playerStart.dy);
		assertEquals(9 * T, Maze.redStart.dx);
		assertEquals(10 * T, Maze.redStart.dy);
		assertEquals(11 * T, Maze.greenStart.dx);

		// the other modes play on an empty maze, though the dots are still counted
		synchronized (GameLib.canvas)
		{
			PacmanGame.gameMode = 1;
			maze.loadLevel("/pac/maps/map00.txt");
		}
		assertEquals(0, maze.getCell(3, 2).kind);
		assertEquals(0, maze.getCell(2, 2).kind);
		assertEquals(2, maze.getCell(9, 9).kind);
		assertEquals(161, maze.dotCount);
	}

	@Test
	public void wallsStopEveryoneTheDoorOnlyThePlayerAndTheFruit()
	{
		newGame(0);
		Maze maze = PacmanGame.maze;
		// With the flag true the door cell counts as solid; with it false the door lets the body
		// through.
		assertTrue(maze.collides(new Rect(T, T, 2 * T, 2 * T), false)); // wall
		assertTrue(maze.collides(new Rect(9 * T, 9 * T, 10 * T, 10 * T), true)); // door
		assertFalse(maze.collides(new Rect(9 * T, 9 * T, 10 * T, 10 * T), false));
		assertFalse(maze.collides(new Rect(2 * T, 2 * T, 3 * T, 3 * T), true)); // floor
		// Moving up one pixel puts the top edge at y 15, inside row 1 (pixels 8 to 15), which is
		// wall.
		assertTrue(maze.collides(new Rect(2 * T, 2 * T - 1, 3 * T, 3 * T - 1), true)); // one pixel into a wall

		// the ghosts leave their home through the door
		synchronized (GameLib.canvas)
		{
			// With red released and the player parked inside a wall at (1, 3), red's y dropping
			// below 64, above row 8, shows it came out through the door.
			PacmanGame.redGhost.releaseDelay = 0;
			PacmanGame.player.moveTo(T, 3 * T);
		}
		Phone.until(() -> PacmanGame.redGhost.pixelPos.dy < 8 * T, 3000);
	}

	@Test
	public void aDotAndAPelletAreEatenOnce()
	{
		newGame(0);
		synchronized (GameLib.canvas)
		{
			PacmanGame.score = 0;
			// Moving left onto (3, 2), the dot is eaten by a single update.
			placePlayer(3, 2, -1, 0); // onto the dot at (3, 2)
			int dots = PacmanGame.maze.dotCount;
			PacmanGame.player.update();
			assertEquals(15, PacmanGame.score);
			assertEquals(0, PacmanGame.maze.getCell(3, 2).kind);
			assertEquals(dots - 1, PacmanGame.maze.dotCount);

			placePlayer(2, 2, -1, 0); // the pellet at (2, 2)
			PacmanGame.player.update();
			// The pellet adds 100 to the 15 from the dot. It also starts the frightened timer and
			// frightens every ghost.
			assertEquals(115, PacmanGame.score);
			assertEquals(dots - 2, PacmanGame.maze.dotCount);
			assertTrue(PacmanGame.maxTime > 0);
			assertTrue(PacmanGame.redGhost.frightened && PacmanGame.yellowGhost.frightened);

			// The cell is now kind 0, so passing over it again adds nothing.
			placePlayer(3, 2, 1, 0); // back over the eaten dot
			PacmanGame.player.update();
			assertEquals(115, PacmanGame.score);
		}
	}

	@Test
	public void aFrightenedGhostIsEatenAndGoesHome()
	{
		newGame(0);
		Ghost red = PacmanGame.redGhost;
		synchronized (GameLib.canvas)
		{
			PacmanGame.score = 0;
			PacmanGame.maxTime = 1000;
			red.frightened = true;
			red.releaseDelay = 0;
			red.moveTo(7 * T, 8 * T);
			// Player and frightened ghost share a tile, so one update eats the ghost for 200
			// points.
			placePlayer(7, 8, 0, 0);
			PacmanGame.player.update();
			assertTrue(red.eaten);
			assertFalse(red.frightened);
			assertEquals(200, PacmanGame.score);
			assertEquals(0, PacmanGame.scorePopups[0].type);
			PacmanGame.player.moveTo(T, 3 * T); // out of the way, in the wall
		}
		// The eaten flag clears once the ghost is back at home. After that it must be within one
		// tile across and two tiles down of redStart.
		Phone.until(() -> !red.eaten, 10000);
		assertTrue(Math.abs(red.pixelPos.dx - Maze.redStart.dx) < T && Math.abs(red.pixelPos.dy - Maze.redStart.dy) < 2 * T); // at home, on its way out
	}

	@Test
	public void aGhostCostsALifeAndTheLastOneEndsTheGameWithItsScoreKept()
	{
		newGame(0);
		synchronized (GameLib.canvas)
		{
			PacmanGame.greenGhost.moveTo(2 * T, 4 * T);
			placePlayer(2, 4, 0, 0);
		}
		// One collision costs a life (5 to 4), restarts the ready pause and puts the player back
		// on its start.
		Phone.until(() -> PacmanGame.lives == 4 && PacmanGame.readyTimer > 0, 5000);
		assertEquals(PacmanGame.maze.playerStart.dx, PacmanGame.player.position.dx);

		Phone.until(() -> PacmanGame.readyTimer == 0, 5000);
		synchronized (GameLib.canvas)
		{
			// With no lives left, the next collision ends the game. lives drops to -1, the player
			// is cleared and the score is written to the mode 0 table.
			PacmanGame.lives = 0;
			PacmanGame.score = 4321;
			hold(PacmanGame.greenGhost);
			PacmanGame.greenGhost.moveTo(2 * T, 4 * T);
			placePlayer(2, 4, 0, 0);
		}
		Phone.until(() -> PacmanScreen.screenState == 0, 8000);
		synchronized (GameLib.canvas)
		{
			assertEquals(-1, PacmanGame.lives);
			assertNull(PacmanGame.player);
			// A separate Menu reads the stored table, so the check covers what was saved rather
			// than what is in memory.
			Menu table = new Menu();
			table.loadScores(0, "pacman");
			assertEquals(4321, table.scores[0]);
		}

		// a new game starts from nothing
		newGame(0);
		// A new game resets the score to 0 and the lives to 5.
		assertEquals(0, PacmanGame.score);
		assertEquals(5, PacmanGame.lives);
	}

	@Test
	public void theGameOverScreenShowsTheScoreTheGameEndedWith()
	{
		newGame(0);
		// game is private, so it is read by reflection.
		PacmanGame game = (PacmanGame) Phone.get(screen, "game");
		synchronized (GameLib.canvas)
		{
			PacmanGame.lives = -1;
			PacmanGame.score = 1234;
			int[] shown = pixels(game::render);
			// The expected image is drawn with the same Painter calls into its own image, and the
			// two are compared pixel by pixel.
			int[] meant = pixels(() -> {
				Painter.fillScreen(game.backgroundColor);
				Painter.drawTitleText(66, "GAME OVER");
				Painter.drawTitleText(86, "Score: 1234");
			});
			// lives is restored before asserting, so a failed comparison still leaves a playable
			// count for later tests.
			PacmanGame.lives = 5;
			assertArrayEquals(meant, shown);
		}
	}

	private static int[] pixels(Runnable draw)
	{
		// Both Screen.graphics and Gfx.graphics point at the new offscreen image, so whatever draw
		// uses lands there. getRGB then reads width * height ints, row by row.
		Image image = Image.createImage(Screen.width, Screen.height);
		Screen.graphics = Gfx.graphics = image.getGraphics();
		draw.run();
		int[] rgb = new int[Screen.width * Screen.height];
		image.getRGB(rgb, 0, Screen.width, 0, 0, Screen.width, Screen.height);
		return rgb;
	}

	@Test
	public void eachModeHasItsOwnGoal()
	{
		newGame(0);
		synchronized (GameLib.canvas)
		{
			// Mode 0 ends a level when no dots are left. The level reached is saved under a
			// per-mode setting, 1 here.
			PacmanGame.maze.dotCount = 0;
		}
		Phone.until(() -> PacmanGame.levelInfo[0] == 2, 5000);
		assertEquals(1, Menu.readSetting("pacmanlevela", 0));

		newGame(1); // fruit: three fruits a level
		synchronized (GameLib.canvas)
		{
			// Two fruits are not enough: after ten frames the level is still 1.
			Player.fruitsEaten = 2;
		}
		Phone.frames(10);
		assertEquals(1, PacmanGame.levelInfo[0]);
		synchronized (GameLib.canvas)
		{
			Player.fruitsEaten = 3;
		}
		Phone.until(() -> PacmanGame.levelInfo[0] == 2, 5000);
		assertEquals(1, Menu.readSetting("pacmanlevelb", 0));

		newGame(2); // time: last out the clock
		synchronized (GameLib.canvas)
		{
			// Mode 2 clears the dots but leaves one pellet.
			assertEquals(0, count(3)); // no dots, one bonus pellet
			assertEquals(1, count(4));
			// Running the clock to timeLimit ends a time-mode level.
			PacmanGame.elapsedTime = PacmanGame.timeLimit;
		}
		Phone.until(() -> PacmanGame.levelInfo[0] == 2, 5000);

		newGame(3); // kill: eat four frightened ghosts
		synchronized (GameLib.canvas)
		{
			// Kill mode starts with the ghosts frightened, and four kills end the level.
			assertTrue(PacmanGame.redGhost.frightened && PacmanGame.yellowGhost.frightened);
			Player.ghostsKilled = 4;
		}
		Phone.until(() -> PacmanGame.levelInfo[0] == 2, 5000);
	}

	/**
	 * Scans all 21 by 21 cells, the 19 loaded cells plus the border on each side.
	 */
	private static int count(int kind)
	{
		int n = 0;
		for (int row = 0; row < 21; row++)
			for (int col = 0; col < 21; col++)
				if (PacmanGame.maze.getCell(col, row).kind == kind) n++;
		return n;
	}

	@Test
	public void theKillModeClockCostsOneLife()
	{
		newGame(3);
		synchronized (GameLib.canvas)
		{
			// In kill mode the clock running out costs a life rather than ending the level; the
			// restarted ready pause shows it.
			PacmanGame.elapsedTime = PacmanGame.timeLimit;
		}
		Phone.until(() -> PacmanGame.readyTimer > 0, 3000);
		Phone.until(() -> PacmanGame.readyTimer == 0, 5000);
		assertEquals(4, PacmanGame.lives);
	}

	@Test
	public void aTunnelLeadsToTheOtherSide()
	{
		newGame(0);
		synchronized (GameLib.canvas)
		{
			// From (2, 10) heading left, three updates carry the player through the tunnel at (1,
			// 10) to the far side.
			placePlayer(2, 10, -1, 0);
			PacmanGame.player.update();
			PacmanGame.player.update();
			PacmanGame.player.update();
			// Adding T / 2 rounds the pixel to the nearest column; for example, x 144 gives (144 +
			// 4) / 8 = 18.
			assertEquals(18, (PacmanGame.player.position.dx + T / 2) / T);
			assertEquals(-1, PacmanGame.player.direction.dx);
		}
	}
}
