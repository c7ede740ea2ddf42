/*
 * Runs the Pac-Man module's screen flow. loadResources shows a splash, loads graphics, texts,
 * saved settings and score tables, then opens the main menu; update and paint then dispatch on
 * screenState between splash, menu and game. Menu navigation lives in static fields (menu,
 * menuState, previousState) that setMenu rewrites, and the label arrays are built once from Texts
 * and patched in place when the sound, level or mode choices toggle. Per-mode saved progress in
 * levelProgress, startLives and startScores seeds a new game from the pause menu. In the game
 * state the game object advances on every second tick and renders on every paint.
 */
package pacman;

import gamelib.GameLib;
import gamelib.GameModule;
import gamelib.Keys;
import gamelib.Menu;
import gamelib.Gfx;
import gamelib.Screen;
import gamelib.Sound;
import gamelib.Texts;

import arkanoid.ArkanoidScreen;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PacmanScreen extends GameModule
{
	/**
	 * Values of screenState; STATE_SPLASH is also the state left by releaseResources.
	 */
	static final int STATE_SPLASH = -1;
	static final int STATE_MENU = 0;
	static final int STATE_GAME = 1;

	/**
	 * Values of menuState passed to setMenu.
	 */
	static final int MENU_MAIN = 0;
	static final int MENU_CONTINUE = 1;
	static final int MENU_PAUSE = 2;
	static final int MENU_HELP = 3;
	static final int MENU_HISCORE = 4;
	static final int MENU_MODES = 5;

	/**
	 * Indices into mainMenuItems and mainMenuLabels, in the same order as those arrays.
	 */
	public static final int MENU_START = 0;
	static final int MENU_HISCORES = 1;
	static final int MENU_HELP_ITEM = 2;
	static final int MENU_SOUND = 3;
	static final int MENU_EXIT = 4;

	/**
	 * Indices into pauseMenuItems and pauseLabels, in the same order as those arrays.
	 */
	static final int PAUSE_CONTINUE = 0;
	static final int PAUSE_RESTART = 1;
	static final int PAUSE_LEVELS = 2;
	static final int PAUSE_MODE = 3;
	static final int PAUSE_QUIT = 4;

	/**
	 * Values of PacmanGame.gameMode; they match the positions of "modefruit" and "modekill" in
	 * modeItems.
	 */
	static final int MODE_CHERRIES = 1;
	static final int MODE_GHOSTS = 3;

	public static Menu menu;
	public static int menuState;
	public static int previousState = MENU_MAIN;

	public static int screenState = -1;
	public static int lastMenuItem = 0;

	/**
	 * Text keys looked up through Texts to build the label arrays; the sound entry is rewritten in
	 * loadResources to match the saved setting.
	 */
	public static String[] mainMenuItems = new String[] { "start", "highscores", "help", "soundoff", "exit" };
	public static String[] pauseMenuItems = new String[] { "continue", "start", "levelsoriginal", "modeoriginal", "exit" };
	public static String[] modeItems = new String[] { "modeoriginal", "modefruit", "modetime", "modekill" };

	/**
	 * Per-mode start data indexed by PacmanGame.gameMode (0 to 3), overwritten from the settings
	 * "pacmanlevel", "pacmanlife" and "pacmanscore" with suffixes a to d.
	 */
	public static int[] levelProgress = new int[] { 0, 0, 0, 0 };
	public static int[] startLives = new int[] { 5, 5, 5, 5 };
	public static int[] startScores = new int[] { 0, 0, 0, 0 };

	/**
	 * Translated labels, built only while null so they survive menu switches; releaseResources
	 * clears them to force a rebuild.
	 */
	public static String[] mainMenuLabels;
	public static String[] pauseLabels;
	public static String[] modeLabels;

	private PacmanGame game;

	/**
	 * Toggles between 0 and 1 on each game tick; game.update runs only at 0.
	 */
	static int pendingFrames = 0;

	Image splashImage = null;

	/**
	 * Order matters here: clear the screen and show the splash before the slow loads, load Texts
	 * before building labels, and build labels before setMenu, which reads them.
	 */
	public final void loadResources() throws IOException
	{
		menu = new Menu();
		System.gc();
		Screen.graphics.setColor(0);
		Screen.graphics.fillRect(0, 0, Screen.width, Screen.height);
		this.splashImage = ArkanoidScreen.loadImage("/pac/splash");
		// Setting the splash state and refreshing here makes the splash visible while the
		// remaining resources load.
		screenState = STATE_SPLASH;
		GameLib.canvas.refresh();
		System.gc();
		Sound.setEnabled(Menu.readSetting("pacmansound", 0) != 0);
		Gfx.loadPack("/pac/all");
		game = new PacmanGame();
		PacmanGame.loadGame();
		Texts.load("/translate");
		// Set before mainMenuLabels is built so the first label shows the saved sound state.
		PacmanScreen.mainMenuItems[MENU_SOUND] = Sound.isEnabled() ? "soundon" : "soundoff";

		if (pauseLabels == null)
		{
			pauseLabels = new String[pauseMenuItems.length];
			for (int i = 0, l = pauseLabels.length; i < l; i++)
				pauseLabels[i] = Texts.get(pauseMenuItems[i]);
		}
		if (mainMenuLabels == null)
		{
			mainMenuLabels = new String[mainMenuItems.length];
			for (int i = 0, l = mainMenuLabels.length; i < l; i++)
				mainMenuLabels[i] = Texts.get(mainMenuItems[i]);
		}
		if (modeLabels == null)
		{
			// One extra slot holds the "exit" label; update treats selectedIndex 4 in MENU_MODES
			// as that exit entry.
			modeLabels = new String[modeItems.length + 1];
			for (int i = 0, l = modeItems.length; i < l; i++)
				modeLabels[i] = Texts.get(modeItems[i]);
			modeLabels[modeLabels.length - 1] = Texts.get("exit");
		}
		for (int i = 0; (i < PacmanScreen.levelProgress.length) && (i < PacmanScreen.startLives.length) && (i < PacmanScreen.startScores.length); i++)
		{
			// Mode 0 reads keys ending in 'a' and mode 3 reads keys ending in 'd'; the array's
			// current value is the default when a key is absent.
			char modeIndex = (char) ('a' + i);
			PacmanScreen.levelProgress[i] = Menu.readSetting("pacmanlevel" + modeIndex, PacmanScreen.levelProgress[i]);
			PacmanScreen.startLives[i] = Menu.readSetting("pacmanlife" + modeIndex, PacmanScreen.startLives[i]);
			PacmanScreen.startScores[i] = Menu.readSetting("pacmanscore" + modeIndex, PacmanScreen.startScores[i]);
		}
		menu.background = splashImage;
		menu.logo = ArkanoidScreen.loadImage("/pac/rush-logo");
		// Loads the score tables for each mode index from 0 to 3.
		menu.loadScores(0, "pacman");
		menu.loadScores(1, "pacman");
		menu.loadScores(3, "pacman");
		menu.loadScores(2, "pacman");
		setMenu(MENU_MAIN);
		// Switching to the menu state last keeps paint on the splash until every resource above is
		// ready.
		screenState = STATE_MENU;
	}

	public final void releaseResources()
	{
		// Returns to the splash state first, so update does nothing and paint only draws the
		// splash while game and menu are nulled.
		screenState = STATE_SPLASH;
		modeLabels = null;
		pauseLabels = null;
		mainMenuLabels = null;
		if (game != null) game.dispose();
		game = null;
		splashImage = null;
		if (menu != null) menu.release();
		menu = null;
		System.gc();
		Gfx.unload();
	}

	public static final void setMenu(int menuId)
	{
		// Records the old menu in previousState so the help and score screens can return to it;
		// requires menu and the label arrays to exist.
		previousState = menuState;
		menuState = menuId;
		Menu menu = PacmanScreen.menu;
		menu.selectedIndex = menu.scroll = 0;
		switch (menuState)
		{
			// MENU_MAIN and MENU_CONTINUE share mainMenuLabels and differ only in the first
			// entry's text.
			case MENU_MAIN:
				menu.mode = 1;
				PacmanScreen.mainMenuLabels[MENU_MAIN] = Texts.get("start");
				menu.setItems(PacmanScreen.mainMenuLabels);
				break;
			case MENU_CONTINUE:
				menu.mode = 1;
				PacmanScreen.mainMenuLabels[MENU_MAIN] = Texts.get("continue");
				menu.setItems(PacmanScreen.mainMenuLabels);
				break;
			case MENU_PAUSE:
				menu.setItems(PacmanScreen.pauseLabels);
				break;
			case MENU_HELP:
				menu.loadText("/pac/help.txt");
				menu.mode = 3;
				menu.closed = false;
				break;
			case MENU_HISCORE:
				// Clearing items first lets the null check below detect a table that loadScores
				// did not fill.
				menu.items = null;
				menu.loadScores(PacmanScreen.lastMenuItem, "pacman");
				if (menu.items == null)
				{
					// Fallback table: eight rows labelled with the "empty" text and a score of 0.
					String[] menuItems = new String[8];
					String temp = Texts.get("empty") + " ";
					int[] scores = new int[8];
					for (int i = 0; i < 8; i++)
					{
						menuItems[i] = temp;
						scores[i] = 0;
					}
					menu.setScores(menuItems, scores);
				}
				menu.mode = 2;
				menu.closed = false;
				break;
			case MENU_MODES:
				menu.mode = 1;
				// Assigned directly, so this list includes the trailing exit label.
				menu.items = PacmanScreen.modeLabels;
				menu.closed = false;
				break;
		}
		// Clears the fire flag so the press that opened this menu does not also select an item in
		// it.
		Keys.fire = false;
		// Spreads the items over the screen height less twice the margin and 8 pixels; with
		// screenHeight 208, margin 10 and 5 items this gives (208 - 20 - 8) / 5 = 36, and any
		// result below 12 is raised to 12.
		Menu.itemHeight = (Menu.screenHeight - (menu.margin << 1) - 8) / menu.items.length;
		if (Menu.itemHeight < 12) Menu.itemHeight = 12;
	}

	public final void paint()
	{
		switch (screenState)
		{
			case STATE_SPLASH:
				Screen.graphics.setColor(0x721112);
				Screen.graphics.fillRect(0, 0, Screen.width, Screen.height);
				if (splashImage != null)
				{
					// The splash is centred at the top, with the logo at (0, 3); a failure to load
					// the logo only skips drawing it.
					Screen.graphics.drawImage(splashImage, Screen.width >> 1, 0, Graphics.TOP | Graphics.HCENTER);
					try
					{
						Screen.graphics.drawImage(ArkanoidScreen.loadImage("/pac/rush-logo"), 0, 3, Graphics.TOP | Graphics.LEFT);
					}
					catch (Exception e)
					{
					}
				}
				break;
			case STATE_MENU:
				if (menu != null) menu.paint();
				break;
			case STATE_GAME:
				game.render();
				break;
		}
	}

	public final void update()
	{
		switch (screenState)
		{
			case STATE_MENU:
				PacmanScreen.menu.update();
				if (menu.selected)
				{
					switch (PacmanScreen.menuState)
					{
						case MENU_MAIN:
						case MENU_CONTINUE:
							switch (PacmanScreen.menu.selectedIndex)
							{
								case MENU_START:
									// From the main menu, Start opens the pause menu, which offers
									// a fresh start, level and mode choices; from the continue
									// menu it resumes the running game.
									if (menuState == MENU_MAIN)
									{
										PacmanScreen.setMenu(MENU_PAUSE);
										return;
									}
									else
									{
										screenState = STATE_GAME;
										Keys.fire = false;
										// Fills the screen with the game background before the
										// first game frame.
										Painter.fillScreen(PacmanScreen.this.game.backgroundColor);
									}
									break;
								case MENU_HISCORES:
									// The score item opens the mode list first; the chosen mode
									// picks the table shown.
									PacmanScreen.setMenu(MENU_MODES);
									return;
								case MENU_HELP_ITEM:
									PacmanScreen.setMenu(MENU_HELP);
									return;
								case MENU_SOUND:
									Sound.setEnabled(!Sound.isEnabled());
									// Only the label is patched, so the current item list shows
									// the new state without a rebuild; the choice is also saved.
									PacmanScreen.mainMenuLabels[PacmanScreen.menu.selectedIndex] = Texts.get(Sound.isEnabled() ? "soundon" : "soundoff");
									Menu.writeSetting("pacmansound", Sound.isEnabled() ? 1 : 0);
									return;
								case MENU_EXIT:
									if (menuState == MENU_MAIN)
									{
										GameLib.exit();
										return;
									}
									else
									{
										PacmanScreen.setMenu(MENU_MAIN);
										return;
									}
							}
							break;
						case MENU_PAUSE:
							switch (PacmanScreen.menu.selectedIndex)
							{
								// With random levels resetGame starts the game; otherwise a new 19
								// by 19 maze is built and level, score and lives are restored from
								// the saved per-mode values before nextLevel.
								case PAUSE_CONTINUE:
									screenState = STATE_GAME;
									Keys.fire = false;
									Sound.stop();
									if (PacmanGame.randomLevels) PacmanScreen.this.game.resetGame();
									else
									{
										// Dropping the old maze and collecting before allocating
										// the new one frees its memory first.
										PacmanGame.maze = null;
										System.gc();
										PacmanGame.maze = new Maze(19, 19, PacmanGame.tileWidth, PacmanGame.tileHeight);
										PacmanGame.deathTimer = 0;
										PacmanGame.levelInfo[0] = PacmanGame.levelInfo[1] = PacmanScreen.levelProgress[PacmanGame.gameMode];
										PacmanGame.score = PacmanScreen.startScores[PacmanGame.gameMode];
										PacmanGame.levelScore = 0;
										PacmanGame.lives = PacmanScreen.startLives[PacmanGame.gameMode];
										Player.fruitsEaten = Player.ghostsKilled = 0;
										PacmanScreen.this.game.nextLevel();
										PacmanScreen.this.game.centerMaze();
									}
									break;
								case PAUSE_RESTART:
									screenState = STATE_GAME;
									Keys.fire = false;
									Sound.stop();
									PacmanScreen.this.game.resetGame();
									break;
								case PAUSE_LEVELS:
									PacmanGame.randomLevels = !PacmanGame.randomLevels;
									PacmanScreen.pauseLabels[PacmanScreen.menu.selectedIndex] = Texts.get(PacmanGame.randomLevels ? "levelsrandom" : "levelsoriginal");
									Keys.fire = false;
									return;
								case PAUSE_MODE:
									// Cycles 0, 1, 2, 3, 0; for example mode 3 becomes (3 + 1) % 4
									// = 0 and the label becomes modeItems[0].
									PacmanGame.gameMode = (PacmanGame.gameMode + 1) % 4;
									PacmanScreen.pauseLabels[PacmanScreen.menu.selectedIndex] = Texts.get(modeItems[PacmanGame.gameMode]);
									return;
								case PAUSE_QUIT:
									PacmanScreen.setMenu(MENU_MAIN);
									return;
							}
							break;
						case MENU_MODES:
							// Index 4 is the exit label appended to modeLabels; indices 0 to 3
							// pick a score table.
							if (menu.selectedIndex == 4) PacmanScreen.setMenu(MENU_MAIN);
							else
							{
								PacmanScreen.lastMenuItem = PacmanScreen.menu.selectedIndex;
								PacmanScreen.setMenu(MENU_HISCORE);
							}
							break;
					}
				}
				// Help and score screens close through menu.closed rather than a selection; the
				// loaded text is dropped and the previous menu restored.
				if (((PacmanScreen.menuState == MENU_HELP) || (PacmanScreen.menuState == MENU_HISCORE)) && PacmanScreen.menu.closed)
				{
					Menu.loadedText = null;
					System.gc();
					PacmanScreen.setMenu(previousState);
					// setMenu does not clear closed for the main and pause menus, so it is reset
					// here.
					PacmanScreen.menu.closed = false;
				}
				break;
			case STATE_GAME:
				// Halves the game update rate: with pendingFrames going 0, 1, 0, 1 the game
				// advances on ticks one and three of every four.
				if (pendingFrames == 0) game.update();
				pendingFrames++;
				pendingFrames &= 1;
				break;
		}
	}

	/**
	 * Returns 1 when key code i is the one getPressedKey reports, else 0.
	 */
	public static int isKeyPressed(int i)
	{
		if (i == getPressedKey()) return 1;
		else return 0;
	}

	/**
	 * Key codes: left 0, right 1, up 2, down 3, none -1; when several are held, right wins, then
	 * left, up, down.
	 */
	public static int getPressedKey()
	{
		if (Keys.right) return 1;
		else if (Keys.left) return 0;
		else if (Keys.up) return 2;
		else if (Keys.down) return 3;
		else return -1;
	}

	public final boolean isPlaying()
	{
		if (PacmanScreen.screenState == STATE_GAME) return true;
		else return false;
	}

	/**
	 * With the value 100, 1000 / frameRate is 10; timers elsewhere multiply that by a count, such
	 * as 5 * 10 = 50 ticks for a score popup.
	 */
	public static int frameRate = 100;
}
