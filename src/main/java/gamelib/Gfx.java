package gamelib;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image packs and the drawing target. A pack is a text index at its path, one sprite a line as
 * "name x y width height", and one image beside it with ".png" added. A name asked for with the
 * suffix _mr, _dn, _lv or _up gives the named sprite mirrored, or turned by 90, 180 or 270
 * degrees clockwise.
 */
public final class Gfx
{
	/** Where Sprite.draw draws: the screen, or an off-screen image while one is being built. */
	public static Graphics graphics;

	private static final String[] SUFFIXES = { "_mr", "_dn", "_lv", "_up" };
	private static final int[] TRANSFORMS = { javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
		javax.microedition.lcdui.game.Sprite.TRANS_ROT90, javax.microedition.lcdui.game.Sprite.TRANS_ROT180,
		javax.microedition.lcdui.game.Sprite.TRANS_ROT270 };

	private static Hashtable sprites = new Hashtable();

	/** Loads a pack in place of the one loaded before. */
	public static void loadPack(String path) throws IOException
	{
		unload();
		Image image = Image.createImage(path + ".png");
		String[] lines = Texts.split(Texts.read(path), '\n');
		for (int i = 0; i < lines.length; i++)
		{
			String[] f = Texts.split(lines[i].trim(), ' ');
			if (f.length < 5) continue;
			sprites.put(f[0], new Sprite(image, Integer.parseInt(f[1]), Integer.parseInt(f[2]),
				Integer.parseInt(f[3]), Integer.parseInt(f[4]), javax.microedition.lcdui.game.Sprite.TRANS_NONE));
		}
	}

	public static void unload()
	{
		sprites.clear();
	}

	/** The sprite of that name in the loaded pack, or null. */
	public static Sprite loadImage(String name)
	{
		Sprite s = (Sprite) sprites.get(name);
		if (s != null) return s;
		for (int i = 0; i < SUFFIXES.length; i++)
		{
			if (name.endsWith(SUFFIXES[i]))
			{
				Sprite base = (Sprite) sprites.get(name.substring(0, name.length() - 3));
				if (base == null) return null;
				s = new Sprite(base.image, base.x, base.y, base.width, base.height, TRANSFORMS[i]);
				sprites.put(name, s);
				return s;
			}
		}
		return null;
	}
}
