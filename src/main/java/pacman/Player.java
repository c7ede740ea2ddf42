/*
 * Moves and resolves Pac-Man each tick against the shared static state in PacmanGame. update plays
 * the death animation or, when alive, counts down the power timer, handles contact with the bonus
 * fruit and the four ghosts, eats dots and power pellets when the rounded tile changes, reads the
 * pressed key to choose a direction, then moves and animates. tryMove applies the step through
 * moveTo, which keeps bounds in step with position, and animate picks the sprite frame from the
 * direction actually taken. addScore adds points, grants a life at each 10000 boundary and spawns
 * popups.
 */
package pacman;

import gamelib.Gfx;
import gamelib.Sound;
import gamelib.Sprite;

import javax.microedition.lcdui.Graphics;

public final class Player
{
	/**
	 * Pixel box one tile in size at position, refreshed by moveTo and tested by Maze.collides.
	 */
	Rect bounds;

	public Point position;
	Point direction;
	int speed;

	Sprite sprite;
	/**
	 * Tile seen on the previous tick; it is (-1, -1) until the first update, so that tick skips
	 * tile pickups.
	 */
	TilePos previousTile;
	/**
	 * Points for the next frightened ghost eaten; it doubles after each and resets to 200 on a
	 * power pellet, giving 200, 400, 800, 1600.
	 */
	int ghostBonus;

	/**
	 * Frames of the death animation left to play; while nonzero, every other update step is
	 * skipped.
	 */
	int deathTimer;
	/**
	 * Frames left of the change animation started by a power pellet.
	 */
	int changeTimer;
	Sprite changeSprite = null;

	public static int fruitsEaten = 0;
	public static int ghostsKilled = 0;

	Player()
	{
		bounds = new Rect(0, 0, 0, 0);
		position = new Point(PacmanGame.tileWidth * 10, PacmanGame.tileHeight * 10);
		direction = new Point(-1, 0);
		speed = 3;
		sprite = PacmanGame.pacmanFrames[0];
		previousTile = new TilePos(-1, -1);
		ghostBonus = 200;
	}

	final void drawAt(int x, int y)
	{
		// Positions are top-left tile corners; adding half a tile gives the centre the sprites are
		// drawn around.
		int drawX = x + (PacmanGame.tileWidth >> 1);
		int drawY = y + (PacmanGame.tileHeight >> 1);

		if (sprite != null) Painter.drawSpriteCentered(sprite, drawX + position.dx, drawY + position.dy);

		if (changeSprite != null) Painter.drawSpriteCentered(changeSprite, drawX + position.dx, drawY + position.dy);
	}

	final void update()
	{
		if (deathTimer > 0)
		{
			// Plays frames from the first: with deathTimer equal to the frame count the index is
			// 0.
			sprite = PacmanGame.deathAnimation.frames[PacmanGame.deathAnimation.frames.length - deathTimer];
			deathTimer--;

			if (deathTimer == 0)
			{
				// A life is spent when the animation ends; the level restarts only while lives
				// stay at 0 or above.
				PacmanGame.lives--;
				if (PacmanGame.lives >= 0) PacmanGame.startLevel();
			}
			return;
		}
		// maxTime is the power timer; while it is above 0 animate uses the mouth frames.
		if (PacmanGame.maxTime != 0) PacmanGame.maxTime--;

		if ((PacmanGame.bonusFruit != null) && isNear(PacmanGame.bonusFruit.pixelPos))
		{
			int score = 0;
			// The fruit type picks the points; types outside 1 to 7 score 0.
			if (PacmanGame.gameMode == PacmanScreen.MODE_CHERRIES)
			{
				if (PacmanGame.bonusFruit.type == 1)
				{
					score = 200;
				}
				else if (PacmanGame.bonusFruit.type == 2)
				{
					score = 400;
				}
				else if (PacmanGame.bonusFruit.type == 3)
				{
					score = 800;
				}
				else if (PacmanGame.bonusFruit.type == 4)
				{
					score = 200;
				}
				else if (PacmanGame.bonusFruit.type == 5)
				{
					score = 400;
				}
				else if (PacmanGame.bonusFruit.type == 6)
				{
					score = 800;
				}
				else if (PacmanGame.bonusFruit.type == 7)
				{
					score = 200;
				}
			}
			else
			{
				if (PacmanGame.bonusFruit.type == 1)
				{
					score = 400;
				}
				else if (PacmanGame.bonusFruit.type == 2)
				{
					score = 800;
				}
				else if (PacmanGame.bonusFruit.type == 3)
				{
					score = 1000;
				}
				else if (PacmanGame.bonusFruit.type == 4)
				{
					score = 2000;
				}
				else if (PacmanGame.bonusFruit.type == 5)
				{
					score = 3000;
				}
				else if (PacmanGame.bonusFruit.type == 6)
				{
					score = 4000;
				}
				else if (PacmanGame.bonusFruit.type == 7)
				{
					score = 5000;
				}
			}
			fruitsEaten++;
			addScore(score);
			PacmanGame.bonusFruit = null;
			// Delay before the next fruit at frameRate 100: 3 * 10 = 30 ticks in cherries mode and
			// 30 * 10 = 300 otherwise.
			if (PacmanGame.gameMode == PacmanScreen.MODE_CHERRIES) PacmanGame.fruitDelay = 3 * (1000 / PacmanScreen.frameRate);
			else PacmanGame.fruitDelay = 30 * (1000 / PacmanScreen.frameRate);

			Sound.stop();
			Sound.play(4, 1);
		}
		// Eaten ghosts are ignored. Touching one that is not frightened starts the death animation
		// and ends the tick; a frightened one is eaten for the current ghostBonus.
		if (isNear(PacmanGame.redGhost.pixelPos) && !PacmanGame.redGhost.eaten)
		{
			if (PacmanGame.redGhost.frightened && (PacmanGame.gameMode == PacmanScreen.MODE_GHOSTS)) ghostsKilled++;
			if (!PacmanGame.redGhost.frightened)
			{
				Sound.stop();
				Sound.play(3, 1);
				deathTimer = PacmanGame.deathAnimation.frames.length;
				return;
			}
			PacmanGame.redGhost.eaten = true;
			PacmanGame.redGhost.frightened = false;
			addScore(ghostBonus);
			ghostBonus *= 2;
			Sound.stop();
			Sound.play(5, 1);
		}
		if (isNear(PacmanGame.greenGhost.pixelPos) && !PacmanGame.greenGhost.eaten)
		{
			if (PacmanGame.greenGhost.frightened && (PacmanGame.gameMode == PacmanScreen.MODE_GHOSTS)) ghostsKilled++;
			if (!PacmanGame.greenGhost.frightened)
			{
				Sound.stop();
				Sound.play(3, 1);
				deathTimer = PacmanGame.deathAnimation.frames.length;
				return;
			}
			PacmanGame.greenGhost.eaten = true;
			PacmanGame.greenGhost.frightened = false;
			addScore(ghostBonus);
			ghostBonus *= 2;
			Sound.stop();
			Sound.play(5, 1);
		}
		if (isNear(PacmanGame.orangeGhost.pixelPos) && !PacmanGame.orangeGhost.eaten)
		{
			if (PacmanGame.orangeGhost.frightened && (PacmanGame.gameMode == PacmanScreen.MODE_GHOSTS)) ghostsKilled++;
			if (!PacmanGame.orangeGhost.frightened)
			{
				Sound.stop();
				Sound.play(3, 1);
				deathTimer = PacmanGame.deathAnimation.frames.length;
				return;
			}
			PacmanGame.orangeGhost.eaten = true;
			PacmanGame.orangeGhost.frightened = false;
			addScore(ghostBonus);
			ghostBonus *= 2;
			Sound.stop();
			Sound.play(5, 1);
		}
		if (isNear(PacmanGame.yellowGhost.pixelPos) && !PacmanGame.yellowGhost.eaten)
		{
			if (PacmanGame.yellowGhost.frightened && (PacmanGame.gameMode == PacmanScreen.MODE_GHOSTS)) ghostsKilled++;
			if (!PacmanGame.yellowGhost.frightened)
			{
				Sound.stop();
				Sound.play(3, 1);
				deathTimer = PacmanGame.deathAnimation.frames.length;
				return;
			}
			PacmanGame.yellowGhost.eaten = true;
			PacmanGame.yellowGhost.frightened = false;
			addScore(ghostBonus);
			ghostBonus *= 2;
			Sound.stop();
			Sound.play(5, 1);
		}
		// Rounds the position to the nearest tile: with tileWidth 8, x = 13 gives (13 + 4) / 8 =
		// 2.
		tileIndex.setCell((position.dx + (PacmanGame.tileWidth / 2)) / PacmanGame.tileWidth, (position.dy + (PacmanGame.tileHeight / 2)) / PacmanGame.tileHeight);

		// Tile effects run once, on the tick the rounded tile differs from the one seen before.
		if ((previousTile.col != -1) && (previousTile.row != -1) && ((tileIndex.col != previousTile.col) || (tileIndex.row != previousTile.row)))
		{
			// Entering a kind-1 tile walks back against the direction to the next kind-1 tile on
			// that line, then places the player on the tile just past it, shifted half a tile
			// backwards; this needs a second kind-1 tile behind the player.
			if ((PacmanGame.maze.getCell(tileIndex).kind == 1))
			{
				tileIndex.setCell(tileIndex.col - direction.dx, tileIndex.row - direction.dy);
				while (PacmanGame.maze.getCell(tileIndex).kind != 1)
				{
					tileIndex.setCell(tileIndex.col - direction.dx, tileIndex.row - direction.dy);
				}
				tileIndex.setCell(tileIndex.col + direction.dx, tileIndex.row + direction.dy);
				moveTo(tileIndex.col * PacmanGame.tileWidth + ((PacmanGame.tileWidth / 2) * -direction.dx), tileIndex.row * PacmanGame.tileHeight + (PacmanGame.tileHeight / 2) * -direction.dy);
			}
			// dot
			if (PacmanGame.maze.getCell(tileIndex).kind == 3)
			{
				addScore(15);
				PacmanGame.maze.getCell(tileIndex).kind = 0;
				// Gfx.graphics points at Maze.mapImage while the floor tile is drawn over the
				// eaten dot, then is restored so later draws go to their usual target.
				Graphics backup = Gfx.graphics;
				Gfx.graphics = Maze.mapImage.getGraphics();
				Painter.drawSprite(Maze.wallTiles[0][PacmanGame.mazeTheme], tileIndex.col * PacmanGame.tileWidth, tileIndex.row * PacmanGame.tileHeight);
				Gfx.graphics = backup;
				PacmanGame.maze.dotCount--;

				if (!Sound.isPlaying()) Sound.play(0, 1);
			}
			// power pellet
			if (PacmanGame.maze.getCell(tileIndex).kind == 4)
			{
				addScore(100);
				PacmanGame.maze.getCell(tileIndex).kind = 0;

				Graphics backup = Gfx.graphics;
				Gfx.graphics = Maze.mapImage.getGraphics();
				Painter.drawSprite(Maze.wallTiles[0][PacmanGame.mazeTheme], tileIndex.col * PacmanGame.tileWidth, tileIndex.row * PacmanGame.tileHeight);
				Gfx.graphics = backup;

				PacmanGame.maze.dotCount--;

				// Power time shrinks with the level: at frameRate 100 and level 5 it is 10 * (20 -
				// 5) = 150 ticks; level 20 or above gives 0 or less, which is raised to 1.
				PacmanGame.maxTime = (1000 / PacmanScreen.frameRate) * (20 - PacmanGame.levelInfo[0]);
				changeTimer = PacmanGame.changeAnimation.frames.length;
				if (PacmanGame.maxTime <= 0) PacmanGame.maxTime = 1;

				ghostBonus = 200;
				// Ghosts already eaten are not frightened again.
				if (!PacmanGame.redGhost.eaten) PacmanGame.redGhost.frightened = true;
				if (!PacmanGame.greenGhost.eaten) PacmanGame.greenGhost.frightened = true;
				if (!PacmanGame.orangeGhost.eaten) PacmanGame.orangeGhost.frightened = true;
				if (!PacmanGame.yellowGhost.eaten) PacmanGame.yellowGhost.frightened = true;
				if (Sound.isPlaying()) Sound.stop();
				Sound.play(9, 1);
			}
		}
		// Defaults to the current direction; a key press below replaces it only if that side is
		// open and differs from the current way.
		moveDelta.setOffset(direction.dx, direction.dy);

		Tile left = PacmanGame.maze.getCell(tileIndex.col - 1, tileIndex.row);
		Tile right = PacmanGame.maze.getCell(tileIndex.col + 1, tileIndex.row);
		Tile up = PacmanGame.maze.getCell(tileIndex.col, tileIndex.row - 1);
		Tile down = PacmanGame.maze.getCell(tileIndex.col, tileIndex.row + 1);
		boolean canLeft = left.walkable == 1;
		boolean canRight = right.walkable == 1;
		boolean canUp = up.walkable == 1;
		boolean canDown = down.walkable == 1;
		// kind 2 closes a passage
		if (left.kind == 2) canLeft = false;
		if (right.kind == 2) canRight = false;
		if (up.kind == 2) canUp = false;
		if (down.kind == 2) canDown = false;
		// Saved before the move so the next tick compares against the tile read on this one.
		previousTile.setCell(tileIndex.col, tileIndex.row);

		// isKeyPressed compares with getPressedKey, so at most one branch matches.
		if ((PacmanScreen.isKeyPressed(0) == 1) || (PacmanScreen.getPressedKey() == 0))
		{
			if (canLeft && direction.dx != -1) moveDelta.setOffset(-1, 0);
		}
		else if ((PacmanScreen.isKeyPressed(1) == 1) || (PacmanScreen.getPressedKey() == 1))
		{
			if (canRight && direction.dx != 1) moveDelta.setOffset(1, 0);
		}
		else if ((PacmanScreen.isKeyPressed(2) == 1) || (PacmanScreen.getPressedKey() == 2))
		{
			if (canUp && direction.dy != -1) moveDelta.setOffset(0, -1);
		}
		else if ((PacmanScreen.isKeyPressed(3) == 1) || (PacmanScreen.getPressedKey() == 3))
		{
			if (canDown && direction.dy != 1) moveDelta.setOffset(0, 1);
		}
		// tryMove may set moveDelta back to the current direction, so animate sees the direction
		// actually taken.
		tryMove(nextPosition, moveDelta, tempPosition);
		animate(moveDelta);

		// While more than 2 frames remain, the Pac-Man sprite is hidden for this draw and only the
		// change frame shows.
		if (changeTimer > 0)
		{
			if ((6 - changeTimer) < 4) sprite = null;
			changeSprite = PacmanGame.changeAnimation.frames[PacmanGame.changeAnimation.frames.length - changeTimer];
			changeTimer--;
			if (changeTimer == 0) changeSprite = null;
		}
	}

	/**
	 * Sets blocked to true if the step, or a nudge of 1 to 3 pixels across it, fits, and to false
	 * if the player stays put. When the wanted direction is blocked and differs from the current
	 * one, direction is overwritten with the current one and the step is retried once.
	 */
	private void tryMove(Point move, Point direction, Point oldPos)
	{
		blocked = true;
		move.dx = (position.dx + (direction.dx * speed));
		move.dy = (position.dy + (direction.dy * speed));
		oldPos.setOffset(position.dx, position.dy);
		moveTo(move.dx, move.dy);

		if (PacmanGame.maze.collides(bounds, true))
		{
			if (direction.dx != 0)
			{
				// Tries offsets from -3 to 3, skipping 0, across the movement axis, so a player a
				// few pixels off a corridor still slides into it.
				for (int i = -3; i < 4; i++)
				{
					if (i == 0) continue;
					moveTo(move.dx, move.dy + i);
					if (!PacmanGame.maze.collides(bounds, true)) return;
				}
			}
			else
			{
				for (int i = -3; i < 4; i++)
				{
					if (i == 0) continue;
					moveTo(move.dx + i, move.dy);
					if (!PacmanGame.maze.collides(bounds, true)) return;
				}
			}
			blocked = false;
			moveTo(oldPos.dx, oldPos.dy);
			if ((direction.dx != this.direction.dx) || (direction.dy != this.direction.dy))
			{
				direction.setOffset(this.direction.dx, this.direction.dy);
				tryMove(move, direction, oldPos);
			}
		}
	}

	/**
	 * The sprite index is a direction base (right 0, left 4, up 8, down 12) plus a phase from
	 * animFrame: 0-2 adds 2, 3-5 adds 1, 6-8 adds 0, 9-11 adds 3; moving up with animFrame 7 gives
	 * frame 8. A direction change restarts at 0, and animFrame advances by 2 only when blocked is
	 * true.
	 */
	private void animate(Point direction)
	{
		tickCount++;
		if ((direction.dx != this.direction.dx) || (direction.dy != this.direction.dy)) animFrame = 0;
		this.direction.setOffset(direction.dx, direction.dy);
		animFrame %= 12;
		int base = 0;
		if (this.direction.dx == 1) base = 0;
		else if (this.direction.dx == -1) base = 4;
		else if (this.direction.dy == 1) base = 12;
		else if (this.direction.dy == -1) base = 8;
		if (animFrame < 3)
		{
			base += 2;
		}
		else if (animFrame < 6)
		{
			base += 1;
		}
		else if (animFrame < 9)
		{
			base += 0;
		}
		else if (animFrame < 12)
		{
			base += 3;
		}
		sprite = PacmanGame.pacmanFrames[base];
		if (PacmanGame.maxTime > 0) sprite = PacmanGame.pacmanMouthFrames[base];
		if (blocked) animFrame += 2;
	}

	/**
	 * Keeps bounds one tile wide and high at the new position.
	 */
	final void moveTo(int x, int y)
	{
		position.setOffset(x, y);
		bounds.set(position.dx, position.dy, position.dx + PacmanGame.tileWidth, position.dy + PacmanGame.tileHeight);
	}

	/**
	 * Grants a life whenever the sum crosses a multiple of 10000: from 9950, adding 100 gives 9950
	 * / 10000 = 0 and 10050 / 10000 = 1. Only the listed amounts spawn a popup, in the slot for
	 * that value; dots (15) and pellets (100) spawn none.
	 */
	private void addScore(int score)
	{
		if ((PacmanGame.score / 10000) != ((PacmanGame.score + score) / 10000))
		{
			Sound.stop();
			Sound.play(7, 1);
			PacmanGame.lives++;
		}
		PacmanGame.score += score;
		if (score == 200) PacmanGame.scorePopups[0] = new ScorePopup(0, position);
		else if (score == 400) PacmanGame.scorePopups[1] = new ScorePopup(1, position);
		else if (score == 800) PacmanGame.scorePopups[2] = new ScorePopup(2, position);
		else if (score == 1000) PacmanGame.scorePopups[3] = new ScorePopup(3, position);
		else if (score == 1600) PacmanGame.scorePopups[4] = new ScorePopup(4, position);
		else if (score == 2000) PacmanGame.scorePopups[5] = new ScorePopup(5, position);
		else if (score == 3000) PacmanGame.scorePopups[6] = new ScorePopup(6, position);
		else if (score == 4000) PacmanGame.scorePopups[7] = new ScorePopup(7, position);
		else if (score == 5000) PacmanGame.scorePopups[8] = new ScorePopup(8, position);
	}

	/**
	 * True when both axis distances are at most half a tile, so contact is judged on pixel
	 * positions rather than tiles.
	 */
	private boolean isNear(Point p)
	{
		if ((Math.abs(position.dx - p.dx) <= (PacmanGame.tileWidth / 2)) && (Math.abs(position.dy - p.dy) <= (PacmanGame.tileHeight / 2))) return true;
		else return false;
	}

	public final void release()
	{
		this.bounds = null;
		this.position = null;
		this.direction = null;
		this.sprite = null;
		this.changeSprite = null;
		this.previousTile = null;
	}

	/**
	 * Scratch objects reused by update, tryMove and animate on every tick.
	 */
	Point nextPosition = new Point();
	Point tempPosition = new Point();
	boolean blocked;
	int animFrame = 0;
	TilePos tileIndex = new TilePos(0, 0);
	Point moveDelta = new Point(0, 0);
	int tickCount = 0;
}
