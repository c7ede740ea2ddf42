/*
 * Each frame a game calls update, which reads the Keys flags and moves the selection, scrolls the
 * text or closes the screen, and then paint, which draws the current mode. The game supplies the
 * content first: setItems for the list, loadText for the text, and loadScores or submitScore for
 * the table. Layout reads screenHeight, which the constructor takes from Screen.height. Each score
 * table lives in its own record store named "hs" plus the game and mode, holding a count followed
 * by that many ints. Each setting lives in a store named "set" plus its key, as four big-endian
 * bytes.
 */
package gamelib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A game's menu screen in one of three modes: 1 a list moved with up and down and chosen with
 * fire, 2 a score table, 3 a text read with up and down. Fire or the right soft key closes a table
 * or a text. Settings and the best 8 scores of each game and mode are kept in record stores.
 */
public final class Menu
{
	public static final int MAX_SCORES = 8;

	public String[] items;
	public int[] scores;
	public int selectedIndex;
	/** Set by update for the frame in which fire chose the item at selectedIndex. */
	public boolean selected;
	public int scroll;
	public int mode = 1;
	public boolean closed;
	public Image background;
	public Image logo;
	public int margin = 4;
	public int headerHeight = 20;
	public int rowCount = MAX_SCORES;

	/**
	 * The 4 pixels are row padding; list text is drawn 2 pixels down, so it sits in the middle of
	 * its row.
	 */
	public static int itemHeight = BitmapFont.lineHeight() + 4;
	public static int screenHeight;
	/** The lines of the text shown in mode 3, wrapped to the screen. */
	public static String[] loadedText;

	public Menu()
	{
		// Later size changes reach Screen.height but not this value, so list and text layout keeps
		// the height seen when the last Menu was made.
		screenHeight = Screen.height;
	}

	public void setItems(String[] items)
	{
		this.items = items;
		selectedIndex = 0;
		scroll = 0;
	}

	public void setScores(String[] names, int[] scores)
	{
		items = names;
		this.scores = scores;
	}

	/** Loads a text resource for mode 3, wrapped to the screen's width. */
	public void loadText(String path)
	{
		Vector lines = new Vector();
		try
		{
			String[] paragraphs = Texts.split(Texts.read(path), '\n');
			for (int i = 0; i < paragraphs.length; i++)
				wrap(paragraphs[i].trim(), Screen.width - (margin << 1), lines);
		}
		catch (IOException e)
		{
		}
		loadedText = new String[lines.size()];
		lines.copyInto(loadedText);
		scroll = 0;
	}

	/**
	 * Words are added greedily until the next one would pass width. A single word wider than width
	 * still gets a line to itself, because a break needs a non-empty line. The last partial line
	 * is always added.
	 */
	private static void wrap(String text, int width, Vector lines)
	{
		String line = "";
		String[] words = Texts.split(text, ' ');
		for (int i = 0; i < words.length; i++)
		{
			String longer = line.length() == 0 ? words[i] : line + " " + words[i];
			if (line.length() > 0 && BitmapFont.stringWidth(longer) > width)
			{
				lines.addElement(line);
				line = words[i];
			}
			else line = longer;
		}
		lines.addElement(line);
	}

	/** Shows the kept table of that game and mode; items stay as they are when none is kept. */
	public void loadScores(int mode, String game)
	{
		Vector table = readScores(game, mode);
		if (table.size() > 0) showScores(table);
	}

	/** Keeps score in the table of that game and mode; a menu showing a table shows the new one. */
	public void submitScore(String game, int mode, int score)
	{
		Vector table = readScores(game, mode);
		int at = 0;
		// New scores go after every equal or higher one, so among ties the older stays first. For
		// example, with a table of 50, 40, 40, a new 40 gives at = 3.
		while (at < table.size() && ((int[]) table.elementAt(at))[0] >= score)
			at++;
		// When the table is full, a score no higher than the last entry changes nothing and
		// nothing is written.
		if (at >= MAX_SCORES) return;
		table.insertElementAt(new int[] { score }, at);
		if (table.size() > MAX_SCORES) table.setSize(MAX_SCORES);
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// readScores reads this same layout: the count, then the scores from highest down.
			out.writeInt(table.size());
			for (int i = 0; i < table.size(); i++)
				out.writeInt(((int[]) table.elementAt(i))[0]);
			write("hs" + game + mode, bytes.toByteArray());
		}
		catch (IOException e)
		{
		}
		if (this.mode == 2) showScores(table);
	}

	private void showScores(Vector table)
	{
		String[] names = new String[table.size()];
		int[] values = new int[table.size()];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = "";
			values[i] = ((int[]) table.elementAt(i))[0];
		}
		setScores(names, values);
	}

	private static Vector readScores(String game, int mode)
	{
		Vector table = new Vector();
		byte[] data = read("hs" + game + mode);
		if (data == null) return table;
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// If the data is cut short, the IOException ends the loop and the entries read so far
			// are kept.
			for (int n = in.readInt(); n > 0; n--)
				table.addElement(new int[] { in.readInt() });
		}
		catch (IOException e)
		{
		}
		return table;
	}

	public static int readSetting(String key, int value)
	{
		byte[] data = read("set" + key);
		if (data == null || data.length < 4) return value;
		// The masks stop each signed byte from spreading its sign bit. This rebuilds the value
		// writeSetting stored, so -1 saved as four 0xff bytes reads back as -1.
		return ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
	}

	public static void writeSetting(String key, int value)
	{
		write("set" + key, new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
	}

	private static byte[] read(String store)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(store, false);
			try
			{
				// Only record 1 is used; write adds it to an empty store and overwrites it after
				// that.
				return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch (RecordStoreException e)
		{
			return null;
		}
	}

	private static void write(String store, byte[] data)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(store, true);
			if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
			else rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
		}
	}

	public void update()
	{
		selected = false;
		int count = mode == 3 ? (loadedText == null ? 0 : loadedText.length) : items == null ? 0 : items.length;
		// In the table and text modes, fire or the right soft key closes the screen; the list
		// ignores the right soft key.
		if (mode != 1 && (Keys.softRight || Keys.fire))
		{
			Keys.softRight = false;
			Keys.fire = false;
			closed = true;
		}
		else if (mode == 1 && count > 0)
		{
			// Moving wraps around: with 3 items, up from index 0 gives (0 + 2) % 3 = 2.
			if (Keys.up) selectedIndex = (selectedIndex + count - 1) % count;
			if (Keys.down) selectedIndex = (selectedIndex + 1) % count;
			if (Keys.fire) selected = true;
			// Scroll follows the selection so it stays within the visible rows. For example, with
			// screenHeight 100, margin 4 and itemHeight 16, (100 - 8) / 16 = 5 rows; selecting
			// index 6 sets scroll to 2.
			int visible = Math.max(1, (screenHeight - (margin << 1)) / itemHeight);
			if (selectedIndex < scroll) scroll = selectedIndex;
			if (selectedIndex >= scroll + visible) scroll = selectedIndex - visible + 1;
		}
		else if (mode == 3)
		{
			int visible = (screenHeight - (margin << 1)) / BitmapFont.lineHeight();
			if (Keys.up && scroll > 0) scroll--;
			// Scrolling stops once the last line is on screen.
			if (Keys.down && scroll + visible < count) scroll++;
		}
		// These flags stay set while a key is held, so clearing them here makes each press act
		// only once.
		Keys.up = Keys.down = Keys.fire = false;
	}

	public void paint()
	{
		Graphics g = Screen.graphics;
		int w = Screen.width;
		g.setClip(0, 0, w, Screen.height);
		g.setColor(0);
		g.fillRect(0, 0, w, Screen.height);
		if (background != null) g.drawImage(background, w >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		if (logo != null && mode == 1) g.drawImage(logo, w >> 1, margin, Graphics.TOP | Graphics.HCENTER);
		int top = margin;
		if (mode == 2)
		{
			String title = Texts.get("highscores");
			if (title != null) BitmapFont.drawString(g, title, w >> 1, top, Graphics.TOP | Graphics.HCENTER);
			for (int i = 0; items != null && i < items.length && i < rowCount; i++)
			{
				int y = top + headerHeight + i * itemHeight;
				BitmapFont.drawString(g, (i + 1) + ". " + items[i], margin, y, Graphics.TOP | Graphics.LEFT);
				BitmapFont.drawString(g, String.valueOf(scores[i]), w - margin, y, Graphics.TOP | Graphics.RIGHT);
			}
		}
		else if (mode == 3)
		{
			int line = BitmapFont.lineHeight();
			// Lines are drawn from scroll onward while a whole line still fits above the bottom
			// margin.
			for (int i = scroll; loadedText != null && i < loadedText.length && top + line <= screenHeight - margin; i++, top += line)
				BitmapFont.drawString(g, loadedText[i], margin, top, Graphics.TOP | Graphics.LEFT);
		}
		else if (items != null)
		{
			int visible = Math.max(1, (screenHeight - (margin << 1)) / itemHeight);
			int shown = Math.min(visible, items.length - scroll);
			// The shown rows are centred vertically on screenHeight.
			int y = (screenHeight - shown * itemHeight) >> 1;
			for (int i = scroll; i < scroll + shown; i++, y += itemHeight)
			{
				if (i == selectedIndex)
				{
					g.setColor(0x3050a0);
					g.fillRect(margin, y, w - (margin << 1), itemHeight);
				}
				if (items[i] != null) BitmapFont.drawString(g, items[i], w >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	public void release()
	{
		items = null;
		scores = null;
		background = null;
		logo = null;
	}
}
