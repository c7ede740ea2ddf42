/*
 * One end-to-end test follows the MIDlet through its whole life. It checks that the choice lists
 * the three games in order, enters the first game and sees ArkanoidScreen on the canvas, then
 * leaves it back to the choice, and finally ends the MIDlet with the exit command.
 */
package gamelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

import arkanoid.ArkanoidScreen;

public class StartTest
{
	@Test
	public void startsOffersTheGamesEntersOneLeavesItAndEnds()
	{
		Phone.start();
		GameLib midlet = GameLib.midlet;
		String[] games = new String[midlet.choice.size()];
		for (int i = 0; i < games.length; i++)
			games[i] = midlet.choice.getString(i);
		assertArrayEquals(new String[] { "Arkanoid", "Asteroids", "Pacman" }, games);

		assertTrue(Phone.enter(0) instanceof ArkanoidScreen);
		// Keys are only sent once the screen reports state 0, so the taps reach its menu.
		Phone.until(() -> ArkanoidScreen.state == 0, 10000);
		assertTrue(Display.getDisplay(midlet).getCurrent() == GameLib.canvas);
		Phone.tap(Canvas.UP); // from the first item round to the last: exit
		Phone.tap(Canvas.FIRE);
		Phone.until(Phone::onChoice, 5000);
		assertNull(GameLib.module);

		midlet.commandAction(midlet.exitCommand, midlet.choice);
		// The exit is confirmed when the emulator's current MIDlet changes, which is polled for
		// because it need not happen at once.
		Phone.until(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameLib);
	}
}
