/*
 * Stand-in for the outside registration library's notice: shows that this copy is unregistered,
 * then hands the screen back to whatever was shown before. It unlocks nothing.
 */
package glomoRegForms;

import GlomoReg.GlomoRegistrator;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class RegThread extends Thread
{
	private final MIDlet midlet;
	private final GlomoRegistrator registrator;

	public RegThread(MIDlet midlet, GlomoRegistrator registrator)
	{
		this.midlet = midlet;
		this.registrator = registrator;
	}

	public void run()
	{
		Display display = Display.getDisplay(midlet);
		Displayable previous = display.getCurrent();
		Alert notice = new Alert("Demo", "This copy is not registered (demo start " + registrator.getDemoModeElapsed() + ").", null, AlertType.INFO);
		notice.setTimeout(3000);
		if (previous != null) display.setCurrent(notice, previous);
		else display.setCurrent(notice);
	}
}
