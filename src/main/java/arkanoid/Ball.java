/*
 * Moves a round projectile. Kind 0 is the player's ball, with three sizes, each with a still
 * sprite and an animation; kinds 1 and 2 use the single bullet or bomb sprite. Position is kept
 * twice: posX/posY in pixels and fixedX/fixedY in 1/16 pixel. move adds velocity times speed to
 * the fixed values and derives the pixels from them. updatePhysics drives the player's ball
 * against the walls, the top and the paddle, and keeps it on the paddle while it is not moving.
 * checkHit and updateMissed drive projectiles toward a horizontal target or the top limit. The
 * constructor reads ArkanoidScreen's static images, so those must be loaded first.
 */
package arkanoid;

public final class Ball
{

	public int kind;

	/**
	 * Distance from each side of the screen at which updatePhysics reflects velX; it is assigned
	 * outside this class.
	 */
	public int wallMargin;

	/**
	 * updatePhysics reflects the ball downward above this y, and updateMissed deactivates at or
	 * above it.
	 */
	public int topLimit;

	/**
	 * Values 0-2 pick a still sprite by size, and 3-5 pick the matching animation.
	 */
	public int state;

	public int radius;

	public int posY;

	public int posX;

	public int fixedY;

	public int fixedX;

	public int velX;

	public int velY;

	public int speed;

	public int frameCount;

	public boolean moving;

	public boolean waiting;

	public boolean active;

	public boolean visible;

	private gamelib.Sprite spriteMode1;

	private gamelib.Sprite spriteMode0;

	private gamelib.Sprite spriteMode2;

	private gamelib.Sprite sprite;

	private gamelib.Animation spinAnim;

	private gamelib.Animation flashAnim;

	private gamelib.Animation burstAnim;

	private gamelib.Animation anim;

	/**
	 * Horizontal offset from the paddle x that is held while the ball rests on the paddle.
	 */
	private int paddleOffset;

	public Ball( int kind_ )
	{
		kind = 0;
		state = 1;
		radius = 3;
		// Initial pixel row above the bottom of the screen. For example, on a 208-pixel screen
		// with radius 3: 208 - 15 - 6 = 187.
		posY = gamelib.Screen.height - 5 - 10 - ( radius << 1 );
		posX = gamelib.Screen.width >> 1;
		fixedY = posY << 4;
		fixedX = posX << 4;
		velX = 2;
		velY = -15;
		speed = 2;
		frameCount = 0;
		moving = false;
		waiting = false;
		active = false;
		visible = false;
		paddleOffset = 2;
		kind = kind_;

		switch ( kind_ )
		{
			case 1:
				sprite = ArkanoidScreen.bulletImage;
				break;
			case 2:
				sprite = ArkanoidScreen.bombImage;
				break;
			case 0:
				spriteMode0 = ArkanoidScreen.ballSmallImage;
				spriteMode1 = ArkanoidScreen.ballImage;
				spriteMode2 = ArkanoidScreen.ballBigImage;
				sprite = spriteMode1;
				flashAnim = new gamelib.Animation();
				spinAnim = new gamelib.Animation();
				burstAnim = new gamelib.Animation();
				// Separate Animation objects over the frame arrays held by ArkanoidScreen.
				flashAnim.frames = ArkanoidScreen.ballFireSmallAnim.frames;
				spinAnim.frames = ArkanoidScreen.ballFireAnim.frames;
				burstAnim.frames = ArkanoidScreen.ballFireBigAnim.frames;
				anim = spinAnim;
		}

		// Unlike setState, this radius has no extra pixel.
		radius = sprite.width >> 1;
	}

	public final void releaseSprites()
	{
		sprite = null;
		spriteMode2 = null;
		spriteMode0 = null;
		spriteMode1 = null;

		if ( spinAnim != null && spinAnim.frames != null )
		{
			for ( int i = 0; i < spinAnim.frames.length; i++ )
			{
				spinAnim.frames[i] = null;
			}
		}

		if ( flashAnim != null && flashAnim.frames != null )
		{
			for ( int i = 0; i < flashAnim.frames.length; i++ )
			{
				flashAnim.frames[i] = null;
			}
		}

		if ( burstAnim != null && burstAnim.frames != null )
		{
			for ( int i = 0; i < burstAnim.frames.length; i++ )
			{
				burstAnim.frames[i] = null;
			}
		}

		if ( anim != null && anim.frames != null )
		{
			for ( int i = 0; i < anim.frames.length; i++ )
			{
				anim.frames[i] = null;
			}
		}

		anim = null;
		burstAnim = null;
		flashAnim = null;
		spinAnim = null;
	}

	public final void setActive( boolean active_ )
	{
		moving = active_;
		visible = active_;
		active = active_;
		waiting = !active_;
	}

	// States 0-2 use a still sprite, states 3-5 the matching animation
	public final void setState( int state_ )
	{
		state = state_;

		switch ( state_ )
		{
			case 0:
				sprite = spriteMode0;
				break;
			case 1:
				sprite = spriteMode1;
				break;
			case 2:
				sprite = spriteMode2;
				break;
			case 3:
				anim = flashAnim;
				break;
			case 4:
				anim = spinAnim;
				break;
			case 5:
				anim = burstAnim;
		}

		if ( state_ < 3 )
		{
			// One pixel is added to half the image width as a collision margin; animated states
			// also restart their animation.
			radius = ( sprite.width >> 1 ) + 1;
		}
		else
		{
			radius = ( anim.frames[0].width >> 1 ) + 1;
			anim.restart();
		}
	}

	public final void switchToAnim()
	{
		// Moves each still size to its animated counterpart (0→3, 1→4, 2→5); states 3-5 are left
		// unchanged.
		switch ( state )
		{
			case 0:
				setState( 3 );
				break;
			case 1:
				setState( 4 );
				break;
			case 2:
				setState( 5 );
		}
	}

	public final void nextState()
	{
		// States 2 and 5 are the largest in each group, so 1 becomes 2 and 4 becomes 5, but
		// neither group crosses into the other.
		if ( state != 2 && state != 5 )
		{
			++state;
			setState( state );
		}
	}

	public final void prevState()
	{
		// States 0 and 3 are the smallest in each group.
		if ( state != 0 && state != 3 )
		{
			--state;
			setState( state );
		}
	}

	public final void draw()
	{
		if ( visible )
		{
			if ( state < 3 )
			{
				sprite.draw( posX - radius, posY - radius );
			}
			else
			{
				anim.draw( posX - radius, posY - radius );
			}
		}
	}

	public final void placeAt( int x_, int y_ )
	{
		setPosition( x_, y_ );

		if ( state < 3 )
		{
			radius = ( sprite.width >> 1 ) + 1;
		}
		else
		{
			radius = ( anim.frames[0].width >> 1 ) + 1;
		}

		// The ball is visible and active but not moving, so updatePhysics keeps it pinned to the
		// paddle until moving is set elsewhere.
		speed = 2;
		velX = 1;
		velY = -15;
		visible = true;
		active = true;
		moving = false;
	}

	public final void setPosition( int x_, int y_ )
	{
		posX = x_;
		posY = y_;
		fixedX = x_ << 4;
		fixedY = y_ << 4;
	}

	// Positions are tracked in 1/16 pixel units
	private void move()
	{
		// For example, velX 1, velY -15 and speed 2 move fixed by +2 and -30, just under two
		// pixels up per call. The arithmetic shift rounds negative values down.
		fixedX += velX * speed;
		fixedY += velY * speed;
		posX = fixedX >> 4;
		posY = fixedY >> 4;
	}

	public final void updateMissed()
	{
		move();

		if ( posY <= topLimit )
		{
			setActive( false );
		}
	}

	public final boolean checkHit( int paddleY_, int paddleLeft_, int paddleRight_ )
	{
		// The previous y lets a hit count only when the top of the paddle is crossed from above.
		int prevY = posY;
		move();

		if ( posX + radius >= paddleLeft_ && posX - radius <= paddleRight_ && posY + radius >= paddleY_
			&& prevY <= paddleY_ )
		{
			setActive( false );
			return true;
		}
		else
		{
			if ( posY >= gamelib.Screen.height - radius )
			{
				setActive( false );
			}

			return false;
		}
	}

	public final boolean updatePhysics( int paddleX_, int paddleY_, int paddleLeft_, int paddleRight_, boolean sticky_ )
	{
		// Returns true only when a moving ball has dropped past the bottom and been deactivated.
		int prevY = posY;
		move();

		if ( moving )
		{
			if ( posY >= gamelib.Screen.height )
			{
				setActive( false );
				return true;
			}

			// A wall reflects only when the ball is moving toward it, so a ball that still
			// overlaps after a bounce does not flip back.
			if ( posX - radius <= wallMargin && velX < 0 || posX + radius >= gamelib.Screen.width - wallMargin && velX > 0 )
			{
				velX *= -1;
				gamelib.Sound.play( ArkanoidScreen.SOUND_KICK_2, 1 );
			}

			if ( posY - radius < topLimit && velY < 0 )
			{
				velY *= -1;
				gamelib.Sound.play( ArkanoidScreen.SOUND_KICK_2, 1 );
			}

			// The ball must have been at or above the paddle top on the previous step, so a ball
			// already below the paddle does not bounce.
			if ( posX + radius >= paddleLeft_ && posX - radius <= paddleRight_ && posY + radius >= paddleY_
				&& prevY <= paddleY_ )
			{
				gamelib.Sound.play( ArkanoidScreen.SOUND_KICK_1, 1 );
				posY = paddleY_ - radius;
				fixedY = posY << 4;
				// Horizontal speed depends on where the ball lands on the paddle
				int half_ = paddleRight_ - paddleLeft_ >> 1;
				// For example, with paddle left 40 and right 72, half is 16. A ball at x 64 gives
				// (64 - 40 - 16) >> 1 = 4, and bounceAngle(4) gives velY -15. A ball at x 56 gives
				// 0 and is set to -1.
				velX = posX - paddleLeft_ - half_ >> 1;

				if ( velX == 0 )
				{
					velX = posX - paddleLeft_ < half_ ? 1 : -1;
				}
				else if ( velX > 15 )
				{
					velX = 15;
				}
				else if ( velX < -15 )
				{
					velX = -15;
				}

				velY = -bounceAngle( velX );

				if ( sticky_ )
				{
					moving = false;
					paddleOffset = posX - paddleX_;
				}
			}

			// Speed up gradually
			++frameCount;

			// The threshold grows with speed: at speed 2 the step to 3 comes after 513 moving
			// frames, and the next after 769.
			if ( frameCount > speed << 8 )
			{
				++speed;
				frameCount = 0;
			}
		}
		else
		{
			setPosition( paddleX_ + paddleOffset, paddleY_ - radius );
		}

		return false;
	}

	private static int bounceAngle( int dx_ )
	{
		// Maps horizontal speed to vertical speed, so a sharper sideways bounce gives a flatter
		// climb. Because updatePhysics clamps velX to ±15, the 16 and default branches are never
		// reached from it.
		switch ( Math.abs( dx_ ) )
		{
			case 0:
			case 1:
			case 2:
			case 3:
				return 16;
			case 4:
			case 5:
			case 6:
				return 15;
			case 7:
			case 8:
				return 14;
			case 9:
			case 10:
				return 13;
			case 11:
				return 12;
			case 12:
				return 11;
			case 13:
				return 10;
			case 14:
				return 8;
			case 15:
				return 5;
			case 16:
				return 2;
			default:
				return 1;
		}
	}
}
