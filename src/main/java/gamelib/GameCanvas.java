package gamelib;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The full-screen canvas the games draw on; its key events fill Keys. */
public final class GameCanvas extends Canvas
{
	GameCanvas()
	{
		setFullScreenMode(true);
	}

	/** Paints now, from whatever thread asks; used while a game loads. */
	public void refresh()
	{
		repaint();
		serviceRepaints();
	}

	protected void paint(Graphics g)
	{
		synchronized (this)
		{
			Screen.graphics = g;
			Gfx.graphics = g;
			GameModule module = GameLib.module;
			if (module != null && GameLib.started) module.paint();
			else
			{
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		}
	}

	protected void sizeChanged(int w, int h)
	{
		Screen.width = w;
		Screen.height = h;
	}

	protected void keyPressed(int keyCode)
	{
		Keys.pressed(this, keyCode);
	}

	protected void keyReleased(int keyCode)
	{
		Keys.released(this, keyCode);
	}

	/** A game that is playing when the canvas is hidden goes to its menu, as with the left soft key. */
	protected void hideNotify()
	{
		GameModule module = GameLib.module;
		if (module != null && module.isPlaying()) Keys.softLeft = true;
	}

	protected void showNotify()
	{
		Keys.softLeft = false;
	}
}
