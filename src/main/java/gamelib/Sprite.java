package gamelib;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** One picture of an image pack: a region of the pack's image, drawn as is or turned. */
public final class Sprite
{
	public int width, height;
	final Image image;
	final int x, y, transform;

	Sprite(Image image, int x, int y, int width, int height, int transform)
	{
		this.image = image;
		this.x = x;
		this.y = y;
		this.transform = transform;
		boolean quarter = (transform & 4) != 0;
		this.width = quarter ? height : width;
		this.height = quarter ? width : height;
	}

	/** Draws the top-left corner at (x, y) on Gfx.graphics. */
	public void draw(int x, int y)
	{
		boolean quarter = (transform & 4) != 0;
		Gfx.graphics.drawRegion(image, this.x, this.y, quarter ? height : width, quarter ? width : height, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
