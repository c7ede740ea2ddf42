package gamelib;

import arkanoid.ArkanoidScreen;
import asteroids.AsteroidsGame;
import pacman.PacmanScreen;
import unnamed.GlomoRegStarter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: offers the three games, runs the chosen one on the canvas in a loop of 40 ms frames
 * and comes back to the choice when the game exits.
 */
public final class GameLib extends MIDlet implements CommandListener, Runnable
{
	public static GameCanvas canvas;
	static GameModule module;
	/** Set once the module has begun to load: the canvas paints it only from then on. */
	static boolean started;
	static GameLib midlet;
	static final int FRAME_MILLIS = 40;

	List choice;
	Command exitCommand;

	protected void startApp()
	{
		if (choice != null) return;
		midlet = this;
		canvas = new GameCanvas();
		Screen.width = canvas.getWidth();
		Screen.height = canvas.getHeight();
		try
		{
			Texts.load("/translate");
		}
		catch (IOException e)
		{
		}
		choice = new List("ArcadePark1", List.IMPLICIT, new String[] { "Arkanoid", "Asteroids", "Pacman" }, null);
		exitCommand = new Command(Texts.get("exit"), Command.EXIT, 1);
		choice.addCommand(exitCommand);
		choice.setCommandListener(this);
		Display.getDisplay(this).setCurrent(choice);
		GlomoRegStarter.start(this);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		GameModule m = module;
		module = null;
		if (m != null) m.releaseResources();
		Sound.stop();
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == exitCommand)
		{
			destroyApp(true);
			notifyDestroyed();
		}
		else if (c == List.SELECT_COMMAND && module == null) start(choice.getSelectedIndex());
	}

	void start(int game)
	{
		module = game == 0 ? new ArkanoidScreen() : game == 1 ? (GameModule) new AsteroidsGame() : new PacmanScreen();
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(this).start();
	}

	/** Loads the module, then updates and paints it every frame until it exits. */
	public void run()
	{
		GameModule m = module;
		while (!canvas.isShown() && module == m)
			pause(10);
		canvas.refresh();
		started = true;
		try
		{
			m.loadResources();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			exit();
			return;
		}
		while (module == m)
		{
			long start = System.currentTimeMillis();
			synchronized (canvas)
			{
				if (module == m) m.update();
			}
			canvas.refresh();
			long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
			pause(rest > 0 ? rest : 1);
		}
	}

	private static void pause(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
		}
	}

	/** Releases the running game and goes back to the game choice. */
	public static void exit()
	{
		GameModule m = module;
		module = null;
		started = false;
		if (m != null) m.releaseResources();
		Sound.stop();
		Display.getDisplay(midlet).setCurrent(midlet.choice);
	}

	public static InputStream openResource(String path) throws IOException
	{
		InputStream in = GameLib.class.getResourceAsStream(path);
		if (in == null) throw new IOException(path + " not found");
		return in;
	}

	/** A resource read whole. */
	static byte[] readResource(String path) throws IOException
	{
		InputStream in = openResource(path);
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			return out.toByteArray();
		}
		finally
		{
			in.close();
		}
	}
}
