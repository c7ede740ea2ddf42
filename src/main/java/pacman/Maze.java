/*
 * Loads a tile maze from a level resource, gives each wall tile a sprite chosen from its 3x3
 * neighbourhood, draws the grid into one off-screen image, and tests rectangles against walls. The
 * grid is the cols by rows interior plus a one-cell border, stored row-major in a single array.
 * The calls must run in order: loadWallTiles fills the static sprite tables, then construction,
 * loadLevel, and updateWallTiles, which picks the sprites and creates the off-screen image that
 * paint draws. The off-screen image, its dirty flag and the 'r' and 'g' start points are static,
 * so every instance shares them. freeImages and release drop these resources again.
 */
package pacman;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import gamelib.Animation;
import gamelib.Texts;
import gamelib.Screen;
import gamelib.Sprite;
import gamelib.Gfx;

public final class Maze {

    /**
     * Off-screen picture of the whole grid, border included, (cols+2)*cellWidth by
     * (rows+2)*cellHeight pixels; updateWallTiles recreates it and paint copies it to the screen.
     */
    public static Image mapImage;
    /**
     * Set by updateWallTiles so that the next background paint redraws every cell; paint clears
     * it, so later background passes only copy the image.
     */
    static boolean dirty = false;
    /**
     * Indexed [shape][theme]: shapes 0..41 and themes 0..3, loaded from files prefixed 1..4;
     * loadWallTiles leaves the fifth theme slot null, and updateWallTiles keeps the theme below 4.
     */
    static Sprite[][] wallTiles;
    static Animation portalSprites;
    static Animation littleMoneySprites;
    static Animation bigMoneySprites;
    /**
     * Row-major, index (cols+2)*row + col; row 0, row rows+1, column 0 and column cols+1 form a
     * border that loadLevel leaves as wall.
     */
    Tile[] cells;
    int cols;
    int rows;
    int cellWidth;
    int cellHeight;
    public Point playerStart;
    /**
     * Static, so each loadLevel overwrites these for every instance.
     */
    static Point redStart;
    static Point greenStart;
    static Point redPos;
    static Point greenPos;
    /**
     * Counts the '.' and 'o' characters read by loadLevel, including in the modes where those
     * items are not placed.
     */
    int dotCount;

    Maze(int cols, int rows, int cellWidth, int cellHeight) {
        this.cols = cols;
        this.rows = rows;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;

        // One extra cell on each side in both directions, e.g. cols 19 and rows 21 give 21*23 =
        // 483 tiles.
        int total = (this.cols + 2) * (this.rows + 2);
        cells = new Tile[(this.cols + 2) * (this.rows + 2)];
        for (int i = 0; i < total; i++) {
            cells[i] = new Tile();
        }
        dotCount = 0;
    }

    /**
     * Pixel width of the bordered grid less a fixed 14, e.g. cellWidth 8 and cols 19 give 8*21-14
     * = 154, while mapImage is 168 wide.
     */
    public final int getWidth() {
        return cellWidth * (cols + 2) - 14;
    }

    /**
     * Full height, both border rows included.
     */
    public final int getHeight() {
        return cellHeight * (rows + 2);
    }

    /**
     * Loads all 42 wall shapes for each of four themes: file names are the theme number 1..4
     * followed by set_wallNN.png, so theme index i1 uses prefix i1+1. Then reads the three
     * animation definitions. Any exception stops loading without a report and leaves later entries
     * null.
     */
    static void loadWallTiles() {
        try {
            wallTiles = new Sprite[42][5];
            for (int i1 = 0; i1 < 4; i1++) {
                int tn = i1 + 1;
                wallTiles[0][i1] = Gfx.loadImage("" + tn + "set_wall00.png");
                wallTiles[1][i1] = Gfx.loadImage("" + tn + "set_wall01.png");
                wallTiles[2][i1] = Gfx.loadImage("" + tn + "set_wall02.png");
                wallTiles[3][i1] = Gfx.loadImage("" + tn + "set_wall03.png");
                wallTiles[4][i1] = Gfx.loadImage("" + tn + "set_wall04.png");
                wallTiles[5][i1] = Gfx.loadImage("" + tn + "set_wall05.png");
                wallTiles[6][i1] = Gfx.loadImage("" + tn + "set_wall06.png");
                wallTiles[7][i1] = Gfx.loadImage("" + tn + "set_wall07.png");
                wallTiles[8][i1] = Gfx.loadImage("" + tn + "set_wall08.png");
                wallTiles[9][i1] = Gfx.loadImage("" + tn + "set_wall09.png");
                wallTiles[10][i1] = Gfx.loadImage("" + tn + "set_wall10.png");
                wallTiles[11][i1] = Gfx.loadImage("" + tn + "set_wall11.png");
                wallTiles[12][i1] = Gfx.loadImage("" + tn + "set_wall12.png");
                wallTiles[13][i1] = Gfx.loadImage("" + tn + "set_wall13.png");
                wallTiles[14][i1] = Gfx.loadImage("" + tn + "set_wall14.png");
                wallTiles[15][i1] = Gfx.loadImage("" + tn + "set_wall15.png");
                wallTiles[16][i1] = Gfx.loadImage("" + tn + "set_wall16.png");
                wallTiles[17][i1] = Gfx.loadImage("" + tn + "set_wall17.png");
                wallTiles[18][i1] = Gfx.loadImage("" + tn + "set_wall18.png");
                wallTiles[19][i1] = Gfx.loadImage("" + tn + "set_wall19.png");
                wallTiles[20][i1] = Gfx.loadImage("" + tn + "set_wall20.png");
                wallTiles[21][i1] = Gfx.loadImage("" + tn + "set_wall21.png");
                wallTiles[22][i1] = Gfx.loadImage("" + tn + "set_wall22.png");
                wallTiles[23][i1] = Gfx.loadImage("" + tn + "set_wall23.png");
                wallTiles[24][i1] = Gfx.loadImage("" + tn + "set_wall24.png");
                wallTiles[25][i1] = Gfx.loadImage("" + tn + "set_wall25.png");
                wallTiles[26][i1] = Gfx.loadImage("" + tn + "set_wall26.png");
                wallTiles[27][i1] = Gfx.loadImage("" + tn + "set_wall27.png");
                wallTiles[28][i1] = Gfx.loadImage("" + tn + "set_wall28.png");
                wallTiles[29][i1] = Gfx.loadImage("" + tn + "set_wall29.png");
                wallTiles[30][i1] = Gfx.loadImage("" + tn + "set_wall30.png");
                wallTiles[31][i1] = Gfx.loadImage("" + tn + "set_wall31.png");
                wallTiles[32][i1] = Gfx.loadImage("" + tn + "set_wall32.png");
                wallTiles[33][i1] = Gfx.loadImage("" + tn + "set_wall33.png");
                wallTiles[34][i1] = Gfx.loadImage("" + tn + "set_wall34.png");
                wallTiles[35][i1] = Gfx.loadImage("" + tn + "set_wall35.png");
                wallTiles[36][i1] = Gfx.loadImage("" + tn + "set_wall36.png");
                wallTiles[37][i1] = Gfx.loadImage("" + tn + "set_wall37.png");
                wallTiles[38][i1] = Gfx.loadImage("" + tn + "set_wall38.png");
                wallTiles[39][i1] = Gfx.loadImage("" + tn + "set_wall39.png");
                wallTiles[40][i1] = Gfx.loadImage("" + tn + "set_wall40.png");
                wallTiles[41][i1] = Gfx.loadImage("" + tn + "set_wall41.png");
            }

            // The definitions must be loaded before the Texts.get lookups; each entry is a
            // ';'-separated list that becomes the Animation's constructor argument.
            Texts.load("/pac/pacman_anim");
            String[] spriteLine = Texts.split(Texts.get("little-money"), ';');
            littleMoneySprites = new Animation(spriteLine);

            spriteLine = Texts.split(Texts.get("big-money"), ';');
            bigMoneySprites = new Animation(spriteLine);

            spriteLine = Texts.split(Texts.get("portal"), ';');
            portalSprites = new Animation(spriteLine);
        } catch (Exception ex) {
        }
    }

    /**
     * Drops the sprite references so memory can be reclaimed, and clears each animation's frame
     * array but keeps the Animation objects. updateWallTiles indexes wallTiles, so loadWallTiles
     * must run again before that method is called.
     */
    static void freeImages() {
        if (wallTiles != null) {
            for (int i = 0; i < wallTiles.length; i++) {
                for (int j = 0; j < wallTiles[i].length; j++) {
                    wallTiles[i][j] = null;
                }
            }
            wallTiles = null;
        }

        if (littleMoneySprites != null && littleMoneySprites.frames != null) {
            for (int i1 = 0; i1 < littleMoneySprites.frames.length; i1++) {
                littleMoneySprites.frames[i1] = null;
            }
            littleMoneySprites.frames = null;
        }

        if (bigMoneySprites != null && bigMoneySprites.frames != null) {
            for (int i1 = 0; i1 < bigMoneySprites.frames.length; i1++) {
                bigMoneySprites.frames[i1] = null;
            }
            bigMoneySprites.frames = null;
        }

        if (portalSprites != null && portalSprites.frames != null) {
            for (int i1 = 0; i1 < portalSprites.frames.length; i1++) {
                portalSprites.frames[i1] = null;
            }
            portalSprites.frames = null;
        }
    }

    /**
     * Accepts border coordinates too and returns null outside the bordered grid; e.g. with cols
     * 19, (2,3) maps to index 21*3+2 = 65.
     */
    final Tile getCell(int col, int row) {
        if (col >= 0 && col < cols + 2 && row >= 0 && row < rows + 2) {
            return cells[(cols + 2) * row + col];
        }
        return null;
    }

    final Tile getCell(TilePos p) {
        return getCell(p.col, p.row);
    }

    /**
     * Same range as getCell written with <=; updateWallTiles uses it for neighbour lookups that
     * can fall one step outside the grid.
     */
    private Tile getCellInBounds(int col, int row) {
        if (col >= 0 && col <= cols + 1 && row >= 0 && row <= rows + 1) {
            return cells[(cols + 2) * row + col];
        }
        return null;
    }

    final Tile getCellInBounds(TilePos p) {
        return getCellInBounds(p.col, p.row);
    }

    /**
     * A background call redraws all cells into mapImage only when dirty, and a foreground call
     * only when Tile.blinkOn is set. Either way the image is then copied to the screen at the
     * given origin. mapImage must already exist, so updateWallTiles has to run first.
     */
    final void paint(int mapOriginX, int mapOriginY, int theme, boolean foreground) {
        if (!foreground) {
            if (dirty) {
                dirty = false;
                Graphics previousGraphic;
                previousGraphic = Gfx.graphics;
                // Points the shared Gfx.graphics at mapImage for the loop and restores the
                // previous target afterwards, so drawing done later goes back to the screen.
                Gfx.graphics = mapImage.getGraphics();
                for (int row = 0; row < rows + 2; row++) {
                    for (int col = 0; col < cols + 2; col++) {
                        cells[row * (cols + 2) + col].draw(cellWidth * col, cellHeight * row, foreground);
                    }
                }
                Gfx.graphics = previousGraphic;
            }
        } else {
            // Clearing the flag after the redraw means one redraw for each time the flag is set.
            if (Tile.blinkOn) {
                Graphics previousGraphic;
                previousGraphic = Gfx.graphics;
                Gfx.graphics = mapImage.getGraphics();
                for (int row = 0; row < rows + 2; row++) {
                    for (int col = 0; col < cols + 2; col++) {
                        cells[row * (cols + 2) + col].draw(cellWidth * col, cellHeight * row, foreground);
                    }
                }
                Gfx.graphics = previousGraphic;
                Tile.blinkOn = false;
            }
        }

        // Runs on every call, even when nothing was redrawn, so the screen always gets the cached
        // image.
        Screen.graphics.drawImage(mapImage, mapOriginX, mapOriginY, (Graphics.TOP | Graphics.LEFT));
    }

    /**
     * For each cell, sets its pixel bounds and chooses its sprite. Floor gets shape 0; a wall gets
     * a shape that matches which of its eight neighbours are open or wall. Then it recreates
     * mapImage and marks it dirty.
     */
    final void updateWallTiles() {
        int neighbors[][]
                = new int[3][3];
        for (int row = 0; row < rows + 2; row++) {
            for (int col = 0; col < cols + 2; col++) {
                Tile cell = getCell(col, row);
                // Example: column 2, row 3 with 8x8 cells gives the box (16,24)-(24,32); collides
                // tests against these boxes.
                cell.bounds.set(col * cellWidth, row * cellHeight, col * cellWidth + cellWidth, row * cellHeight + cellHeight);
                // Resetting to 2 for each cell makes any position outside the grid count as wall.
                neighbors[0][0] = 2;
                neighbors[0][1] = 2;
                neighbors[0][2] = 2;

                neighbors[1][0] = 2;
                neighbors[1][1] = 2;
                neighbors[1][2] = 2;

                neighbors[2][0] = 2;
                neighbors[2][1] = 2;
                neighbors[2][2] = 2;

                for (int dr = -1; dr < 2; dr++) //offset rows
                {
                    for (int dc = -1; dc < 2; dc++) //offset cols
                    {
                        if (getCellInBounds(col + dc, row + dr) != null) {
                            // Indexed column first, neighbors[x][y]: [1][0] is above, [1][2]
                            // below, [0][1] left, [2][1] right, [1][1] the cell itself.
                            neighbors[1 + dc][1 + dr] = getCellInBounds(col + dc, row + dr).walkable;
                        }

                    }
                }
                // Changes the global theme so it stays within the loaded columns 0..3, e.g. 5
                // becomes 1.
                PacmanGame.mazeTheme %= 4;

                // walkable 1 is open floor; a value other than 1 or 2 keeps the cell's previous
                // wallImage.
                if (cell.walkable == 1) {
                    cell.wallImage = wallTiles[0][PacmanGame.mazeTheme];
                } else if (cell.walkable == 2) {
                    // The tests run in order and the first match wins, so an earlier, looser
                    // pattern hides later ones; positions a test leaves out can be either value. A
                    // wall with walls all around takes shape 25.
                    if (neighbors[0][0] == 2 && neighbors[1][0] == 2 && neighbors[2][0] == 2 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[0][2] == 2 && neighbors[1][2] == 2 && neighbors[2][2] == 2) {
                        cell.wallImage = wallTiles[25][PacmanGame.mazeTheme];
                    } else if (neighbors[1][0] == 1 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[1][2] == 1) {
                        cell.wallImage = wallTiles[1][PacmanGame.mazeTheme];
                    } else if (neighbors[1][0] == 2 && neighbors[0][1] == 1 && neighbors[1][1] == 2 && neighbors[2][1] == 1 && neighbors[1][2] == 2) {
                        cell.wallImage = wallTiles[2][PacmanGame.mazeTheme];
                    } else if (neighbors[1][0] == 1 && neighbors[0][1] == 1 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[1][2] == 1) {
                        cell.wallImage = wallTiles[3][PacmanGame.mazeTheme];
                    } else if (neighbors[1][0] == 1 && neighbors[0][1] == 1 && neighbors[1][1] == 2 && neighbors[2][1] == 1 && neighbors[1][2] == 2) {
                        cell.wallImage = wallTiles[4][PacmanGame.mazeTheme];
                    } else if (neighbors[1][0] == 1 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 1 && neighbors[1][2] == 1) {
                        cell.wallImage = wallTiles[5][PacmanGame.mazeTheme];
                    } else if (neighbors[1][0] == 2 && neighbors[0][1] == 1 && neighbors[1][1] == 2 && neighbors[2][1] == 1 && neighbors[1][2] == 1) {
                        cell.wallImage = wallTiles[6][PacmanGame.mazeTheme];
                    } else if (neighbors[0][0] == 1 && neighbors[1][0] == 1 && neighbors[2][0] == 1 && neighbors[0][1] == 1 && neighbors[1][1] == 2 && neighbors[2][1] == 1 && neighbors[0][2] == 1 && neighbors[1][2] == 1 && neighbors[2][2] == 1) {
                        cell.wallImage = wallTiles[7][PacmanGame.mazeTheme];
                    } else if (neighbors[0][0] == 1 && neighbors[1][0] == 2 && neighbors[2][0] == 1 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[0][2] == 1 && neighbors[1][2] == 2 && neighbors[2][2] == 1) {
                        cell.wallImage = wallTiles[8][PacmanGame.mazeTheme];
                    } else if (neighbors[0][0] == 1 && neighbors[1][0] == 2 && neighbors[2][0] == 1 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[0][2] == 1 && neighbors[1][2] == 1 && neighbors[2][2] == 1) {
                        cell.wallImage = wallTiles[9][PacmanGame.mazeTheme];
                    } else if (neighbors[1][0] == 2 && neighbors[2][0] == 1 && neighbors[0][1] == 1 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[1][2] == 2 && neighbors[2][2] == 1) {
                        cell.wallImage = wallTiles[10][PacmanGame.mazeTheme];
                    } else if (neighbors[0][0] == 1 && neighbors[1][0] == 1 && neighbors[2][0] == 1 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[0][2] == 1 && neighbors[1][2] == 2 && neighbors[2][2] == 1) {
                        cell.wallImage = wallTiles[11][PacmanGame.mazeTheme];
                    } else if (neighbors[0][0] == 1 && neighbors[1][0] == 2 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 1 && neighbors[0][2] == 1 && neighbors[1][2] == 2) {
                        cell.wallImage = wallTiles[12][PacmanGame.mazeTheme];
                    } else if (neighbors[0][0] == 1 && neighbors[1][0] == 2 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 1 && neighbors[1][2] == 1) {
                        cell.wallImage = wallTiles[13][PacmanGame.mazeTheme];
                    } else if (neighbors[1][0] == 2 && neighbors[2][0] == 1 && neighbors[0][1] == 1 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[1][2] == 1) {
                        cell.wallImage = wallTiles[14][PacmanGame.mazeTheme];
                    } else if (neighbors[1][0] == 1 && neighbors[0][1] == 1 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[1][2] == 2 && neighbors[2][2] == 1) {
                        cell.wallImage = wallTiles[15][PacmanGame.mazeTheme];
                    } else if (neighbors[1][0] == 1 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 1 && neighbors[0][2] == 1 && neighbors[1][2] == 2) {
                        cell.wallImage = wallTiles[16][PacmanGame.mazeTheme];
                    } else if (neighbors[0][0] == 2 && neighbors[1][0] == 2 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 1 && neighbors[1][2] == 1 && neighbors[2][2] == 1) {
                        cell.wallImage = wallTiles[17][PacmanGame.mazeTheme];
                    } else if (neighbors[1][0] == 2 && neighbors[2][0] == 2 && neighbors[0][1] == 1 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[0][2] == 1 && neighbors[1][2] == 1) {
                        cell.wallImage = wallTiles[18][PacmanGame.mazeTheme];
                    } else if (neighbors[0][0] == 1 && neighbors[1][0] == 1 && neighbors[0][1] == 1 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[1][2] == 2 && neighbors[2][2] == 2) {
                        cell.wallImage = wallTiles[19][PacmanGame.mazeTheme];
                    } else if (neighbors[1][0] == 1 && neighbors[2][0] == 1 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 1 && neighbors[0][2] == 2 && neighbors[1][2] == 2) {
                        cell.wallImage = wallTiles[20][PacmanGame.mazeTheme];
                    } else if (neighbors[0][0] == 2 && neighbors[1][0] == 2 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 1 && neighbors[0][2] == 2 && neighbors[1][2] == 2) {
                        cell.wallImage = wallTiles[21][PacmanGame.mazeTheme];
                    } else if (neighbors[0][0] == 2 && neighbors[1][0] == 2 && neighbors[2][0] == 2 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[1][2] == 1) {
                        cell.wallImage = wallTiles[22][PacmanGame.mazeTheme];
                    } else if (neighbors[1][0] == 2 && neighbors[2][0] == 2 && neighbors[0][1] == 1 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[1][2] == 2 && neighbors[2][2] == 2) {
                        cell.wallImage = wallTiles[23][PacmanGame.mazeTheme];
                    } else if (neighbors[1][0] == 1 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[0][2] == 2 && neighbors[1][2] == 2 && neighbors[2][2] == 2) {
                        cell.wallImage = wallTiles[24][PacmanGame.mazeTheme];
                    } else if (neighbors[0][0] == 1 && neighbors[1][0] == 2 && neighbors[2][0] == 2 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[0][2] == 2 && neighbors[1][2] == 2 && neighbors[2][2] == 2) {
                        cell.wallImage = wallTiles[26][PacmanGame.mazeTheme];
                    } else if (neighbors[0][0] == 2 && neighbors[1][0] == 2 && neighbors[2][0] == 1 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[0][2] == 2 && neighbors[1][2] == 2 && neighbors[2][2] == 2) {
                        cell.wallImage = wallTiles[27][PacmanGame.mazeTheme];
                    } else if (neighbors[0][0] == 2 && neighbors[1][0] == 2 && neighbors[2][0] == 2 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[0][2] == 2 && neighbors[1][2] == 2 && neighbors[2][2] == 1) {
                        cell.wallImage = wallTiles[28][PacmanGame.mazeTheme];
                    } else if (neighbors[0][0] == 2 && neighbors[1][0] == 2 && neighbors[2][0] == 2 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[0][2] == 1 && neighbors[1][2] == 2 && neighbors[2][2] == 2) {
                        cell.wallImage = wallTiles[29][PacmanGame.mazeTheme];
                    } else if (neighbors[0][0] == 1 && neighbors[1][0] == 2 && neighbors[2][0] == 1 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[0][2] == 2 && neighbors[1][2] == 2 && neighbors[2][2] == 2) {
                        cell.wallImage = wallTiles[30][PacmanGame.mazeTheme];
                    } else if (neighbors[0][0] == 2 && neighbors[1][0] == 2 && neighbors[2][0] == 1 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[0][2] == 2 && neighbors[1][2] == 2 && neighbors[2][2] == 1) {
                        cell.wallImage = wallTiles[31][PacmanGame.mazeTheme];
                    } else if (neighbors[0][0] == 2 && neighbors[1][0] == 2 && neighbors[2][0] == 2 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[0][2] == 1 && neighbors[1][2] == 2 && neighbors[2][2] == 1) {
                        cell.wallImage = wallTiles[32][PacmanGame.mazeTheme];
                    } else if (neighbors[0][0] == 1 && neighbors[1][0] == 2 && neighbors[2][0] == 2 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[0][2] == 1 && neighbors[1][2] == 2 && neighbors[2][2] == 2) {
                        cell.wallImage = wallTiles[33][PacmanGame.mazeTheme];
                    } else if (neighbors[0][0] == 1 && neighbors[1][0] == 2 && neighbors[2][0] == 2 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[1][2] == 1) {
                        cell.wallImage = wallTiles[34][PacmanGame.mazeTheme];
                    } else if (neighbors[0][0] == 2 && neighbors[1][0] == 2 && neighbors[2][0] == 1 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[1][2] == 1) {
                        cell.wallImage = wallTiles[35][PacmanGame.mazeTheme];
                    } else if (neighbors[1][0] == 1 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[0][2] == 2 && neighbors[1][2] == 2 && neighbors[2][2] == 1) {
                        cell.wallImage = wallTiles[36][PacmanGame.mazeTheme];
                    } else if (neighbors[1][0] == 1 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[0][2] == 1 && neighbors[1][2] == 2 && neighbors[2][2] == 2) {
                        cell.wallImage = wallTiles[37][PacmanGame.mazeTheme];
                    } else if (neighbors[0][0] == 1 && neighbors[1][0] == 2 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 1 && neighbors[0][2] == 2 && neighbors[1][2] == 2) {
                        cell.wallImage = wallTiles[38][PacmanGame.mazeTheme];
                    } else if (neighbors[1][0] == 2 && neighbors[2][0] == 1 && neighbors[0][1] == 1 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[1][2] == 2 && neighbors[2][2] == 2) {
                        cell.wallImage = wallTiles[39][PacmanGame.mazeTheme];
                    } else if (neighbors[1][0] == 2 && neighbors[2][0] == 2 && neighbors[0][1] == 1 && neighbors[1][1] == 2 && neighbors[2][1] == 2 && neighbors[1][2] == 2 && neighbors[2][2] == 1) {
                        cell.wallImage = wallTiles[40][PacmanGame.mazeTheme];
                    } else if (neighbors[0][0] == 2 && neighbors[1][0] == 2 && neighbors[0][1] == 2 && neighbors[1][1] == 2 && neighbors[2][1] == 1 && neighbors[0][2] == 1 && neighbors[1][2] == 2) {
                        cell.wallImage = wallTiles[41][PacmanGame.mazeTheme];
                    } else {
                        cell.wallImage = wallTiles[25][PacmanGame.mazeTheme];
                    }
                }
            }
        }
        mapImage = null;
        // Sized to the full bordered grid; the dirty flag makes the next background paint fill it.
        mapImage = Image.createImage((cols + 2) * cellWidth, (rows + 2) * cellHeight);
        dirty = true;
    }

    /**
     * Fills the interior from a character resource, resets dotCount, and records the 'p', 'r' and
     * 'g' start points in pixels.
     */
    final void loadLevel(String path) {
        dotCount = 0;
        // The reset covers the border too, which the reader never writes, so the border always
        // stays wall.
        for (int row = 0; row < rows + 2; row++) {
            for (int col = 0; col < cols + 2; col++) {
                cells[row * (cols + 2) + col].walkable = 2;
                cells[row * (cols + 2) + col].kind = 0;
            }
        }

        // Mở file bằng DataInputStream 
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        // Reading starts at the first interior cell, past the border.
        int col = 1;
        int row = 1;

        // A failure while reading ends the read without a report, leaving the cells filled so far
        // and wall everywhere else.
        try {
            int ch; // Kí tự đọc được

            while ((ch = in.read()) != -1) // Đọc từng byte
            {
                // Each recognised character fills one cell and moves col on; any other byte, such
                // as a line break, is skipped without moving. Layout therefore depends only on
                // count: each row takes exactly cols recognised characters.
                if (ch == '0') {
                    cells[row * (cols + 2) + col].walkable = 1;
                    col++;
                } else if (ch == '1') {
                    cells[row * (cols + 2) + col].walkable = 2;
                    col++;
                } else if (ch == 'p') {
                    // Start points are the top-left pixel of their cell, e.g. column 3, row 2 with
                    // 8x8 cells gives (24,16).
                    playerStart = new Point(col * cellWidth, row * cellHeight);
                    cells[row * (cols + 2) + col].walkable = 1;
                    col++;
                } else if (ch == 'r') {
                    redStart = new Point(col * cellWidth, row * cellHeight);
                    cells[row * (cols + 2) + col].walkable = 1;
                    redPos = new Point(col * cellWidth, row * cellHeight);
                    redPos.setOffset(redStart.dx, redStart.dy);
                    col++;
                } else if (ch == 'g') {
                    greenStart = new Point(col * cellWidth, row * cellHeight);
                    cells[row * (cols + 2) + col].walkable = 1;
                    greenPos = new Point(col * cellWidth, row * cellHeight);
                    greenPos.setOffset(greenStart.dx, greenStart.dy);
                    col++;
                } else if (ch == '*') {
                    cells[row * (cols + 2) + col].walkable = 1;
                    cells[row * (cols + 2) + col].kind = 1;
                    col++;
                } else if (ch == '#') {
                    cells[row * (cols + 2) + col].walkable = 1;
                    cells[row * (cols + 2) + col].kind = 2;
                    col++;
                } else if (ch == '.') {
                    cells[row * (cols + 2) + col].walkable = 1;
                    cells[row * (cols + 2) + col].kind = 3;
                    // In game modes 1, 2 and 3 the item is not placed, but dotCount below still
                    // counts it.
                    if (PacmanGame.gameMode == 1 || PacmanGame.gameMode == 2 || PacmanGame.gameMode == 3) {
                        cells[row * (cols + 2) + col].kind = 0;
                    }
                    col++;
                    dotCount++;
                } else if (ch == 'o') {
                    cells[row * (cols + 2) + col].walkable = 1;
                    cells[row * (cols + 2) + col].kind = 4;
                    if (PacmanGame.gameMode == 1 || PacmanGame.gameMode == 2 || PacmanGame.gameMode == 3) {
                        cells[row * (cols + 2) + col].kind = 0;
                    }
                    col++;
                    dotCount++;
                }
                // Wraps after the last interior column, e.g. with cols 19 the 19th character makes
                // col 20, so reading goes on at column 1 of the next row.
                if (col > cols) {
                    col = 1;
                    row++;
                }

                // Stops once the last interior row is filled; any remaining bytes are not read.
                if (row > rows) {
                    break;
                }
            }
        } catch (Exception e) {
        }
        // Closed in its own try so it runs whether or not reading failed.
        try {
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Strict comparisons mean boxes that only share an edge do not overlap.
     */
    private static boolean overlaps(Rect r1, Rect r2) {
        if (r2.left < r1.right && r2.top < r1.bottom && r2.right > r1.left && r2.bottom > r1.top) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the pixel box overlaps any wall cell, or, when point is true, any kind-2
     * cell. Only the cells the box's corners fall in are examined.
     */
    final boolean collides(Rect bounds, boolean point) {
        // Integer division maps pixels to cells, e.g. with 8-pixel cells a box from x 8 to 16
        // spans columns 1 and 2, but column 2 starts at 16, so overlaps rejects it.
        int leftCol = bounds.left / cellWidth;
        int topRow = bounds.top / cellHeight;
        int rightCol = bounds.right / cellWidth;
        int bottomRow = bounds.bottom / cellHeight;

        // Clamping keeps the scanned cells inside the bordered grid so getCell returns a tile.
        if (leftCol < 0) {
            leftCol = 0;
        }
        if (topRow < 0) {
            topRow = 0;
        }
        if (rightCol > cols + 1) {
            rightCol = cols + 1;
        }
        if (bottomRow > rows + 1) {
            bottomRow = rows + 1;
        }

        for (int row = topRow; row <= bottomRow; row++) {
            for (int col = leftCol; col <= rightCol; col++) {
                // Walls always block; open cells block only on point checks and only if kind 2.
                if (getCell(col, row).walkable == 2) {
                    if (overlaps(getCell(col, row).bounds, bounds)) {
                        return true;
                    }
                } else if (point) {
                    if (getCell(col, row).kind == 2 && (overlaps(getCell(col, row).bounds, bounds))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Releases every tile and drops the cells array, so this maze cannot be used afterwards.
     * mapImage and the 'r' and 'g' points are static, so clearing them affects every instance.
     */
    public final void release() {
        mapImage = null;
        if (cells != null) {
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] != null) {
                    cells[i].release();
                }
                cells[i] = null;
            }
            cells = null;
        }
        playerStart = null;
        redStart = null;
        greenStart = null;
        redPos = null;
        greenPos = null;
    }
}
