package gamelib;

import javax.microedition.lcdui.Graphics;

/** The size of the game canvas and the graphics it paints with. */
public final class Screen
{
	public static int width;
	public static int height;
	public static Graphics graphics;
}
