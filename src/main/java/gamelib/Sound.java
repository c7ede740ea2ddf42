package gamelib;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The games' sounds, WAV files loaded by index. Where the host has no audio line a player cannot
 * be made and the game runs silent.
 */
public final class Sound
{
	private static byte[][] sounds = new byte[0][];
	private static Player player;
	private static boolean enabled;

	public static void load(String[] paths)
	{
		stop();
		sounds = new byte[paths.length][];
		for (int i = 0; i < paths.length; i++)
		{
			try
			{
				sounds[i] = GameLib.readResource(paths[i]);
			}
			catch (IOException e)
			{
				sounds[i] = null;
			}
		}
	}

	/** Plays sound index once, loops times, or for ever when loops is -1, in place of the one playing. */
	public static void play(int index, int loops)
	{
		if (!enabled || index < 0 || index >= sounds.length || sounds[index] == null) return;
		stop();
		try
		{
			player = Manager.createPlayer(new ByteArrayInputStream(sounds[index]), "audio/x-wav");
			player.setLoopCount(loops);
			player.start();
		}
		catch (Throwable e)
		{
			player = null;
		}
	}

	public static void stop()
	{
		if (player == null) return;
		try
		{
			player.close();
		}
		catch (Throwable e)
		{
		}
		player = null;
	}

	public static boolean isPlaying()
	{
		return player != null && player.getState() == Player.STARTED;
	}

	public static void setEnabled(boolean on)
	{
		enabled = on;
		if (!on) stop();
	}

	public static boolean isEnabled()
	{
		return enabled;
	}
}
