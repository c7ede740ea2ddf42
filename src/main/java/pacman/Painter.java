/*
 * Static drawing helpers: sprite draws that skip null sprites, one centring a sprite by
 * subtracting half its size, horizontally centred bitmap-font text, and a full-screen colour fill.
 */
package pacman;

import gamelib.Screen;
import gamelib.Sprite;
import gamelib.BitmapFont;

import javax.microedition.lcdui.Graphics;

public final class Painter
{
	static void drawSprite(Sprite g, int x, int y)
	{
		if (g != null) g.draw(x, y);
	}

	static void drawSpriteCentered(Sprite g, int x, int y)
	{
		if (g != null) g.draw(x - (g.width / 2), y - (g.height / 2));
	}

	static void drawTitleText(int yoffset, String text)
	{
		BitmapFont.drawString(Screen.graphics, text, Screen.width >> 1, yoffset, Graphics.TOP | Graphics.HCENTER);
	}

	static void fillScreen(int color)
	{
		Screen.graphics.setColor(color);
		Screen.graphics.fillRect(0, 0, Screen.width, Screen.height);
	}
}
