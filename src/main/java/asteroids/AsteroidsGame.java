/*
 * Runs a space shooter as a game module in which the static phase value drives both update and
 * paint: -1 shows the splash while loadResources works, 0 runs the menu, 1 is play, 2 game over, 3
 * level cleared and 4 the level banner. During play, update moves player shots, UFO rockets, UFOs
 * and asteroids, tests each group against the others and the ship with squared distances, and
 * turns hits into entries in ten explosion slots whose particles live in 30-row blocks of the
 * particles table. buildLevel must run before phase leaves 0, because it creates the arrays that
 * update and paint read. Reached level, lives and score are kept through Menu settings.
 */
package asteroids;

import arkanoid.ArkanoidScreen;
import gamelib.BitmapFont;
import gamelib.GameModule;
import gamelib.GameLib;
import gamelib.Keys;
import gamelib.Menu;
import gamelib.Screen;
import gamelib.Sound;
import gamelib.Sprite;
import gamelib.Gfx;
import gamelib.Texts;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most shared game state here is public and static (state, phase, level, ship, rnd,
 * boundsChecking, panelY), so it can be read without an instance; instance fields hold the
 * per-level object pools.
 */
public final class AsteroidsGame extends GameModule {
	/**
	 * Created in loadResources and set to null in releaseResources; buildLevel, splitAsteroid,
	 * fireUfoShot and the explosion code all draw from it.
	 */
	public static Random rnd;
	private Menu menu;
	/**
	 * state picks the menu page that setState builds: 0 main, 1 pause, 2 help text, 3 scores.
	 * previousState is the page a closed help or score page returns to.
	 */
	public static int state, previousState;
	private String winText, gameOverText, levelText;
	public int score;
	/**
	 * Current level; clearing level 20 ends the run, and (level - 1) % 3 picks the background
	 * image in buildLevel.
	 */
	public static int level = 1;
	/**
	 * Highest level reached, saved as asteroidslevel; above 1 it adds a Continue entry that shifts
	 * every main-menu index by one.
	 */
	private int unlockedLevel = 1;
	/**
	 * playerLives, savedScore and savedLastBonusScore form the snapshot saved when a level is
	 * first reached and restored by Continue.
	 */
	private int playerLives = 0;
	private int savedScore = 0, savedLastBonusScore = 0;
	public static int phase;
	/**
	 * Frames left before phases 2, 3 and 4 move on; while it counts down, particles, explosions
	 * and shots still update, but the ship and targets only move in phase 1.
	 */
	private int phaseDelay;
	public static boolean boundsChecking;
	private Sprite panelLife;
	public static int panelY = 0;
	public static Ship ship;
	/**
	 * Frames since the last player shot; a new shot needs a value above 3.
	 */
	private int shotDelay;
	// one row per explosion slot: x, y, timer, live particle count
	private int[][] explosions;
	// 30 rows per explosion slot: x, y, dx, dy, frame (-1 when free)
	private int[][] particles;
	/**
	 * Asteroid objects serve as every moving sprite here; a null entry is a free slot. playerShots
	 * has 7 fixed slots of which only the first shotCount are scanned.
	 */
	private Asteroid[] playerShots, enemyShots, ufos, asteroids;
	/**
	 * shotCount is one past the highest playerShots slot in use; asteroidCount and ufoCount are
	 * recounted each play frame and both at zero clears the level; explosionsUsed is one past the
	 * highest active explosion slot and bounds particle work.
	 */
	private int explosionsUsed, shotCount, spawnedAsteroids, asteroidCount, ufoCount;
	private Image buffer, hudFont;
	/**
	 * hudFont is cut into 11 equal cells; digitXOffsets[d] is the left edge of digit d's cell, one
	 * cell in, because cell 0 is the '-' glyph.
	 */
	private static int digitWidth;
	private static int[] digitXOffsets;
	/**
	 * One int per screen pixel, filled in the constructor and dropped in releaseResources.
	 */
	private int[] screenBuffer;
	private int lastBonusScore = 0;
	Image splash;
	Image logo;
	Image shipImage;

	/**
	 * Allocates the fixed pools: 10 explosion slots, 300 particle rows (30 per slot) and 7
	 * player-shot slots; the per-level arrays come from buildLevel.
	 */
	public AsteroidsGame() {
		int size = Screen.width * Screen.height;
		screenBuffer = new int[size];
		for (int i = 0; i < size; i++) {
			// Every entry starts with the same constant value.
			screenBuffer[i] = 1342177280;
		}

		phaseDelay = 0;
		shotDelay = 0;
		explosions = new int[10][4];
		particles = new int[300][5];
		playerShots = new Asteroid[7];
		shotCount = 0;
	}

	/**
	 * Sets phase -1 so paint shows the splash images while sounds, settings, texts, the HUD font
	 * and the ship load, then moves to phase 0 and plays sound 0. Each load failure is caught and
	 * ignored, leaving its field null.
	 */
	public final void loadResources() {

		System.gc();

		phase = -1;

		try {
			splash = ArkanoidScreen.loadImage("/ast/splash");
			System.gc();

			logo = ArkanoidScreen.loadImage("/ast/ast-logo");
			System.gc();

			shipImage = ArkanoidScreen.loadImage("/ast/ast-ship");
			System.gc();

			// Called once the three splash images are loaded and while phase is still -1.
			GameLib.canvas.refresh();

		} catch (Exception e) {
		}

		rnd = new Random();
		// Seeded from the clock, so every run lays out levels differently.
		rnd.setSeed(System.currentTimeMillis());
		// Sound starts off unless the saved setting is non-zero.
		Sound.setEnabled(Menu.readSetting("asteroidssound", 0) != 0);
		try {
			Gfx.loadPack("/ast/all");
			// Seven clips, played by index elsewhere in this class: 0 on start, 1 player shot, 2
			// explosion or split, 3 and 5 ship hits, 4 UFO rocket, 6 level cleared.
			String[] soundPaths = new String[7];

			for (int i = 0; i < soundPaths.length; i++) {
				soundPaths[i] = "/ast/sound/" + i;
			}
			Sound.load(soundPaths);

		} catch (Exception e2) {
		}

		boundsChecking = (Menu.readSetting("asteroidsbounds", 0) != 0);

		unlockedLevel = Menu.readSetting("asteroidslevel", unlockedLevel);
		// With no saved value, lives fall back to the number in the Lives text entry.
		playerLives = Menu.readSetting("asteroidslife", Integer.parseInt(Texts.get("Lives")));
		savedScore = Menu.readSetting("asteroidsscore", savedScore);
		savedLastBonusScore = Menu.readSetting("asteroidslastscore", savedLastBonusScore);
		this.menu = new Menu();
		this.menu.background = this.splash;
		this.menu.logo = this.logo;
		// Builds the main-menu items, so menu must already exist.
		this.setState(0);

		try {
			Texts.load("/translate");
		} catch (IOException e3) {
		}

		this.winText = Texts.get("str_win");
		Texts.get("str_pause");
		Texts.get("str_score");
		this.gameOverText = Texts.get("str_over");
		this.levelText = Texts.get("str_level");
		Integer.parseInt(Texts.get("Levels"));
		this.panelLife = Gfx.loadImage("lifePanel");
		try {
			this.hudFont = Image.createImage("/f.png");
			// The font strip holds eleven equal glyph cells; integer division drops any leftover
			// pixels.
			digitWidth = this.hudFont.getWidth() / 11;
			digitXOffsets = new int[11];
			for (int i4 = 0; i4 < digitXOffsets.length; i4++) {
				digitXOffsets[i4] = i4 * digitWidth + digitWidth;
			}
		} catch (Exception e4) {
		}
		try {
			ship = new Ship();
		} catch (Exception e5) {
		}

		System.gc();
		// The splash ship image is only painted in phase -1, which ends on the next line.
		shipImage = null;
		phase = 0;
		Sound.play(0, -1);
	}

	/**
	 * Prepares a level: tiles a background into buffer, resets the ship and score, makes a random
	 * set of asteroids and a level-sized set of UFOs, and clears shots and explosion state.
	 * levelNumber sizes the UFOs while the static level picks the background; callers pass level
	 * for both.
	 */
	private void buildLevel(int levelNumber, int score) {
		if (this.buffer == null) {
			this.buffer = Image.createImage(Screen.width, Screen.height);
		}
		// Backgrounds cycle through three images (levels 1, 4, 7 use image 1, levels 2, 5, 8 image
		// 2); a .jpg is tried before a .png.
		String filename = new StringBuffer("/ast/img/").append((level - 1) % 3 + 1).toString();
		Image image = null;
		try {
			image = Image.createImage(filename + ".jpg");
		} catch (Exception e) {
			try {
				image = Image.createImage(filename + ".png");
			} catch (Exception e5) {
			}
		}
		Graphics graphics = this.buffer.getGraphics();
		// Repeats the image across the whole screen, starting at the top-left corner.
		for (int i = 0; i < Screen.height; i += image.getHeight()) {
			for (int j = 0; j < Screen.width; j += image.getWidth()) {
				graphics.drawImage(image, j, i, Graphics.TOP | Graphics.LEFT);
			}
		}

		System.gc();
		// update saves ship.lives before calling this method and restores it afterwards.
		ship.reset();
		System.gc();
		this.score = score;
		shotDelay = 0;
		shotCount = 0;

		this.playerShots[shotCount] = new Asteroid();
		// The budget is 0 to 6. Each pass creates one asteroid but spends 4, 2 or 1 units by its
		// size code, so fewer asteroids than slots are made and the tail stays null. Budget 5:
		// first pass picks code 2 and spends 2, leaving 3; second picks 1 and spends 4; two
		// asteroids, slots 2 to 4 null.
		spawnedAsteroids = Math.abs(rnd.nextInt() % 7);
		this.asteroids = new Asteroid[spawnedAsteroids];
		int c = 0;
		spawnedAsteroids = 0;
		int c2 = 0;
		while (c < this.asteroids.length) {
			int remaining = this.asteroids.length - c;
			int i4;
			int x;
			if (remaining >= 4) {
				// Java's % keeps the sign of nextInt, so this gives 1, 2 or 3.
				i4 = rnd.nextInt() % 2 + 2;
			} else if (remaining >= 2) {
				i4 = Math.abs(rnd.nextInt() % 2) + 1;
			} else {
				i4 = 3;
			}
			switch (i4) {
				case 1 :
					i4 = 1;
					c += 4;
					x = Math.abs(rnd.nextInt() % 2) + 1;
					break;
				case 2 :
					c += 2;
					x = Math.abs(rnd.nextInt() % 2) + 1;
					break;
				default :
					c++;
					x = rnd.nextInt() % 2 + 2;
					break;
			}
			this.asteroids[c2] = new Asteroid(-100, 10, -100,
					rnd.nextInt() % 4 + 2, rnd.nextInt() % 3 + 1,
					i4, x, null, -1);
			spawnedAsteroids++;

			if ((c2 < 5) && (this.asteroids[c2].dy > 0)) {
				this.asteroids[c2].dy = -this.asteroids[c2].dy;
			}
			c2++;
		}

		// UFO counts per tier: tier 1 gets levelNumber mod 3 with 0 read as 3, tier 2 starts at
		// level 4 and gains one every 6 levels, tier 3 starts at level 7 and gains one every 9.
		// Level 7 gives 1 + 1 + 1 = 3 UFOs; level 12 gives 3 + 2 + 1 = 6.
		int[] arr = new int[3];
		arr[0] = levelNumber % 3;
		if (arr[0] == 0) {
			arr[0] = 3;
		}
		if (levelNumber > 3) {
			arr[1] = (levelNumber - 4) / 6 + 1;
		}
		if (levelNumber > 6) {
			arr[2] = (levelNumber - 7) / 9 + 1;
		}
		this.ufoCount = arr[0] + arr[1] + arr[2];
		this.ufos = new Asteroid[this.ufoCount];
		// One rocket slot per tier-3 UFO, so below level 7 enemyShots is empty.
		this.enemyShots = new Asteroid[arr[2]];
		int i = 0;
		for (int maxU = 0; maxU < 3; maxU++) {
			int curLevel = arr[maxU];
			int y = 0;
			while (y < curLevel) {
				// Spreads the x value by tier and index: tier 1, index 2 gives 176, and 176 % 19 =
				// 5, so x is 5 to 9, plus 20 when 176 exceeds the screen width.
				int curShot = maxU * 100 + y * 33 + 10;
				int x = Math.abs(rnd.nextInt() % 5) + curShot % 19;
				if (curShot > Screen.width) {
					x += 20;
				}
				this.ufos[i] = new Asteroid(-100, x, -100,
						12 - (y << 1), 1, 150, 150, new StringBuffer("ufo")
								.append(maxU + 1).toString(), 0);
				if ((y <= 1) && (this.ufos[i].dy > 0)) {
					this.ufos[i].dy = -this.ufos[i].dy;
				}
				y++;
				i++;
			}
		}

		explosionsUsed = 0;
		shotCount = 0;
		phaseDelay = 0;

		// -1 in column 4 marks a free particle row, and -1 in explosions column 2 a free explosion
		// slot; every loop over them relies on this.
		for (int i3 = 0; i3 < this.particles.length; i3++) {
			this.particles[i3][4] = -1;
		}
		for (int i3 = 0; i3 < 10; i3++) {
			this.explosions[i3][2] = -1;
			this.explosions[i3][3] = 0;
		}
		for (int i3 = 0; i3 < this.playerShots.length; i3++) {
			this.playerShots[i3] = null;
		}
		for (int i3 = 0; i3 < this.enemyShots.length; i3++) {
			this.enemyShots[i3] = null;
		}

		System.gc();
	}

	/**
	 * Drops every reference held here, calls release or clear hooks on the menu, ship and each
	 * live object, then unloads the graphics pack. Afterwards update, paint and buildLevel must
	 * not run, since rnd, menu, ship and the pools are null.
	 */
	public final void releaseResources() {
		this.shipImage = null;
		this.logo = null;
		this.splash = null;
		rnd = null;
		if (this.menu != null) {
			this.menu.release();
		}
		this.menu = null;
		this.winText = null;
		this.gameOverText = null;
		this.levelText = null;
		this.panelLife = null;
		if (ship != null) {
			ship.releaseSprite();
		}
		ship = null;
		if (this.explosions != null) {
			this.explosions = null;
		}
		if (this.particles != null) {
			this.particles = null;
		}
		int i;
		if (this.playerShots != null) {
			for (i = 0; i < this.playerShots.length; i++) {
				if (this.playerShots[i] != null) {
					this.playerShots[i].clearSprite();
				}
			}
		}
		if (this.enemyShots != null) {
			for (i = 0; i < this.enemyShots.length; i++) {
				if (this.enemyShots[i] != null) {
					this.enemyShots[i].clearSprite();
				}
			}
		}
		if (this.ufos != null) {
			for (i = 0; i < this.ufos.length; i++) {
				if (this.ufos[i] != null) {
					this.ufos[i].clearSprite();
				}
			}
		}
		if (this.asteroids != null) {
			for (i = 0; i < this.asteroids.length; i++) {
				if (this.asteroids[i] != null) {
					this.asteroids[i].clearSprite();
				}
			}
		}
		this.hudFont = null;
		this.buffer = null;
		if (digitXOffsets != null) {
			digitXOffsets = null;
		}
		if (this.screenBuffer != null) {
			this.screenBuffer = null;
		}
		this.playerShots = null;
		this.shotCount = 0;
		Gfx.unload();
		System.gc();
	}

	/**
	 * Draws the first num entries, skipping nulls and entries with no sprite name; the sprite is
	 * looked up by name each frame.
	 */
	private static void drawObjects(Asteroid[] asteroid, int num) {
		for (int i = 0; i < num; i++) {
			if (asteroid[i] != null) {
				Asteroid a = asteroid[i];
				if (a.spriteName != null) {
					Sprite im = Gfx.loadImage(a.spriteName);
					if (im != null) {
						a.drawAt(im, im.width, im.height);
					}
				}
			}
		}
	}

	/**
	 * Phase -1 paints the splash, phase 0 the menu, and later phases the level background plus
	 * either the game-over or win text or the full scene. The scene branch reads enemyShots,
	 * asteroids and ufos, so buildLevel must have run.
	 */
	public final void paint() {
		if (phase == -1) {
			try {
				Screen.graphics.setColor(0);
				Screen.graphics.fillRect(0, 0, Screen.width, Screen.height);
				if (this.splash != null) {
					Screen.graphics.drawImage(this.splash, Screen.width >> 1, 0, Graphics.TOP | Graphics.HCENTER);
				}
				if (this.logo != null) {
					// Keeps a margin of 3 percent of the height: on a 320-pixel screen, 9 pixels.
					Screen.graphics.drawImage(this.logo, Screen.width >> 1,
							Screen.height - 3 * Screen.height / 100, Graphics.BOTTOM | Graphics.HCENTER);
				}
				if (this.shipImage != null) {
					Screen.graphics.drawImage(this.shipImage, 0, 3 * Screen.height / 100, Graphics.TOP | Graphics.LEFT);
				}
			} catch (Exception e) {
			}
		} else if (phase == 0) {
			if (this.menu != null) {
				this.menu.paint();
			}
		} else {
			Screen.graphics.setColor(0);
			Screen.graphics.fillRect(0, 0, Screen.width, Screen.height);
			try {
				Gfx.graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			} catch (Exception e2) {
			}
			// Game over and win screens hide all objects and show only the ship, explosions and
			// the message.
			if (phase == 2) {
				drawHud(this.gameOverText);
			} else if (phase == 3) {
				drawHud(this.winText);
			} else {
				drawObjects(this.playerShots, this.shotCount);
				drawObjects(this.enemyShots, this.enemyShots.length);
				drawObjects(this.asteroids, this.asteroids.length);
				for (int i = 0; i < this.ufos.length; i++) {
					if (this.ufos[i] != null) {
						Asteroid u = this.ufos[i];
						if (u.spriteName != null) {
							// Other UFO types add the frame number to the name, so ufo1 at frame 2
							// loads ufo12; type 4 loads its base sprite and, when drawAt returns
							// true, a blink overlay chosen by frame parity plus damage overlays as
							// hitPoints fall below 4, 3 and 2.
							Sprite im = Gfx.loadImage(u.spriteName
									+ (u.type != 4 ? "" + u.frame : ""));
							if (im != null && u.drawAt(im, im.width, im.height) && u.type == 4) {
								Sprite blink = Gfx.loadImage("ufo3_blink" + (u.frame % 2));
								if (blink != null) {
									u.drawAt(blink, blink.width, blink.height);
								}
								// damage overlays are placed relative to the blink frame
								if (u.hitPoints < 4) {
									Sprite draw = Gfx.loadImage("ufo3_damaged3");
									if (draw != null) {
										draw.draw(u.x - (blink.width >> 1) + 17,
												u.y - (blink.height >> 1) + 27);
									}
									if (u.hitPoints < 3) {
										draw = Gfx.loadImage("ufo3_damaged2");
										if (draw != null) {
											draw.draw(u.x - (blink.width >> 1) + 24,
													u.y - (blink.height >> 1) + 4);
										}
										if (u.hitPoints < 2) {
											draw = Gfx.loadImage("ufo3_damaged1");
											if (draw != null) {
												draw.draw(u.x - (blink.width >> 1) + 2,
														u.y - (blink.height >> 1) + 15);
											}
										}
									}
								}
							}
						}
					}
				}
				// Phase 4 puts the level banner over the live scene; phase 1 passes null for no
				// message.
				drawHud(phase == 4 ? levelText + " " + level : null);
			}
		}
	}

	/**
	 * Phase 0 only runs the menu. Otherwise phaseDelay holds phases 2, 3 and 4, after which 4
	 * becomes play, 2 submits the score and returns to the menu, and 3 builds the next level.
	 * Particles, explosions and shots then advance; in phase 1 the ship, UFOs and asteroids move
	 * and collide, and keys are read last.
	 */
	public final void update() {
		if (phase == 0) {
			this.menu.update();
			if (this.menu.selected) {
				Keys.softLeft = false;
				// Indices differ per page: main with Continue is Continue, Start, Scores, Help,
				// Sound, Bounds, Exit; main without it is Start, Scores, Help, Sound, Bounds,
				// Exit; pause is Continue, Scores, Help, Sound, Exit. Each case tests
				// unlockedLevel and state to map back to these lists.
				if ((state == 0) || (state == 1)) {
					switch (this.menu.selectedIndex) {
						case 0 :
							if (state == 0) {
								if (unlockedLevel > 1) {
									score = savedScore;
									lastBonusScore = savedLastBonusScore;
									level = unlockedLevel;

									buildLevel(level, score);
									// Continue restores the lives saved with the snapshot after
									// buildLevel has reset the ship.
									ship.lives = playerLives;

									phase = 4;
									Sound.stop();
									// Phase 4 shows the level banner for 10 frames before play
									// starts.
									phaseDelay = 10;
								} else {
									score = 0;
									lastBonusScore = 0;
									level = 1;

									buildLevel(level, score);

									phase = 4;
									Sound.stop();
									phaseDelay = 10;
								}
							} else {
								// Pause-page Continue resumes the current level without rebuilding
								// it.
								phase = 1;
								phaseDelay = 0;
							}
							break;
						case 1 :
							if ((unlockedLevel <= 1) || (state != 0)) {
								setState(3);
							} else {
								score = 0;
								lastBonusScore = 0;
								level = 1;
								buildLevel(level, score);
								phase = 4;
								Sound.stop();
								phaseDelay = 10;
							}
							break;
						case 2 :
							if ((unlockedLevel <= 1) || (state != 0)) {
								setState(2);
							} else {
								setState(3);
							}
							break;
						case 3 :
							if ((unlockedLevel <= 1) || (state != 0)) {
								Sound.setEnabled(!Sound.isEnabled());
								this.menu.items[3] = Texts.get(Sound.isEnabled() ? "soundon" : "soundoff");
								Menu.writeSetting("asteroidssound", Sound.isEnabled() ? 1 : 0);
							} else {
								setState(2);
							}
							break;
						case 4 :
							if (state == 0) {
								if (unlockedLevel > 1) {
									Sound.setEnabled(!Sound.isEnabled());
									this.menu.items[4] = Texts.get(Sound.isEnabled() ? "soundon" : "soundoff");
									Menu.writeSetting("asteroidssound", Sound.isEnabled() ? 1 : 0);
								} else {
									boundsChecking = !boundsChecking;
									this.menu.items[4] = Texts.get(boundsChecking ? "boundson" : "boundsoff");
									Menu.writeSetting("asteroidsbounds", boundsChecking ? 1 : 0);
								}
							} else {
								// On the pause page this index is Exit, which goes back to the
								// main menu rather than quitting.
								setState(0);
							}
							break;
						case 5 :
							if ((unlockedLevel <= 1) || (state != 0)) {
								GameLib.exit();
							} else {
								boundsChecking = !boundsChecking;
								this.menu.items[5] = Texts.get(boundsChecking ? "boundson" : "boundsoff");
								Menu.writeSetting("asteroidsbounds", boundsChecking ? 1 : 0);
							}
							break;
						default :
							GameLib.exit();
							break;
					}
				}
			}
			// Closing the help or score page drops the loaded text and returns to the page it was
			// opened from.
			if (((state == 2) || (state == 3)) && this.menu.closed) {
				Menu.loadedText = null;
				System.gc();
				this.setState(previousState);
				this.menu.closed = false;
			}
			return;
		}
		if (phaseDelay > 0) {
			// During the level-cleared delay the win clip is restarted whenever it stops.
			if ((phase == 3) && !Sound.isPlaying()) {
				Sound.play(6, 1);
			}
			phaseDelay--;
		} else {
			phaseDelay = 0;
			if (phase == 4) {
				phase = 1;
				return;
			}
			if (phase == 2) {
				menu.submitScore("asteroids", 1, score);
				score = 0;
				lastBonusScore = 0;
				level = 1;
				// state is reset before setState(3), so previousState becomes 0 and closing the
				// score page lands on the main menu; the score page opens only when menu.mode is
				// not 5.
				state = 0;
				phase = 0;
				previousState = 0;

				if (this.menu.mode != 5) {
					setState(3);
				}
				return;
			}
			if (phase == 3) {
				// Clearing level 20 ends the run like a game over: score submitted and score page
				// shown.
				if (level == 20) {
					menu.submitScore("asteroids", 1, score);
					score = 0;
					lastBonusScore = 0;
					level = 1;
					state = 0;
					phase = 0;
					previousState = 0;
					setState(3);
					return;
				}

				System.gc();
				level++;
				// The snapshot is written only when a level is reached for the first time, so
				// replaying lower levels after Start leaves it unchanged.
				if (unlockedLevel < level) {
					unlockedLevel = level;
					playerLives = ship.lives;
					savedScore = score;
					savedLastBonusScore = lastBonusScore;
					Menu.writeSetting("asteroidslevel", unlockedLevel);
					Menu.writeSetting("asteroidslife", playerLives);
					Menu.writeSetting("asteroidsscore", savedScore);
					Menu.writeSetting("asteroidslastscore", savedLastBonusScore);
				}

				// Lives are saved and restored around buildLevel, so whatever ship.reset does to
				// them is undone.
				int lives = ship.lives;
				buildLevel(level, score);
				ship.lives = lives;
				phase = 4;
				phaseDelay = 10;
				return;
			}
		}

		updateParticles();
		updateExplosions();

		// Nulls shots with no hitPoints or more than 26 pixels off screen and moves the rest. On
		// the last pass shotCount shrinks to one past the last live shot: with 4 slots and live
		// shots only in 0 and 1 it becomes 2. With no live shot it stays as it was.
		int lastActive = 0;
		for (int i = 1; i <= shotCount; i++) {
			if (this.playerShots[i - 1] != null) {
				if (this.playerShots[i - 1].hitPoints <= 0) {
					this.playerShots[i - 1] = null;
					continue;
				}
				lastActive = i;
				if ((this.playerShots[i - 1].x <= Screen.width + 26)
						&& (this.playerShots[i - 1].x >= -26)
						&& (this.playerShots[i - 1].y <= Screen.height + 26)
						&& (this.playerShots[i - 1].y >= -26)) {
					this.playerShots[i - 1].move();
				} else {
					this.playerShots[i - 1] = null;
				}
			}
			if ((i == shotCount) && (lastActive != shotCount) && (lastActive != 0)) {
				shotCount = lastActive;
			}
		}
		if (this.enemyShots != null) {
			for (int i3 = 0; i3 < this.enemyShots.length; i3++) {
				if (this.enemyShots[i3] != null) {
					if (this.enemyShots[i3].hitPoints <= 0) {
						this.enemyShots[i3] = null;
					} else if ((this.enemyShots[i3].x <= Screen.width + 26)
							&& (this.enemyShots[i3].x >= -26)
							&& (this.enemyShots[i3].y <= Screen.height + 26)
							&& (this.enemyShots[i3].y >= -26)) {
						this.enemyShots[i3].move();
						// A rocket that touches a player shot is removed; checkCollision has
						// already damaged the shot.
						if (this.checkCollision(this.playerShots, this.enemyShots[i3], i3) == null) {
							this.enemyShots[i3] = null;
						}
					} else {
						this.enemyShots[i3] = null;
					}
				}
			}
		}
		if (phase == 1) {

			shotDelay++;

			ship.update();

			for (int i2 = 0; i2 < this.enemyShots.length; i2++) {
				if (this.enemyShots[i2] != null) {
					// Squared distance, compared with hitRange plus 240 so no square root is
					// needed. The rocket's hit costs the ship a life and still adds 200 to the
					// score.
					int distance = (this.enemyShots[i2].x - ship.posX)
							* (this.enemyShots[i2].x - ship.posX)
							+ (this.enemyShots[i2].y - ship.posY)
							* (this.enemyShots[i2].y - ship.posY);

					if (distance < this.enemyShots[i2].hitRange + 200 + 40) {
						try {
							Sound.play(5, 1);
						} catch (Exception e9) {
						}
						ship.loseLife();
						this.enemyShots[i2].drawAt(null,
								this.enemyShots[i2].frameWidth,
								this.enemyShots[i2].frameHeight);
						// Takes the first free explosion slot and widens explosionsUsed to cover
						// it; with all ten busy, no explosion is shown. The same search recurs
						// below.
						for (int pIndex = 0; pIndex < this.explosions.length; pIndex++) {
							if (this.explosions[pIndex][2] != -1) {
								continue;
							}
							if ((pIndex + 1) > this.explosionsUsed) {
								this.explosionsUsed = pIndex + 1;
							}
							this.explosions[pIndex][0] = ship.posX;
							this.explosions[pIndex][1] = ship.posY;
							this.explosions[pIndex][2] = 0;
							spawnExplosion(this.enemyShots[i2].x, this.enemyShots[i2].y, pIndex, 3);
							break;
						}
						this.enemyShots[i2] = null;
						this.score += 200;
						checkExtraLife();
					}
				}
			}

			// ufoCount is recounted from the UFOs still alive this frame.
			this.ufoCount = 0;
			for (int i4 = 0; i4 < this.ufos.length; i4++) {
				if (this.ufos[i4] == null) {
					continue;
				}
				// These zero-filled defaults stay in place when a test is skipped; with no player
				// shot, shotHit's distance of 0 wins the nearest comparison below and, having zero
				// velocity, causes no steering.
				int[] shotHit = new int[5];
				int[] rocketHit = new int[5];
				if (this.ufos[i4].hitPoints <= 0) {
					this.ufos[i4] = null;
					continue;
				}
				if (this.ufos[i4] != null) {
					this.ufoCount++;
					this.ufos[i4].move();
				}
				// null means the UFO touched an asteroid and both were already damaged; otherwise
				// the nearest asteroid's x, y, distance, dx and dy come back for steering.
				int[] nearest = this.checkCollision(this.asteroids, this.ufos[i4], i4);
				if (this.ufos[i4] == null) {
					continue;
				}
				// After an asteroid contact, other UFO types are removed, while type 4 survives
				// with its shot timer reset unless out of hit points.
				if (nearest == null && this.ufos[i4] != null) {
					if (this.ufos[i4].type != 4) {
						this.ufos[i4] = null;
						continue;
					}
					this.ufos[i4].shotTimer = 0;
					if (this.ufos[i4].hitPoints <= 0) {
						this.ufos[i4] = null;
					}
					continue;
				}
				if (this.ufos[i4] != null && shotCount > 0) {
					// hitRange is read before the test because the test may split or damage the
					// UFO. UFOs with hitRange up to 250 die on a shot hit for 200 points; larger
					// ones die only when hitPoints reach 0.
					int size = this.ufos[i4].hitRange;
					if ((shotHit = this.checkCollision(this.playerShots, this.ufos[i4], i4)) == null) {
						if (size <= 250) {
							this.ufos[i4] = null;
							this.score += 200;
							checkExtraLife();
							continue;
						}
						if (this.ufos[i4] != null && this.ufos[i4].hitPoints <= 0) {
							this.ufos[i4] = null;
							this.score += 200;
							checkExtraLife();
						}
						continue;
					}
				}
				if (this.ufos[i4].type != 4) {
					rocketHit = this.checkCollision(this.enemyShots, this.ufos[i4], i4);
					if (this.ufos[i4] == null) {
						continue;
					}
					if (rocketHit == null) {
						try {
							Sound.play(5, 1);
						} catch (Exception e9) {
						}
						this.ufos[i4] = null;
						this.score += 200;
						checkExtraLife();
						continue;
					}
				} else {
					// Type 4 skips the rocket test; 60000 is the same no-hit distance
					// checkCollision starts from, so this entry never wins the nearest comparison.
					rocketHit[2] = 60000;
				}
				int distance = (this.ufos[i4].x - ship.posX)
						* (this.ufos[i4].x - ship.posX)
						+ (this.ufos[i4].y - ship.posY)
						* (this.ufos[i4].y - ship.posY);
				// Ship contact costs a life and one UFO hit point; other types are removed for
				// 200, and type 4 survives unless out of points, which pays 500.
				if (distance < this.ufos[i4].hitRange + 200) {
					try {
						Sound.play(3, 1);
					} catch (Exception e9) {
					}
					ship.loseLife();
					this.ufos[i4].hitPoints--;
					this.ufos[i4].drawAt(null, this.ufos[i4].frameWidth, this.ufos[i4].frameHeight);
					for (int pIndex = 0; pIndex < this.explosions.length; pIndex++) {
						if (this.explosions[pIndex][2] != -1) {
							continue;
						}
						if ((pIndex + 1) > this.explosionsUsed) {
							this.explosionsUsed = pIndex + 1;
						}
						this.explosions[pIndex][0] = this.ufos[i4].x;
						this.explosions[pIndex][1] = this.ufos[i4].y;
						this.explosions[pIndex][2] = 0;
						spawnExplosion(this.ufos[i4].x, this.ufos[i4].y, pIndex, 3);
						break;
					}
					if (this.ufos[i4].type != 4) {
						this.ufos[i4] = null;
						this.score += 200;
						checkExtraLife();
						continue;
					}
					this.ufos[i4].shotTimer = 0;
					if (this.ufos[i4].hitPoints <= 0) {
						this.ufos[i4] = null;
						this.score += 500;
						checkExtraLife();
						continue;
					}
				}
				// Once age reaches 10, the UFO takes the closest of the asteroid, shot and rocket
				// candidates and steers from it, but only if one was found (distance below 50000)
				// and it is moving; age then restarts at 0.
				if (this.ufos[i4].age >= 10) {
					if (shotHit[2] < nearest[2]) {
						nearest = shotHit;
					}
					if (rocketHit[2] < nearest[2]) {
						nearest = rocketHit;
					}
					this.ufos[i4].drawAt(null, this.ufos[i4].frameWidth, this.ufos[i4].frameHeight);
					if ((nearest[2] < 50000) && ((nearest[3] != 0) || (nearest[4] != 0))) {
						this.ufos[i4].setVelocityFrom(nearest);
					}
					this.ufos[i4].age = 0;
				}
				this.ufos[i4].shotTimer++;
				// Only type 4 fires, after 30 frames; if fireUfoShot fails, shotTimer becomes 31
				// so the next frame tries again.
				if (this.ufos[i4].shotTimer >= 30 && this.ufos[i4].type == 4) {
					int dx = ship.posX - this.ufos[i4].x;
					int dy = ship.posY - this.ufos[i4].y;
					if (fireUfoShot(i4, this.ufos[i4].x, this.ufos[i4].y, dx, dy)) {
						try {
							Sound.play(4, 1);
						} catch (Exception e9) {
						}
						this.ufos[i4].shotTimer = 0;
					} else {
						this.ufos[i4].shotTimer = 31;
					}
				}
			}
			this.asteroidCount = 0;
			for (int ii = 0; ii < this.asteroids.length; ii++) {
				if (this.asteroids[ii] == null) {
					continue;
				}
				if (this.asteroids[ii].hitPoints <= 0) {
					this.asteroids[ii] = null;
					continue;
				}
				this.asteroidCount++;
				this.asteroids[ii].move();
				// Rebuilds the sprite name from its first three characters plus the frame: abcX at
				// frame 7 becomes abc7. Type 5 cycles frame mod 4 and keeps everything from the
				// fifth character on, so abc0_x at frame 6 becomes abc2_x.
				String str = this.asteroids[ii].spriteName.substring(0, 3);
				String str3;
				if (this.asteroids[ii].type == 5) {
					String suffix = this.asteroids[ii].spriteName.substring(4,
							this.asteroids[ii].spriteName.length());
					str3 = str + (this.asteroids[ii].frame % 4) + suffix;
				} else {
					str3 = str + this.asteroids[ii].frame;
				}
				this.asteroids[ii].spriteName = str3;
				if (this.asteroids[ii] != null && shotCount > 0) {
					// hitRange is read before the test because splitAsteroid can replace this
					// slot. Asteroids below 250 are removed; larger ones were already split or
					// damaged in checkCollision.
					int size = this.asteroids[ii].hitRange;
					if (this.checkCollision(this.playerShots, this.asteroids[ii], ii) == null) {
						if (size < 250) {
							this.asteroids[ii] = null;
						}
						this.score += 200;
						checkExtraLife();
						continue;
					}
				}
				if (this.asteroids[ii] != null) {
					int size = this.asteroids[ii].hitRange;
					if (this.checkCollision(this.enemyShots, this.asteroids[ii], ii) == null) {
						if (size < 250) {
							this.asteroids[ii] = null;
						}
						this.score += 200;
						checkExtraLife();
						continue;
					}
				}
				// The 40 added inside the sum makes ship contact need a squared distance 40 below
				// hitRange.
				int distance = (this.asteroids[ii].x - ship.posX)
						* (this.asteroids[ii].x - ship.posX)
						+ ((this.asteroids[ii].y - ship.posY)
						* (this.asteroids[ii].y - ship.posY) + 40);

				if (distance < this.asteroids[ii].hitRange) {
					try {
						Sound.play(3, 1);
					} catch (Exception e9) {
					}
					ship.loseLife();
					this.asteroids[ii].drawAt(null,
							this.asteroids[ii].frameWidth,
							this.asteroids[ii].frameHeight);
					for (int pIndex = 0; pIndex < this.explosions.length; pIndex++) {
						if (this.explosions[pIndex][2] != -1) {
							continue;
						}
						if ((pIndex + 1) > this.explosionsUsed) {
							this.explosionsUsed = pIndex + 1;
						}
						this.explosions[pIndex][0] = this.asteroids[ii].x;
						this.explosions[pIndex][1] = this.asteroids[ii].y;
						this.explosions[pIndex][2] = 0;
						spawnExplosion(this.asteroids[ii].x, this.asteroids[ii].y, pIndex, 3);
						break;
					}
					// Only hitRange-350 asteroids split on ship contact; splitAsteroid adds its
					// own 100, so the total is 200 either way.
					if (this.asteroids[ii].hitRange == 350) {
						this.score += 100;
						checkExtraLife();
						splitAsteroid(ii);
					} else {
						this.score += 200;
						checkExtraLife();
						this.asteroids[ii] = null;
					}
				}
			}
			// Both counts at zero clears the level; key flags are cleared so held keys do not act
			// when the next level starts.
			if ((this.asteroidCount + this.ufoCount) == 0) {
				this.phaseDelay = 30;
				phase = 3;
				Thread.yield();
				Sound.stop();
				Thread.yield();
				Sound.play(6, 1);
				Thread.yield();
				Keys.softLeft = false;
				Keys.up = false;
				Keys.down = false;
				Keys.fire = false;
				Keys.right = false;
				Keys.left = false;
				return;
			}
			// No lives left starts the game-over phase, which lasts 30 frames.
			if (ship.lives == 0) {
				this.phaseDelay = 30;
				phase = 2;
			}
		}
		if (phase == 1) {
			if (Keys.left) {
				ship.rotateForward();
				spawnFlare(true);
			}
			if (Keys.right) {
				ship.rotateBack();
				spawnFlare(false);
			}
			if (Keys.fire) {
				Keys.fire = false;
				// Fire is cleared on read, so holding it gives one shot, and at least 4 play
				// frames must pass between shots.
				if (this.shotDelay > 3) {
					int[] bullet = ship.getStepDelta();
					// The bullet sprite name comes from the ship's heading and variant suffix.
					String str = new StringBuffer("bb")
							.append(ship.heading)
							.append(ship.variantSuffix).toString();
					int sx = ship.posX;
					int sy = ship.posY;
					Asteroid shot = new Asteroid(sx, sy, bullet[0], bullet[1], 4, 50, 50, str, 0);

					// Reuses the first empty slot, or one at x == -26, among the first shotCount;
					// otherwise it appends while fewer than 7 are used. With all 7 busy nothing
					// fires. Each shot costs 30 points, so the score can go negative, which
					// drawNumber shows with its '-' glyph.
					if (this.shotCount != 0) {
						for (int shotIndex = 0; shotIndex < this.shotCount; shotIndex++) {
							if ((this.playerShots[shotIndex] == null)
									|| (this.playerShots[shotIndex].x == -26)) {
								try {
									Sound.play(1, 1);
								} catch (Exception e9) {
								}
								this.playerShots[shotIndex] = shot;
								this.score -= 30;
								this.shotDelay = 0;
								break;
							}
							if (((shotIndex + 1) == this.shotCount)
									&& (this.shotCount < this.playerShots.length)) {
								this.playerShots[this.shotCount] = shot;
								this.shotCount++;
								this.score -= 30;
								this.shotDelay = 0;
								break;
							}
						}
					} else {
						try {
							Sound.play(1, 1);
						} catch (Exception e9) {
						}
						this.playerShots[this.shotCount] = shot;
						this.shotCount++;
						this.score -= 30;
						this.shotDelay = 0;
					}
				}
			}
			if (Keys.up) {
				ship.applyThrust();
				// Thrust flares appear only while frameIndex is below frameLimit.
				if (ship.frameIndex < ship.frameLimit) {
					spawnFlare(false);
					spawnFlare(true);
				}
			}
			// The left soft key pauses: the pause page opens and phase drops to 0 without touching
			// the level.
			if (Keys.softLeft) {
				Keys.softLeft = false;
				this.setState(1);
				phase = 0;
			}
		}
	}

	// returns null on a hit, otherwise the nearest object's x, y, distance, dx, dy
	private int[] checkCollision(Asteroid[] asteroid, Asteroid asteroid1, int ii) {
		// Scans entries at or above -25 on both axes and tracks the closest by squared distance.
		// Contact is a squared distance at most the sum of both hitRanges (plus 50 for a type-4
		// target), and only when that sum is under 700. On contact both sides are split or
		// damaged, an explosion starts at the target, the other entry is removed once out of
		// hitPoints, and null is returned.
		if (asteroid1 == null) {
			return null;
		}
		int i2 = 60000;
		int[] b = new int[5];
		b[2] = i2;
		for (int i = 0; i < asteroid.length; i++) {
			if ((asteroid[i] != null) && asteroid[i].x >= -25 && asteroid[i].y >= -25) {
				int i3 = (asteroid[i].x - asteroid1.x) * (asteroid[i].x - asteroid1.x)
						+ (asteroid[i].y - asteroid1.y) * (asteroid[i].y - asteroid1.y);
				if (i3 < i2) {
					i2 = i3;
					b[0] = asteroid[i].x;
					b[1] = asteroid[i].y;
					b[3] = asteroid[i].dx;
					b[4] = asteroid[i].dy;
					b[2] = i2;
				}
				// hitRanges 50 and 50 give 100; objects 6 and 8 pixels apart give 36 + 64 = 100,
				// which counts as contact.
				int i4 = asteroid[i].hitRange + asteroid1.hitRange;
				if (asteroid1.type == 4) {
					i4 += 50;
				}
				if ((i3 <= i4) && (i4 < 700)) {
					asteroid1.drawAt(null, asteroid[i].frameWidth, asteroid[i].frameHeight);
					// hitRange of at least 230 with an odd type splits through splitAsteroid,
					// which treats the index as a slot in asteroids; anything else loses one hit
					// point.
					if ((asteroid1.hitRange >= 230) && (asteroid1.type % 2 != 0)) {
						splitAsteroid(ii);
					} else {
						asteroid1.hitPoints--;
					}
					asteroid[i].drawAt(null, asteroid[i].frameWidth, asteroid[i].frameHeight);
					for (int ee = 0; ee < this.explosions.length; ee++) {
						if (this.explosions[ee][2] != -1) {
							continue;
						}
						if ((ee + 1) > this.explosionsUsed) {
							this.explosionsUsed = ee + 1;
						}
						this.explosions[ee][0] = asteroid1.x;
						this.explosions[ee][1] = asteroid1.y;
						this.explosions[ee][2] = 0;
						Sound.play(2, 1);
						spawnExplosion(asteroid1.x, asteroid1.y, ee, 3);
						break;
					}
					if ((asteroid[i].hitRange >= 230) && (asteroid[i].type % 2 != 0)) {
						splitAsteroid(i);
					} else {
						asteroid[i].hitPoints--;
					}
					if (asteroid[i].hitPoints <= 0) {
						asteroid[i] = null;
					}
					return null;
				}
			}
		}
		b[2] = i2;
		return b;
	}

	/**
	 * Replaces asteroids[split] with a smaller piece at the same spot and fills null slots with
	 * more, each worth 100 here. Size 2, or size 3 from a hitRange-250 rock, gives 2 pieces; other
	 * size-3 splits give 3. The array never grows, so with no null slots only the replacement
	 * appears. The split sound plays even when the slot is empty.
	 */
	private void splitAsteroid(int split) {
		Sound.play(2, 1);
		if (this.asteroids[split] == null) {
			return;
		}
		this.score += 100;
		checkExtraLife();
		int spawnX = this.asteroids[split].x;
		int spawnY = this.asteroids[split].y;
		int variant = Math.abs(rnd.nextInt() % 2) + 1;
		int pieces = 0;
		int size;
		// pieces starts at 1 for hitRange-250 rocks, which stops the loop below from adding an
		// extra piece.
		if (this.asteroids[split].hitRange == 250) {
			size = 3;
			pieces++;
		} else if (rnd.nextInt() % 3 != 0) {
			size = 2;
		} else {
			size = 3;
		}
		this.asteroids[split] = new Asteroid(spawnX, spawnY, -100,
				rnd.nextInt() % 4 + 2, 2, size, variant, null, -1);
		// A piece on or past an edge with zero speed along that axis gets -2 on it.
		if (((this.asteroids[split].x <= 0) || (this.asteroids[split].x >= Screen.width))
				&& (this.asteroids[split].dx == 0)) {
			this.asteroids[split].dx = -2;
		}
		if (((this.asteroids[split].y <= 0) || (this.asteroids[split].y >= Screen.height))
				&& (this.asteroids[split].dy == 0)) {
			this.asteroids[split].dy = -2;
		}
		int dx = 0 + this.asteroids[split].dx;
		int dy = 0 + this.asteroids[split].dy;
		pieces++;
		if (size != 2) {
			for (int i2 = 0; i2 < this.asteroids.length; i2++) {
				if (this.asteroids[i2] == null) {
					if (pieces >= 2) {
						break;
					}
					pieces++;
					int f1 = Math.abs(rnd.nextInt() % 2) + 1;
					this.asteroids[i2] = new Asteroid(spawnX, spawnY, -100,
							rnd.nextInt() % 4, 2, size, f1, null, -1);
					if (((this.asteroids[i2].x <= 0) || (this.asteroids[i2].x >= Screen.width))
							&& (this.asteroids[i2].dx == 0)) {
						this.asteroids[i2].dx = -2;
					}
					if (((this.asteroids[i2].y <= 0) || (this.asteroids[i2].y >= Screen.height))
							&& (this.asteroids[i2].dy == 0)) {
						this.asteroids[i2].dy = -2;
					}
					// An extra piece's dy is flipped when it equals the replacement's, so the two
					// never share it.
					if (this.asteroids[i2].dy == this.asteroids[split].dy) {
						this.asteroids[i2].dy = -this.asteroids[i2].dy;
					}
					this.asteroidCount++;
					dx += this.asteroids[i2].dx;
					dy += this.asteroids[i2].dy;
				}
			}
		}
		// the last piece moves against the others so the split stays balanced
		for (int i2 = 0; i2 < this.asteroids.length; i2++) {
			if (this.asteroids[i2] == null) {
				int f1 = Math.abs(rnd.nextInt() % 2) + 1;
				this.asteroids[i2] = new Asteroid(spawnX, spawnY, -dx, -dy, 2,
						size, f1, null, -1);
				this.asteroidCount++;
				return;
			}
		}
	}

	/**
	 * Fills the 30-row block of slot explosionIndex. Types 0 to 2 set row 0, the shock wave, with
	 * that frame code. Type 3 seeds rows 1 to 4 with offsets of up to 4 and speeds -6 to 6. Type 4
	 * seeds rows 5 to 9 with speeds -13 to 13. Type 5 clears the block and places one particle in
	 * row 10, moving at ship velocity minus a thrust push scaled down by 1024.
	 */
	private void spawnExplosion(int a, int d, int explosionIndex, int type) {
		int pIndex = explosionIndex * 30;
		if (type < 3) {
			if (!Sound.isPlaying()) {
				Sound.play(2, 1);
			}
			this.particles[pIndex][0] = a;
			this.particles[pIndex][1] = d;
			this.particles[pIndex][2] = 0;
			this.particles[pIndex][3] = 0;
			this.particles[pIndex][4] = type;
			return;
		}
		if (type == 3) {
			if (!Sound.isPlaying()) {
				Sound.play(2, 1);
			}
			for (int i = 1; i < 5; i++) {
				this.particles[pIndex + i][0] = a + rnd.nextInt() % 5;
				this.particles[pIndex + i][1] = d + rnd.nextInt() % 5;
				this.particles[pIndex + i][2] = rnd.nextInt() % 7;
				this.particles[pIndex + i][3] = rnd.nextInt() % 7;
				this.particles[pIndex + i][4] = 0;
			}
		} else if (type == 4) {
			if (!Sound.isPlaying()) {
				Sound.play(2, 1);
			}
			for (int i2 = 5; i2 < 10; i2++) {
				this.particles[pIndex + i2][0] = a;
				this.particles[pIndex + i2][1] = d;
				this.particles[pIndex + i2][2] = rnd.nextInt() % 14;
				this.particles[pIndex + i2][3] = rnd.nextInt() % 14;
				this.particles[pIndex + i2][4] = 4;
			}
		} else if (type == 5) {
			for (int i3 = 0; i3 < 30; i3++) {
				this.particles[pIndex + i3][4] = -1;
			}
			int vx = (-5 * Ship.getThrustX(ship.heading, ship.variantSuffix) >> 10) + ship.velocityX;
			int vy = (-5 * Ship.getThrustY(ship.heading, ship.variantSuffix) >> 10) + ship.velocityY;
			this.particles[pIndex + 10][0] = a;
			this.particles[pIndex + 10][1] = d;
			this.particles[pIndex + 10][2] = vx;
			this.particles[pIndex + 10][3] = vy;
			this.particles[pIndex + 10][4] = 0;
		}
	}

	/**
	 * Launches a rocket from (x, y) toward the offset (dx, dy) into the first free enemyShots
	 * slot, returning false when no slot is free or no direction matches. Offsets within 1 on an
	 * axis give a straight rocket at speed 8; otherwise the ratio 10·|dx|/|dy| must be within 1 of
	 * 4, 10 or 24 to pick a diagonal sprite and speed.
	 */
	private boolean fireUfoShot(int ufoIndex, int x, int y, int dx, int dy) {
		int[] maxX = {4, 10, 24};
		int[] maxXSpd = {2, 2, 3};
		int[] maxYSpd = {3, 2, 2};
		String str2 = null;
		int[] step = new int[2];
		boolean aimed = false;
		if (Math.abs(dx) >= -1 && Math.abs(dx) <= 1) {
			if (dy < 0) {
				str2 = "rocket0";
				step[0] = 0;
				step[1] = -4;
				aimed = true;
			} else {
				str2 = "rocket0_lv";
				step[0] = 0;
				step[1] = 4;
				aimed = true;
			}
		}
		// Tested second, so when both offsets are within 1 the horizontal choice wins. Every case
		// where |dy| is 0 or 1 returns before the division below.
		if (Math.abs(dy) >= -1 && Math.abs(dy) <= 1) {
			if (dx > 0) {
				str2 = "rocket0_dn";
				step[0] = 4;
				step[1] = 0;
				aimed = true;
			} else {
				str2 = "rocket0_up";
				step[0] = -4;
				step[1] = 0;
				aimed = true;
			}
		}
		if (aimed) {
			for (int i9 = 0; i9 < this.enemyShots.length; i9++) {
				if (this.enemyShots[i9] == null) {
					this.enemyShots[i9] = new Asteroid(x, y, step[0] << 1, step[1] << 1, 1, 50, 50, str2, 0);
					this.ufos[ufoIndex].shotTimer = 0;
					return true;
				}
			}
			return false;
		}
		// pick one of the diagonal rocket sprites by the dx/dy ratio
		int ratio = Math.abs(dx) * 10 / Math.abs(dy);
		int i6 = 0;
		while (i6 < 3) {
			if (ratio < maxX[i6] - 1 || ratio > maxX[i6] + 1) {
				i6++;
				continue;
			}
			if (dx * dy > 0) {
				str2 = new StringBuffer("rocket").append(3 - i6).append("_dn").toString();
				step[0] = maxXSpd[i6];
				step[1] = maxYSpd[i6];
				aimed = true;
				if (dx < 0) {
					str2 = new StringBuffer("rocket").append(3 - i6).append("_up").toString();
					step[0] = -step[0];
					step[1] = -step[1];
				}
			} else {
				str2 = "rocket" + (3 - i6);
				step[0] = maxXSpd[i6];
				step[1] = maxYSpd[i6];
				if (dx < 0) {
					str2 = new StringBuffer("rocket").append(i6 + 1).append("_lv").toString();
					step[0] = -step[0];
				} else if (dy < 0) {
					str2 = new StringBuffer("rocket").append(i6 + 1).toString();
					step[1] = -step[1];
				}
				aimed = true;
			}
			break;
		}
		if (aimed) {
			for (int i3 = 0; i3 < this.enemyShots.length; i3++) {
				if (this.enemyShots[i3] == null && str2 != null) {
					this.enemyShots[i3] = new Asteroid(x, y, step[0] << 1, step[1] << 1, 1, 50, 50, str2, 0);
					this.ufos[ufoIndex].shotTimer = 0;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Draws one slot: the shock wave from row 0 as four quarter images around its centre, each
	 * only when that quarter reaches the screen, then sparks and trails from rows 5 to 29, then
	 * debris from rows 1 to 4. Returns at once when visible is false or no slot is in use.
	 */
	private void drawExplosionFx(int index, boolean visible) {
		if (!visible) {
			return;
		}
		if (this.explosionsUsed == 0) {
			return;
		}
		int pIndex = index * 30;
		Sprite im;
		if ((this.particles[pIndex][4] > -1) && (this.particles[pIndex][4] / 3 < 7)) {
			// The frame code grows by 3 each frame, so code % 3 keeps the wave variant and code /
			// 3 + 1 is the stage: code 2 loads wave2_1, then code 5 loads wave2_2.
			String str = new StringBuffer("wave").append(particles[pIndex][4] % 3)
					.append("_").append(particles[pIndex][4] / 3 + 1).toString();

			im = Gfx.loadImage(str);
			if ((particles[pIndex][0] > 0)
					&& (particles[pIndex][0] - im.width < Screen.width)
					&& (particles[pIndex][1] + im.height > 0)
					&& (particles[pIndex][1] < Screen.height)) {
				Gfx.loadImage(str + "_up").draw(particles[pIndex][0] - im.width,
						particles[pIndex][1]);
			}
			if ((particles[pIndex][0] > 0)
					&& (particles[pIndex][0] - im.width < Screen.width)
					&& (particles[pIndex][1] > 0)
					&& (particles[pIndex][1] - im.height < Screen.height)) {
				im.draw(particles[pIndex][0] - im.width, particles[pIndex][1] - im.height);
			}
			if ((particles[pIndex][0] + im.width > 0)
					&& (particles[pIndex][0] < Screen.width)
					&& (particles[pIndex][1] > 0)
					&& (particles[pIndex][1] - im.height < Screen.height)) {
				Gfx.loadImage(str + "_dn").draw(particles[pIndex][0],
						particles[pIndex][1] - im.height);
			}
			if ((particles[pIndex][0] + im.width > 0)
					&& (particles[pIndex][0] < Screen.width)
					&& (particles[pIndex][1] + im.height > 0)
					&& (particles[pIndex][1] < Screen.height)) {
				Gfx.loadImage(str + "_lv").draw(particles[pIndex][0],
						particles[pIndex][1]);
			}
		}
		for (int pIndex2 = pIndex + 5; pIndex2 < pIndex + 30; pIndex2++) {
			if ((particles[pIndex2][4] > -1)
					&& ((im = Gfx.loadImage(pIndex2 < pIndex + 10 ? "bp0" : "bp" + particles[pIndex2][4])) != null)) {
				int xx = particles[pIndex2][0] - (im.width >> 1);
				int yy = particles[pIndex2][1] - (im.height >> 1);
				if ((xx < Screen.width) && (xx + im.width > 0)
						&& (yy < Screen.height) && (yy + im.height > 0)) {
					im.draw(xx, yy);
				}
			}
		}
		for (int pIndex3 = pIndex + 1; pIndex3 < pIndex + 5; pIndex3++) {
			if ((particles[pIndex3][4] > -1) && (particles[pIndex3][4] < 13)
					&& ((im = Gfx.loadImage("p" + (particles[pIndex3][4] + 1))) != null)) {
				int xxx = particles[pIndex3][0] - (im.width >> 1);
				int yyy = particles[pIndex3][1] - (im.height >> 1);
				if ((xxx < Screen.width) && (xxx + im.width > 0)
						&& (yyy < Screen.height) && (yyy + im.height > 0)) {
					im.draw(xxx, yyy);
				}
			}
		}
	}

	// slot 0 is the shock wave, 1-4 debris, 5-9 sparks leaving trails in 10-29
	private void updateParticles() {
		// Only blocks below explosionsUsed are stepped; pSlot is the row's position within its
		// block.
		int particleLimit = explosionsUsed * 30;
		int pSlot = 0;
		for (int i = 0; i < particleLimit; i++) {
			if (this.particles[i][4] != -1) {
				if ((pSlot > 0) && (pSlot < 10)) {
					if (pSlot < 5) {
						// Debris moves, then each speed drops to two thirds with integer division
						// (6, 4, 2, 1, 0), and the row is freed after 13 frames.
						particles[i][0] += particles[i][2];
						particles[i][1] += particles[i][3];
						particles[i][2] *= 2;
						particles[i][2] /= 3;
						particles[i][3] = particles[i][3] << 1;
						particles[i][3] /= 3;
						particles[i][4]++;
						if (particles[i][4] >= 13) {
							particles[i][4] = -1;
							explosions[i / 30][3]--;
						}
					} else if (pSlot < 10) {
						// Each spark drops a trail into one of its four trail rows, chosen by
						// frame mod 4: spark 5 uses rows 10 to 13, spark 9 rows 26 to 29. Speed
						// then falls to four fifths (13, 10, 8, 6, 4, 3, 2, 1, 0), and the spark
						// is freed when both parts reach 0.
						int offset = 10 + (pSlot - 5) * 4 + particles[i][4] % 4;
						int trail = i / 30 * 30 + offset;
						particles[trail][0] = particles[i][0];
						particles[trail][1] = particles[i][1];
						particles[trail][2] = 0;
						particles[trail][3] = 0;
						particles[trail][4] = 1;
						particles[i][0] += particles[i][2];
						particles[i][1] += particles[i][3];
						particles[i][2] *= 4;
						particles[i][2] /= 5;
						particles[i][3] = particles[i][3] << 2;
						particles[i][3] /= 5;
						particles[i][4]++;
						if (particles[i][2] == 0 && particles[i][3] == 0) {
							particles[i][4] = -1;
							explosions[i / 30][3]--;
						}
					}
				} else {
					if (pSlot == 0) {
						// Starting at 0, the wave passes 3, 6 and so on to 21, where 21 / 3 = 7
						// exceeds 6, so it lasts seven frames.
						particles[i][4] += 3;
						if (particles[i][4] / 3 > 6) {
							particles[i][4] = -1;
							explosions[i / 30][3]--;
						}
					}
					// Trail rows, including the row 10 flare, move by their speed and are freed
					// once their frame passes 4.
					if (pSlot >= 10) {
						particles[i][0] += particles[i][2];
						particles[i][1] += particles[i][3];
						particles[i][4]++;
						if (particles[i][4] > 4) {
							particles[i][4] = -1;
							explosions[i / 30][3]--;
						}
					}
				}
			}
			if (++pSlot >= 30) {
				pSlot = 0;
			}
		}
	}

	/**
	 * Steps each active slot's timer in column 2: at 0 it adds debris (+4 live count), at 2 sparks
	 * (+5), at 4 a wave of kind 1 to 3 (+1), at 5 only +1, the stage where flares start. Once the
	 * count is 0 or less and the timer is past 13, live rows are recounted and the slot is freed
	 * only if none remain.
	 */
	private void updateExplosions() {
		int highestActive = -1;
		for (int i = 0; i < 10; i++) {
			if (this.explosions[i][2] != -1) {
				if (i > highestActive) {
					highestActive = i;
				}
				if (this.explosions[i][2] == 0) {
					spawnExplosion(this.explosions[i][0], this.explosions[i][1], i, 3);
					this.explosions[i][3] += 4;
				}
				if (this.explosions[i][2] == 2) {
					this.explosions[i][3] = 0;
					spawnExplosion(this.explosions[i][0], this.explosions[i][1], i, 4);
					this.explosions[i][3] += 5;
				}
				if (this.explosions[i][2] == 4) {
					int kind = Math.abs(rnd.nextInt() % 3) + 1;
					spawnExplosion(this.explosions[i][0], this.explosions[i][1], i, kind);
					this.explosions[i][3]++;
				}
				if (this.explosions[i][2] == 5) {
					this.explosions[i][3]++;
				}
				this.explosions[i][2]++;
				if (this.explosions[i][3] <= 0 && this.explosions[i][2] > 13) {
					int alive = 0;
					for (int a = i * 30; a < i * 30 + 30; a++) {
						if (this.particles[a][4] != -1) {
							alive++;
						}
					}
					if (alive > 0) {
						this.explosions[i][3] = alive;
					} else {
						drawExplosionFx(i, false);
						this.explosions[i][2] = -1;
					}
				}
			}
		}
		// -1 + 1 is already 0, so with no active slot explosionsUsed becomes 0 here too.
		this.explosionsUsed = highestActive + 1;
		if (highestActive == -1) {
			this.explosionsUsed = 0;
		}
	}

	/**
	 * Draws the ship, every active explosion, an optional centred message, the life panel, the
	 * score from x 50 and the lives from x 25, both at y 6.
	 */
	private void drawHud(String str) {
		ship.draw();
		for (int i = 0; i < this.explosionsUsed; i++) {
			if (this.explosions[i][2] >= 0) {
				drawExplosionFx(i, true);
			}
		}
		if (str != null) {
			BitmapFont.drawString(Screen.graphics, str, Screen.width >> 1, Screen.height >> 1, Graphics.HCENTER | Graphics.BASELINE);
		}
		this.panelLife.draw(0, panelY);
		drawNumber("" + this.score, 50, 6);
		drawNumber("" + ship.lives, 25, 6);
	}

	/**
	 * Records the old state, resets selection and scroll, and sets up the page; main and pause
	 * pages rebuild their items from the current sound and bounds settings. Clearing Keys.fire
	 * keeps a press from the menu from being read as a shot in phase 1.
	 */
	private void setState(int d) {
		previousState = state;
		state = d;
		this.menu.selectedIndex = 0;
		this.menu.scroll = 0;
		String[] items;
		switch (state) {
			case 0 :
				this.menu.mode = 1;
				if (unlockedLevel > 1) {
					(items = new String[7])[0] = Texts.get("continue");
					items[1] = Texts.get("start");
					items[2] = Texts.get("highscores");
					items[3] = Texts.get("help");
					items[4] = Texts.get(Sound.isEnabled() ? "soundon" : "soundoff");
					items[5] = Texts.get(boundsChecking ? "boundson" : "boundsoff");
					items[6] = Texts.get("exit");
				} else {
					(items = new String[6])[0] = Texts.get("start");
					items[1] = Texts.get("highscores");
					items[2] = Texts.get("help");
					items[3] = Texts.get(Sound.isEnabled() ? "soundon" : "soundoff");
					items[4] = Texts.get(boundsChecking ? "boundson" : "boundsoff");
					items[5] = Texts.get("exit");
				}
				this.menu.setItems(items);
				break;
			case 1 :
				this.menu.mode = 1;
				(items = new String[5])[0] = Texts.get("continue");
				items[1] = Texts.get("highscores");
				items[2] = Texts.get("help");
				items[3] = Texts.get(Sound.isEnabled() ? "soundon" : "soundoff");
				items[4] = Texts.get("exit");
				this.menu.setItems(items);
				break;
			case 2 :
				this.menu.loadText("/ast/help.txt");
				this.menu.mode = 3;
				this.menu.closed = false;
				break;
			case 3 :
				this.menu.items = null;
				this.menu.loadScores(1, "asteroids");
				this.menu.mode = 2;
				this.menu.closed = false;
				break;
			default :
				break;
		}
		Keys.fire = false;
	}

	/**
	 * Uses the first free explosion slot for one thruster particle; timer 5 skips the debris,
	 * spark and wave stages in updateExplosions. With thrust (1024, 0) and front true, the flare
	 * lands 13 behind and 5 to the side: (-13, -5) from the ship. With all slots busy nothing
	 * appears.
	 */
	private void spawnFlare(boolean front) {
		int i = 0;
		while (i < explosions.length) {
			if (explosions[i][2] != -1) {
				i++;
				continue;
			}
			int side = front ? -5 : 5;
			int fx = -13 * Ship.getThrustX(ship.heading, ship.variantSuffix)
					- side * Ship.getThrustY(ship.heading, ship.variantSuffix) >> 10;
			int fy = -13 * Ship.getThrustY(ship.heading, ship.variantSuffix)
					+ side * Ship.getThrustX(ship.heading, ship.variantSuffix) >> 10;
			explosions[i][0] = -100;
			explosions[i][1] = -100;
			explosions[i][2] = 5;
			spawnExplosion(fx + ship.posX, fy + ship.posY, i, 5);
			return;
		}
	}

	/**
	 * Each glyph is drawn by clipping to one cell and shifting the font strip left by its offset;
	 * x moves by digitWidth + 1 before each glyph. With digitWidth 8, digit 3 has offset 32; the
	 * first glyph sits at 59 with the strip drawn at 27. Any other character throws, ending the
	 * string early; the clip is always restored.
	 */
	private void drawNumber(String s, int xx, int yy) {
		try {
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				int v;
				if (c == '-') {
					v = 0;
				} else {
					v = Integer.parseInt(String.valueOf(c));
					v = digitXOffsets[v];
				}
				xx += digitWidth + 1;
				Screen.graphics.setClip(xx, yy, digitWidth, this.hudFont.getHeight());
				Screen.graphics.drawImage(this.hudFont, xx - v, yy, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e) {
		}
		Screen.graphics.setClip(0, 0, Screen.width, Screen.height);
	}

	private void checkExtraLife() {
		// The new baseline is the current score, not a multiple of 5000: from 0, reaching 5100
		// gives a life, and the next one needs 10100.
		if (this.score - this.lastBonusScore >= 5000) {
			this.lastBonusScore = this.score;
			ship.lives++;
		}
	}

	public final boolean isPlaying() {
		if (phase == 1) {
			return true;
		}
		return false;
	}

}
