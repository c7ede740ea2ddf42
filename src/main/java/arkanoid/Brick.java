/*
 * One cell of the brick grid, drawn with its top-left corner at posX/posY. Board.loadRound sets
 * the kind: 0 is an empty cell, 1 takes two hits, 2 three, 3 fades out and back in and is left
 * out of the count, 4-8 take one hit, 5 stands until a ball in state 5 meets it, and 9 takes five
 * hits and then explodes, hitting its eight neighbours once. While a kind 3 brick is away its kind
 * is -101 (fading out, then gone) or -102 (fading in); a broken brick keeps kind -1 and no hits
 * while its spark or detonation plays. Negative kinds are passed by balls and shots.
 */
package arkanoid;

public final class Brick
{

	public int kind;

	public int hits;

	/**
	 * Frames left to show Board's flash sprite in place of the brick; a hit that leaves the brick
	 * standing sets it too.
	 */
	public int delay;

	private Board board;

	private int posX;

	private int posY;

	private int column;

	private int row;

	/**
	 * Frames into the animation playing, or for a standing kind 3 brick, frames left before it
	 * fades out.
	 */
	private int timer;

	/**
	 * Its own position in one of Board's shared animations (b3dis, b3app, iskra, detonation).
	 */
	private gamelib.Animation anim;

	public Brick( Board b_, int x_, int y_, int column_, int row_ )
	{
		board = b_;
		posX = x_;
		posY = y_;
		column = column_;
		row = row_;
		anim = new gamelib.Animation();
	}

	public final void setType( int kind_, int hits_ )
	{
		kind = kind_;
		hits = hits_;
	}

	public final void init()
	{
		delay = 0;
		timer = ArkanoidScreen.randomInt( 50, 150 );
	}

	private void play( int index_ )
	{
		anim.frames = board.animations[index_].frames;
		anim.restart();
		timer = 0;
	}

	public final void update()
	{
		if ( delay > 0 )
		{
			--delay;
			board.brickSprites[0].draw( posX, posY );
			return;
		}

		switch ( kind )
		{
			case -1:
				anim.draw( posX, posY );

				if ( ++timer >= anim.frames.length )
				{
					kind = 0;
				}

				break;
			case -101:
				// b3dis plays once, then the cell stays empty until b3app starts
				if ( timer < anim.frames.length )
				{
					anim.draw( posX, posY );
				}

				if ( ++timer > 50 )
				{
					kind = -102;
					play( 1 );
				}

				break;
			case -102:
				anim.draw( posX, posY );

				if ( ++timer >= anim.frames.length )
				{
					kind = 3;
					timer = ArkanoidScreen.randomInt( 50, 150 );
				}

				break;
			case 1:
				board.doubleHitSprites[2 - hits].draw( posX, posY );
				break;
			case 2:
				board.tripleHitSprites[3 - hits].draw( posX, posY );
				break;
			case 3:
				board.brickSprites[3].draw( posX, posY );

				if ( --timer <= 0 )
				{
					kind = -101;
					play( 0 );
				}

				break;
			case 9:
				// Intact, then one crack sprite for each of the four hits it can still take
				( hits == 5 ? board.brickSprites[9] : board.explosionSprites[4 - hits] ).draw( posX, posY );
				break;
			default:
				board.brickSprites[kind].draw( posX, posY );
		}
	}

	public final void hit( Ball ball_ )
	{
		gamelib.Sound.play( ArkanoidScreen.SOUND_KICK_0, 1 );

		if ( kind == 5 && ball_.state != 5 )
		{
			return;
		}

		++board.score;

		if ( kind != 3 && kind != 5 )
		{
			--board.remainingHits;
		}

		if ( --hits > 0 )
		{
			delay = 2;
			return;
		}

		if ( kind == 9 )
		{
			kind = -1;
			play( 3 );
			gamelib.Sound.play( ArkanoidScreen.SOUND_BOOM, 1 );

			for ( int y = row - 1; y <= row + 1; y++ )
			{
				for ( int x = column - 1; x <= column + 1; x++ )
				{
					if ( y >= 0 && y < Board.rowCount && x >= 0 && x < Board.columnCount && board.cells[y][x].kind > 0 )
					{
						board.cells[y][x].hit( ball_ );
					}
				}
			}
		}
		else
		{
			kind = -1;
			play( 2 );
		}

		// One broken brick in six drops a bonus, while none is falling
		if ( !board.game.bonusPanel.locked && ArkanoidScreen.randomInt( 0, 5 ) == 0 )
		{
			board.game.bonusPanel.spawn( ArkanoidScreen.randomInt( 1, 12 ), posX, posY );
			board.game.bonusPanel.locked = true;
		}
	}

	public final void release()
	{
		board = null;

		if ( anim != null )
		{
			anim.frames = null;
		}

		anim = null;
	}
}
