/*
 * Holds one score label shown where points were earned: the constructor takes the sprite for type
 * from PacmanGame.scorePopupFrames and stores the position, draw centres it in that tile, and tick
 * hides it for good by setting type to -1.
 */
package pacman;

import gamelib.Sprite;

final class ScorePopup
{
	int type;
	Rect bounds;
	Sprite sprite;
	Point offset;
	int age;

	ScorePopup(int type, Point pos)
	{
		this.bounds = new Rect(0, 0, 0, 0);
		this.type = type;
		this.sprite = PacmanGame.scorePopupFrames[type];
		this.age = 0;
		this.offset = new Point(0, 0);
		setPosition(pos.dx, pos.dy);
	}

	final void draw(int xOffset, int yOffset)
	{
		int drawX = xOffset + (PacmanGame.tileWidth / 2);
		int drawY = yOffset + (PacmanGame.tileHeight / 2);

		if ((type != -1) && (sprite != null)) Painter.drawSpriteCentered(sprite, drawX + offset.dx, drawY + offset.dy);
	}

	final void tick()
	{
		age++;
		// At frameRate 100 the limit is 5 * 10 = 50 ticks.
		if (age > 5 * (1000 / PacmanScreen.frameRate)) type = -1;
	}

	private void setPosition(int x, int y)
	{
		this.offset.setOffset(x, y);
		this.bounds.set(offset.dx, offset.dy, offset.dx + PacmanGame.tileWidth, offset.dy + PacmanGame.tileHeight);
	}

	public final void release()
	{
		bounds = null;
		sprite = null;
		offset = null;
	}
}
