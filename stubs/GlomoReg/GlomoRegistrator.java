/*
 * Stand-in for an outside registration library and its licence server, which cannot be had here.
 * The check of the MIDlet's descriptor is computed for real and demo starts are counted in a record
 * store; the licence server always refuses, so isRegistered() is false and nothing unlocks it.
 */
package GlomoReg;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GlomoRegistrator
{
	private static final String DEMO_STORE = "GlomoDemo";

	private int demoStarts;

	/** Counts this start of the demo. */
	public GlomoRegistrator(MIDlet midlet)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(DEMO_STORE, true);
			byte[] count = new byte[1];
			if (rs.getNumRecords() > 0) count = rs.getRecord(1);
			demoStarts = (count[0] & 0xff) + 1;
			count[0] = (byte) Math.min(demoStarts, 255);
			if (rs.getNumRecords() > 0) rs.setRecord(1, count, 0, 1);
			else rs.addRecord(count, 0, 1);
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			demoStarts = 1;
		}
	}

	/**
	 * "" when the running MIDlet is one of configs, each "name, icon, class": compared with its
	 * MIDlet-1 property, or by class where none is set; otherwise why not.
	 */
	public static String CheckMidletsSecutiry(MIDlet midlet, String[] configs)
	{
		String running = midlet.getAppProperty("MIDlet-1");
		for (int i = 0; i < configs.length; i++)
		{
			if (running != null ? normalize(running).equals(normalize(configs[i]))
				: midlet.getClass().getName().equals(configs[i].substring(configs[i].lastIndexOf(',') + 1).trim()))
				return "";
		}
		return "MIDlet " + (running != null ? running : midlet.getClass().getName()) + " is not licensed";
	}

	private static String normalize(String config)
	{
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < config.length(); i++)
			if (config.charAt(i) != ' ') b.append(config.charAt(i));
		return b.toString();
	}

	/** How many times the demo has been started. */
	public int getDemoModeElapsed()
	{
		return demoStarts;
	}

	/** The licence server stand-in always refuses. */
	public boolean isRegistered()
	{
		return false;
	}
}
