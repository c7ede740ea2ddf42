package arkanoid;

public final class Shooter
{

	public int posX;

	public int posY;

	public int width;

	public int height;

	private int dirX;

	private int dirY;

	public int kind;

	public boolean active;

	public long lastTurnTime;

	private Board playfield;

	private Playfield game;

	private gamelib.Animation[] animations;

	public Ball carriedBall;

	public Shooter( Board p_, Playfield g_ )
	{
		width = 11;
		height = 11;
		dirX = 0;
		dirY = 1;
		active = false;
		animations = new gamelib.Animation[3];
		playfield = p_;
		game = g_;

		for ( int i = 0; i < 3; i++ )
		{
			animations[i] = new gamelib.Animation();
			animations[i].frames = ArkanoidScreen.monsterAnims[i].frames;
		}
	}

	public final void spawn()
	{
		if ( ArkanoidScreen.randomInt( 0, 2000 ) == 0 )
		{
			game.bonusPanel.locked = false;
			game.bonusPanel.reset();
			kind = ArkanoidScreen.randomInt( 0, 2 );
			carriedBall = null;
			active = true;
			posX = gamelib.Screen.width >> 1;
			posY = -height;
			dirY = 1;
			dirX = 0;
			animations[kind].restart();
			lastTurnTime = System.currentTimeMillis();
		}
	}

	public final void releaseAll()
	{
		playfield = null;
		game = null;
		carriedBall = null;

		for ( int i = 0; i < 3; i++ )
		{
			if ( animations[i] != null )
			{
				animations[i].frames = null;
			}

			animations[i] = null;
		}
	}

	public final void kill()
	{
		active = false;
		// Taking kind % 3 keeps the animation index in range for kind 3.
		animations[kind % 3].stopped = true;

		if ( kind == 3 )
		{
			if ( carriedBall != null )
			{
				carriedBall.active = true;
				carriedBall.setPosition( posX, posY );
				game.releasedBalls++;
			}
		}

		carriedBall = null;
	}

	public final void draw()
	{
		if ( active )
		{
			animations[kind % 3].draw( posX - ( width >> 1 ), posY - ( height >> 1 ) );
		}
	}

	private boolean isBrickAt( int x_, int y_ )
	{
		// The same truncating conversion as Board.columnAt and rowAt, so points up to one cell
		// left of or above the grid map to index 0. Any kind above 0 counts as a brick.
		x_ = ( x_ - playfield.originX ) / ( playfield.cellWidth + Board.gapX );
		y_ = ( y_ - playfield.originY ) / ( playfield.cellHeight + Board.gapY );

		if ( x_ >= 0 && x_ <= 10 && y_ >= 0 && y_ <= 20 && playfield.cells[y_][x_].kind > 0 )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final void move()
	{
		// Pick a new direction every few seconds
		boolean turn = System.currentTimeMillis() - lastTurnTime > ArkanoidScreen.randomInt( 3000, 4000 );

		if ( turn )
		{
			lastTurnTime = System.currentTimeMillis();
			// From a standstill it picks left or right at random; otherwise it reverses.
			dirX = dirX == 0 ? 1 - ( ArkanoidScreen.randomInt( 0, 2 ) << 1 ) : -dirX;
			dirY = ArkanoidScreen.randomInt( 0, 2 ) - 1;
		}

		int nextX = posX + dirX;
		int nextY = posY + dirY;

		// Horizontal checks use the full width from the centre, while vertical limits use half the
		// height.
		if ( posX - width < playfield.originX )
		{
			dirX = 1;
		}
		else if ( posX + width > playfield.originX + playfield.gridWidth )
		{
			dirX = -1;
		}
		else
		{
			if ( dirX > 0 && ( isBrickAt( nextX + width, nextY ) || isBrickAt( nextX + width, nextY + height )
				|| isBrickAt( nextX + width, nextY - height ) ) )
			{
				dirX = -dirX;
			}
			else if ( dirX < 0 && ( isBrickAt( nextX - width, nextY ) || isBrickAt( nextX - width, nextY + height )
				|| isBrickAt( nextX - width, nextY - height ) ) )
			{
				dirX = -dirX;
			}
		}

		posX += dirX;

		if ( posY - ( height >> 1 ) < playfield.originY )
		{
			dirY = 1;
		}
		else if ( posY + ( height >> 1 ) > gamelib.Screen.height - 30 )
		{
			dirY = -1;
		}
		else
		{
			if ( dirY > 0 && ( isBrickAt( posX, nextY + height ) || isBrickAt( posX + width, nextY + height )
				|| isBrickAt( posX - width, nextY + height ) ) )
			{
				dirY = -dirY;
			}
			else if ( dirY < 0 && ( isBrickAt( posX, nextY - height ) || isBrickAt( posX + width, nextY - height )
				|| isBrickAt( posX - width, nextY - height ) ) )
			{
				dirY = -dirY;
			}
		}

		posY += dirY;

		switch ( kind )
		{
			case 1:
				// It fires only when the shared bullet is not already in flight.
				if ( !game.bullet.moving && ArkanoidScreen.randomInt( 0, 100 ) == 0 )
				{
					game.bullet.setPosition( posX, posY );
					game.bullet.setActive( true );
					gamelib.Sound.play( ArkanoidScreen.SOUND_SHOOT, 1 );
				}

				return;
			case 3:
				carriedBall.setPosition( posX, posY );
				return;
			case 0:
		}
	}
}
