package gamelib;

import javax.microedition.lcdui.Canvas;

/**
 * Key state filled from the canvas's key events: a flag is set while its key is held, and a game
 * clears one it has acted on. anyKey and codeEntered (the # key) stay set until a game clears them.
 */
public final class Keys
{
	public static final int SOFT_LEFT = -6;
	public static final int SOFT_RIGHT = -7;

	public static boolean left, right, up, down, fire, softLeft, softRight, anyKey, codeEntered;

	/** The last two digits typed, the newest last. */
	public static int[] keyHistory = new int[2];

	static void pressed(Canvas canvas, int keyCode)
	{
		anyKey = true;
		if (keyCode == SOFT_LEFT) softLeft = true;
		else if (keyCode == SOFT_RIGHT) softRight = true;
		else if (keyCode == Canvas.KEY_POUND) codeEntered = true;
		else
		{
			if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
			{
				System.arraycopy(keyHistory, 1, keyHistory, 0, keyHistory.length - 1);
				keyHistory[keyHistory.length - 1] = keyCode - Canvas.KEY_NUM0;
			}
			set(action(canvas, keyCode), true);
		}
	}

	static void released(Canvas canvas, int keyCode)
	{
		if (keyCode == SOFT_LEFT) softLeft = false;
		else if (keyCode == SOFT_RIGHT) softRight = false;
		else set(action(canvas, keyCode), false);
	}

	private static int action(Canvas canvas, int keyCode)
	{
		try
		{
			return canvas.getGameAction(keyCode);
		}
		catch (IllegalArgumentException e)
		{
			return 0;
		}
	}

	private static void set(int action, boolean down)
	{
		switch (action)
		{
			case Canvas.LEFT: left = down; break;
			case Canvas.RIGHT: right = down; break;
			case Canvas.UP: up = down; break;
			case Canvas.DOWN: Keys.down = down; break;
			case Canvas.FIRE: fire = down; break;
		}
	}
}
