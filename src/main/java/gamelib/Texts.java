package gamelib;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/** A key = value table of texts: each load adds the lines of one resource to it. */
public final class Texts
{
	private static Hashtable table = new Hashtable();

	public static void load(String path) throws IOException
	{
		String[] lines = split(read(path), '\n');
		for (int i = 0; i < lines.length; i++)
		{
			int eq = lines[i].indexOf('=');
			if (eq > 0) table.put(lines[i].substring(0, eq).trim(), lines[i].substring(eq + 1).trim());
		}
	}

	/** The text kept under key, or null. */
	public static String get(String key)
	{
		return (String) table.get(key);
	}

	/** The pieces of s between the separators, an empty last piece left out. */
	public static String[] split(String s, char separator)
	{
		Vector parts = new Vector();
		int start = 0;
		for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, start))
		{
			parts.addElement(s.substring(start, i));
			start = i + 1;
		}
		if (start < s.length()) parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** A resource read whole as UTF-8 text. */
	static String read(String path) throws IOException
	{
		return new String(GameLib.readResource(path), "UTF-8");
	}
}
