/*
 * A falling pickup whose type 0 means inactive. spawn takes its sprite from
 * ArkanoidScreen.bonusImages by type, two pixels right of the given x, and checkCatch drops it one
 * pixel per call.
 */
package arkanoid;

public final class Bonus
{

	public int type;

	/**
	 * Set while a bonus is falling, so a broken brick drops no other; a monster's arrival clears it.
	 */
	public boolean locked;

	private int posX;

	private int posY;

	private int speed;

	private gamelib.Sprite sprite;

	public Bonus()
	{
		speed = 1;
		type = 0;
		sprite = null;
	}

	public final void spawn( int type_, int x_, int y_ )
	{
		type = type_;
		sprite = ArkanoidScreen.bonusImages[type_];
		posX = x_ + 2;
		posY = y_;
	}

	public final void reset()
	{
		sprite = null;
	}

	// Moves the falling bonus and returns its type when the paddle catches it, else 0
	public final int checkCatch( int paddleX_, int paddleY_, int paddleW_ )
	{
		if ( type != 0 )
		{
			posY += speed;

			// The bonus is caught only while its top is still above the paddle top. Once it falls
			// past the bottom of the screen it is cleared without a catch.
			if ( posX + sprite.width > paddleX_ && posX < paddleX_ + paddleW_ && posY + sprite.height > paddleY_
				&& posY < paddleY_ )
			{
				int t_ = type;
				type = 0;
				return t_;
			}

			if ( posY + sprite.height > gamelib.Screen.height )
			{
				type = 0;
			}
		}

		return 0;
	}

	public final void draw()
	{
		if ( type != 0 )
		{
			sprite.draw( posX, posY );
		}
	}
}
