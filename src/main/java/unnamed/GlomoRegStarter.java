/*
 * Starts a MIDlet only after a security check on one configuration string; an empty result builds
 * a registrator and may start a registration thread, and any other result clears the display and
 * ends the MIDlet.
 */
package unnamed;

import GlomoReg.GlomoRegistrator;

import glomoRegForms.RegThread;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GlomoRegStarter {
	private static GlomoRegistrator registrator=null;
	 /**
	  * Passed to the check as the only element of its array.
	  */
	 private static String appConfig = "ArcadePark1, icon.png, gamelib.GameLib";
	 
	 public static void start(MIDlet midlet)
	{
		MIDlet launchedMidlet = midlet;
		boolean isOk = false;
		String errMsg;		
		// An empty returned message means the check passed.
		if((errMsg = GlomoRegistrator.CheckMidletsSecutiry(launchedMidlet, new String[] {appConfig})).compareTo("") == 0)
		{
			registrator = new GlomoRegistrator(launchedMidlet);
			isOk = true;
		}
		if(isOk)
		{	
			RegThread rthread = new RegThread(midlet, registrator);
			// A registered copy whose demo-mode value is 3 or more, such as 5, skips the thread.
			if (registrator.getDemoModeElapsed() < 3 || !registrator.isRegistered()) rthread.start();
		}
		else 
		    try{
		    	Display.getDisplay(midlet).setCurrent(null);
		    	midlet.notifyDestroyed();

		    } catch(Exception e)
		    {
		    	// Failures while ending the MIDlet are only printed.
		    	e.printStackTrace();
		    }

	}	
}
