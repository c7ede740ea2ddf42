/*
 * Tests gamelib's own parts after Phone.start. It covers how Texts builds and splits its table,
 * which sprites a Gfx pack gives by name, and settings and the best eight scores in Menu. It also
 * checks how Menu.update reacts to Keys flags, with the flags set by hand before each call.
 */
package gamelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineRulesTest
{
	@BeforeClass
	public static void phone()
	{
		Phone.start();
	}

	@Test
	public void textsAddEachLoadAndSplitOnTheSeparator() throws Exception
	{
		// The second load adds to the first, so keys from both resources are found. "a=b" shows a
		// line is split only at its first '='.
		Texts.load("/translate");
		Texts.load("/testtexts");
		assertEquals("9", Texts.get("Lives"));
		assertEquals("a=b", Texts.get("key"));
		assertEquals("Exit", Texts.get("exit"));
		assertNull(Texts.get("no such key"));
		// "a;;b;" gives a, "", b: the empty piece between the two separators is kept, and the
		// empty end piece is left out because start equals the length after the last separator.
		assertArrayEquals(new String[] { "a", "", "b" }, Texts.split("a;;b;", ';'));
	}

	@Test
	public void packNamesGiveTheSpriteAndItsTurnedCopies() throws Exception
	{
		Gfx.loadPack("/testpack");
		assertNull(Gfx.loadImage("none"));
		assertNull(Gfx.loadImage("none_dn"));
		// red then blue, left to right
		assertArrayEquals(new int[] { 0xff0000, 0x0000ff }, drawn("bar", 2, 1));
		assertArrayEquals(new int[] { 0x0000ff, 0xff0000 }, drawn("bar_mr", 2, 1));
		assertArrayEquals(new int[] { 0xff0000, 0x0000ff }, drawn("bar_dn", 1, 2));
		assertArrayEquals(new int[] { 0x0000ff, 0xff0000 }, drawn("bar_lv", 2, 1));
		assertArrayEquals(new int[] { 0x0000ff, 0xff0000 }, drawn("bar_up", 1, 2));
		assertArrayEquals(new int[] { 0x00ff00 }, drawn("dot", 1, 1));
		Gfx.loadPack("/testpack");
		// Loading the pack again hands back the same sprite object, and unload leaves no sprite
		// under the name.
		assertSame(Gfx.loadImage("bar_dn"), Gfx.loadImage("bar_dn"));
		Gfx.unload();
		assertNull(Gfx.loadImage("bar"));
	}

	private static int[] drawn(String name, int width, int height)
	{
		Sprite s = Gfx.loadImage(name);
		assertEquals(width, s.width);
		assertEquals(height, s.height);
		Image image = Image.createImage(width, height);
		Gfx.graphics = image.getGraphics();
		s.draw(0, 0);
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, 0, 0, width, height);
		for (int i = 0; i < rgb.length; i++)
			rgb[i] &= 0xffffff;
		return rgb;
	}

	@Test
	public void settingsAndTheBestEightScoresOfEachGameAndModeAreKept()
	{
		assertEquals(7, Menu.readSetting("unset", 7));
		Menu.writeSetting("level", 12);
		// A negative value replaces an earlier one.
		Menu.writeSetting("level", -3);
		assertEquals(-3, Menu.readSetting("level", 7));

		Menu list = new Menu();
		list.setItems(new String[] { "start" });
		// Submitting the nine scores 100 to 900 leaves the item list alone, because this menu
		// isn't in table mode. The scores are still stored, and the mode 2 score is kept apart
		// from mode 1.
		for (int score = 100; score <= 900; score += 100)
			list.submitScore("g", 1, score);
		list.submitScore("g", 2, 5);
		assertArrayEquals(new String[] { "start" }, list.items);

		Menu table = new Menu();
		table.loadScores(1, "g");
		// The best eight of the nine: 100 drops out.
		assertArrayEquals(new int[] { 900, 800, 700, 600, 500, 400, 300, 200 }, table.scores);
		table.mode = 2;
		// 650 goes in after 700 and pushes 200 out. 10 is below the lowest, so the last entry
		// stays 300.
		table.submitScore("g", 1, 650);
		assertArrayEquals(new int[] { 900, 800, 700, 650, 600, 500, 400, 300 }, table.scores);
		table.submitScore("g", 1, 10);
		assertEquals(300, table.scores[7]);

		Menu none = new Menu();
		// Mode 3 with nothing stored leaves items null.
		none.loadScores(3, "g");
		assertNull(none.items);
	}

	@Test
	public void menuMovesRoundChoosesWithFireAndClosesTablesAndTexts()
	{
		Menu menu = new Menu();
		menu.setItems(new String[] { "a", "b", "c" });
		// UP from index 0 wraps to 2, and DOWN from 2 wraps back to 0.
		Keys.up = true;
		menu.update();
		assertEquals(2, menu.selectedIndex);
		Keys.down = true;
		menu.update();
		assertEquals(0, menu.selectedIndex);
		Keys.fire = true;
		menu.update();
		assertTrue(menu.selected);
		// selected holds for one update only: the next update, with FIRE not set again, clears it.
		menu.update();
		assertFalse(menu.selected);
		Keys.softRight = true;
		menu.update();
		assertFalse(menu.closed);

		// In mode 2 the next update closes the menu, and in mode 3 FIRE closes it without
		// selecting.
		menu.mode = 2;
		menu.update();
		assertTrue(menu.closed);
		menu.closed = false;
		menu.mode = 3;
		Keys.fire = true;
		menu.update();
		assertTrue(menu.closed);
		assertFalse(menu.selected);
	}
}
