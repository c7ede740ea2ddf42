/*
 * Runs a brick-breaking game module: it loads every asset, drives a state machine of splash,
 * menus, level banners and play, and paints whichever state is current. The integer state picks
 * both what update does and what paint draws: -1 while loading, 0 main menu, 1 highscores, 2 help,
 * 261 and 256 timed banners, 253 waiting for a key, 260 a win message and 254 play. During play
 * each update runs two turns, and each turn steps the playfield, moves balls through the brick
 * grid, updates items and checks shooters. Ball motion uses fixed-point coordinates with four
 * fractional bits, and collisions trace five paths per ball against the sides of nearby bricks and
 * keep the closest hit. Best level, lives, score and the sound flag are written with
 * Menu.writeSetting and read back on load.
 */
package arkanoid;

import gamelib.Animation;
import gamelib.BitmapFont;
import gamelib.GameCanvas;
import gamelib.GameLib;
import gamelib.GameModule;
import gamelib.Gfx;
import gamelib.Keys;
import gamelib.Menu;
import gamelib.Screen;
import gamelib.Sound;
import gamelib.Sprite;
import gamelib.Texts;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArkanoidScreen
  extends GameModule
{
  /**
   * Sound indices match the order of the paths passed to Sound.load in loadResources, so
   * reordering either list breaks every Sound.play call.
   */
  public static int SOUND_INTRO = 0;
  public static int SOUND_NEW_LEVEL = 1;
  public static int SOUND_DIE = 2;
  public static int SOUND_BOOM = 3;
  public static int SOUND_KICK_0 = 4;
  public static int SOUND_KICK_1 = 5;
  public static int SOUND_KICK_2 = 6;
  public static int SOUND_SENSOR = 7;
  public static int SOUND_SHOOT = 8;
  public static Random random = new Random();
  /**
   * Time of the last state change or play frame; the 256 and 261 banners advance 1500 ms after it.
   */
  private static long lastTransitionTime;
  private static Menu mainMenu;
  private static Menu highscoreMenu;
  /**
   * Starts at -1 so paint shows the splash until loadResources finishes and sets 0.
   */
  public static int state = -1;
  private Playfield playfield;
  public static Board board;
  public Ball[] balls;
  /**
   * Size of the fixed ball pool; balls are never created during play, only switched on and off.
   */
  private int maxBalls = 32;
  private int lives = 5;
  public Shooter[] shooters;
  public int shooterCount = 3;
  private int level = 1;
  /**
   * Progress saved when a new best level is reached; a value above 1 makes the menu offer a
   * "continue" entry that restarts from it.
   */
  private int bestLevel = 1;
  private int bestLives = 5;
  private int bestScore = 0;
  /**
   * Scratch crossing point shared by intersectEdge calls; the kept results are copied into the hit
   * arrays.
   */
  private int hitX = 0;
  private int hitY = 0;
  /**
   * Start and end points of the five traced paths for the ball being moved, in fixed-point units,
   * indexed by path number 0 to 4.
   */
  private int[] edgeStartXs = new int[5];
  private int[] edgeStartYs = new int[5];
  private int[] edgeEndXs = new int[5];
  private int[] edgeEndYs = new int[5];
  private int[] hitXs = new int[5];
  private int[] hitYs = new int[5];
  private int[] hitCols = new int[5];
  private int[] hitRows = new int[5];
  /**
   * Squared distance from each path's start to its closest brick crossing, used to choose which
   * crossing to keep and which path wins.
   */
  private int[] hitDistSq = new int[5];
  /**
   * True while a path has not yet crossed any brick side; reset for all five paths before each
   * ball's scan.
   */
  private boolean[] noHit = new boolean[5];
  /**
   * True when the kept crossing is on a left or right brick side, which makes reflectBall flip the
   * horizontal velocity instead of the vertical one.
   */
  private boolean[] hitVertical = new boolean[5];
  private Sprite lifeIcon;
  public static Sprite ballSmallImage;
  public static Sprite ballImage;
  public static Sprite ballBigImage;
  public static Sprite bulletImage;
  public static Sprite bombImage;
  /**
   * Slot 0 stays null; slots 1 to 12 hold the bon1 to bon12 images.
   */
  public static Sprite[] bonusImages = new Sprite[13];
  public static Animation ballFireSmallAnim;
  public static Animation ballFireAnim;
  public static Animation ballFireBigAnim;
  public static Animation[] monsterAnims = new Animation[3];
  /**
   * True while a game is paused at the main menu; it changes the menu layout and what index 0
   * does.
   */
  public static boolean gameInProgress = false;
  public static String scoreLabel;
  public static String pauseLabel;
  private Image splashImage;
  
  public final void loadResources()
    throws IOException
  {
    // Start time of loading, used at the end to keep the splash visible for a minimum time.
    long timeLong = System.currentTimeMillis();
    
    System.gc();
    // Setting -1 before loading the splash makes paint draw the splash while the rest loads.
    state = -1;
    splashImage = loadImage("/ark/splash");
    GameLib.canvas.refresh();
    // A stored value other than 0 under key "ars" enables sound; 0 is also the default when
    // nothing is stored.
    Sound.setEnabled(Menu.readSetting("ars", 0) != 0);
    Gfx.loadPack("/ark/all");
    Sound.load(new String[] { "/ark/sound/intro", "/ark/sound/new", "/ark/sound/die", "/ark/sound/boom", "/ark/sound/kick_0", "/ark/sound/kick_1", "/ark/sound/kick_2", "/ark/sound/sensor", "/ark/sound/shoot" });
    lifeIcon = Gfx.loadImage("lifeIcon.png");
    mainMenu = new Menu();
    mainMenu.background = splashImage;
    // Each read passes the current field as the default, so a fresh install keeps level 1, 5 lives
    // and score 0.
    bestLevel = Menu.readSetting("arle", bestLevel);
    bestLives = Menu.readSetting("arli", bestLives);
    bestScore = Menu.readSetting("arsc", bestScore);
    buildMenu();
    highscoreMenu = new Menu();
    highscoreMenu.background = splashImage;
    highscoreMenu.loadScores(1, "ar");
    // With no stored scores, eight rows of the translated "empty" text with score 0 are shown so
    // the table is never blank.
    if (highscoreMenu.items == null)
    {
      String[] names = new String[8];
      String emptyEntry = String.valueOf(String.valueOf(Texts.get("empty"))).concat(" ");
      
      int[] scores = new int[8];
      
      for (int j = 0; j < 8; j++)
      {
        names[j] = emptyEntry;
        scores[j] = 0;
      }
      highscoreMenu.setScores(names, scores);
    }
    highscoreMenu.mode = 2;
    highscoreMenu.rowCount = 8;
    // Row height is chosen so the eight score rows exactly fill the screen height left after both
    // margins and the header.
    Menu.itemHeight = ((Menu.screenHeight - (highscoreMenu.margin << 1) - highscoreMenu.headerHeight) / highscoreMenu.rowCount);
    ballSmallImage = Gfx.loadImage("ballSmall.png");
    ballImage = Gfx.loadImage("ball1.png");
    ballBigImage = Gfx.loadImage("ballBig.png");
    bulletImage = Gfx.loadImage("bullet.png");
    bombImage = Gfx.loadImage("bomba-monstr_2.png");
    // Animation definitions must be loaded before loadAnim, which looks each one up by name
    // through Texts.get.
    Texts.load("/ark/anim");
    ballFireSmallAnim = loadAnim("ballFireSmall");
    ballFireAnim = loadAnim("ballFire");
    ballFireBigAnim = loadAnim("ballFireBig");
    for (int k = 0; k <= 2; k++) {
      monsterAnims[k] = loadAnim("monst" + String.valueOf(k));
    }
    bonusImages[0] = null;
    for (int k = 1; k < 13; k++) {
      bonusImages[k] = Gfx.loadImage("bon" + k + ".png");
    }
    level = 1;
    
    // Construction order matters: Playfield takes this module, Board takes the playfield, each
    // Shooter takes both, and resetRound below needs the balls, shooters and playfield to already
    // exist.
    balls = new Ball[maxBalls];
    shooters = new Shooter[shooterCount];
    playfield = new Playfield(this);
    int k = 0;
    for (; k < maxBalls; k++) {
      balls[k] = new Ball(0);
    }
    board = new Board(this, playfield);
    k = 0;
    for (; k < shooterCount; k++) {
      shooters[k] = new Shooter(board, playfield);
    }
    board.score = 0;
    playfield.setup(balls, board);
    k = 0;
    for (; k < maxBalls; k++)
    {
      // Every ball uses the board origin as its side wall margin and top limit, so the grid offset
      // is also the ball's bounds.
      balls[k].wallMargin = board.originX;
      balls[k].topLimit = board.originY;
    }
    // Leaves all balls inactive at state 0 with speed 2 and the paddle reset before the first
    // round is loaded.
    resetRound();
    mainMenu.loadText("/ark/help.txt");
    Texts.load("/translate");
    scoreLabel = Texts.get("Score");
    pauseLabel = Texts.get("pause");
    
    // keep the splash screen up for at least 1.5 seconds
    long time;
    // Sleeps only for the remainder, e.g. 600 ms of loading leads to a 900 ms sleep; an interrupt
    // just ends the wait early.
    if ((time = System.currentTimeMillis() - timeLong) < 1500) {
      try
      {
        Thread.sleep(1500L - time);
      }
      catch (InterruptedException ex) {}
    }
    splashImage = null;
    System.gc();
    state = 0;
    // Intro music starts only once the main menu state is set.
    Sound.play(SOUND_INTRO, -1);
  }
  
  /**
   * Releases board, playfield, balls, shooters and menus, then drops sprite, animation and image
   * references so the garbage collector can reclaim them.
   */
  public final void releaseResources()
  {
    if (board != null) {
      board.release();
    }
    board = null;
    if (playfield != null) {
      playfield.release();
    }
    playfield = null;
    int i;
    if (balls != null)
    {
      for (i = 1; i < balls.length; i++)
      {
        if (balls[i] != null) {
          balls[i].releaseSprites();
        }
        balls[i] = null;
      }
      balls = null;
    }
    if (shooters != null)
    {
      i = 1;
      for (; i < shooters.length; i++)
      {
        shooters[i].releaseAll();
        shooters[i] = null;
      }
      shooters = null;
    }
    lifeIcon = null;
    bombImage = null;
    bulletImage = null;
    ballBigImage = null;
    ballImage = null;
    ballSmallImage = null;
    if (bonusImages != null)
    {
      i = 1;
      for (; i < 13; i++) {
        bonusImages[i] = null;
      }
    }
    ballFireBigAnim = null;
    ballFireAnim = null;
    ballFireSmallAnim = null;
    if (monsterAnims != null)
    {
      i = 0;
      for (; i <= 2; i++) {
        monsterAnims[i] = null;
      }
    }
    splashImage = null;
    if (highscoreMenu != null) {
      highscoreMenu.release();
    }
    highscoreMenu = null;
    if (mainMenu != null) {
      mainMenu.release();
    }
    mainMenu = null;
    System.gc();
  }
  
  /**
   * Draws the current state; each case returns after drawing, so states not listed here draw
   * nothing.
   */
  public final void paint()
  {
    switch (state)
    {
    case -1: 
      Screen.graphics.setColor(7475474);
      Screen.graphics.fillRect(0, 0, Screen.width, Screen.height);
      if (splashImage != null)
      {
        // The splash is centred horizontally at the top; once loading ends it is cleared and only
        // the fill colour would remain.
        Gfx.graphics.drawImage(splashImage, Screen.width >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        return;
      }
      break;
    case 0: 
    case 2: 
      mainMenu.paint();
      return;
    case 1: 
      highscoreMenu.paint();
      return;
    case 253: 
    case 256: 
    case 260: 
    case 261: 
    {
      // Background tile cycles with the level, e.g. level 5 gives 5 % 4 + 1 = 2 and draws
      // tile2.png, repeated across the whole screen.
      int tileIndex = level % 4 + 1;
      Sprite tile = Gfx.loadImage("tile" + tileIndex + ".png");
      for (int y = 0; y < Screen.height; y += tile.height) {
        for (int x = 0; x < Screen.width; x += tile.width) {
          tile.draw(x, y);
        }
      }
      // With no lives left the banner shows game over and the final score instead of a level
      // number.
      if (lives <= 0)
      {
        drawText(Texts.get("str_over"), Screen.width >> 1, Screen.height >> 1, Graphics.TOP | Graphics.HCENTER);
        drawText(Texts.get("Score") + " " + board.score, Screen.width >> 1, (Screen.height >> 1) + 20, Graphics.TOP | Graphics.HCENTER);
        return;
      }
      if (state == 260) {
        drawText(Texts.get("WinMessage"), Screen.width >> 1, Screen.height >> 1, Graphics.TOP | Graphics.HCENTER);
      } else {
        // Beyond level 7 an extra line appears 15 pixels above the level number.
        if (level > 7) {
          drawText(Texts.get("KeepPlaying"), Screen.width >> 1, (Screen.height >> 1) - 15, Graphics.TOP | Graphics.HCENTER);
        }
        drawText(Texts.get("Level") + " " + level, Screen.width >> 1, Screen.height >> 1, Graphics.TOP | Graphics.HCENTER);
      }
      return;
    }
    case 254: 
    {
      // Play screen order: background, bricks, playfield, shooters, balls, then HUD on top.
      Gfx.graphics.drawImage(board.background, 0, 0, 0);
      board.updateBricks();
      playfield.paint();
      int capturedCount = 0;
      int lastCapturer = 0;
      // Counts shooters carrying a captured ball and remembers the last one, whose ball radius
      // sizes the replacement below.
      for (int m = 0; m < shooterCount; m++)
      {
        shooters[m].draw();
        if (shooters[m].carriedBall != null)
        {
          capturedCount++;
          lastCapturer = m;
        }
      }
      int activeCount = 0;
      for (int n = 0; n < maxBalls; n++)
      {
        balls[n].draw();
        if (balls[n].visible) {
          activeCount++;
        }
      }
      // every active ball is held by a shooter: bring a spare ball into play
      if (activeCount == capturedCount) {
        // The replacement is the first ball flagged both active and moving; it is stopped and
        // parked on the paddle one pixel above it, offset right by the carried ball's radius.
        for (int n = 0; n < maxBalls; n++) {
          if ((balls[n].active) && (balls[n].moving))
          {
            balls[n].moving = false;
            balls[n].visible = true;
            balls[n].active = true;
            balls[n].radius = shooters[lastCapturer].carriedBall.radius;
            balls[n].placeAt(playfield.paddleX + shooters[lastCapturer].carriedBall.radius, playfield.paddleY - 1);
            break;
          }
        }
      }
      // Lives are shown as an icon followed by "x" and the count, aligned to the board's top
      // offset.
      lifeIcon.draw(1, board.originY + 12 - lifeIcon.height);
      drawText("x", lifeIcon.width + 2, board.originY, 0);
      drawText(String.valueOf(lives), lifeIcon.width + 4 + BitmapFont.stringWidth("x"), board.originY, 0);
      
      // The score is right-aligned so its right edge sits originX pixels past the grid, leaving
      // the same margin as on the left.
      int scoreX = (board.originX << 1) + board.gridWidth - BitmapFont.stringWidth(scoreLabel + " " + board.score);
      drawText(scoreLabel + " " + board.score, scoreX, board.originY + 2, 0);
      // The pause hint is at the bottom left because the left soft key pauses play in update.
      drawText(pauseLabel, 1, Screen.height, Graphics.BOTTOM | Graphics.LEFT);
      return;
    }
    }
  }
  
  /**
   * Builds one of two menu layouts; update's index switch must match them: six items (continue,
   * start, highscores, help, sound, exit) when saved progress exists and no game is paused,
   * otherwise five with the first entry being start or continue.
   */
  private void buildMenu()
  {
    String[] items;
    // "continue" in this layout restarts from the saved best level, while in the other layout it
    // resumes a paused game.
    if ((bestLevel > 1) && (!gameInProgress))
    {
      (items = new String[6])[0] = Texts.get("continue");
      items[1] = Texts.get("start");
      items[2] = Texts.get("highscores");
      items[3] = Texts.get("help");
      items[4] = Texts.get(Sound.isEnabled() ? "soundon" : "soundoff");
      items[5] = Texts.get("exit");
      
      mainMenu.setItems(items);
    }
    else
    {
      (items = new String[5])[0] = (gameInProgress ? Texts.get("continue") : Texts.get("start"));
      items[1] = Texts.get("highscores");
      items[2] = Texts.get("help");
      items[3] = Texts.get(Sound.isEnabled() ? "soundon" : "soundoff");
      items[4] = Texts.get("exit");
      
      mainMenu.setItems(items);
    }
  }
  
  /**
   * Advances one frame of the current state; menu choices, banners and play each move the state
   * machine along.
   */
  public final void update()
  {
    switch (state)
    {
    case 0: 
      mainMenu.update();
      if (mainMenu.selected) {
        switch (mainMenu.selectedIndex)
        {
        // Index 0 either resumes a paused game or starts a new one from the saved best progress.
        case 0: 
          if (gameInProgress)
          {
            state = 254;
            Keys.right = false;
            Keys.left = false;
            Keys.softRight = false;
            Keys.softLeft = false;
            gameInProgress = false;
            buildMenu();
          }
          else
          {
            // Any balls left from an earlier game are switched off before the round is rebuilt.
            gameInProgress = false;
            buildMenu();
            for (int i = 0; i < maxBalls; i++) {
              if (balls[i] != null) {
                balls[i].setActive(false);
              }
            }
            // Saved progress restores the lives and score recorded when that level was first
            // reached; without it the game starts at level 1 with 5 lives.
            if (bestLevel > 1)
            {
              lives = bestLives;
              level = bestLevel;
              board.score = bestScore;
            }
            else
            {
              lives = 5;
              level = 1;
              board.score = 0;
            }
            resetRound();
            try
            {
              board.loadRound(level);
            }
            catch (Exception ex) {}
            // State 261 shows the level banner for about 1.5 s, then 253 waits for a key before
            // play starts; a failing round load is ignored.
            state = 261;
            Keys.anyKey = false;
            Sound.stop();
            Sound.play(SOUND_NEW_LEVEL, 1);
          }
          return;
        // In the six-item layout index 1 is "start", which always begins at level 1 and ignores
        // saved progress; in the five-item layout it is highscores.
        case 1: 
          if ((bestLevel > 1) && (!gameInProgress))
          {
            gameInProgress = false;
            buildMenu();
            for (int i = 0; i < maxBalls; i++) {
              if (balls[i] != null) {
                balls[i].setActive(false);
              }
            }
            lives = 5;
            level = 1;
            board.score = 0;
            resetRound();
            try
            {
              board.loadRound(level);
            }
            catch (Exception ex) {}
            state = 261;
            Keys.anyKey = false;
            Sound.stop();
            Sound.play(SOUND_NEW_LEVEL, 1);
          }
          else
          {
            state = 1;
          }
          return;
        // Index 2 is highscores in the six-item layout and help in the five-item layout; help is
        // the main menu shown in mode 3.
        case 2: 
          if ((bestLevel > 1) && (!gameInProgress))
          {
            state = 1;
          }
          else
          {
            state = 2;
            mainMenu.mode = 3;
          }
          return;
        // Index 3 is help or the sound toggle; the toggle relabels the item in place and stores
        // the new flag under "ars".
        case 3: 
          if ((bestLevel > 1) && (!gameInProgress))
          {
            state = 2;
            mainMenu.mode = 3;
          }
          else
          {
            Sound.setEnabled(!Sound.isEnabled());
            mainMenu.items[mainMenu.selectedIndex] = Texts.get(Sound.isEnabled() ? "soundon" : "soundoff");
            Menu.writeSetting("ars", Sound.isEnabled() ? 1 : 0);
          }
          return;
        // Index 4 depends on layout: with a game paused it clears that game and returns to the
        // menu, with saved progress it toggles sound, otherwise it exits.
        case 4: 
          if (gameInProgress)
          {
            mainMenu.closed = true;
            gameInProgress = false;
            buildMenu();
            state = 0;
          }
          else if (bestLevel > 1)
          {
            Sound.setEnabled(!Sound.isEnabled());
            mainMenu.items[mainMenu.selectedIndex] = Texts.get(Sound.isEnabled() ? "soundon" : "soundoff");
            Menu.writeSetting("ars", Sound.isEnabled() ? 1 : 0);
          }
          else
          {
            GameLib.exit();
          }
          return;
        case 5: 
          GameLib.exit();
          return;
        }
      }
      break;
    case 1: 
      // The closed flag is cleared before each update so only a close in this frame returns to the
      // main menu.
      highscoreMenu.closed = false;
      highscoreMenu.update();
      // Back at the menu the cursor is placed on index 1.
      if (highscoreMenu.closed)
      {
        state = 0;
        mainMenu.closed = false;
        mainMenu.mode = 1;
        mainMenu.selectedIndex = 1;
      }
      break;
    case 2: 
      mainMenu.update();
      if (mainMenu.closed)
      {
        // Leaving help resets the scroll so the next visit opens at the top, and puts the cursor
        // on index 2.
        mainMenu.closed = false;
        state = 0;
        mainMenu.mode = 1;
        mainMenu.selectedIndex = 2;
        mainMenu.scroll = 0;
      }
      break;
    case 253: 
    case 260: 
      // 253 and 260 wait for any key; 260 leads to the 261 banner, 253 starts play, and direction
      // keys are cleared so the press is not taken as paddle input.
      if (Keys.anyKey)
      {
        Keys.softLeft = false;
        Keys.softRight = false;
        Keys.left = false;
        Keys.right = false;
        if (state == 260)
        {
          state = 261;
          Keys.anyKey = false;
        }
        else
        {
          state = 254;
        }
      }
      break;
    case 254: 
      // The left soft key pauses: the menu is rebuilt with a continue entry and play resumes from
      // state 0 via index 0.
      if (Keys.softLeft)
      {
        Keys.softLeft = false;
        Keys.softRight = false;
        Keys.up = false;
        state = 0;
        gameInProgress = true;
        buildMenu();
      }
      else
      {
        try
        {
          // Two turns per frame double the simulation speed relative to the frame rate; any
          // exception from a turn is swallowed so the frame continues.
          handleInput();
          advanceTurn();
          advanceTurn();
        }
        catch (Exception ex) {}
      }
      break;
    case 256: 
    case 261: 
      // Keys are cleared every banner frame so presses during the banner are discarded.
      Keys.anyKey = false;
      Keys.softLeft = false;
      Keys.softRight = false;
      Keys.left = false;
      Keys.right = false;
      // After 1500 ms 256 returns to play, or ends the game with a score submission when no lives
      // remain, and 261 moves on to the key-wait banner 253.
      if (System.currentTimeMillis() - lastTransitionTime > 1500L)
      {
        if (state == 256)
        {
          state = 254;
          if (lives <= 0)
          {
            gameInProgress = false;
            buildMenu();
            finishGame();
            return;
          }
        }
        else
        {
          state = 253;
        }
        lastTransitionTime = System.currentTimeMillis();
      }
      break;
    }
  }
  
  /**
   * Moves each active shooter and tests it against every active ball; an inactive shooter is asked
   * to spawn first and is only used if that made it active.
   */
  private void checkShooterHits()
  {
    for (int i = 0; i < shooterCount; i++)
    {
      if (!shooters[i].active) {
        shooters[i].spawn();
      }
      if (shooters[i].active)
      {
        shooters[i].move();
        for (int j = 0; j < maxBalls; j++) {
          if (balls[j].active) {
            // Contact test compares squared centre distance with (ball radius + shooter width)
            // times (ball radius + shooter height).
            if ((balls[j].posX - shooters[i].posX) * (balls[j].posX - shooters[i].posX) + (balls[j].posY - shooters[i].posY) * (balls[j].posY - shooters[i].posY) <= (balls[j].radius + shooters[i].width) * (balls[j].radius + shooters[i].height)) {
              // Only kind 0 shooters capture, and only balls in states 0 to 2; any other contact
              // destroys the shooter, reverses the ball, scores 1 point and plays a kick sound.
              if ((shooters[i].kind == 0) && (balls[j].state <= 2)) {
                // Capturing the last ball in play costs a life and puts a fresh ball on the
                // paddle; with several balls in play the capture just reduces the count.
                if (playfield.ballsInPlay == 1)
                {
                  if (lives > 0)
                  {
                    lives -= 1;
                    // At zero lives the count is forced to 1 so loseBall's decrement reaches 0 and
                    // ends the round with the banner.
                    if (lives == 0)
                    {
                      playfield.ballsInPlay = 1;
                      loseBall();
                      return;
                    }
                    // The replacement is the first invisible ball, made active but still and
                    // invisible at the paddle, sized like the captured one.
                    int freeIndex;
                    for (freeIndex = 0; freeIndex < maxBalls; freeIndex++) {
                      if (!balls[freeIndex].visible)
                      {
                        balls[freeIndex].moving = false;
                        balls[freeIndex].visible = false;
                        balls[freeIndex].active = true;
                        balls[freeIndex].radius = balls[j].radius;
                        balls[freeIndex].placeAt(playfield.paddleX + balls[j].radius, playfield.paddleY - 1);
                        
                        break;
                      }
                    }
                    // The capture happens only if a free ball slot was found; the shooter then
                    // becomes kind 3 and carries the ball.
                    if (freeIndex != maxBalls)
                    {
                      balls[j].active = false;
                      shooters[i].carriedBall = balls[j];
                      shooters[i].kind = 3;
                    }
                  }
                  else
                  {
                    playfield.ballsInPlay = 1;
                    loseBall();
                  }
                }
                else
                {
                  // With more than one ball in play the captured ball leaves play without costing
                  // a life.
                  balls[j].active = false;
                  shooters[i].carriedBall = balls[j];
                  shooters[i].kind = 3;
                  playfield.ballsInPlay -= 1;
                }
              }
              else
              {
                shooters[i].kill();
                balls[j].velX *= -1;
                balls[j].velY *= -1;
                board.score += 1;
                Sound.play(SOUND_KICK_0, 1);
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Moves every ball for one turn: free balls are swept through the brick grid, resting balls
   * follow the paddle, and the array is compacted afterwards.
   */
  private void moveBalls()
  {
    for (int i = 0; i < maxBalls; i++) {
      if (balls[i].moving)
      {
        if (balls[i].active)
        {
          // Positions are fixed-point with four fractional bits, so end = start + velocity * speed
          // and reach is the radius in the same units, e.g. radius 3 gives reach 48.
          int startX = balls[i].fixedX;
          int startY = balls[i].fixedY;
          
          int endX = balls[i].fixedX + balls[i].velX * balls[i].speed;
          int endY = balls[i].fixedY + balls[i].velY * balls[i].speed;
          
          int reach = balls[i].radius << 4;
          
          // (sideX, sideY) is the velocity turned a quarter turn and scaled by the radius, giving
          // offsets to the ball's flanks; (sideY, -sideX) points along the motion to the ball's
          // front.
          int sideX = -balls[i].radius * balls[i].velY;
          int sideY = balls[i].radius * balls[i].velX;
          
          int leadX = 0;
          int leadY = 0;
          
          // three paths traced along the ball's edges, plus one per axis on its leading side
          edgeStartXs[0] = (startX + sideX);
          edgeStartYs[0] = (startY + sideY);
          edgeStartXs[1] = (startX - sideX);
          edgeStartYs[1] = (startY - sideY);
          edgeStartXs[2] = (startX + sideY);
          edgeStartYs[2] = (startY - sideX);
          
          edgeEndXs[0] = (endX + sideX);
          edgeEndYs[0] = (endY + sideY);
          edgeEndXs[1] = (endX - sideX);
          edgeEndYs[1] = (endY - sideY);
          edgeEndXs[2] = (endX + sideY);
          edgeEndYs[2] = (endY - sideX);
          
          // Paths 3 and 4 are filled in per direction below: path 3 shifts the centre path
          // sideways by leadX, path 4 shifts it vertically by leadY, toward the leading side.
          edgeStartXs[3] = 0;
          edgeEndXs[3] = 0;
          edgeStartYs[3] = startY;
          edgeEndYs[3] = endY;
          
          edgeStartXs[4] = startX;
          edgeEndXs[4] = endX;
          edgeStartYs[4] = 0;
          edgeEndYs[4] = 0;
          
          // 1..3 moving up, 4..6 level, 7..9 moving down; within each: left, none, right
          int direction = (balls[i].velY < 0 ? 1 : balls[i].velY == 0 ? 4 : 7)
            + (balls[i].velX < 0 ? 0 : balls[i].velX == 0 ? 1 : 2);
          
          // All hit records are cleared so results from the previous ball cannot leak into this
          // one.
          for (int edge = 0; edge < 5; edge++)
          {
            hitXs[edge] = 0;
            hitYs[edge] = 0;
            hitCols[edge] = 0;
            hitRows[edge] = 0;
            hitVertical[edge] = false;
            noHit[edge] = true;
          }
          // Each direction scans cells from the start toward the end with one extra cell of
          // margin, and tests only the two brick sides the ball can reach: moving left meets right
          // sides (1), moving right meets left sides (3), moving up meets bottoms (0), moving down
          // meets tops (2).
          switch (direction)
          {
          case 1: 
          case 2: 
          case 4: 
          {
            leadX = -reach;
            leadY = -reach;
            
            edgeStartXs[3] = (startX + leadX);
            edgeEndXs[3] = (endX + leadX);
            edgeStartYs[4] = (startY + leadY);
            edgeEndYs[4] = (endY + leadY);
            
            // The shift binds after the addition, so this is columnAt((startX + reach) >> 4), a
            // pixel position converted to a grid column.
            int firstCol = board.columnAt(startX + reach >> 4) + 1;
            int firstRow = board.rowAt(startY + reach >> 4) + 1;
            int lastCol = board.columnAt(endX - reach >> 4) - 1;
            int lastRow = board.rowAt(endY - reach >> 4) - 1;
            // Rows are clamped to 0..20 and columns to 0..10, and only cells with kind above 0 are
            // tested.
            for (int row = firstRow; row >= lastRow; row--) {
              if ((row >= 0) && (row <= 20)) {
                for (int col = firstCol; col >= lastCol; col--) {
                  if ((col >= 0) && (col <= 10) && (board.cells[row][col].kind > 0)) {
                    for (int edge = 0; edge < 5; edge++)
                    {
                      intersectEdge(col, row, 1, edge);
                      intersectEdge(col, row, 0, edge);
                    }
                  }
                }
              }
            }
            break;
          }
          // Up and right: columns grow from start to end while rows shrink.
          case 3: 
          {
            leadX = reach;
            leadY = -reach;
            
            edgeStartXs[3] = (startX + leadX);
            edgeEndXs[3] = (endX + leadX);
            edgeStartYs[4] = (startY + leadY);
            edgeEndYs[4] = (endY + leadY);
            
            int firstCol = board.columnAt(startX - reach >> 4) - 1;
            int firstRow = board.rowAt(startY + reach >> 4) + 1;
            int lastCol = board.columnAt(endX + reach >> 4) + 1;
            int lastRow = board.rowAt(endY - reach >> 4) - 1;
            for (int row = firstRow; row >= lastRow; row--) {
              if ((row >= 0) && (row <= 20)) {
                for (int col = firstCol; col <= lastCol; col++) {
                  if ((col >= 0) && (col <= 10) && (board.cells[row][col].kind > 0)) {
                    for (int edge = 0; edge < 5; edge++)
                    {
                      intersectEdge(col, row, 3, edge);
                      intersectEdge(col, row, 0, edge);
                    }
                  }
                }
              }
            }
            break;
          }
          // Right, straight down, or down and right: both rows and columns grow; case 6 has zero
          // vertical motion yet is scanned the same way.
          case 6: 
          case 8: 
          case 9: 
          {
            leadX = reach;
            leadY = reach;
            
            edgeStartXs[3] = (startX + leadX);
            edgeEndXs[3] = (endX + leadX);
            edgeStartYs[4] = (startY + leadY);
            edgeEndYs[4] = (endY + leadY);
            
            int firstCol = board.columnAt(startX - reach >> 4) - 1;
            int firstRow = board.rowAt(startY - reach >> 4) - 1;
            int lastCol = board.columnAt(endX + reach >> 4) + 1;
            int lastRow = board.rowAt(endY + reach >> 4) + 1;
            for (int row = firstRow; row <= lastRow; row++) {
              if ((row >= 0) && (row <= 20)) {
                for (int col = firstCol; col <= lastCol; col++) {
                  if ((col >= 0) && (col <= 10) && (board.cells[row][col].kind > 0)) {
                    for (int edge = 0; edge < 5; edge++)
                    {
                      intersectEdge(col, row, 3, edge);
                      intersectEdge(col, row, 2, edge);
                    }
                  }
                }
              }
            }
            break;
          }
          // Down and left: rows grow while columns shrink.
          case 7: 
          {
            leadX = -reach;
            leadY = reach;
            
            edgeStartXs[3] = (startX + leadX);
            edgeEndXs[3] = (endX + leadX);
            edgeStartYs[4] = (startY + leadY);
            edgeEndYs[4] = (endY + leadY);
            
            int firstCol = board.columnAt(startX + reach >> 4) + 1;
            int firstRow = board.rowAt(startY - reach >> 4) - 1;
            int lastCol = board.columnAt(endX - reach >> 4) - 1;
            int lastRow = board.rowAt(endY + reach >> 4) + 1;
            for (int row = firstRow; row <= lastRow; row++) {
              if ((row >= 0) && (row <= 20)) {
                for (int col = firstCol; col >= lastCol; col--) {
                  if ((col >= 0) && (col <= 10) && (board.cells[row][col].kind > 0)) {
                    for (int edge = 0; edge < 5; edge++)
                    {
                      intersectEdge(col, row, 1, edge);
                      intersectEdge(col, row, 2, edge);
                    }
                  }
                }
              }
            }
            break;
          }
          // Case 5 is a ball with zero velocity, which tests no bricks and falls through to normal
          // physics.
          default: 
            break;
          }
          if (noHit[0] && noHit[1] && noHit[2] && noHit[3] && noHit[4])
          {
            // Without a brick hit the ball moves by its own physics against the paddle span,
            // centre plus or minus half the width; a true result means the ball was lost.
            if (balls[i].updatePhysics(playfield.paddleX, playfield.paddleY, playfield.paddleX - (playfield.paddleWidth >> 1), playfield.paddleX + (playfield.paddleWidth >> 1), playfield.sticky)) {
              loseBall();
            }
          }
          else
          {
            // pick the closest hit among the traced paths
            int nearestDist = 1000000;
            int nearest = 0;
            // The loop runs downward with <=, so on equal distances the lower path number wins.
            for (int edge = 4; edge >= 0; edge--) {
              if (!noHit[edge] && hitDistSq[edge] <= nearestDist)
              {
                nearestDist = hitDistSq[edge];
                nearest = edge;
              }
            }
            // Each case undoes the offset used to build that path, turning the brick crossing back
            // into a ball centre position.
            switch (nearest)
            {
            case 0: 
              reflectBall(balls[i], hitXs[0] - sideX, hitYs[0] - sideY, hitCols[0], hitRows[0], hitVertical[0]); break;
            case 1: 
              reflectBall(balls[i], hitXs[1] + sideX, hitYs[1] + sideY, hitCols[1], hitRows[1], hitVertical[1]); break;
            case 2: 
              reflectBall(balls[i], hitXs[2] - sideY, hitYs[2] + sideX, hitCols[2], hitRows[2], hitVertical[2]); break;
            case 3: 
              // Path 3 was offset only in x and path 4 only in y, so only that coordinate is
              // corrected.
              reflectBall(balls[i], hitXs[3] - leadX, hitYs[3], hitCols[3], hitRows[3], hitVertical[3]); break;
            case 4: 
              reflectBall(balls[i], hitXs[4], hitYs[4] - leadY, hitCols[4], hitRows[4], hitVertical[4]); break;
            default: 
              break;
            }
          }
        }
      }
      else if (playfield.sticky)
      {
        balls[i].updatePhysics(playfield.paddleX, playfield.paddleY, playfield.paddleX - (playfield.paddleWidth >> 1), playfield.paddleX + (playfield.paddleWidth >> 1), playfield.sticky);
      }
      else
      {
        balls[i].setPosition(playfield.paddleX + balls[i].radius, playfield.paddleY - 1);
      }
    }
    // Compaction runs after every ball has moved, so the loop above sees a stable array.
    compactBalls();
  }
  
  /**
   * Swaps visible balls forward in order: for visibility pattern no, yes, no, yes, index 0 swaps
   * with 1 and index 1 with 3, giving yes, yes, no, no; it stops once no visible ball remains
   * further on.
   */
  public final void compactBalls()
  {
    // move active balls to the front of the array
    for (int i = 0; i < maxBalls - 1; i++) {
      if (!balls[i].visible)
      {
        int j;
        for (j = i + 1; (j < maxBalls) && (!balls[j].visible); j++) {}
        if (j >= maxBalls) {
          return;
        }
        Ball ball = balls[i];
        balls[i] = balls[j];
        balls[j] = ball;
      }
    }
  }
  
  /**
   * Called when a ball leaves play; a life is lost only when the last ball in play is gone.
   */
  public final void loseBall()
  {
    playfield.ballsInPlay -= 1;
    // Losing the round stops any playing sound, plays the die sound, resets balls and shooters,
    // and shows the 256 banner timed from now.
    if (playfield.ballsInPlay <= 0)
    {
      lives -= 1;
      try
      {
        if (Sound.isPlaying()) {
          Sound.stop();
        }
        Sound.play(SOUND_DIE, 1);
      }
      catch (Exception ex) {}
      resetRound();
      state = 256;
      lastTransitionTime = System.currentTimeMillis();
    }
  }
  
  // Intersects path number edge with one side of the brick at (col, row) and keeps the closest hit.
  private boolean intersectEdge(int col, int row, int side, int edge)
  {
    // Even sides are horizontal lines (0 the row bottom, 2 the row top), odd sides are vertical (1
    // the column right, 3 the column left); returns true if the path crosses the side within the
    // brick's extent.
    if (side % 2 == 0)
    {
      hitY = (side == 0 ? board.rowBottomFixed(row) : board.rowYFixed(row));
      // A product of zero or more means both ends are on the same side of the line or one touches
      // it, so there is no crossing; a negative product also guarantees a nonzero divisor below.
      if ((edgeStartYs[edge] - hitY) * (edgeEndYs[edge] - hitY) >= 0) {
        return false;
      }
      // Solves the path's line for x at hitY; for example a path from (0,0) to (32,64) crossing
      // hitY = 32 gives (32*32 + 0 - 0) / 64 = 16.
      hitX = ((edgeEndXs[edge] - edgeStartXs[edge]) * hitY + 
        edgeStartXs[edge] * edgeEndYs[edge] - edgeStartYs[edge] * edgeEndXs[edge]) / (edgeEndYs[edge] - edgeStartYs[edge]);
      // The crossing must lie strictly between the brick's left and right edges; hitting a corner
      // exactly counts as a miss.
      if ((board.columnXFixed(col) - hitX) * (board.columnRightFixed(col) - hitX) < 0)
      {
        int distX = hitX - edgeStartXs[edge];
        int distY = hitY - edgeStartYs[edge];
        int distSq = distX * distX + distY * distY;
        // Ties replace the kept hit, so among equally close bricks the one scanned last wins.
        if (noHit[edge] || distSq <= hitDistSq[edge])
        {
          hitXs[edge] = hitX;
          hitYs[edge] = hitY;
          noHit[edge] = false;
          hitCols[edge] = col;
          hitRows[edge] = row;
          hitVertical[edge] = false;
          hitDistSq[edge] = distSq;
        }
        return true;
      }
      return false;
    }
    // Vertical sides mirror the horizontal case with x and y swapped, solving the line for y at
    // hitX.
    hitX = (side == 1 ? board.columnRightFixed(col) : board.columnXFixed(col));
    if ((edgeStartXs[edge] - hitX) * (edgeEndXs[edge] - hitX) >= 0) {
      return false;
    }
    // Same line equation with axes swapped; for example (0,0) to (64,32) crossing hitX = 32 gives
    // (32*32) / 64 = 16.
    hitY = ((edgeEndYs[edge] - edgeStartYs[edge]) * hitX + 
      edgeStartYs[edge] * edgeEndXs[edge] - edgeStartXs[edge] * edgeEndYs[edge]) / (edgeEndXs[edge] - edgeStartXs[edge]);
    if ((board.rowYFixed(row) - hitY) * (board.rowBottomFixed(row) - hitY) < 0)
    {
      int distX = hitX - edgeStartXs[edge];
      int distY = hitY - edgeStartYs[edge];
      int distSq = distX * distX + distY * distY;
      if (noHit[edge] || distSq <= hitDistSq[edge])
      {
        hitXs[edge] = hitX;
        hitYs[edge] = hitY;
        noHit[edge] = false;
        hitCols[edge] = col;
        hitRows[edge] = row;
        hitVertical[edge] = true;
        hitDistSq[edge] = distSq;
      }
      return true;
    }
    return false;
  }
  
  /**
   * Applies a brick hit to the ball: decides whether it bounces, lets the brick take the hit,
   * places the ball at the contact point and flips one velocity component.
   */
  private static void reflectBall(Ball ball, int x, int y, int col, int row, boolean vertical)
  {
    int bounce = 0;
    // The bounce is decided before the brick is hit, using the brick's hits before damage: states
    // 0 and 3 always bounce, state 1 bounces on bricks needing more than 1 hit, state 2 on more
    // than 3, and any state below 5 bounces off kind 5.
    if ((ball.state == 0) || (ball.state == 3) || ((ball.state == 1) && (board.cells[row][col].hits > 1)) || ((ball.state == 2) && (board.cells[row][col].hits > 3)) || ((ball.state < 5) && (board.cells[row][col].kind == 5))) {
      bounce = 1;
    }
    // The brick may change kind or hits here; the kind check below reads the value after the hit.
    board.cells[row][col].hit(ball);
    ball.fixedX = x;
    ball.fixedY = y;
    ball.posX = (x >> 4);
    ball.posY = (y >> 4);
    if (bounce != 0)
    {
      // If the brick still stands the ball is moved one pixel against its motion on both axes so
      // it starts outside the brick.
      if (board.cells[row][col].kind > 0)
      {
        if (ball.velY > 0) {
          ball.posY -= 1;
        } else {
          ball.posY += 1;
        }
        if (ball.velX > 0) {
          ball.posX -= 1;
        } else {
          ball.posX += 1;
        }
        ball.fixedY = (ball.posY << 4);
      }
      // A hit on a vertical side reverses horizontal motion; a top or bottom hit reverses vertical
      // motion.
      if (vertical) {
        ball.velX *= -1;
      } else {
        ball.velY *= -1;
      }
    }
  }
  
  /**
   * Puts shooters, balls, playfield and keys back to a round start: every shooter dies, balls
   * return to speed 2, inactive, state 0, and all key flags are cleared.
   */
  private void resetRound()
  {
    for (int i = 0; i < shooterCount; i++) {
      if (shooters[i].active) {
        shooters[i].kill();
      }
    }
    for (int i = 0; i < maxBalls; i++)
    {
      balls[i].speed = 2;
      
      balls[i].frameCount = 0;
      balls[i].setActive(false);
      balls[i].setState(0);
    }
    // Keys are cleared after the playfield reset so no press from before the reset launches the
    // next round.
    playfield.reset();
    Keys.anyKey = false;
    Keys.up = false;
    Keys.down = false;
    Keys.softRight = false;
    Keys.softLeft = false;
    Keys.fire = false;
    Keys.right = false;
    Keys.left = false;
  }
  
  /**
   * One simulation step; while board.remainingHits is positive the game moves, otherwise it
   * recounts the bricks and either continues or finishes the level.
   */
  private void advanceTurn()
  {
    if (board.remainingHits > 0)
    {
      // Playfield.step returns the updated lives, which this module then keeps.
      lives = playfield.step(lives, maxBalls);
      moveBalls();
      playfield.updateItems();
      checkShooterHits();
    }
    else
    {
      // count the hits still needed to clear the breakable bricks
      int remaining = 0;
      for (int j = 0; j < Board.rowCount; j++)
      {
        Brick[] rowBricks = board.cells[j];
        for (int m = 0; m < Board.columnCount; m++)
        {
          Brick brick;
          // Kinds 3, -101, -102 and 5 do not count toward clearing the level; the rest add their
          // remaining hits.
          if ((brick = rowBricks[m]).kind != 3) {
            if ((brick.kind != -101) && (brick.kind != -102) && 
              (brick.kind != 5)) {
              remaining += brick.hits;
            }
          }
        }
      }
      // When bricks still need hits the counter is refreshed and nothing moves on this turn.
      if (remaining > 0)
      {
        board.remainingHits = remaining;
      }
      else
      {
        for (int j = 0; j < maxBalls; j++) {
          if (balls[j] != null) {
            balls[j].setActive(false);
          }
        }
        // Clearing level 50 ends the game and submits the score instead of loading a next level.
        if (level == 50)
        {
          finishGame();
          return;
        }
        level += 1;
        // Progress is saved only when reaching a level beyond the best, with the lives and score
        // held at that moment.
        if (bestLevel < level)
        {
          bestLevel = level;
          bestLives = lives;
          bestScore = board.score;
          
          Menu.writeSetting("arle", bestLevel);
          Menu.writeSetting("arli", bestLives);
          Menu.writeSetting("arsc", bestScore);
        }
        // Reaching level 8 first shows the win message (260), which then leads to the usual
        // banner.
        if (level == 8) {
          state = 260;
        } else {
          state = 261;
        }
        Keys.anyKey = false;
        resetRound();
        try
        {
          board.loadRound(level);
        }
        catch (IOException ex) {}
      }
    }
  }
  
  /**
   * Submits the score to the "ar" table, resets level, lives and score to a new game's values and
   * opens the highscores screen.
   */
  private void finishGame()
  {
    highscoreMenu.submitScore("ar", 1, board.score);
    board.score = 0;
    level = 1;
    lives = 5;
    state = 1;
  }
  
  /**
   * Reads play input once per frame: paddle movement, launching or shooting, and a typed level
   * code.
   */
  private void handleInput()
  {
    // Refreshed every play frame, so a banner that follows is timed from the end of play.
    lastTransitionTime = System.currentTimeMillis();
    if (Keys.right)
    {
      playfield.movePaddle(true);
    }
    else if (Keys.left)
    {
      playfield.movePaddle(false);
    }
    // Fire or up sets every ball moving, fires only while bonus 5 is active, then asks the
    // playfield to launch.
    if ((Keys.fire) || (Keys.up))
    {
      Keys.anyKey = false;
      for (int i = 0; i < maxBalls; i++) {
        balls[i].moving = true;
      }
      if (playfield.bonus == 5) {
        playfield.shoot();
      }
      playfield.launch();
    }
    if (Keys.codeEntered)
    {
      // jump to the level given by the last two digits typed
      level = (Keys.keyHistory[(Keys.keyHistory.length - 2)] * 10 + Keys.keyHistory[(Keys.keyHistory.length - 1)]);
      
      Keys.codeEntered = false;
      if (level == 8) {
        state = 260;
      } else {
        state = 261;
      }
      lives = 5;
      Keys.anyKey = false;
      resetRound();
      try
      {
        board.loadRound(level);
      }
      catch (IOException ex) {}
    }
  }
  
  /**
   * Tries the path with .png, then with .jpg; returns null if both loads throw.
   */
  public static Image loadImage(String path)
  {
    Image image = null;
    try
    {
      image = Image.createImage(String.valueOf(String.valueOf(path)).concat(".png"));
    }
    catch (Exception ex)
    {
      try
      {
        image = Image.createImage(String.valueOf(String.valueOf(path)).concat(".jpg"));
      }
      catch (Exception ex2) {}
    }
    return image;
  }
  
  /**
   * Builds an animation from a text entry split on ';'; any failure, such as a missing entry,
   * yields null.
   */
  public static Animation loadAnim(String name)
  {
    try
    {
      return new Animation(Texts.split(Texts.get(name), ';'));
    }
    catch (Exception ex) {}
    return null;
  }
  
  private static void drawText(String text, int x, int y, int anchor)
  {
    BitmapFont.drawString(Screen.graphics, text, x, y, anchor);
  }
  
  /**
   * Inclusive range: randomInt(1, 3) takes the absolute value modulo 3 and adds 1, giving 1, 2 or
   * 3.
   */
  public static int randomInt(int min, int max)
  {
    return min + Math.abs(random.nextInt()) % (max - min + 1);
  }
  
  /**
   * True only in state 254, not during banners, menus or loading.
   */
  public final boolean isPlaying()
  {
    if (state == 254) {
      return true;
    }
    return false;
  }
}
