/*
 * Moves a bonus fruit through the maze, wandering at random rather than heading anywhere. Each
 * update decides whether a new plan is due, then picks a random open neighbour of the nearest
 * cell, turning back only at a dead end. tryMove then shifts pixelPos by speed pixels, keeps
 * bounds in step and slides one pixel sideways around corners. applyHeading stores the heading and
 * picks the current frame of the fruit kind's animation, while a sound is requested periodically.
 */
package pacman;

import java.util.Random;

final class Fruit
{
    Fruit()
    {
        this.bounds = new Rect(0, 0, 0, 0);
        // Starts at the top-left pixel of tile (10, 10); cell stays (-1, -1) until the first plan,
        // which turns off the retarget distance check, and kind 0 keeps the fruit from being
        // drawn.
        this.pixelPos = new Point(PacmanGame.tileWidth * 10, PacmanGame.tileHeight * 10);
        this.facing = new Point(0, 0);
        this.sprite = null;
        this.cell = new TilePos(-1, -1);
        this.replanning = 0;
        this.type = 0;
        this.speed = 1;
        this.sfxCounter = 0;
    }

    final void draw(int cameraX, int cameraY)
    {
        // Kind 0 means no fruit, so nothing is drawn; pixelPos is the top-left of the tile-sized
        // bounds, so half a tile is added to centre the sprite.
        if (this.type != 0)
        {
            int screenX = cameraX + (PacmanGame.tileWidth / 2);
            int screenY = cameraY + (PacmanGame.tileHeight / 2);
            Painter.drawSpriteCentered(this.sprite, screenX + this.pixelPos.dx, screenY + this.pixelPos.dy);
        }
    }

    final void update()
    {
        this.frameCount++;

        // The counter runs 0 to 10 and then resets, so the sound is requested every 11th update
        // and skipped while another sound is still playing.
        if (this.sfxCounter == 10)
        {
            if (!gamelib.Sound.isPlaying())
            {
                gamelib.Sound.play(6, 1);
            }

            this.sfxCounter = 0;
        } else
        {
            this.sfxCounter++;
        }

        // Copies facing rather than sharing it, so step can change without touching facing.
        this.step.setOffset(this.facing.dx, this.facing.dy); // start from the last direction
        // Set when the fruit has drifted far enough from the cell its last plan was made from.
        boolean needRetarget = false;
        // offset from the current cell's pixel position
        this.toTarget.setOffset(
                this.cell.col * PacmanGame.tileWidth,
                this.cell.row * PacmanGame.tileHeight);

        // toTarget ends as the cell's pixel origin minus the current position, i.e. how far the
        // fruit has moved away from that cell.
        this.toTarget.dx -= this.pixelPos.dx;
        this.toTarget.dy -= this.pixelPos.dy;

        // A new plan is due once the fruit is tileWidth - 1 or more pixels from the cell on either
        // axis; the check is skipped while cell is still unset.
        if ((this.cell.col != -1) &&
            (this.cell.row != -1) &&
            ((Math.abs(this.toTarget.dx) >= (PacmanGame.tileWidth - 1)) || (Math.abs(this.toTarget.dy) >= (PacmanGame.tileHeight - 1))))
        {
            needRetarget = true;
        }

        // Also replans after a fully blocked move (replanning 0) or when there is no heading at
        // all.
        if (needRetarget ||
            (this.replanning == 0) ||
            ((this.step.dx == 0) && (this.step.dy == 0)))
        {
            // Rounds the position to the nearest cell: with a 16-pixel tile, pixel x 24 gives (24
            // + 8) / 16 = 2, so the fruit counts as in column 2 once it is at least half way
            // there.
            TilePos nextTarget = new TilePos(0, 0);

            // choose a direction
            nextTarget.setCell(
                    (this.pixelPos.dx + (PacmanGame.tileWidth / 2)) / PacmanGame.tileWidth,
                    (this.pixelPos.dy + (PacmanGame.tileHeight / 2)) / PacmanGame.tileHeight);

            if ((this.cell.col != -1) &&
                (this.cell.row != -1) &&
                ((nextTarget.col != this.cell.col) ||
                 (nextTarget.row != this.cell.row)))
            {
                // Entering a kind 1 cell (drawn with portal sprites) sends the search backwards
                // against the heading until the next kind 1 cell, and the fruit is placed on that
                // cell.
                if (PacmanGame.maze.getCell(nextTarget).kind == 1)
                {
                    nextTarget.setCell(
                        nextTarget.col - this.facing.dx,
                        nextTarget.row - this.facing.dy);

                    while (PacmanGame.maze.getCell(nextTarget).kind != 1)
                    {
                        nextTarget.setCell(
                            nextTarget.col - this.facing.dx,
                            nextTarget.row - this.facing.dy);
                    }

                    this.moveTo(
                        nextTarget.col * PacmanGame.tileWidth,
                        nextTarget.row * PacmanGame.tileHeight);
                }
            }

            // The four neighbours of the chosen cell, one step out on each axis.
            Tile left  = PacmanGame.maze.getCell(nextTarget.col - 1, nextTarget.row + 0);
            Tile right = PacmanGame.maze.getCell(nextTarget.col + 1, nextTarget.row + 0);
            Tile up    = PacmanGame.maze.getCell(nextTarget.col + 0, nextTarget.row - 1);
            Tile down  = PacmanGame.maze.getCell(nextTarget.col + 0, nextTarget.row + 1);

            int paths = 0;

            // A neighbour is open only when walkable is 1; kind 2 cells are then ruled out below.
            boolean bLeft  = (left.walkable == 1);
            boolean bRight = (right.walkable == 1);
            boolean bUp    = (up.walkable == 1);
            boolean bDown  = (down.walkable == 1);

            // Tile of the cell the previous plan started from; a neighbour that is this same
            // object, compared by reference, is the way back.
            Tile curCell = PacmanGame.maze.getCellInBounds(this.cell);

            if (left.kind == 2)  bLeft = false;
            if (right.kind == 2) bRight = false;
            if (up.kind == 2)    bUp = false;
            if (down.kind == 2)  bDown = false;

            // paths counts open exits; fewer than two means a dead end, the only place turning
            // back is allowed.
            if (bLeft) paths++;
            if (bRight) paths++;
            if (bUp) paths++;
            if (bDown) paths++;

            this.step.setOffset(0, 0); // default to no movement

            // Each direction is tried at most once, in random order; the loop stops at the first
            // accepted one or after all four are rejected, leaving step at (0, 0) so the next
            // update replans.
            boolean tryLeft = true;
            boolean tryRight = true;
            boolean tryUp = true;
            boolean tryDown = true;

            while ((this.step.dx == 0) &&
                    (this.step.dy == 0) &&
                    (tryLeft || tryRight || tryUp || tryDown))
            {
                // Math.abs(Integer.MIN_VALUE) stays negative, but that value % 4 is 0, so r is
                // always 0 to 3.
                int r = Math.abs(this.random.nextInt()) % 4;

                switch (r)
                {
                    case 0:
                        if (tryLeft)
                        {
                            // Turning back to the previous cell is allowed only when fewer than
                            // two exits are open.
                            if (bLeft)
                                if ((left != curCell) || (paths < 2))
                                {
                                    this.step.setOffset(-1, 0);
                                }

                            tryLeft = false;
                        }
                        break;

                    case 1:
                        if (tryRight)
                        {
                            if (bRight)
                                if ((right != curCell) || (paths < 2))
                                {
                                    this.step.setOffset(1, 0);
                                }

                            tryRight = false;
                        }
                        break;

                    case 2:
                        if (tryUp)
                        {
                            if (bUp)
                                if ((up != curCell) || (paths < 2))
                                {
                                    this.step.setOffset(0, -1);
                                }

                            tryUp = false;
                        }
                        break;

                    case 3:
                        if (tryDown)
                            {
                        if (bDown)
                            if ((down != curCell) || (paths < 2))
                            {
                                this.step.setOffset(0, 1); // not null move
                            }

                        tryDown = false;
                    }
                    break;
                }
            } // end of while (...)

            // cell now refers to the new TilePos, which is the reference point for the next
            // retarget check.
            this.cell = nextTarget;
        }  // end of if (needRetarget || replanning == 0 || ...)

        // try movement
        this.tryMove(this.newPos, this.step, this.oldPos);
        // Runs every update, so the animation frame advances even when no move was made.
        this.applyHeading(this.step);
    }

    /**
     * Stores the heading and picks the sprite for the fruit kind; only kinds 1 through 7 select an
     * animation.
     */
    private void applyHeading(Point p)
    {
        this.facing.setOffset(p.dx, p.dy);

        gamelib.Animation animation = null;

        if (this.type == 1)
        {
            animation = PacmanGame.cherryAnimation;
        }
        else if (this.type == 2)
        {
            animation = PacmanGame.vineAnimation;
        }
        else if (this.type == 3)
        {
            animation = PacmanGame.orangeAnimation;
        }
        else if (this.type == 4)
        {
            animation = PacmanGame.plumAnimation;
        }
        else if (this.type == 5)
        {
            animation = PacmanGame.appleAnimation;
        }
        else if (this.type == 6)
        {
            animation = PacmanGame.pearAnimation;
        }
        else if (this.type == 7)
        {
            animation = PacmanGame.strawberryAnimation;
        }

        // Each frame shows for two updates: with three frames, frameCount 7 gives 7 / 2 = 3 and 3
        // % 3 = 0, the first frame.
        this.sprite = animation.frames[(this.frameCount / 2) % animation.frames.length];
    }

    /**
     * Moves speed pixels along dir; on collision tries a one-pixel sidestep on the other axis, -1
     * then +1, and keeps the first free position. If both fail, the old position is restored,
     * replanning is cleared and the move is retried once along facing when dir differs from it.
     */
    private void tryMove(Point newPos, Point dir, Point oldPos)
    {
        // Assumed successful; cleared below only when every attempt collides.
        this.replanning = 1;

        newPos.dx = this.pixelPos.dx + this.speed * dir.dx * 1;
        newPos.dy = this.pixelPos.dy + this.speed * dir.dy * 1;

        // Saved before moving so a blocked move can be undone.
        oldPos.setOffset(this.pixelPos.dx, this.pixelPos.dy);

        this.moveTo(newPos.dx, newPos.dy);

        if (PacmanGame.maze.collides(this.bounds, true))
        {
            if (dir.dx != 0)
            {
                for (int m = -1; m < 2; m++)
                    if (m != 0)
                    {
                        this.moveTo(newPos.dx, newPos.dy + m);
                        if (!PacmanGame.maze.collides(this.bounds, true))
                        {
                            return;
                        }
                    }
            }
            else
            {
                for (int m = -1; m < 2; m++)
                    if (m != 0)
                    {
                        this.moveTo(newPos.dx + m, newPos.dy);
                        if (!PacmanGame.maze.collides(this.bounds, true))
                        {
                            return;
                        }
                    }
            }

            this.replanning = 0;
            this.moveTo(oldPos.dx, oldPos.dy);

            // The recursive call passes facing itself as dir, so this test fails there and
            // recursion stops after one level.
            if ((dir.dx != this.facing.dx) || (dir.dy != this.facing.dy))
            {
                this.tryMove(newPos, this.facing, oldPos);
            }
        }
    }

    /**
     * bounds is always the tile-sized box whose top-left is pixelPos; every position change goes
     * through here to keep the two in step.
     */
    final void moveTo(int dx, int dy)
    {
        this.pixelPos.setOffset(dx, dy);
        this.bounds.set(
            this.pixelPos.dx,
            this.pixelPos.dy,
            this.pixelPos.dx + PacmanGame.tileWidth,
            this.pixelPos.dy + PacmanGame.tileHeight);
    }

    /**
     * Drops all object references; draw and update must not be called afterwards.
     */
    public final void release()
    {
        this.bounds = null;
        this.pixelPos = null;
        this.facing = null;
        this.sprite = null;
        this.cell = null;
    }

    Rect bounds;
    Point pixelPos;
    Point facing;
    gamelib.Sprite sprite;
    /**
     * Cell the last plan was made from; (-1, -1) before the first plan.
     */
    TilePos cell;
    /**
     * 0 hides the fruit; 1 to 7 choose its animation.
     */
    int type;
    /**
     * 1 after a move that did not end blocked, 0 after a fully blocked one; 0 forces a replan on
     * the next update.
     */
    int replanning;
    int frameCount = 0;
    Random random = new Random();
    Point step = new Point();
    Point newPos = new Point();
    Point oldPos = new Point();
    Point toTarget = new Point();
    int sfxCounter;
    /**
     * Pixels moved per update along each axis of the heading.
     */
    int speed;
}
