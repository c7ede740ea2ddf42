/*
 * Everything in play that is not a brick or a monster: the paddle, centred on paddleX with its top
 * at paddleY, the falling bonus, the paddle's two shots and the monsters' one bomb (bullet).
 * step counts released balls back in, lets the bonus fall and applies it when the paddle catches
 * it; updateItems moves the shots and the bomb. bonus holds the last paddle bonus caught (2 wide,
 * 3 narrow, 4 sticky, 5 shooting), and ballsInPlay counts the balls that are neither lost nor held
 * by a monster. hudHeight (the lives and score line at the top) and footerHeight (below the
 * paddle) are read by Board, which may cut hudHeight to fit the screen.
 */
package arkanoid;

public final class Playfield
{

	public Board board;

	public int hudHeight;

	public int footerHeight;

	public Bonus bonusPanel;

	public Ball bullet;

	/**
	 * Balls let go by dying monsters since the last step, which adds them back to ballsInPlay.
	 */
	public int releasedBalls;

	public int paddleX;

	public int paddleY;

	public int paddleWidth;

	public boolean sticky;

	public int ballsInPlay;

	public int bonus;

	private ArkanoidScreen screen;

	private Ball[] balls;

	private Ball[] shots;

	/**
	 * Narrow, normal and wide paddle.
	 */
	private gamelib.Sprite[] paddleSprites;

	private gamelib.Sprite paddle;

	public Playfield( ArkanoidScreen s_ )
	{
		screen = s_;
		hudHeight = 12;
		// Room for the pause label under the paddle
		footerHeight = gamelib.BitmapFont.lineHeight();
		bonusPanel = new Bonus();
		// The bomb falls one pixel per step, the shots rise two
		bullet = new Ball( 2 );
		bullet.velX = 0;
		bullet.velY = 16;
		bullet.speed = 1;
		shots = new Ball[2];

		for ( int i = 0; i < 2; i++ )
		{
			shots[i] = new Ball( 1 );
			shots[i].velX = 0;
			shots[i].velY = -16;
		}

		paddleSprites = new gamelib.Sprite[3];
		paddleSprites[0] = gamelib.Gfx.loadImage( "paddleSmall.png" );
		paddleSprites[1] = gamelib.Gfx.loadImage( "paddle.png" );
		paddleSprites[2] = gamelib.Gfx.loadImage( "paddleBig.png" );
	}

	public final void setup( Ball[] balls_, Board board_ )
	{
		balls = balls_;
		board = board_;
		paddleY = gamelib.Screen.height - footerHeight - paddleSprites[1].height;
		shots[0].topLimit = board.originY;
		shots[1].topLimit = board.originY;
	}

	// A new life or round: normal paddle in the middle, one ball on it, nothing falling or flying
	public final void reset()
	{
		bonus = 0;
		sticky = false;
		setPaddle( 1 );
		paddleX = gamelib.Screen.width >> 1;
		ballsInPlay = 1;
		releasedBalls = 0;
		bonusPanel.type = 0;
		bonusPanel.locked = false;
		bullet.setActive( false );
		shots[0].setActive( false );
		shots[1].setActive( false );
		balls[0].placeAt( paddleX + balls[0].radius, paddleY - 1 );
	}

	private void setPaddle( int size_ )
	{
		paddle = paddleSprites[size_];
		paddleWidth = paddle.width;
		keepPaddleIn();
	}

	public final void movePaddle( boolean right_ )
	{
		paddleX += right_ ? 4 : -4;
		keepPaddleIn();
	}

	// The paddle stays between the side walls
	private void keepPaddleIn()
	{
		paddleX = Math.max( board.originX + ( paddleWidth >> 1 ),
			Math.min( board.originX + board.gridWidth - ( paddleWidth >> 1 ), paddleX ) );
	}

	// Fire or up was pressed: take the key, so holding it neither shoots again nor at once sends
	// off a ball the sticky paddle has caught
	public final void launch()
	{
		gamelib.Keys.fire = false;
		gamelib.Keys.up = false;
	}

	// With bonus 5 the paddle fires one shot from each end, once both earlier shots are gone
	public final void shoot()
	{
		if ( !shots[0].active && !shots[1].active )
		{
			shots[0].setPosition( paddleX - ( paddleWidth >> 1 ) + 1, paddleY );
			shots[1].setPosition( paddleX + ( paddleWidth >> 1 ) - 1, paddleY );
			shots[0].setActive( true );
			shots[1].setActive( true );
			gamelib.Sound.play( ArkanoidScreen.SOUND_SHOOT, 1 );
		}
	}

	// Returns lives, which bonus 1 raises
	public final int step( int lives_, int maxBalls_ )
	{
		ballsInPlay += releasedBalls;
		releasedBalls = 0;

		if ( bonusPanel.locked )
		{
			int t_ = bonusPanel.checkCatch( paddleX - ( paddleWidth >> 1 ), paddleY, paddleWidth );
			bonusPanel.locked = bonusPanel.type != 0;

			if ( t_ != 0 )
			{
				gamelib.Sound.play( ArkanoidScreen.SOUND_SENSOR, 1 );
			}

			switch ( t_ )
			{
				case 1:
					// An extra life
					++lives_;
					break;
				case 2:
				case 3:
				case 4:
				case 5:
					// Wide, narrow, sticky or shooting paddle, each in place of the one before
					bonus = t_;
					sticky = t_ == 4;
					setPaddle( t_ == 2 ? 2 : t_ == 3 ? 0 : 1 );
					break;
				case 6:
				case 7:
				case 8:
					// Bigger, smaller or fiery balls, the spare ones too
					for ( int i = 0; i < maxBalls_; i++ )
					{
						if ( t_ == 6 )
						{
							balls[i].nextState();
						}
						else if ( t_ == 7 )
						{
							balls[i].prevState();
						}
						else
						{
							balls[i].switchToAnim();
						}
					}

					break;
				case 9:
					split( maxBalls_ );
					break;
				case 10:
					// The balls slow down and start speeding up again
					for ( int i = 0; i < maxBalls_; i++ )
					{
						balls[i].speed = 1;
						balls[i].frameCount = 0;
					}

					break;
				case 11:
					board.score += 10;
					break;
				case 12:
					// Every monster dies, letting go of any ball it holds
					for ( int i = 0; i < screen.shooterCount; i++ )
					{
						if ( screen.shooters[i].active )
						{
							screen.shooters[i].kill();
						}
					}
			}
		}

		return lives_;
	}

	// Two more balls leave the first ball in flight: one turned sideways, one turned back
	private void split( int maxBalls_ )
	{
		Ball b_ = null;

		for ( int i = 0; i < maxBalls_ && b_ == null; i++ )
		{
			if ( balls[i].active && balls[i].moving )
			{
				b_ = balls[i];
			}
		}

		for ( int i = 0, n_ = 0; b_ != null && i < maxBalls_ && n_ < 2; i++ )
		{
			if ( !balls[i].visible )
			{
				balls[i].setState( b_.state );
				balls[i].placeAt( b_.posX, b_.posY );
				balls[i].velX = n_ == 0 ? -b_.velX : b_.velX;
				balls[i].velY = n_ == 0 ? b_.velY : -b_.velY;
				balls[i].speed = b_.speed;
				balls[i].moving = true;
				++ballsInPlay;
				++n_;
			}
		}
	}

	public final void updateItems()
	{
		for ( int i = 0; i < 2; i++ )
		{
			if ( shots[i].active )
			{
				shots[i].updateMissed();
				int c_ = board.columnAt( shots[i].posX );
				int r_ = board.rowAt( shots[i].posY );

				if ( shots[i].active && c_ >= 0 && c_ < Board.columnCount && r_ >= 0 && r_ < Board.rowCount
					&& board.cells[r_][c_].kind > 0 )
				{
					board.cells[r_][c_].hit( shots[i] );
					shots[i].setActive( false );
				}
			}
		}

		// The bomb costs a life, as losing the last ball does
		if ( bullet.active && bullet.checkHit( paddleY, paddleX - ( paddleWidth >> 1 ), paddleX + ( paddleWidth >> 1 ) ) )
		{
			ballsInPlay = 1;
			screen.loseBall();
		}
	}

	public final void paint()
	{
		paddle.draw( paddleX - ( paddleWidth >> 1 ), paddleY );

		if ( bonusPanel.locked )
		{
			bonusPanel.draw();
		}

		shots[0].draw();
		shots[1].draw();
		bullet.draw();
	}

	public final void release()
	{
		screen = null;
		balls = null;
		board = null;
		bonusPanel = null;
		bullet.releaseSprites();
		bullet = null;
		shots[0].releaseSprites();
		shots[1].releaseSprites();
		shots = null;
		paddleSprites = null;
		paddle = null;
	}
}
