/*
 * Moves one ghost through the maze and picks its sprite each update. update handles the frightened
 * reset and the releaseDelay wait, then sets speed from the ghost's state. When the ghost has
 * drifted a tile from its last cell, was blocked or has no heading, it picks a new direction from
 * the nearest cell's open neighbours: away from the player when frightened, toward its start point
 * when eaten, toward the player otherwise, with an unconstrained random choice as fallback.
 * tryMove shifts pixelPos and bounds, sliding up to three pixels around corners; applyFacing
 * records the heading and updateSprite picks the frame.
 */
package pacman;

import java.util.Random;

final class Ghost
{
    Ghost()
    {
        this.bounds = new Rect(0, 0, 0, 0);
        // Starts at pixel (80, 80) heading up with no cell chosen yet; the random generator is
        // seeded from the current time.
        this.pixelPos = new Point(40 + 40, 40 + 40);
        this.facing = new Point(0, -1);
        this.hidden = false;
        this.sprite = null;
        this.animTick = 0;
        this.cell = new TilePos(-1, -1);
        this.moving = true;
        this.frightened = false;
        this.eaten = false;
        this.sfxCounter = 0;

        this.random.setSeed(System.currentTimeMillis());
    }

    /**
     * Unlike Fruit.draw, the sprite is drawn with its top-left at pixelPos rather than centred.
     */
    final void draw(int cameraX, int cameraY)
    {
        if (this.hidden) return;
        Painter.drawSprite(this.sprite, cameraX + this.pixelPos.dx, cameraY + this.pixelPos.dy);
    }

    final void update()
    {
        // clear frightened if chase end
        if (PacmanGame.maxTime == 0)
        {
            this.frightened = false;
        }

        // While releaseDelay is positive the ghost only counts down and refreshes its sprite; this
        // runs before the hidden check, so a hidden ghost still counts down.
        if (this.releaseDelay > 0)
        {
            --this.releaseDelay;
            updateSprite();
            return;
        }
        // if is hidden... no need to update
        if (this.hidden) return;

        // Speed is pixels per update: 2 while frightened, 4 while eaten, 3 otherwise in every game
        // mode.
        if (this.frightened)
        {
            this.speed = 2;
        }
        else if (this.eaten)
        {
            this.speed = 4;

            // sfxCounter runs 0 to 15, so while eaten the sound is requested every 16th update
            // unless another sound is playing.
            if (this.sfxCounter == 15)
            {
                if (!gamelib.Sound.isPlaying())
                {
                    gamelib.Sound.play(1, 1);
                }

                this.sfxCounter = 0;
            }
            else
            {
                this.sfxCounter++;
            }
        }
        else if (PacmanGame.gameMode == 3)
        {
            this.speed = 3;
        }
        else
        {
            this.speed = 3;
        }

        // Copies facing rather than sharing it, so step can change without touching facing.
        this.step.setOffset(this.facing.dx, this.facing.dy); // start from the last direction
        boolean needRetarget = false;
        // offset from the current cell's pixel position
        this.toTarget.setOffset(
            this.cell.col * PacmanGame.tileWidth,
            this.cell.row * PacmanGame.tileHeight);

        this.toTarget.dx -= this.pixelPos.dx;
        this.toTarget.dy -= this.pixelPos.dy;

        // The cell counts as unset only when both coordinates are -1; a replan is due once the
        // ghost is a full tile or more from that cell's pixel origin.
        if (((this.cell.col != -1) || (this.cell.row != -1)) &&
            ((Math.abs(this.toTarget.dx) >= (PacmanGame.tileWidth)) || (Math.abs(this.toTarget.dy) >= (PacmanGame.tileHeight))))
        {
            needRetarget = true;
        }

        // moving is false after a fully blocked tryMove, which also forces a replan.
        if (needRetarget ||
            !this.moving ||
            ((this.step.dx == 0) && (this.step.dy == 0)))
        {
            // choose a direction
            this.targetCell.setCell(
                    (this.pixelPos.dx + (PacmanGame.tileWidth / 2)) / PacmanGame.tileWidth,
                    (this.pixelPos.dy + (PacmanGame.tileHeight / 2)) / PacmanGame.tileHeight);

            if (((this.cell.col != -1) || (this.cell.row != -1)) &&
                ((this.targetCell.col != this.cell.col) ||
                 (this.targetCell.row != this.cell.row)))
            {
                // On reaching a kind 1 cell the ghost is carried to the other one: it searches
                // against its heading for the next kind 1 cell, then steps one cell further along
                // the heading. Heading right into column 20 with the other kind 1 cell at column
                // 2, the search runs 19, 18 ... 2 and the ghost lands at column 3, still heading
                // right.
                if (PacmanGame.maze.getCell(this.targetCell).kind == 1)
                {
                    this.targetCell.setCell(
                    		this.targetCell.col - this.facing.dx,
                    		this.targetCell.row - this.facing.dy);

                    while (PacmanGame.maze.getCell(this.targetCell).kind != 1)
                    {
                        this.targetCell.setCell(
                        		this.targetCell.col - this.facing.dx,
                        		this.targetCell.row - this.facing.dy);
                    }

                    this.targetCell.setCell(
                    		this.targetCell.col + this.facing.dx,
                    		this.targetCell.row + this.facing.dy);

                    this.moveTo(
                            this.targetCell.col * PacmanGame.tileWidth,
                            this.targetCell.row * PacmanGame.tileHeight);
                }
            }

            // get target neighbor cells
            Tile left  = PacmanGame.maze.getCell(this.targetCell.col - 1, this.targetCell.row + 0);
            Tile right = PacmanGame.maze.getCell(this.targetCell.col + 1, this.targetCell.row + 0);
            Tile up    = PacmanGame.maze.getCell(this.targetCell.col + 0, this.targetCell.row - 1);
            Tile down  = PacmanGame.maze.getCell(this.targetCell.col + 0, this.targetCell.row + 1);

            // calculated target walkable
            boolean bLeft  = (left.walkable == 1);
            boolean bRight = (right.walkable == 1);
            boolean bUp    = (up.walkable == 1);
            boolean bDown  = (down.walkable == 1);

            // gets current cell
            Tile curCell = PacmanGame.maze.getCellInBounds(this.cell);

            // no home tiles on non-eaten
            if (!this.eaten)
            {
                // Only a ghost that is not eaten is kept out of kind 2 cells.
                if (left.kind == 2) bLeft = false;
                if (right.kind == 2) bRight = false;
                if (up.kind == 2) bUp = false;
                if (down.kind == 2) bDown = false;
            }

            // calculate path
            int paths = 0;

            // paths counts open exits; fewer than two means a dead end, the only place the ghost
            // may turn back to its previous cell.
            if (bLeft) paths++;
            if (bRight) paths++;
            if (bUp) paths++;
            if (bDown) paths++;

            this.step.setOffset(0, 0); // default to no movement

            // Each branch below sets toTarget as a direction hint and may rule out an axis; the
            // loop accepts a direction only if its sign agrees with toTarget, and a zero component
            // allows both ways on that axis.
            boolean tryLeft = true;
            boolean tryRight = true;
            boolean tryUp = true;
            boolean tryDown = true;

            // toTarget points from the player to the ghost, so accepted moves increase the
            // distance. When the vertical gap is within about a tile the ghost flees horizontally,
            // otherwise vertically: a ghost 40 pixels right of the player on the same row gives
            // (40, 0), so left is refused while right, up and down remain.
            if (this.frightened)
            {
                // run from player
                this.toTarget.dx = (this.pixelPos.dx - PacmanGame.player.position.dx);
                this.toTarget.dy = (this.pixelPos.dy - PacmanGame.player.position.dy);

                // ghost line is same as player line
                if ((this.toTarget.dy <= PacmanGame.tileWidth) &&
                    (this.toTarget.dy >= -(PacmanGame.tileHeight)))
                {
                    // run to horizontal
                    this.toTarget.dy = 0;
                }
                else
                {
                    // run to vertical
                    this.toTarget.dx = 0;
                }
            }
            else if (this.eaten)
            {
                // goes home
                if ((this.personality == 0) || (this.personality == 3))
                {
                    // Personalities 0 and 3 return to redStart, the others to greenStart; toTarget
                    // points from the ghost to that pixel.
                    this.toTarget.dx = (Maze.redStart.dx - this.pixelPos.dx);
                    this.toTarget.dy = (Maze.redStart.dy - this.pixelPos.dy);
                }
                else
                {
                    this.toTarget.dx = (Maze.greenStart.dx - this.pixelPos.dx);
                    this.toTarget.dy = (Maze.greenStart.dy - this.pixelPos.dy);
                }

                // If the horizontal way toward home is closed or leads back and the vertical way
                // toward it is too, dx becomes 1 or -1 so the opposite horizontal direction is the
                // one allowed. For example dx -50 and dy -30 with left and up both walled gives dx
                // 1; when dy is 0 no flip happens.
                if (this.toTarget.dx < 0)
                {
                    // left is closed or leads back
                    if (!bLeft || (left == curCell))
                    {
                        if (this.toTarget.dy < 0)
                        {
                            // left-up
                            if (!bUp || (up == curCell))
                            {
                                this.toTarget.dx = 1;
                            }
                        }
                        else if (this.toTarget.dy > 0)
                        {
                            // left-down
                            if (!bDown || (down == curCell))
                            {
                                this.toTarget.dx = 1;
                            }
                        }
                    }
                }
                else if (this.toTarget.dx > 0)
                {
                    // right is closed or leads back
                    if (!bRight || (right == curCell))
                    {
                        if (this.toTarget.dy < 0)
                        {
                            // right-up
                            if (!bUp || (up == curCell))
                            {
                                this.toTarget.dx = -1;
                            }
                        }
                        else if (this.toTarget.dy > 0)
                        {
                            // right-down
                            if (!bDown || (down == curCell))
                            {
                                this.toTarget.dx = -1;
                            }
                        }
                    }
                }

                // up until target
                if (this.toTarget.dy < 0)
                {
                    if (bUp)
                    {
                        if (((up != curCell) || (paths < 2)))
                        {
                            // With integer dx this means dx is exactly 0: home lies straight above
                            // or below and that way is usable, so left and right are skipped and
                            // only the vertical move can be chosen.
                            if ((this.toTarget.dx > -1) &&
                                (this.toTarget.dx < 1))
                            {
                                // in a line completely vertical
                                tryLeft = false;
                                tryRight = false;
                            }
                        }
                    }
                }
                // down until target
                else if (this.toTarget.dy > 0)
                {
                    if (bDown)
                    {
                        if ((down != curCell) || (paths < 2))
                        {
                            if ((this.toTarget.dx > -1) &&
                                (this.toTarget.dx < 1))
                            {
                                // in a line completely vertical
                                tryLeft = false;
                                tryRight = false;
                            }
                        }
                    }
                }
            }
            else
            {
                // hunt player
                this.toTarget.dx = PacmanGame.player.position.dx - this.pixelPos.dx;
                // toTarget points from the ghost to the player.
                this.toTarget.dy = PacmanGame.player.position.dy - this.pixelPos.dy;

                // out of line with player
                if ((this.toTarget.dy > PacmanGame.tileWidth) ||
                    (this.toTarget.dy < -(PacmanGame.tileHeight)))
                {
                    // run to vertical
                    this.toTarget.dx = 0;
                }

                // Within one pixel of the player's row only horizontal moves are tried, and only
                // toward the player.
                if ((this.toTarget.dy <= 1) && (this.toTarget.dy >= -1))
                {
                    // in a line completely horizontal
                    tryUp = false;
                    tryDown = false;
                }
            }

            // Random order, each direction once; a direction is accepted if it is open, is not the
            // way back unless at a dead end, and agrees in sign with toTarget.
            while ((this.step.dx == 0) && (this.step.dy == 0) && (tryLeft || tryRight || tryUp || tryDown))
            {
                // Always 0 to 3, since Math.abs(Integer.MIN_VALUE) % 4 is 0.
                int r = Math.abs(this.random.nextInt()) % 4;

                switch (r)
                {
                    case 0:
                        if (tryLeft)
                        {
                            if (bLeft)
                                if (((left != curCell) || (paths < 2)) && (this.toTarget.dx <= 0))
                                {
                                    // left
                                    this.step.setOffset(-1, 0); // not null move
                                }

                            tryLeft = false;
                        }
                        break;

                    case 1:
                        if (tryRight)
                        {
                            if (bRight)
                                if (((right != curCell) || (paths < 2)) && (this.toTarget.dx >= 0))
                                {
                                    // right
                                    this.step.setOffset(1, 0); // not null move
                                }

                            tryRight = false;
                        }
                        break;

                    case 2:
                        if (tryUp)
                        {
                            if (bUp)
                                if (((up != curCell) || (paths < 2)) && (this.toTarget.dy <= 0))
                                {
                                    // up
                                    this.step.setOffset(0, -1); // not null move
                                }

                            tryUp = false;
                        }
                        break;

                    case 3:
                    	if (tryDown)
                        {
                    		if (bDown)
                    			if (((down != curCell) || (paths < 2)) && (this.toTarget.dy >= 0))
                    			{
                    			// down
                    				this.step.setOffset(0, 1); // not null move
                    			}

                    		tryDown = false;
                        }
                        break;
                }
            } // end of while (...)
            
            // can't move this round?
            if ((this.step.dx == 0) && (this.step.dy == 0))
            {
                // If the hints ruled out every open direction, choose again at random among open
                // exits without the toTarget filter; step still stays (0, 0) when no exit is
                // usable, which forces a replan next update.
                boolean tryLeft2 = true;
                boolean tryRight2 = true;
                boolean tryUp2 = true;
                boolean tryDown2 = true;
                
                while ((this.step.dx == 0) && (this.step.dy == 0) && (tryLeft2 || tryRight2 || tryUp2 || tryDown2))
                {
                    int r = Math.abs(this.random.nextInt()) % 4;
                    
                    switch (r)
                    {
                        case 0:
                            if (tryLeft2)
                            {
                                if (bLeft)
                                    if (((left != curCell) || (paths < 2)))
                                    {
                                        this.step.setOffset(-1, 0); // not null move
                                    }
                                
                                tryLeft2 = false;
                            }
                            break;
                            
                        case 1:
                            if (tryRight2)
                            {
                                if (bRight)
                                    if (((right != curCell) || (paths < 2)))
                                    {
                                        this.step.setOffset(1, 0); // not null move
                                    }
                                
                                tryRight2 = false;
                            }
                            break;
                            
                        case 2:
                            if (tryUp2)
                            {
                                if (bUp)
                                    if (((up != curCell) || (paths < 2)))
                                    {
                                        this.step.setOffset(0, -1); // not null move
                                    }
                                
                                tryUp2 = false;
                            }
                            break;
                            
                        case 3:
                            if (tryDown2)
                            {
                                if (bDown)
                                    if (((down != curCell) || (paths < 2)))
                                    {
                                        this.step.setOffset(0, 1); // not null move
                                    }
                                
                                tryDown2 = false;
                            }
                            break;
                    }
                } // end of while (...)
            }

            // Copies the coordinates, so cell and targetCell stay separate objects reused on every
            // replan.
            this.cell.setCell(this.targetCell.col, this.targetCell.row);

            // check end of home
            if (this.eaten)
            {
                // The eaten state ends when the planned cell equals the start pixel rounded to a
                // cell; the ghost is then sent upward, overriding the step just chosen.
                if ((this.personality == 0) || (this.personality == 3))
                {
                    if ((this.cell.col == (Maze.redStart.dx + (PacmanGame.tileWidth / 2)) / PacmanGame.tileWidth) &&
                        (this.cell.row == (Maze.redStart.dy + (PacmanGame.tileHeight / 2)) / PacmanGame.tileHeight))
                    {
                        this.eaten = false;
                        this.step.setOffset(0, -1);
                    }
                }
                else
                {
                    if ((this.cell.col == (Maze.greenStart.dx + (PacmanGame.tileWidth / 2)) / PacmanGame.tileWidth) &&
                        (this.cell.row == (Maze.greenStart.dy + (PacmanGame.tileHeight / 2)) / PacmanGame.tileHeight))
                    {
                        this.eaten = false;
                        this.step.setOffset(0, -1);
                    }
                }
            }
        }  // end of if (needRetarget || ...)

        // try movement
        this.tryMove(this.newPos, this.step, this.oldPos);
        // tryMove may overwrite step with facing after a blocked move, so the heading recorded
        // here is the last direction attempted.
        this.applyFacing(this.step);
        this.updateSprite();
    }

    private void applyFacing(Point p)
    {
        // Counts every update that reaches the movement stage.
        ++this.moveCount;

        // A change of heading restarts the animation tick.
        if ((p.dx != this.facing.dx) || (p.dy != this.facing.dy))
        {
            this.animTick = 0;
        }

        this.facing.setOffset(p.dx, p.dy);
    }

    /**
     * Moves speed pixels along dir; on collision tries sidesteps of -3 to +3 pixels on the other
     * axis in that order, skipping 0, and keeps the first free position, letting the ghost round
     * corners it meets slightly off-line. If all fail, the old position is restored, moving is
     * cleared, and when dir differs from facing the move is retried once along facing.
     */
    private void tryMove(Point newPos, Point dir, Point oldPos)
    {
        this.moving = true;

        newPos.dx = this.pixelPos.dx + (this.speed * dir.dx);
        newPos.dy = this.pixelPos.dy + (this.speed * dir.dy);

        oldPos.setOffset(this.pixelPos.dx, this.pixelPos.dy);
        this.moveTo(newPos.dx, newPos.dy);

        if (PacmanGame.maze.collides(this.bounds, false))
        {
            if (dir.dx != 0)
            {
                for (int m = -3; m < 4; m++)
                {
                    if (m != 0)
                    {
                        this.moveTo(newPos.dx, newPos.dy + m);
                        if (!PacmanGame.maze.collides(this.bounds, false))
                        {
                            return;
                        }
                    }
                }
            }
            else
            {
                for (int m = -3; m < 4; m++)
                {
                    if (m != 0)
                    {
                        this.moveTo(newPos.dx + m, newPos.dy);

                        if (!PacmanGame.maze.collides(this.bounds, false))
                        {
                            return;
                        }
                    }
                }
            }

            this.moving = false;
            this.moveTo(oldPos.dx, oldPos.dy);

            if ((dir.dx != this.facing.dx) || (dir.dy != this.facing.dy))
            {
                // dir is the caller's step, so step changes too; the recursive call has dir equal
                // to facing and cannot recurse again.
                dir.setOffset(this.facing.dx, this.facing.dy);
                this.tryMove(newPos, dir, oldPos);
            }
        }
    }

    /**
     * Picks an index into ghostFrames: base 16 when frightened, otherwise personality * 4, or 20
     * when eaten, plus a heading offset. Normal offsets are right 3, left 2, down 0, up 1; eaten
     * ones are right 1, left 3, down 0, up 2. Personality 2 heading left gives 8 + 2 = 10.
     */
    private void updateSprite()
    {
        this.animTick %= 6;
        int sprite;

        if (this.frightened)
        {
            sprite = 2 * 2 * 4;
        }
        else
        {
            sprite = 0;
            sprite += this.personality * 4;
        }

        // While maxTime is 1 to 89 the base drops to 0 on three of every six ticks: 42 % 6 = 0
        // uses base 0 while 40 % 6 = 4 keeps it; eaten ghosts are unaffected because their base is
        // set below.
        if ((PacmanGame.maxTime > 0) && (PacmanGame.maxTime < 90))
        {
            if (PacmanGame.maxTime % 6 < 3)
                sprite = 0;
        }

        if (this.eaten)
        {
            sprite = 5 * 2 * 2;

            if (this.facing.dx > 0)
                sprite++;
            else if (this.facing.dx < 0)
                sprite += 3;
            else if (this.facing.dy > 0)
                sprite += 0;
            else if (this.facing.dy < 0)
                sprite += 2;
        }
        else if (this.facing.dx > 0)
            sprite += 3;
        else if (this.facing.dx < 0)
            sprite += 2;
        else if (this.facing.dy > 0)
            sprite += 0;
        else if (this.facing.dy < 0)
            sprite++;

        this.sprite = PacmanGame.ghostFrames[sprite];

        // Animation counters advance only while the ghost is moving.
        if (this.moving)
        {
            this.animTick++;
            ++this.frameCount;
        }
    }

    /**
     * Keeps bounds equal to the tile-sized box at pixelPos; every move goes through here.
     */
    final void moveTo(int dx, int dy)
    {
        this.pixelPos.dx = dx;
        this.pixelPos.dy = dy;
        this.bounds.set(
            this.pixelPos.dx,
            this.pixelPos.dy,
            this.pixelPos.dx + PacmanGame.tileWidth,
            this.pixelPos.dy + PacmanGame.tileHeight);
    }

    /**
     * Drops references; the ghost must not be drawn or updated afterwards.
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
    int animTick;
    TilePos cell;
    /**
     * Cleared after a fully blocked move, which forces a replan next update.
     */
    boolean moving;
    boolean frightened;
    boolean eaten;
    /**
     * Skips drawing and movement, though releaseDelay still counts down.
     */
    boolean hidden;
    /**
     * Picks the sprite block (personality * 4) and which start point an eaten ghost heads for.
     */
    int personality;
    int sfxCounter;
    int frameCount = 0;
    /**
     * Updates left to stand still before movement resumes.
     */
    int releaseDelay;
    Point toTarget = new Point();
    /**
     * Nearest cell found during a replan; one object reused on every update.
     */
    TilePos targetCell = new TilePos(0, 0);
    Random random = new Random();
    Point step = new Point();
    Point newPos = new Point();
    Point oldPos = new Point();
    int moveCount = 0;
    int speed;
}
