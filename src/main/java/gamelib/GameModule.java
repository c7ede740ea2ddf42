package gamelib;

import java.io.IOException;

/** One game: GameLib loads it, runs update and paint every frame and releases it on exit. */
public abstract class GameModule
{
	public abstract void loadResources() throws IOException;

	public abstract void releaseResources();

	public abstract void paint();

	public abstract void update();

	public abstract boolean isPlaying();
}
