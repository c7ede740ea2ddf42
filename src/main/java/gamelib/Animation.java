package gamelib;

/** A loop of sprites: each draw shows the current frame and, unless stopped, moves to the next. */
public final class Animation
{
	public Sprite[] frames;
	public boolean stopped;
	private int frame;

	public Animation()
	{
	}

	public Animation(String[] frameNames)
	{
		frames = new Sprite[frameNames.length];
		for (int i = 0; i < frames.length; i++)
			frames[i] = Gfx.loadImage(frameNames[i]);
	}

	public void draw(int x, int y)
	{
		if (frame >= frames.length) frame = 0;
		if (frames[frame] != null) frames[frame].draw(x, y);
		if (!stopped) frame++;
	}

	public void restart()
	{
		frame = 0;
		stopped = false;
	}
}
