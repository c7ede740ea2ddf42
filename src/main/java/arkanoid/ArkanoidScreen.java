package arkanoid;

import gamelib.Animation;
import gamelib.BitmapFont;
import gamelib.GameCanvas;
import gamelib.GameLib;
import gamelib.GameModule;
import gamelib.Images;
import gamelib.Keys;
import gamelib.Menu;
import gamelib.Sound;
import gamelib.Sprite;
import gamelib.Texts;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ArkanoidScreen
  extends GameModule
{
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
  private static long lastTransitionTime;
  private static Menu mainMenu;
  private static Menu highscoreMenu;
  public static int state = -1;
  private Playfield playfield;
  public static Board board;
  public Ball[] balls;
  private int maxBalls = 32;
  private int lives = 5;
  public Shooter[] shooters;
  public int shooterCount = 3;
  private int level = 1;
  private int bestLevel = 1;
  private int bestLives = 5;
  private int bestScore = 0;
  private int hitX = 0;
  private int hitY = 0;
  private int[] edgeStartXs = new int[5];
  private int[] edgeStartYs = new int[5];
  private int[] edgeEndXs = new int[5];
  private int[] edgeEndYs = new int[5];
  private int[] hitXs = new int[5];
  private int[] hitYs = new int[5];
  private int[] hitCols = new int[5];
  private int[] hitRows = new int[5];
  private int[] hitDistSq = new int[5];
  private boolean[] noHit = new boolean[5];
  private boolean[] hitVertical = new boolean[5];
  private Sprite lifeIcon;
  public static Sprite ballSmallImage;
  public static Sprite ballImage;
  public static Sprite ballBigImage;
  public static Sprite bulletImage;
  public static Sprite bombImage;
  public static Sprite[] bonusImages = new Sprite[13];
  public static Animation ballFireSmallAnim;
  public static Animation ballFireAnim;
  public static Animation ballFireBigAnim;
  public static Animation[] monsterAnims = new Animation[3];
  public static boolean gameInProgress = false;
  public static String scoreLabel;
  public static String pauseLabel;
  private Image splashImage;
  
  public final void loadResources()
    throws IOException
  {
    long timeLong = System.currentTimeMillis();
    
    System.gc();
    state = -1;
    splashImage = loadImage("/ark/splash");
    GameLib.canvas.refresh();
    Sound.setEnabled(Menu.readInt("ars", 0) != 0);
    Images.loadPack("/ark/all");
    Sound.load(new String[] { "/ark/sound/intro", "/ark/sound/new", "/ark/sound/die", "/ark/sound/boom", "/ark/sound/kick_0", "/ark/sound/kick_1", "/ark/sound/kick_2", "/ark/sound/sensor", "/ark/sound/shoot" });
    lifeIcon = Images.get("lifeIcon.png");
    mainMenu = new Menu();
    mainMenu.background = splashImage;
    bestLevel = Menu.readInt("arle", bestLevel);
    bestLives = Menu.readInt("arli", bestLives);
    bestScore = Menu.readInt("arsc", bestScore);
    buildMenu();
    highscoreMenu = new Menu();
    highscoreMenu.background = splashImage;
    highscoreMenu.loadScores(1, "ar");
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
    Menu.lineHeight = ((Menu.areaHeight - (highscoreMenu.margin << 1) - highscoreMenu.headerHeight) / highscoreMenu.rowCount);
    ballSmallImage = Images.get("ballSmall.png");
    ballImage = Images.get("ball1.png");
    ballBigImage = Images.get("ballBig.png");
    bulletImage = Images.get("bullet.png");
    bombImage = Images.get("bomba-monstr_2.png");
    Texts.load("/ark/anim");
    ballFireSmallAnim = loadAnim("ballFireSmall");
    ballFireAnim = loadAnim("ballFire");
    ballFireBigAnim = loadAnim("ballFireBig");
    for (int k = 0; k <= 2; k++) {
      monsterAnims[k] = loadAnim("monst" + String.valueOf(k));
    }
    bonusImages[0] = null;
    for (int k = 1; k < 13; k++) {
      bonusImages[k] = Images.get("bon" + k + ".png");
    }
    level = 1;
    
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
      balls[k].offsetX = board.offsetX;
      balls[k].offsetY = board.offsetY;
    }
    resetRound();
    mainMenu.loadText("/ark/help.txt");
    Texts.load("/translate");
    scoreLabel = Texts.get("Score");
    pauseLabel = Texts.get("pause");
    
    // keep the splash screen up for at least 1.5 seconds
    long time;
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
    Sound.play(SOUND_INTRO, -1);
  }
  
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
          balls[i].release();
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
        shooters[i].release();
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
  
  public final void render()
  {
    switch (state)
    {
    case -1: 
      GameCanvas.graphics.setColor(7475474);
      GameCanvas.graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
      if (splashImage != null)
      {
        Images.graphics.drawImage(splashImage, GameCanvas.width >> 1, 0, 17);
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
      int tileIndex = level % 4 + 1;
      Sprite tile = Images.get("tile" + tileIndex + ".png");
      for (int y = 0; y < GameCanvas.height; y += tile.height) {
        for (int x = 0; x < GameCanvas.width; x += tile.width) {
          tile.draw(x, y);
        }
      }
      if (lives <= 0)
      {
        drawText(Texts.get("str_over"), GameCanvas.width >> 1, GameCanvas.height >> 1, 17);
        drawText(String.valueOf(String.valueOf(Texts.get("Score"))) + " " + board.score, GameCanvas.width >> 1, (GameCanvas.height >> 1) + 20, 17);
        return;
      }
      if (state == 260) {
        drawText(Texts.get("WinMessage"), GameCanvas.width >> 1, GameCanvas.height >> 1, 17);
      } else {
        if (level > 7) {
          drawText(Texts.get("KeepPlaying"), GameCanvas.width >> 1, (GameCanvas.height >> 1) - 15, 17);
        }
        drawText(String.valueOf(String.valueOf(Texts.get("Level"))) + " " + level, GameCanvas.width >> 1, GameCanvas.height >> 1, 17);
      }
      return;
    }
    case 254: 
    {
      Images.graphics.drawImage(board.background, 0, 0, 0);
      board.paint();
      playfield.paint();
      int capturedCount = 0;
      int lastCapturer = 0;
      for (int m = 0; m < shooterCount; m++)
      {
        shooters[m].paint();
        if (shooters[m].capturedBall != null)
        {
          capturedCount++;
          lastCapturer = m;
        }
      }
      int activeCount = 0;
      for (int n = 0; n < maxBalls; n++)
      {
        balls[n].paint();
        if (balls[n].active) {
          activeCount++;
        }
      }
      // every active ball is held by a shooter: bring a spare ball into play
      if (activeCount == capturedCount) {
        for (int n = 0; n < maxBalls; n++) {
          if ((balls[n].alive) && (balls[n].launched))
          {
            balls[n].launched = false;
            balls[n].active = true;
            balls[n].alive = true;
            balls[n].radius = balls[lastCapturer].radius;
            balls[n].placeAt(playfield.paddleX + balls[lastCapturer].radius, playfield.paddleY - 1);
            break;
          }
        }
      }
      lifeIcon.draw(1, board.offsetY + 12 - lifeIcon.height);
      drawText("x", lifeIcon.width + 2, board.offsetY, 0);
      drawText("".concat(String.valueOf(String.valueOf(lives))), lifeIcon.width + 4 + BitmapFont.stringWidth("x"), board.offsetY, 0);
      
      int scoreX = (board.offsetX << 1) + board.width - BitmapFont.stringWidth(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(scoreLabel))).append(" ").append(board.score))));
      drawText(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(scoreLabel))).append(" ").append(board.score))), scoreX, board.offsetY + 2, 0);
      drawText(pauseLabel, 1, GameCanvas.height, 36);
      return;
    }
    }
  }
  
  private void buildMenu()
  {
    String[] items;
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
  
  public final void update()
  {
    switch (state)
    {
    case 0: 
      mainMenu.update();
      if (mainMenu.selected) {
        switch (mainMenu.selectedIndex)
        {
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
            gameInProgress = false;
            buildMenu();
            for (int i = 0; i < maxBalls; i++) {
              if (balls[i] != null) {
                balls[i].setActive(false);
              }
            }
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
              board.loadLevel(level);
            }
            catch (Exception ex) {}
            state = 261;
            Keys.anyKey = false;
            Sound.stop();
            Sound.play(SOUND_NEW_LEVEL, 1);
          }
          return;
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
              board.loadLevel(level);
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
            Menu.writeInt("ars", Sound.isEnabled() ? 1 : 0);
          }
          return;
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
            Menu.writeInt("ars", Sound.isEnabled() ? 1 : 0);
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
      highscoreMenu.closed = false;
      highscoreMenu.update();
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
        mainMenu.closed = false;
        state = 0;
        mainMenu.mode = 1;
        mainMenu.selectedIndex = 2;
        mainMenu.scroll = 0;
      }
      break;
    case 253: 
    case 260: 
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
          handleInput();
          advanceTurn();
          advanceTurn();
        }
        catch (Exception ex) {}
      }
      break;
    case 256: 
    case 261: 
      Keys.anyKey = false;
      Keys.softLeft = false;
      Keys.softRight = false;
      Keys.left = false;
      Keys.right = false;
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
  
  private void checkShooterHits()
  {
    for (int i = 0; i < shooterCount; i++)
    {
      if (!shooters[i].alive) {
        shooters[i].spawn();
      }
      if (shooters[i].alive)
      {
        shooters[i].update();
        for (int j = 0; j < maxBalls; j++) {
          if (balls[j].alive) {
            if ((balls[j].x - shooters[i].x) * (balls[j].x - shooters[i].x) + (balls[j].y - shooters[i].y) * (balls[j].y - shooters[i].y) <= (balls[j].radius + shooters[i].halfWidth) * (balls[j].radius + shooters[i].halfHeight)) {
              if ((shooters[i].state == 0) && (balls[j].type <= 2)) {
                if (playfield.ballsInPlay == 1)
                {
                  if (lives > 0)
                  {
                    lives -= 1;
                    if (lives == 0)
                    {
                      playfield.ballsInPlay = 1;
                      loseBall();
                      return;
                    }
                    int freeIndex;
                    for (freeIndex = 0; freeIndex < maxBalls; freeIndex++) {
                      if (!balls[freeIndex].active)
                      {
                        balls[freeIndex].launched = false;
                        balls[freeIndex].active = false;
                        balls[freeIndex].alive = true;
                        balls[freeIndex].radius = balls[j].radius;
                        balls[freeIndex].placeAt(playfield.paddleX + balls[j].radius, playfield.paddleY - 1);
                        
                        break;
                      }
                    }
                    if (freeIndex != maxBalls)
                    {
                      balls[j].alive = false;
                      shooters[i].capturedBall = balls[j];
                      shooters[i].state = 3;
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
                  balls[j].alive = false;
                  shooters[i].capturedBall = balls[j];
                  shooters[i].state = 3;
                  playfield.ballsInPlay -= 1;
                }
              }
              else
              {
                shooters[i].kill();
                balls[j].dx *= -1;
                balls[j].dy *= -1;
                board.score += 1;
                Sound.play(SOUND_KICK_0, 1);
              }
            }
          }
        }
      }
    }
  }
  
  private void moveBalls()
  {
    for (int i = 0; i < maxBalls; i++) {
      if (balls[i].launched)
      {
        if (balls[i].alive)
        {
          int startX = balls[i].fx;
          int startY = balls[i].fy;
          
          int endX = balls[i].fx + balls[i].dx * balls[i].speed;
          int endY = balls[i].fy + balls[i].dy * balls[i].speed;
          
          int reach = balls[i].radius << 4;
          
          int sideX = -balls[i].radius * balls[i].dy;
          int sideY = balls[i].radius * balls[i].dx;
          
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
          
          edgeStartXs[3] = 0;
          edgeEndXs[3] = 0;
          edgeStartYs[3] = startY;
          edgeEndYs[3] = endY;
          
          edgeStartXs[4] = startX;
          edgeEndXs[4] = endX;
          edgeStartYs[4] = 0;
          edgeEndYs[4] = 0;
          
          // 1..3 moving up, 4..6 level, 7..9 moving down; within each: left, none, right
          int direction = (balls[i].dy < 0 ? 1 : balls[i].dy == 0 ? 4 : 7)
            + (balls[i].dx < 0 ? 0 : balls[i].dx == 0 ? 1 : 2);
          
          for (int edge = 0; edge < 5; edge++)
          {
            hitXs[edge] = 0;
            hitYs[edge] = 0;
            hitCols[edge] = 0;
            hitRows[edge] = 0;
            hitVertical[edge] = false;
            noHit[edge] = true;
          }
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
            
            int firstCol = board.columnAt(startX + reach >> 4) + 1;
            int firstRow = board.rowAt(startY + reach >> 4) + 1;
            int lastCol = board.columnAt(endX - reach >> 4) - 1;
            int lastRow = board.rowAt(endY - reach >> 4) - 1;
            for (int row = firstRow; row >= lastRow; row--) {
              if ((row >= 0) && (row <= 20)) {
                for (int col = firstCol; col >= lastCol; col--) {
                  if ((col >= 0) && (col <= 10) && (board.bricks[row][col].type > 0)) {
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
                  if ((col >= 0) && (col <= 10) && (board.bricks[row][col].type > 0)) {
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
                  if ((col >= 0) && (col <= 10) && (board.bricks[row][col].type > 0)) {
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
                  if ((col >= 0) && (col <= 10) && (board.bricks[row][col].type > 0)) {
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
          default: 
            break;
          }
          if (noHit[0] && noHit[1] && noHit[2] && noHit[3] && noHit[4])
          {
            if (balls[i].advance(playfield.paddleX, playfield.paddleY, playfield.paddleX - (playfield.paddleWidth >> 1), playfield.paddleX + (playfield.paddleWidth >> 1), playfield.sticky)) {
              loseBall();
            }
          }
          else
          {
            // pick the closest hit among the traced paths
            int nearestDist = 1000000;
            int nearest = 0;
            for (int edge = 4; edge >= 0; edge--) {
              if (!noHit[edge] && hitDistSq[edge] <= nearestDist)
              {
                nearestDist = hitDistSq[edge];
                nearest = edge;
              }
            }
            switch (nearest)
            {
            case 0: 
              reflectBall(balls[i], hitXs[0] - sideX, hitYs[0] - sideY, hitCols[0], hitRows[0], hitVertical[0]); break;
            case 1: 
              reflectBall(balls[i], hitXs[1] + sideX, hitYs[1] + sideY, hitCols[1], hitRows[1], hitVertical[1]); break;
            case 2: 
              reflectBall(balls[i], hitXs[2] - sideY, hitYs[2] + sideX, hitCols[2], hitRows[2], hitVertical[2]); break;
            case 3: 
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
        balls[i].advance(playfield.paddleX, playfield.paddleY, playfield.paddleX - (playfield.paddleWidth >> 1), playfield.paddleX + (playfield.paddleWidth >> 1), playfield.sticky);
      }
      else
      {
        balls[i].stickTo(playfield.paddleX + balls[i].radius, playfield.paddleY - 1);
      }
    }
    compactBalls();
  }
  
  public final void compactBalls()
  {
    // move active balls to the front of the array
    for (int i = 0; i < maxBalls - 1; i++) {
      if (!balls[i].active)
      {
        int j;
        for (j = i + 1; (j < maxBalls) && (!balls[j].active); j++) {}
        if (j >= maxBalls) {
          return;
        }
        Ball ball = balls[i];
        balls[i] = balls[j];
        balls[j] = ball;
      }
    }
  }
  
  public final void loseBall()
  {
    playfield.ballsInPlay -= 1;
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
    if (side % 2 == 0)
    {
      hitY = (side == 0 ? board.rowBottom(row) : board.rowTop(row));
      if ((edgeStartYs[edge] - hitY) * (edgeEndYs[edge] - hitY) >= 0) {
        return false;
      }
      hitX = ((edgeEndXs[edge] - edgeStartXs[edge]) * hitY + 
        edgeStartXs[edge] * edgeEndYs[edge] - edgeStartYs[edge] * edgeEndXs[edge]) / (edgeEndYs[edge] - edgeStartYs[edge]);
      if ((board.columnLeft(col) - hitX) * (board.columnRight(col) - hitX) < 0)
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
          hitVertical[edge] = false;
          hitDistSq[edge] = distSq;
        }
        return true;
      }
      return false;
    }
    hitX = (side == 1 ? board.columnRight(col) : board.columnLeft(col));
    if ((edgeStartXs[edge] - hitX) * (edgeEndXs[edge] - hitX) >= 0) {
      return false;
    }
    hitY = ((edgeEndYs[edge] - edgeStartYs[edge]) * hitX + 
      edgeStartYs[edge] * edgeEndXs[edge] - edgeStartXs[edge] * edgeEndYs[edge]) / (edgeEndXs[edge] - edgeStartXs[edge]);
    if ((board.rowTop(row) - hitY) * (board.rowBottom(row) - hitY) < 0)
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
  
  private static void reflectBall(Ball ball, int x, int y, int col, int row, boolean vertical)
  {
    int bounce = 0;
    if ((ball.type == 0) || (ball.type == 3) || ((ball.type == 1) && (board.bricks[row][col].hits > 1)) || ((ball.type == 2) && (board.bricks[row][col].hits > 3)) || ((ball.type < 5) && (board.bricks[row][col].type == 5))) {
      bounce = 1;
    }
    board.bricks[row][col].hit(ball);
    ball.fx = x;
    ball.fy = y;
    ball.x = (x >> 4);
    ball.y = (y >> 4);
    if (bounce != 0)
    {
      if (board.bricks[row][col].type > 0)
      {
        if (ball.dy > 0) {
          ball.y -= 1;
        } else {
          ball.y += 1;
        }
        if (ball.dx > 0) {
          ball.x -= 1;
        } else {
          ball.x += 1;
        }
        ball.fy = (ball.y << 4);
      }
      if (vertical) {
        ball.dx *= -1;
      } else {
        ball.dy *= -1;
      }
    }
  }
  
  private void resetRound()
  {
    for (int i = 0; i < shooterCount; i++) {
      if (shooters[i].alive) {
        shooters[i].kill();
      }
    }
    for (int i = 0; i < maxBalls; i++)
    {
      balls[i].speed = 2;
      
      balls[i].speedTicks = 0;
      balls[i].setActive(false);
      balls[i].setType(0);
    }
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
  
  private void advanceTurn()
  {
    if (board.bricksLeft > 0)
    {
      lives = playfield.step(lives, maxBalls);
      moveBalls();
      playfield.updateItems();
      checkShooterHits();
    }
    else
    {
      // count the hits still needed to clear the breakable bricks
      int remaining = 0;
      for (int j = 0; j < Board.rows; j++)
      {
        Brick[] rowBricks = board.bricks[j];
        for (int m = 0; m < Board.columns; m++)
        {
          Brick brick;
          if ((brick = rowBricks[m]).type != 3) {
            if ((brick.type != -101) && (brick.type != -102) && 
              (brick.type != 5)) {
              remaining += brick.hits;
            }
          }
        }
      }
      if (remaining > 0)
      {
        board.bricksLeft = remaining;
      }
      else
      {
        for (int j = 0; j < maxBalls; j++) {
          if (balls[j] != null) {
            balls[j].setActive(false);
          }
        }
        if (level == 50)
        {
          finishGame();
          return;
        }
        level += 1;
        if (bestLevel < level)
        {
          bestLevel = level;
          bestLives = lives;
          bestScore = board.score;
          
          Menu.writeInt("arle", bestLevel);
          Menu.writeInt("arli", bestLives);
          Menu.writeInt("arsc", bestScore);
        }
        if (level == 8) {
          state = 260;
        } else {
          state = 261;
        }
        Keys.anyKey = false;
        resetRound();
        try
        {
          board.loadLevel(level);
        }
        catch (IOException ex) {}
      }
    }
  }
  
  private void finishGame()
  {
    highscoreMenu.addScore("ar", 1, board.score);
    board.score = 0;
    level = 1;
    lives = 5;
    state = 1;
  }
  
  private void handleInput()
  {
    lastTransitionTime = System.currentTimeMillis();
    if (Keys.right)
    {
      playfield.movePaddle(true);
    }
    else if (Keys.left)
    {
      playfield.movePaddle(false);
    }
    if ((Keys.fire) || (Keys.up))
    {
      Keys.anyKey = false;
      for (int i = 0; i < maxBalls; i++) {
        balls[i].launched = true;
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
        board.loadLevel(level);
      }
      catch (IOException ex) {}
    }
  }
  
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
    BitmapFont.drawString(GameCanvas.graphics, text, x, y, anchor);
  }
  
  public static int randomInt(int min, int max)
  {
    return min + Math.abs(random.nextInt()) % (max - min + 1);
  }
  
  public final boolean isPlaying()
  {
    if (state == 254) {
      return true;
    }
    return false;
  }
}
