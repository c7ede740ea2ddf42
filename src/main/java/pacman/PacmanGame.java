/*
 * Runs one Pac-Man style session: loading sprites and sounds, building each level's maze and
 * actors, advancing them once per update call, and drawing the current frame. Almost all state
 * lives in static fields shared with the Player, Ghost, Fruit, Maze and PacmanScreen code, so the
 * call order matters. loadGame fills the image arrays and the maze, resetGame clears score and
 * lives and goes through nextLevel, which loads a map and calls startLevel to place the actors;
 * after that, update and render are called in turn. gameMode switches the win and lose rules: mode
 * 1 counts fruits, mode 2 runs a growing timer with a moving bonus cell, and mode 3 runs a
 * shrinking timer with frightened ghosts at random starts.
 */
package pacman;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import gamelib.Animation;
import gamelib.BitmapFont;
import gamelib.Screen;
import gamelib.Gfx;
import gamelib.Keys;
import gamelib.Menu;
import gamelib.Sound;
import gamelib.Sprite;
import gamelib.Texts;

public final class PacmanGame {
    /**
     * Selects the level rules read by update, startLevel, nextLevel and render; it also indexes
     * the per-mode arrays in PacmanScreen and the saved-setting suffix.
     */
    public static int gameMode = 0;
    /**
     * Milliseconds counted by update in modes 2 and 3, 80 per update, and compared against
     * timeLimit; nextLevel zeroes it, and mode 3 also zeroes it when time runs out.
     */
    static long elapsedTime;
    static long timeLimit;
    /**
     * Countdown in milliseconds until the mode 2 bonus cell moves again; update resets it to 30000
     * and subtracts 80 each update.
     */
    static long bonusTimer;
    int backgroundColor = 0;
    static Player player;
    static Ghost redGhost;
    static Ghost greenGhost;
    static Ghost orangeGhost;
    static Ghost yellowGhost;
    static Fruit bonusFruit;
    static Maze maze;
    static Sprite[] pacmanFrames;
    static Sprite[] pacmanMouthFrames;
    static Animation deathAnimation;
    static Animation changeAnimation;
    static Sprite[] ghostFrames;
    public static Animation cherryAnimation;
    public static Animation strawberryAnimation;
    public static Animation pearAnimation;
    public static Animation appleAnimation;
    public static Animation plumAnimation;
    public static Animation orangeAnimation;
    public static Animation vineAnimation;
    static ScorePopup[] scorePopups;
    static Sprite[] scorePopupFrames;
    /**
     * Set to Integer.MAX_VALUE in mode 3 and to 0 otherwise by startLevel.
     */
    static int maxTime;
    /**
     * Updates left before the bonus fruit appears; it only counts down while readyTimer is zero.
     */
    static int fruitDelay;
    /**
     * Once lives drops below zero, update counts this down, and at zero it ends the session and
     * submits the score.
     */
    static int exitTimer;
    /**
     * Pause, in updates, that nextLevel counts down before it loads the next map; render draws
     * nothing during it once the dots are gone.
     */
    static int deathTimer;
    /**
     * Updates spent on the level intro screen; while it is nonzero update returns early and render
     * shows level, score and lives.
     */
    static int readyTimer;
    static int score;
    /**
     * Best score of the session, raised to score when the session ends and then submitted.
     */
    static int levelScore;
    // index 0 holds the current level number
    static int[] levelInfo = new int[2];
    static int lives;
    /**
     * Set by update when a level's goal is met; nextLevel clears it by way of startLevel once the
     * map has changed.
     */
    static boolean levelComplete = false;
    /**
     * When true, nextLevel picks a map at random and does not store the level reached.
     */
    static boolean randomLevels;
    /**
     * A value of -1 means nothing is queued; update and nextLevel put it back to -1.
     */
    public static int pendingSoundId = -1;
    public static int tileWidth;
    public static int tileHeight;
    int offsetX;
    int offsetY;
    static int theme0;
    static int theme1;
    static int theme2;
    static int theme3;
    static int theme4;
    static int theme5;
    static int theme6;
    static int theme7;
    static int theme8;
    static int theme9;
    /**
     * Column in Maze.wallTiles used to paint the current map, chosen by nextLevel from the theme
     * fields.
     */
    static int mazeTheme;
    /**
     * The mode 2 bonus cell, marked with kind 4; update moves it and repaints the old cell.
     */
    Tile bonusTile = null;
    Random random = new Random();

    /**
     * Must run before startLevel, update or render, since those read scorePopups, pacmanFrames and
     * the maze without null checks. The sound paths are loaded in index order, so Sound.play(8,
     * ...) starts the title entry and startLevel's Sound.play(2, ...) starts the newlevel entry.
     */
    public static void loadGame() {
        String[] soundPaths = new String[10];
        soundPaths[0] = "/pac/sound/eatdot";
        soundPaths[1] = "/pac/sound/jump";
        soundPaths[2] = "/pac/sound/newlevel";
        soundPaths[3] = "/pac/sound/die";
        soundPaths[4] = "/pac/sound/eatfruit";
        soundPaths[5] = "/pac/sound/eatghost";
        soundPaths[6] = "/pac/sound/fruitbase";
        soundPaths[7] = "/pac/sound/life";
        soundPaths[8] = "/pac/sound/title";
        soundPaths[9] = "/pac/sound/up";
        Sound.load(soundPaths);
        Sound.stop();
        Sound.play(8, -1);
        // Any exception here ends the image loading silently, leaving the fields after the failing
        // line unassigned.
        try {
            Texts.load("/pac/pacman_anim");
            // Four frames per heading in the order right, left, up, down; each group starts with
            // frame 2 and ends with frame 1, and render uses index 2 for the lives icons.
            pacmanFrames = new Sprite[16];
            pacmanFrames[0] = Gfx.loadImage("pacman_right2.png");
            pacmanFrames[1] = Gfx.loadImage("pacman_right3.png");
            pacmanFrames[2] = Gfx.loadImage("pacman_right4.png");
            pacmanFrames[3] = Gfx.loadImage("pacman_right1.png");
            pacmanFrames[4] = Gfx.loadImage("pacman_left2.png");
            pacmanFrames[5] = Gfx.loadImage("pacman_left3.png");
            pacmanFrames[6] = Gfx.loadImage("pacman_left4.png");
            pacmanFrames[7] = Gfx.loadImage("pacman_left1.png");
            pacmanFrames[8] = Gfx.loadImage("pacman_top2.png");
            pacmanFrames[9] = Gfx.loadImage("pacman_top3.png");
            pacmanFrames[10] = Gfx.loadImage("pacman_top4.png");
            pacmanFrames[11] = Gfx.loadImage("pacman_top1.png");
            pacmanFrames[12] = Gfx.loadImage("pacman_bottom2.png");
            pacmanFrames[13] = Gfx.loadImage("pacman_bottom3.png");
            pacmanFrames[14] = Gfx.loadImage("pacman_bottom4.png");
            pacmanFrames[15] = Gfx.loadImage("pacman_bottom1.png");
            pacmanMouthFrames = new Sprite[16];
            pacmanMouthFrames[0] = Gfx.loadImage("pacman_m_R2.png");
            pacmanMouthFrames[1] = Gfx.loadImage("pacman_m_R3.png");
            pacmanMouthFrames[2] = Gfx.loadImage("pacman_m_R4.png");
            pacmanMouthFrames[3] = Gfx.loadImage("pacman_m_R1.png");
            pacmanMouthFrames[4] = Gfx.loadImage("pacman_m_L2.png");
            pacmanMouthFrames[5] = Gfx.loadImage("pacman_m_L3.png");
            pacmanMouthFrames[6] = Gfx.loadImage("pacman_m_L4.png");
            pacmanMouthFrames[7] = Gfx.loadImage("pacman_m_L1.png");
            pacmanMouthFrames[8] = Gfx.loadImage("pacman_m_U1.png");
            pacmanMouthFrames[9] = Gfx.loadImage("pacman_m_U2.png");
            pacmanMouthFrames[10] = Gfx.loadImage("pacman_m_U3.png");
            pacmanMouthFrames[11] = Gfx.loadImage("pacman_m_U4.png");
            pacmanMouthFrames[12] = Gfx.loadImage("pacman_m_D1.png");
            pacmanMouthFrames[13] = Gfx.loadImage("pacman_m_D2.png");
            pacmanMouthFrames[14] = Gfx.loadImage("pacman_m_D3.png");
            pacmanMouthFrames[15] = Gfx.loadImage("pacman_m_D4.png");
            // Frame lists come from the text resource loaded above, as names split on ';'.
            String[] frameNames = Texts.split(Texts.get("pacman-death"), ';');
            deathAnimation = new Animation(frameNames);
            frameNames = Texts.split(Texts.get("pacman-change"), ';');
            changeAnimation = new Animation(frameNames);
            // Four slots per colour, then eye frames; only indices 0 to 23 are filled here.
            ghostFrames = new Sprite[44];
            ghostFrames[0] = Gfx.loadImage("red_forward.png");
            ghostFrames[1] = Gfx.loadImage("red_upward.png");
            ghostFrames[2] = Gfx.loadImage("red_right.png_mr");
            ghostFrames[3] = Gfx.loadImage("red_right.png");
            ghostFrames[4] = Gfx.loadImage("green_forward.png");
            ghostFrames[5] = Gfx.loadImage("green_upward.png");
            ghostFrames[6] = Gfx.loadImage("green_right.png_mr");
            ghostFrames[7] = Gfx.loadImage("green_right.png");
            ghostFrames[8] = Gfx.loadImage("orange_forward.png");
            ghostFrames[9] = Gfx.loadImage("orange_upward.png");
            ghostFrames[10] = Gfx.loadImage("orange_right.png_mr");
            ghostFrames[11] = Gfx.loadImage("orange_right.png");
            ghostFrames[12] = Gfx.loadImage("yellow_forward.png");
            ghostFrames[13] = Gfx.loadImage("yellow_upward.png");
            ghostFrames[14] = Gfx.loadImage("yellow_right.png_mr");
            ghostFrames[15] = Gfx.loadImage("yellow_right.png");
            ghostFrames[16] = Gfx.loadImage("eye1.png");
            ghostFrames[17] = Gfx.loadImage("eye2.png");
            ghostFrames[18] = Gfx.loadImage("eye3.png_mr");
            ghostFrames[19] = Gfx.loadImage("eye3.png");
            ghostFrames[20] = Gfx.loadImage("eyeD.png");
            ghostFrames[21] = Gfx.loadImage("eyeU.png");
            ghostFrames[22] = Gfx.loadImage("eyeR.png");
            ghostFrames[23] = Gfx.loadImage("eyeR.png_mr");
            frameNames = Texts.split(Texts.get("cherry"), ';');
            cherryAnimation = new Animation(frameNames);
            frameNames = Texts.split(Texts.get("vine"), ';');
            vineAnimation = new Animation(frameNames);
            frameNames = Texts.split(Texts.get("orange"), ';');
            orangeAnimation = new Animation(frameNames);
            frameNames = Texts.split(Texts.get("plum"), ';');
            plumAnimation = new Animation(frameNames);
            frameNames = Texts.split(Texts.get("apple"), ';');
            appleAnimation = new Animation(frameNames);
            frameNames = Texts.split(Texts.get("pear"), ';');
            pearAnimation = new Animation(frameNames);
            frameNames = Texts.split(Texts.get("strawberries"), ';');
            strawberryAnimation = new Animation(frameNames);
            // Score images in rising order of value, from 200 up to 5000.
            scorePopupFrames = new Sprite[9];
            scorePopupFrames[0] = Gfx.loadImage("cipher200.png");
            scorePopupFrames[1] = Gfx.loadImage("cipher400.png");
            scorePopupFrames[2] = Gfx.loadImage("cipher800.png");
            scorePopupFrames[3] = Gfx.loadImage("cipher1000.png");
            scorePopupFrames[4] = Gfx.loadImage("cipher1600.png");
            scorePopupFrames[5] = Gfx.loadImage("cipher2000.png");
            scorePopupFrames[6] = Gfx.loadImage("cipher3000.png");
            scorePopupFrames[7] = Gfx.loadImage("cipher4000.png");
            scorePopupFrames[8] = Gfx.loadImage("cipher5000.png");
            scorePopups = new ScorePopup[9];
            for(int index = 0; index < scorePopups.length; ++index) {
                scorePopups[index] = null;
            }
        } catch (Exception ignored) {
        }

        // The wall tiles must be loaded first, because the tile size is read from the first one
        // and the Maze is built with it.
        Maze.loadWallTiles();
        tileWidth = Maze.wallTiles[0][0].width;
        tileHeight = Maze.wallTiles[0][0].height;
        maze = new Maze(19, 19, tileWidth, tileHeight);
        maze.loadLevel("/pac/maps/map01.txt");
        maze.updateWallTiles();
        player = new Player();
        // Places the player at the start cell read from map01 so that a player exists before
        // resetGame runs.
        player.moveTo(maze.playerStart.dx, maze.playerStart.dy);
        readyTimer = 0;
        deathTimer = 0;
        exitTimer = 0;
        levelInfo[0] = 0;
        levelInfo[1] = 0;
        Player.fruitsEaten = 0;
        Player.ghostsKilled = 0;
        randomLevels = false;
        gameMode = 0;
        pendingSoundId = -1;
    }

    /**
     * Drops every actor and image array that loadGame and startLevel filled, clearing array slots
     * before dropping the array. Because the fields are static, loadGame has to run again before
     * another level can start.
     */
    public final void dispose() {
        int index;
        if (player != null) {
            player.release();
            player = null;
        }

        if (redGhost != null) {
            redGhost.release();
            redGhost = null;
        }

        if (greenGhost != null) {
            greenGhost.release();
            greenGhost = null;
        }

        if (orangeGhost != null) {
            orangeGhost.release();
            orangeGhost = null;
        }

        if (yellowGhost != null) {
            yellowGhost.release();
            yellowGhost = null;
        }

        if (bonusFruit != null) {
            bonusFruit.release();
            bonusFruit = null;
        }

        if (maze != null) {
            maze.release();
            maze = null;
        }

        if (pacmanFrames != null) {
            for(index = 0; index < pacmanFrames.length; ++index) {
                pacmanFrames[index] = null;
            }

            pacmanFrames = null;
        }

        if (pacmanMouthFrames != null) {
            for(index = 0; index < pacmanMouthFrames.length; ++index) {
                pacmanMouthFrames[index] = null;
            }

            pacmanMouthFrames = null;
        }

        // Animation frame arrays are cleared in place, then the Animation references are nulled
        // afterwards.
        if (deathAnimation != null && deathAnimation.frames != null) {
            for(index = 0; index < deathAnimation.frames.length; ++index) {
                deathAnimation.frames[index] = null;
            }

            deathAnimation.frames = null;
        }

        if (changeAnimation != null && changeAnimation.frames != null) {
            for(index = 0; index < changeAnimation.frames.length; ++index) {
                changeAnimation.frames[index] = null;
            }

            changeAnimation.frames = null;
        }

        changeAnimation = null;
        deathAnimation = null;
        if (ghostFrames != null) {
            for(index = 0; index < ghostFrames.length; ++index) {
                ghostFrames[index] = null;
            }

            ghostFrames = null;
        }

        if (cherryAnimation != null && cherryAnimation.frames != null) {
            for(index = 0; index < cherryAnimation.frames.length; ++index) {
                cherryAnimation.frames[index] = null;
            }

            cherryAnimation.frames = null;
        }

        if (strawberryAnimation != null && strawberryAnimation.frames != null) {
            for(index = 0; index < strawberryAnimation.frames.length; ++index) {
                strawberryAnimation.frames[index] = null;
            }

            strawberryAnimation.frames = null;
        }

        if (pearAnimation != null && pearAnimation.frames != null) {
            for(index = 0; index < pearAnimation.frames.length; ++index) {
                pearAnimation.frames[index] = null;
            }

            pearAnimation.frames = null;
        }

        if (appleAnimation != null && appleAnimation.frames != null) {
            for(index = 0; index < appleAnimation.frames.length; ++index) {
                appleAnimation.frames[index] = null;
            }

            appleAnimation.frames = null;
        }

        if (plumAnimation != null && plumAnimation.frames != null) {
            for(index = 0; index < plumAnimation.frames.length; ++index) {
                plumAnimation.frames[index] = null;
            }

            plumAnimation.frames = null;
        }

        if (orangeAnimation != null && orangeAnimation.frames != null) {
            for(index = 0; index < orangeAnimation.frames.length; ++index) {
                orangeAnimation.frames[index] = null;
            }

            orangeAnimation.frames = null;
        }

        if (vineAnimation != null && vineAnimation.frames != null) {
            for(index = 0; index < vineAnimation.frames.length; ++index) {
                vineAnimation.frames[index] = null;
            }

            vineAnimation.frames = null;
        }

        vineAnimation = null;
        orangeAnimation = null;
        plumAnimation = null;
        appleAnimation = null;
        pearAnimation = null;
        strawberryAnimation = null;
        cherryAnimation = null;
        if (scorePopups != null) {
            for(index = 0; index < scorePopups.length; ++index) {
                if (scorePopups[index] != null) {
                    scorePopups[index].release();
                    scorePopups[index] = null;
                }
            }

            scorePopups = null;
        }

        if (scorePopupFrames != null) {
            for(index = 0; index < scorePopupFrames.length; ++index) {
                scorePopupFrames[index] = null;
            }

            scorePopupFrames = null;
        }

        bonusTile = null;
        Maze.freeImages();
    }

    /**
     * Rebuilds the player and all four ghosts for the current map, resetting the level timers.
     * Timer lengths are in updates: with PacmanScreen.frameRate = 80, 1000 / 80 truncates to 12,
     * so the red ghost waits 5 * 12 = 60 and the yellow ghost 45 * 12 = 540. It is called on a new
     * level and, in mode 3, again after a timeout costs a life.
     */
    public static void startLevel() {
        Sound.stop();
        Sound.play(2, 1);
        levelComplete = false;

        // Clears any score popups still showing from the previous attempt.
        for(int index = 0; index < scorePopups.length; ++index) {
            scorePopups[index] = null;
        }

        maxTime = 0;
        player = null;
        player = new Player();
        player.moveTo(maze.playerStart.dx, maze.playerStart.dy);
        redGhost = null;
        redGhost = new Ghost();
        redGhost.personality = 0;
        redGhost.releaseDelay = 5 * (1000 / PacmanScreen.frameRate);
        redGhost.moveTo(Maze.redStart.dx, Maze.redStart.dy);
        greenGhost = null;
        greenGhost = new Ghost();
        greenGhost.personality = 1;
        greenGhost.releaseDelay = 15 * (1000 / PacmanScreen.frameRate);
        greenGhost.moveTo(Maze.greenStart.dx, Maze.greenStart.dy);
        orangeGhost = null;
        orangeGhost = new Ghost();
        // Orange and yellow start from Maze.redPos and Maze.greenPos, not from start points of
        // their own; in mode 3 nextLevel randomises all four.
        orangeGhost.personality = 3;
        orangeGhost.releaseDelay = 30 * (1000 / PacmanScreen.frameRate);
        orangeGhost.moveTo(Maze.redPos.dx, Maze.redPos.dy);
        yellowGhost = null;
        yellowGhost = new Ghost();
        yellowGhost.personality = 2;
        yellowGhost.releaseDelay = 45 * (1000 / PacmanScreen.frameRate);
        yellowGhost.moveTo(Maze.greenPos.dx, Maze.greenPos.dy);
        bonusFruit = null;
        // Mode 1 brings the first fruit out after 3 seconds' worth of updates instead of 30.
        if (gameMode == 1) {
            fruitDelay = 3 * (1000 / PacmanScreen.frameRate);
        } else {
            fruitDelay = 30 * (1000 / PacmanScreen.frameRate);
        }

        readyTimer = 2 * (1000 / PacmanScreen.frameRate);
        deathTimer = 2 * (1000 / PacmanScreen.frameRate);
        exitTimer = 2 * (1000 / PacmanScreen.frameRate);
        // Mode 3 releases every ghost at once, frightened and not moving.
        if (gameMode == 3) {
            maxTime = Integer.MAX_VALUE;
            yellowGhost.releaseDelay = 0;
            orangeGhost.releaseDelay = 0;
            greenGhost.releaseDelay = 0;
            redGhost.releaseDelay = 0;
            redGhost.frightened = true;
            greenGhost.frightened = true;
            orangeGhost.frightened = true;
            yellowGhost.frightened = true;
            // ghosts already handled stay unlocked when the level restarts
            if (Player.ghostsKilled >= 1) {
                greenGhost.frightened = false;
                if (Player.ghostsKilled >= 2) {
                    orangeGhost.frightened = false;
                    if (Player.ghostsKilled >= 3) {
                        yellowGhost.frightened = false;
                    }
                }
            }

            redGhost.moving = false;
            yellowGhost.moving = false;
            orangeGhost.moving = false;
            greenGhost.moving = false;
        }

        if (gameMode == 3) {
            // Mode 3 loses a second per level: level 1 gets 60000 ms and level 5 gets 56000 ms.
            // Mode 2 gains 30 seconds per level, so level 3 gets 120000 ms.
            timeLimit = 60000 - 1000 * (levelInfo[0] - 1);
        } else {
            if (gameMode == 2) {
                timeLimit = 60000 + 30000 * (levelInfo[0] - 1);
            }

        }
    }

    /**
     * Non-negative except when nextInt returns Integer.MIN_VALUE; callers reduce it with % 21 to
     * pick a column or row from 0 to 20.
     */
    private int nextRandom() {
        return Math.abs(this.random.nextInt());
    }

    /**
     * A fresh Random on each call; nextInt() % 100 lies in -99..99, so the result is 0..99.
     */
    private static int randomPercent() {
        Random generator = new Random();
        int percent = Math.abs(generator.nextInt() % 100);
        return percent;
    }

    /**
     * Starts a new session: a fresh Maze, level 0, five lives and zero scores. deathTimer is set
     * to 0 so that nextLevel does not wait and goes straight on to level 1, and the maze is then
     * centred around the new player.
     */
    public final void resetGame() {
        maze = null;
        System.gc();
        maze = new Maze(19, 19, tileWidth, tileHeight);
        levelInfo[1] = 0;
        levelInfo[0] = 0;
        levelScore = 0;
        score = 0;
        deathTimer = 0;
        lives = 5;
        Player.fruitsEaten = 0;
        Player.ghostsKilled = 0;
        this.nextLevel();
        this.centerMaze();
    }

    /**
     * Advances the game by one step. It checks for session end, then the level goals per mode,
     * then the timers; it returns early while a level change is pending or the intro screen is up,
     * and otherwise moves the fruit, player, ghosts and popups.
     */
    public final void update() {
        // The left soft key switches the screen to the menu, but the rest of this update still
        // runs.
        if (Keys.softLeft) {
            PacmanScreen.setMenu(PacmanScreen.MENU_CONTINUE);
            PacmanScreen.screenState = PacmanScreen.STATE_MENU;
        }

        int col;
        int row;
        if (player != null) {
            // The exit countdown runs only once every life is lost. exitTimer is 0 after loadGame,
            // so a player that exists before startLevel ends the session on the first update.
            if (lives < 0 && exitTimer != 0) {
                --exitTimer;
            }

            if (exitTimer == 0) {
                PacmanScreen.screenState = PacmanScreen.STATE_MENU;
                PacmanScreen.setMenu(PacmanScreen.MENU_PAUSE);
                player = null;
                if (score > levelScore) {
                    levelScore = score;
                }

                PacmanScreen.menu.submitScore("pacman", gameMode, levelScore);
                return;
            }
        }

        if (maze.dotCount <= 0) {
            levelComplete = true;
        }

        // Mode 1 goal: three fruits per level number, so level 2 needs 6.
        if (gameMode == 1 && Player.fruitsEaten >= levelInfo[0] * 3) {
            levelComplete = true;
        }

        // Each update counts as 80 ms, and only while the game screen is active, so time spent in
        // menus does not count.
        if ((gameMode == 3 || gameMode == 2) && PacmanScreen.screenState == PacmanScreen.STATE_GAME) {
            elapsedTime += 80L;
        }

        if (gameMode == 3) {
            if (Player.ghostsKilled == 4) {
                levelComplete = true;
                Player.ghostsKilled = 0;
            }

            // Running out of time in mode 3 costs a life and restarts the same map; the map is not
            // reloaded.
            if (elapsedTime >= timeLimit) {
                --lives;
                elapsedTime = 0L;
                if (lives >= 0) {
                    startLevel();
                }
            }
        }

        // Mode 2 clears the level when the timer runs out. Until then it moves the bonus cell
        // every 30000 ms of counted time, which is 375 updates at 80 ms each. bonusTimer is 0
        // after nextLevel, so the cell that nextLevel placed is moved on the first update.
        if (gameMode == 2 && bonusTile != null) {
            if (elapsedTime >= timeLimit) {
                levelComplete = true;
            } else if (bonusTimer <= 0L) {
                bonusTimer = 30000L;
                if (gameMode == 2) {
                    // Tries random cells until one is walkable with kind 0; the loop only ends
                    // when such a cell is drawn.
                    do {
                        col = this.nextRandom() % 21;
                        row = this.nextRandom() % 21;
                    } while(maze.getCell(col, row).walkable != 1 || maze.getCell(col, row).kind != 0);

                    // move the bonus marker: repaint the old tile on the map image
                    bonusTile.kind = 0;
                    // Drawing goes through Gfx.graphics, so it is pointed at the map image to
                    // paint the plain theme tile over the old cell, then restored so that later
                    // drawing reaches the screen again.
                    Graphics savedGraphics = Gfx.graphics;
                    Gfx.graphics = Maze.mapImage.getGraphics();
                    Painter.drawSprite(Maze.wallTiles[0][mazeTheme], bonusTile.bounds.left, bonusTile.bounds.top);
                    Gfx.graphics = savedGraphics;
                    maze.getCell(col, row).kind = 4;
                    bonusTile = maze.getCell(col, row);
                }
            }

            bonusTimer -= 80L;
        }

        // While nextLevel is still counting down deathTimer it returns false, and nothing else
        // moves on this update.
        if (levelComplete && !this.nextLevel()) {
            return;
        }

        if (readyTimer != 0) {
            --readyTimer;
        }

        // During the intro countdown, queued sounds are dropped and nothing moves.
        if (readyTimer != 0) {
            if (pendingSoundId != -1) {
                pendingSoundId = -1;
            }

            return;
        }

        // The else branch also runs while a fruit is present, so fruitDelay keeps falling below
        // zero during that time.
        if (bonusFruit == null && fruitDelay <= 0) {
            bonusFruit = new Fruit();
            // nextRandom() % 7 gives 0..6, which maps to fruit types 1..7.
            switch(this.nextRandom() % 7) {
                case 0:
                    bonusFruit.type = 1;
                    break;
                case 1:
                    bonusFruit.type = 2;
                    break;
                case 2:
                    bonusFruit.type = 3;
                    break;
                case 3:
                    bonusFruit.type = 4;
                    break;
                case 4:
                    bonusFruit.type = 5;
                    break;
                case 5:
                    bonusFruit.type = 6;
                    break;
                case 6:
                    bonusFruit.type = 7;
            }

            // The fruit goes on a random cell of kind 1, converted to pixels by tile size, so cell
            // (3, 5) with 8-pixel tiles becomes (24, 40).
            do {
                col = this.nextRandom() % 21;
                row = this.nextRandom() % 21;
            } while(maze.getCell(col, row).kind != 1);

            bonusFruit.moveTo(col * tileWidth, row * tileHeight);
        } else {
            --fruitDelay;
        }

        if (bonusFruit != null) {
            bonusFruit.update();
        }

        // Shared tile animation advances by wall-clock time, more than 200 ms apart, no matter how
        // often update is called.
        if (System.currentTimeMillis() - Tile.lastFrameTime > 200L) {
            ++Tile.animFrame;
            Tile.lastFrameTime = System.currentTimeMillis();
            Tile.blinkOn = true;
        }

        if (lives >= 0 && player != null) {
            player.update();
        }

        redGhost.update();
        greenGhost.update();
        orangeGhost.update();
        yellowGhost.update();

        for(int index = 0; index < scorePopups.length; ++index) {
            if (scorePopups[index] != null) {
                scorePopups[index].tick();
            }
        }

    }

    /**
     * Moves to the next level once the deathTimer pause has run out, and returns true only when a
     * map was actually loaded.
     */
    public final boolean nextLevel() {
        // Progress is saved only when this level beats the one stored for the mode and levels are
        // not random. The key suffix is 'a' plus gameMode, so mode 2 writes "pacmanlevelc".
        if (PacmanScreen.levelProgress[gameMode] < levelInfo[0] && !randomLevels) {
            PacmanScreen.levelProgress[gameMode] = levelInfo[0];
            PacmanScreen.startLives[gameMode] = lives;
            PacmanScreen.startScores[gameMode] = score;
            char modeSuffix = (char)(97 + gameMode);
            Menu.writeSetting("pacmanlevel" + modeSuffix, PacmanScreen.levelProgress[gameMode]);
            Menu.writeSetting("pacmanlife" + modeSuffix, PacmanScreen.startLives[gameMode]);
            Menu.writeSetting("pacmanscore" + modeSuffix, PacmanScreen.startScores[gameMode]);
        }

        if (pendingSoundId != -1) {
            pendingSoundId = -1;
        }

        if (deathTimer != 0) {
            --deathTimer;
        }

        if (deathTimer != 0) {
            return false;
        } else {
            ++levelInfo[0];
            int mapIndex;
            // Maps cycle through 13 files: level 1 uses map00 and level 14 uses map00 again. A
            // negative remainder is clamped to 0.
            if ((mapIndex = (levelInfo[0] - 1) % 13) < 0) {
                mapIndex = 0;
            }

            if (randomLevels) {
                // randomPercent gives 0..99, so 13 * 99 / 100 = 12 is the highest map index.
                mapIndex = 13 * randomPercent() / 100;
            }

            if (mapIndex == 0) {
                maze.loadLevel("/pac/maps/map00.txt");
                mazeTheme = theme3;
            } else if (mapIndex == 1) {
                maze.loadLevel("/pac/maps/map01.txt");
                mazeTheme = theme1;
            } else if (mapIndex == 2) {
                maze.loadLevel("/pac/maps/map02.txt");
                mazeTheme = theme2;
            } else if (mapIndex == 3) {
                maze.loadLevel("/pac/maps/map03.txt");
                mazeTheme = theme7;
            } else if (mapIndex == 4) {
                maze.loadLevel("/pac/maps/map04.txt");
                mazeTheme = theme8;
            } else if (mapIndex == 5) {
                maze.loadLevel("/pac/maps/map05.txt");
                mazeTheme = theme5;
            } else if (mapIndex == 6) {
                maze.loadLevel("/pac/maps/map06.txt");
                mazeTheme = theme3;
            } else if (mapIndex == 7) {
                maze.loadLevel("/pac/maps/map07.txt");
                mazeTheme = theme6;
            } else if (mapIndex == 8) {
                maze.loadLevel("/pac/maps/map08.txt");
                mazeTheme = theme4;
            } else if (mapIndex == 9) {
                maze.loadLevel("/pac/maps/map09.txt");
                mazeTheme = theme9;
            } else if (mapIndex == 10) {
                maze.loadLevel("/pac/maps/map10.txt");
                mazeTheme = theme1;
            } else if (mapIndex == 11) {
                maze.loadLevel("/pac/maps/map11.txt");
                mazeTheme = theme5;
            } else if (mapIndex == 12) {
                maze.loadLevel("/pac/maps/map12.txt");
                mazeTheme = theme0;
            }

            // Wall tiles are rebuilt for the map that was just loaded.
            maze.updateWallTiles();
            int col;
            int row;
            // Mode 2 marks its first bonus cell on a random walkable cell of kind 0.
            if (gameMode == 2) {
                do {
                    col = this.nextRandom() % 21;
                    row = this.nextRandom() % 21;
                } while(maze.getCell(col, row).walkable != 1 || maze.getCell(col, row).kind != 0);

                maze.getCell(col, row).kind = 4;
                bonusTile = maze.getCell(col, row);
            }

            // In mode 3 each ghost start point is moved to a random walkable cell. The offset is
            // set inside each loop before the test, so the value that stays is the cell that
            // passed.
            if (gameMode == 3) {
                do {
                    col = this.nextRandom() % 21;
                    row = this.nextRandom() % 21;
                    Maze.redStart.setOffset(col * tileWidth, row * tileHeight);
                } while(maze.getCell(col, row).walkable != 1);

                do {
                    col = this.nextRandom() % 21;
                    row = this.nextRandom() % 21;
                    Maze.greenStart.setOffset(col * tileWidth, row * tileHeight);
                } while(maze.getCell(col, row).walkable != 1);

                do {
                    col = this.nextRandom() % 21;
                    row = this.nextRandom() % 21;
                    Maze.redPos.setOffset(col * tileWidth, row * tileHeight);
                } while(maze.getCell(col, row).walkable != 1);

                do {
                    col = this.nextRandom() % 21;
                    row = this.nextRandom() % 21;
                    Maze.greenPos.setOffset(col * tileWidth, row * tileHeight);
                } while(maze.getCell(col, row).walkable != 1);
            }

            // The timers are cleared before startLevel, and fruitsEaten after it, so the new level
            // begins from zero counts.
            bonusTimer = 0L;
            elapsedTime = 0L;
            startLevel();
            Player.fruitsEaten = 0;
            return true;
        }
    }

    /**
     * Draws one of four views. It draws nothing during the pause after the dots are cleared, shows
     * the intro card while readyTimer runs, shows the game-over text once lives drop below zero,
     * and otherwise draws the maze, actors, popups and any mode counter.
     */
    public final void render() {
        if (maze.dotCount <= 0 && deathTimer != 0) {
            // nothing is drawn during the pause after the level is cleared
        } else if (readyTimer != 0) {
            Painter.fillScreen(this.backgroundColor);
            int textY = (Screen.height - 30) / 2;
            Painter.drawTitleText(textY, (new StringBuffer()).append("LEVEL: ").append(levelInfo[0]).toString());
            Painter.drawTitleText(textY + 15, (new StringBuffer()).append("SCORE: ").append(score).toString());
            // Centres the row of lives icons, each tileWidth + 4 wide: with a width of 176, 5
            // lives and 8-pixel tiles, (176 - 60) / 2 = 58.
            int livesX = (Screen.width - lives * (tileWidth + 4)) / 2;

            for(int life = 0; life < lives; ++life) {
                Painter.drawSprite(pacmanFrames[2], livesX + life * (tileWidth + 4), textY + 30);
            }

        } else if (lives < 0) {
            Painter.fillScreen(this.backgroundColor);
            Painter.drawTitleText(66, "GAME OVER");
            Painter.drawTitleText(86, (new StringBuffer()).append("Score: ").append(score).toString());
        } else {
            // The maze is painted twice with the same offsets, first with false and then with
            // true, before any actor is drawn on top.
            maze.paint(this.offsetX, this.offsetY, mazeTheme, false);
            maze.paint(this.offsetX, this.offsetY, mazeTheme, true);
            if (bonusFruit != null) {
                bonusFruit.draw(this.offsetX, this.offsetY);
            }

            redGhost.draw(this.offsetX, this.offsetY);
            greenGhost.draw(this.offsetX, this.offsetY);
            orangeGhost.draw(this.offsetX, this.offsetY);
            yellowGhost.draw(this.offsetX, this.offsetY);
            // player is read here without a null check, so render relies on a player existing
            // while lives is 0 or more.
            if (lives >= 0) {
                player.drawAt(this.offsetX, this.offsetY);
            }

            for(int index = 0; index < scorePopups.length; ++index) {
                if (scorePopups[index] != null) {
                    scorePopups[index].draw(this.offsetX, this.offsetY);
                }
            }

            long remaining;
            if (gameMode == 2 || gameMode == 3) {
                // seconds left on the level timer
                remaining = (timeLimit - elapsedTime) / 1000L;
                // The seconds shown are clamped at zero and padded to two digits from 1 to 9, so 5
                // shows as "05" while 0 shows as "0".
                if (remaining < 0L) {
                    remaining = 0L;
                }

                String timeText = Long.toString(remaining);
                if (remaining > 0L && remaining < 10L) {
                    timeText = (new StringBuffer()).append("0").append(timeText).toString();
                }

                // A black box the width of "99" is cleared first, so a shorter number does not
                // leave old digits behind.
                Screen.graphics.setColor(0);
                Screen.graphics.fillRect(3, this.offsetY, BitmapFont.stringWidth("99"), BitmapFont.lineHeight());
                BitmapFont.drawString(Screen.graphics, timeText, 3, this.offsetY, Graphics.TOP | Graphics.LEFT);
            }

            if (gameMode == 1) {
                // fruits still to be eaten on this level
                remaining = levelInfo[0] * 3 - Player.fruitsEaten;
                if (remaining < 0L) {
                    remaining = 0L;
                }

                String countText = Long.toString(remaining);
                // The same count is drawn at x 2, 4 and then 3 on the same line.
                BitmapFont.drawString(Screen.graphics, countText, 2, this.offsetY, Graphics.TOP | Graphics.LEFT);
                BitmapFont.drawString(Screen.graphics, countText, 4, this.offsetY, Graphics.TOP | Graphics.LEFT);
                BitmapFont.drawString(Screen.graphics, countText, 3, this.offsetY, Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    /**
     * Centres the maze on screen. Java shifts bind looser than minus, so the offset is (screen -
     * maze) >> 1: a 240-wide screen and a 152-wide maze give 44. Only when the maze is wider than
     * the screen are both axes moved to keep the player inside the band from 20% to 80% of the
     * screen; with a width of 128 that band is 25 to 102.
     */
    public final void centerMaze() {
        this.offsetX = this.offsetY = 0;
        this.offsetX = Screen.width - maze.getWidth() >> 1;
        this.offsetY = Screen.height - maze.getHeight() >> 1;
        if (maze.getWidth() > Screen.width) {
            // scroll so the player stays within the middle 60% of the screen
            int lowerBound = Screen.width * 20 / 100;
            int upperBound = Screen.width * 80 / 100;
            int playerScreenPos;
            if ((playerScreenPos = player.position.dx + this.offsetX) > upperBound) {
                this.offsetX -= playerScreenPos - upperBound;
            }

            // playerScreenPos is not recomputed after the first shift, so at most one of the two
            // bounds changes each axis.
            if (playerScreenPos < lowerBound) {
                this.offsetX -= playerScreenPos - lowerBound;
            }

            lowerBound = Screen.height * 20 / 100;
            upperBound = Screen.height * 80 / 100;
            if ((playerScreenPos = player.position.dy + this.offsetY) > upperBound) {
                this.offsetY -= playerScreenPos - upperBound;
            }

            if (playerScreenPos < lowerBound) {
                this.offsetY -= playerScreenPos - lowerBound;
            }
        } else {
            // A maze that fits the width is drawn 7 pixels left of centre.
            this.offsetX -= 7;
        }
    }

    static {
        // Each theme field holds its own number, which nextLevel copies into mazeTheme as the
        // column into Maze.wallTiles.
        theme0 = 0;
        theme1 = 1;
        theme2 = 2;
        theme3 = 3;
        theme4 = 4;
        theme5 = 5;
        theme6 = 6;
        theme7 = 7;
        theme8 = 8;
        theme9 = 9;
    }
}
