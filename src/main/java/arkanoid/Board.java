/*
 * Builds and owns the brick grid. The constructor loads the brick, wall and effect sprites, sizes
 * the cells from the sprite dimensions so the grid fits the screen, and creates one Brick for each
 * cell. loadRound paints a tiled backdrop with side walls into the off-screen buffer and copies it
 * to the background image. It then fills every cell from a round text file and totals the hits
 * needed to clear the round. Helper methods convert between pixels and cell indices; the Fixed
 * variants use the 1/16 pixel units that Ball also uses. The constructor registers this board on
 * the Playfield and must run before loadRound, and release drops every reference.
 */
package arkanoid;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board
{

	public int cellWidth;

	public int cellHeight;

	public int originX;

	public int originY;

	public static int gapX;

	public static int gapY;

	/**
	 * The static block sets this to 11 and rowCount to 21; Shooter.isBrickAt hard-codes the
	 * matching limits 10 and 20, so both places must change together.
	 */
	public static int columnCount;

	public static int rowCount;

	public int gridWidth;

	public int gridHeight;

	public Brick[][] cells;

	/**
	 * loadRound looks up each map character here, and the index chooses the brick; characters not
	 * in the string give -1, which is an empty cell.
	 */
	private static String brickCodes = "abcdefghij";

	public Playfield game;

	public Graphics bufferGraphics;

	public Graphics backgroundGraphics;

	public Image buffer;

	public Image background;

	/**
	 * Sum of the hits of every cell whose kind after setType is neither 3 nor 5, built up in
	 * loadRound.
	 */
	public int remainingHits;

	public int score;

	private gamelib.Sprite[] wallSprites;

	private gamelib.Sprite[] wallMirrorSprites;

	private gamelib.Sprite wallDownSprite;

	public gamelib.Sprite[] brickSprites;

	public gamelib.Sprite[] doubleHitSprites;

	public gamelib.Sprite[] tripleHitSprites;

	public gamelib.Sprite[] explosionSprites;

	public gamelib.Animation[] animations;

	private int roundNumber;

	static
	{
		gapX = 0;
		gapY = 0;
		columnCount = 11;
		rowCount = 21;
	}

	public Board( ArkanoidScreen s_, Playfield p_ )
		throws IOException
	{
		remainingHits = 0;
		score = 0;
		cellWidth = 15;
		cellHeight = 9;
		originX = 6;
		originY = 7;
		wallSprites = new gamelib.Sprite[4];
		wallMirrorSprites = new gamelib.Sprite[4];
		// Slots 1 and 2 are never loaded below and stay null; the two-hit and three-hit brick
		// frames live in doubleHitSprites and tripleHitSprites.
		brickSprites = new gamelib.Sprite[10];
		doubleHitSprites = new gamelib.Sprite[2];
		tripleHitSprites = new gamelib.Sprite[3];
		explosionSprites = new gamelib.Sprite[4];
		animations = new gamelib.Animation[4];
		roundNumber = 0;
		System.gc();
		game = p_;
		game.board = this;
		brickSprites[0] = gamelib.Gfx.loadImage( "b_flash.png" );
		brickSprites[3] = gamelib.Gfx.loadImage( "b3_0.png" );

		for ( int i = 4; i < 8; i++ )
		{
			brickSprites[i] = gamelib.Gfx.loadImage( "b" + i + ".png" );
		}

		brickSprites[8] = gamelib.Gfx.loadImage( "b8_0.png" );
		brickSprites[9] = gamelib.Gfx.loadImage( "b9_0.png" );

		for ( int i = 0; i < 2; i++ )
		{
			doubleHitSprites[i] = gamelib.Gfx.loadImage( "b1_" + i + ".png" );
		}

		for ( int i = 0; i < 3; i++ )
		{
			tripleHitSprites[i] = gamelib.Gfx.loadImage( "b2_" + i + ".png" );
		}

		for ( int i = 0; i < 4; i++ )
		{
			explosionSprites[i] = gamelib.Gfx.loadImage( "b9_p" + i + ".png" );
		}

		// A cell is one pixel wider than the flash sprite. For example, a 14-pixel sprite gives a
		// 15-pixel cell and a 165-pixel grid with 11 columns.
		cellWidth = brickSprites[0].width + 1;
		gridWidth = ( cellWidth + gapX ) * columnCount;

		// Shrink the cells until the grid and its side walls fit the screen
		while ( gridWidth + ( originX << 1 ) > gamelib.Screen.width + 2 )
		{
			// gapX is added to every cell, so one pixel less per cell removes columnCount pixels
			// from the grid. On a 128-pixel screen with originX 6, the loop stops at cellWidth 10
			// and gridWidth 110.
			--cellWidth;
			gridWidth -= columnCount;
		}

		// Centres the grid horizontally, so the value passed in for originX only matters inside
		// the fitting loop. With the 128-pixel example, originX becomes (128 - 110) >> 1 = 9.
		originX = gamelib.Screen.width - gridWidth >> 1;
		cellHeight = brickSprites[0].height + 1;
		gridHeight = ( cellHeight + gapY ) * rowCount;

		// Unlike the width, the height is reduced at most once, by one pixel per row.
		if ( gridHeight + originY + game.hudHeight > gamelib.Screen.height + 2 )
		{
			--cellHeight;
			gridHeight -= rowCount;
		}

		// If the grid, HUD, footer and one ball diameter still overflow the screen, the grid is
		// moved up (originY clamped to -2..7) and the HUD is cut to whatever height is left, at
		// most 12. p_ is the same object as game, so the new hudHeight is seen through both.
		if ( gridHeight + originY + game.hudHeight + game.footerHeight + ( s_.balls[0].radius << 1 ) > gamelib.Screen.height )
		{
			originY = Math.max( -2,
				Math.min( 7, gamelib.Screen.height - gridHeight - game.hudHeight - game.footerHeight - ( s_.balls[0].radius << 1 ) ) );
			p_.hudHeight = Math.min( 12,
				gamelib.Screen.height - gridHeight - originY - game.footerHeight - ( s_.balls[0].radius << 1 ) );
		}

		cells = new Brick[rowCount][columnCount];
		int y = originY;

		for ( int i = 0; i < rowCount; i++ )
		{
			int x = originX;

			for ( int j = 0; j < columnCount; j++ )
			{
				// Each Brick gets its pixel corner and its column and row indices; rows step down
				// by cellHeight + gapY.
				cells[i][j] = new Brick( this, x, y, j, i );
				x += cellWidth + gapX;
			}

			y += cellHeight + gapY;
		}

		gridWidth = ( cellWidth + gapX ) * columnCount;
		gridHeight = ( cellHeight + gapY ) * rowCount;

		for ( int i = 0; i < 4; i++ )
		{
			wallSprites[i] = gamelib.Gfx.loadImage( "t" + ( i + 1 ) + "_L.png" );
			wallMirrorSprites[i] = gamelib.Gfx.loadImage( "t" + ( i + 1 ) + "_L.png_mr" );
		}

		wallDownSprite = gamelib.Gfx.loadImage( "t1_L.png_dn" );
		animations[0] = ArkanoidScreen.loadAnim( "b3dis" );
		animations[1] = ArkanoidScreen.loadAnim( "b3app" );
		animations[2] = ArkanoidScreen.loadAnim( "iskra" );
		animations[3] = ArkanoidScreen.loadAnim( "detonation" );
		System.gc();
		// Two full-screen off-screen images: drawBackdrop paints into buffer, and loadRound copies
		// that into background.
		buffer = Image.createImage( gamelib.Screen.width, gamelib.Screen.height );
		bufferGraphics = buffer.getGraphics();
		background = Image.createImage( gamelib.Screen.width, gamelib.Screen.height );
		backgroundGraphics = background.getGraphics();
	}

	/**
	 * Calls release on every Brick before dropping it, then clears each sprite and sound array
	 * slot as well as the fields. Every array is checked for null first, and cells is set to null,
	 * so a second call skips the grid loops. game is cleared too, so the board cannot be used
	 * afterwards.
	 */
	public final void release()
	{
		if ( cells != null )
		{
			for ( int y = 0; y < cells.length; y++ )
			{
				for ( int x = 0; x < cells[y].length; x++ )
				{
					cells[y][x].release();
					cells[y][x] = null;
				}

				cells[y] = null;
			}
		}

		cells = null;
		buffer = null;
		background = null;
		bufferGraphics = null;
		backgroundGraphics = null;

		if ( wallSprites != null && wallMirrorSprites != null )
		{
			for ( int i = 0; i < 4; i++ )
			{
				wallSprites[i] = null;
				wallMirrorSprites[i] = null;
			}
		}

		wallDownSprite = null;

		if ( brickSprites != null )
		{
			for ( int i = 0; i < brickSprites.length; i++ )
			{
				brickSprites[i] = null;
			}
		}

		if ( doubleHitSprites != null )
		{
			for ( int i = 0; i < doubleHitSprites.length; i++ )
			{
				doubleHitSprites[i] = null;
			}
		}

		if ( tripleHitSprites != null )
		{
			for ( int i = 0; i < tripleHitSprites.length; i++ )
			{
				tripleHitSprites[i] = null;
			}
		}

		if ( explosionSprites != null )
		{
			for ( int i = 0; i < explosionSprites.length; i++ )
			{
				explosionSprites[i] = null;
			}
		}

		if ( animations != null )
		{
			for ( int i = 0; i < animations.length; i++ )
			{
				if ( animations[i] != null )
				{
					if ( animations[i].frames != null )
					{
						for ( int j = 0; j < animations[i].frames.length; j++ )
						{
							animations[i].frames[j] = null;
						}
					}
				}

				animations[i] = null;
			}
		}

		game = null;
	}

	public final int columnAt( int x )
	{
		// Integer division truncates toward zero, so a point less than one cell to the left of the
		// grid still maps to column 0. For example, with originX 9 and a 10-pixel cell, x = 5
		// gives -4 / 10 = 0.
		return ( x - originX ) / ( cellWidth + gapX );
	}

	public final int rowAt( int y )
	{
		return ( y - originY ) / ( cellHeight + gapY );
	}

	// Coordinates returned in 1/16 pixel units
	public final int rowYFixed( int y )
	{
		// Addition binds tighter than the shift, so the whole pixel y is scaled. For example,
		// originY 7, cellHeight 9 and row 2 give (7 + 18) << 4 = 400.
		return originY + ( cellHeight + gapY ) * y << 4;
	}

	public final int rowBottomFixed( int y )
	{
		// The top of the following row, which is this row's bottom edge while gapY is 0.
		return rowYFixed( y + 1 );
	}

	public final int columnXFixed( int x )
	{
		return originX + ( cellWidth + gapX ) * x << 4;
	}

	public final int columnRightFixed( int x )
	{
		return columnXFixed( x + 1 );
	}

	// Reads bytes up to a CR, then skips the byte that follows it
	private static String readLine( DataInputStream r_ )
		throws IOException
	{
		// Each byte is cast straight to a char, so only single-byte characters come through
		// unchanged. readByte throws EOFException if the stream ends before a CR.
		StringBuffer b_ = new StringBuffer();
		byte b;

		while ( ( b = r_.readByte() ) != 13 )
		{
			b_.append( (char)b );
		}

		r_.readByte();

		if ( b_.length() > 0 )
		{
			return b_.toString();
		}
		else
		{
			// An empty line gives null rather than an empty string.
			return null;
		}
	}

	public final void loadRound( int round_ )
		throws IOException
	{
		roundNumber = round_;
		// Paints the backdrop into buffer first, so the copy into background below picks up the
		// fresh tiles and walls.
		drawBackdrop();
		remainingHits = 0;
		gamelib.Gfx.graphics = backgroundGraphics;
		gamelib.Gfx.graphics.setClip( 0, 0, gamelib.Screen.width, gamelib.Screen.height );
		gamelib.Gfx.graphics.drawImage( buffer, 0, 0, 0 );
		// The round number is zero-padded to two digits, so round 5 opens round05.txt and round 12
		// opens round12.txt. Each of the 21 lines must hold at least 11 characters.
		DataInputStream r_ = new DataInputStream( gamelib.GameLib.openResource( "/ark/data/round" + ( round_ < 10 ? "0" : "" )
			+ round_ + ".txt" ) );

		try
		{
			for ( int y = 0; y < rowCount; y++ )
			{
				String l_ = readLine( r_ );

				for ( int x = 0; x < columnCount; x++ )
				{
					// Each character selects a brick type and its hit count; unknown characters leave the cell empty
					switch ( brickCodes.indexOf( l_.substring( x, x + 1 ) ) )
					{
						case -1:
							cells[y][x].setType( 0, 0 );
							break;
						case 0:
							cells[y][x].setType( 1, 2 );
							break;
						case 1:
							cells[y][x].setType( 2, 3 );
							break;
						case 2:
							cells[y][x].setType( 3, 1 );
							break;
						case 3:
							cells[y][x].setType( 4, 1 );
							break;
						case 4:
							cells[y][x].setType( 5, 1 );
							break;
						case 5:
							cells[y][x].setType( 6, 1 );
							break;
						case 6:
							cells[y][x].setType( 7, 1 );
							break;
						case 7:
							cells[y][x].setType( 8, 1 );
							break;
						case 8:
							cells[y][x].setType( 1, 2 );
							break;
						case 9:
							cells[y][x].setType( 9, 5 );
							break;
					}

					if ( cells[y][x].kind != 3 && cells[y][x].kind != 5 )
					{
						remainingHits += cells[y][x].hits;
					}

					cells[y][x].init();
				}
			}
		}
		finally
		{
			r_.close();
		}

		// Drawing goes back to the screen once the background copy is finished.
		gamelib.Gfx.graphics = gamelib.Screen.graphics;

		for ( int y = 0; y < rowCount; y++ )
		{
			for ( int x = 0; x < columnCount; x++ )
			{
				if ( cells[y][x].kind != 0 && cells[y][x].kind != 3 && cells[y][x].kind != 5 )
				{
					// Only non-empty bricks that count toward remainingHits can get a delay. A
					// draw below 13 becomes the delay; any other draw leaves whatever init set.
					int r = ArkanoidScreen.randomInt( 1, 36 );

					if ( r < 13 )
					{
						cells[y][x].delay = r;
					}
				}
			}
		}

		// Stops all playing sounds and yields before starting the new-level sound.
		gamelib.Sound.stop();
		Thread.yield();
		gamelib.Sound.play( ArkanoidScreen.SOUND_NEW_LEVEL, 1 );
	}

	public final void updateBricks()
	{
		for ( int y = 0; y < rowCount; y++ )
		{
			Brick[] v_ = cells[y];

			for ( int x = 0; x < columnCount; x++ )
			{
				Brick b_;

				// Empty cells, kind 0, are skipped.
				if ( ( b_ = v_[x] ).kind != 0 )
				{
					b_.update();
				}
			}
		}
	}

	private void drawBackdrop()
	{
		gamelib.Gfx.graphics = bufferGraphics;
		// The tile cycles with the round: rounds 0, 4 and 8 use tile1.png, and round 5 uses
		// tile2.png.
		gamelib.Sprite s_ = gamelib.Gfx.loadImage( "tile" + ( 1 + ( roundNumber % 4 ) ) + ".png" );

		for ( int y = 0; y < gamelib.Screen.height; y += s_.height )
		{
			for ( int x = 0; x < gamelib.Screen.width; x += s_.width )
			{
				s_.draw( x, y );
			}
		}

		int y = 0;
		// The left wall column ends at the grid's left edge, and the right one starts at its right
		// edge.
		int leftX = originX - wallSprites[3].width;
		int rightX = originX + gridWidth;
		int m_ = gamelib.Screen.height / wallSprites[0].height;

		// The loop runs m_ + 1 times so that a partial piece still covers the bottom of the
		// screen. Only the first three wall sprites are used, in turn.
		for ( int i = 0; i <= m_; i++ )
		{
			wallSprites[i % 3].draw( leftX, y );
			wallMirrorSprites[i % 3].draw( rightX, y );
			y += wallSprites[0].height;
		}
	}
}
