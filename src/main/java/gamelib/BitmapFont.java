package gamelib;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The games' text face: white letters of the phone's small bold font. */
public final class BitmapFont
{
	private static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

	/** Draws s at (x, y) by a Graphics anchor; 0 is the top left. */
	public static void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		g.setFont(FONT);
		g.setColor(0xffffff);
		g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public static int stringWidth(String s)
	{
		return FONT.stringWidth(s);
	}

	public static int lineHeight()
	{
		return FONT.getHeight();
	}
}
