/*
 * Draws one maze cell in two passes: a background pass with the base wall art, the cell's own
 * sprite and small pickups, and a foreground pass with animated kind 1 and kind 4 art. Static
 * animFrame and blinkOn are shared by every tile, so all animated cells stay in step and blink
 * together.
 */
package pacman;

final class Tile
{
    final void draw(int dx, int dy, boolean foreground)
    {
        // The whole foreground pass is skipped while blinkOn is false, so kind 1 and kind 4 art
        // flashes on and off.
        if (foreground && !Tile.blinkOn) return;

        int cx = dx + (PacmanGame.tileWidth >> 1);
        int cy = dy + (PacmanGame.tileHeight >> 1);

        if (!foreground)
        {
            Painter.drawSpriteCentered(Maze.wallTiles[0][PacmanGame.mazeTheme], cx, cy);
            Painter.drawSpriteCentered(this.wallImage, cx, cy);
        }

        if (this.kind == 1)
        {
            if (foreground)
            {
                // animFrame is wrapped by the frame count, so one shared counter serves animations
                // of any length.
                Painter.drawSpriteCentered(Maze.portalSprites.frames[Tile.animFrame % Maze.portalSprites.frames.length], cx, cy);
            }
        }
        else if (this.kind == 2)
        {
            if (!foreground)
            {
                Painter.drawSpriteCentered(Maze.wallTiles[0][PacmanGame.mazeTheme], cx, cy);
            }
        }
        else if (this.kind == 3)
        {
            if (!foreground)
            {
                Painter.drawSpriteCentered(Maze.littleMoneySprites.frames[Tile.animFrame % Maze.littleMoneySprites.frames.length], cx, cy);
            }
        }
        else if (this.kind == 4)
        {
            if (foreground)
            {
                Painter.drawSpriteCentered(this.wallImage, cx, cy);
                Painter.drawSpriteCentered(Maze.bigMoneySprites.frames[Tile.animFrame % Maze.bigMoneySprites.frames.length], cx, cy);
            }
        }
    }

    public final void release()
    {
        this.bounds = null;
        this.wallImage = null;
    }

    Rect bounds = new Rect(0, 0, 0, 0);
    gamelib.Sprite wallImage;
    /**
     * Chooses the extra art drawn here; movers also treat kind 1 and kind 2 cells specially.
     */
    int kind;
    /**
     * 1 marks a cell that Fruit and Ghost may step onto.
     */
    int walkable;

    public static long lastFrameTime = 0;
    public static int animFrame = 0;
    public static boolean blinkOn = true;
}
