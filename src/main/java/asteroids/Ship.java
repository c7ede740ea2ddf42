/*
 * Holds the player ship's position, velocity, lives and orientation, and moves it each tick.
 * Orientation is a heading 1..4 inside one of four quadrants named by variantSuffix, giving
 * sixteen directions. Each rotation steps the heading, crosses quadrants at the ends, and calls
 * applyThrust, whose push ramps up over successive calls until the ramp table runs out. update()
 * spends queued turns, integrates velocity, and bounces or wraps per AsteroidsGame.boundsChecking;
 * draw() paints the matching spaceship sprite with a wrapped copy at the edges. Suffixes are
 * compared by reference, so they must be the literal instances this class assigns.
 */
package asteroids;

import gamelib.Sprite;
import gamelib.Texts;
import gamelib.Gfx;
import gamelib.Screen;
import gamelib.BitmapFont;

import javax.microedition.lcdui.Graphics;

public final class Ship {
    public int posX;
    public int posY;
    public int width;
    public int height;

    public int heading;
    public String variantSuffix;

    /**
     * Thrust is rejected if it would bring vx² + vy² to 67 or more.
     */
    private static final int MAX_SPEED_SQ = 67;

    /**
     * Thrust multiplier ramp indexed by frameIndex; index 0 never produces thrust, because
     * frameIndex is incremented before use.
     */
    private static final int[] frameTimes = {0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 7, 7};
    public int frameIndex;
    public int frameLimit;

    /**
     * Per-mille magnitudes. getThrustX and getThrustY read opposite halves of the table (delta - 1
     * versus delta + 3), so one component grows as the other shrinks.
     */
    private static final int[] sineTable = {923, 707, 382, 0, 382, 707, 923, 1000};

    public int lives;
    public int velocityX;
    public int velocityY;
    /**
     * Turns still to perform, one per update(): positive means rotateForward, negative means
     * rotateBack.
     */
    public int pendingTurns;

    /**
     * Restores lives from the Lives text, centres the ship, and takes its size from the spaceship4
     * sprite, which must load. It then turns forward an odd 1 to 15 times for a random start
     * direction; each turn thrusts, so velocity is zeroed last.
     */
    public final void reset() {
        lives = Integer.parseInt(Texts.get("Lives"));
        heading = 4;
        frameIndex = 0;
        posX = Screen.width >> 1;
        posY = Screen.height >> 1;
        variantSuffix = "";
        frameLimit = frameTimes.length - 1;
        Sprite sprite = Gfx.loadImage(new StringBuffer("spaceship").append(heading).append(variantSuffix).toString());
        width = sprite.width;
        height = sprite.height;
        pendingTurns = 0;
        int i = Math.abs(AsteroidsGame.rnd.nextInt()) % 16;
        if ((i & 1) == 0) i++;
        for (int j = 0; j < i; j++) rotateForward();
        velocityX = 0;
        velocityY = 0;
    }

    public final void releaseSprite() {
        variantSuffix = null;
    }

    /**
     * Step read from the dx<h>k and dy<h>k texts for the base quadrant and mirrored for the
     * others: _up reads entry 4 - heading with x negated, _lv negates both, and _dn reads 4 -
     * heading with y negated. Heading 4 in _up and _dn is fixed at (-4, 0) and (4, 0) instead.
     * Missing texts give 0, and an unmatched suffix returns (0, 0).
     */
    public final int[] getStepDelta() {
        int[] result = new int[2];
        if (variantSuffix == "") {
            String s = Texts.get(new StringBuffer("dx").append(heading).append("k").toString());
            result[0] = s == null ? 0 : Integer.parseInt(s, 10);
            s = Texts.get(new StringBuffer("dy").append(heading).append("k").toString());
            result[1] = s == null ? 0 : Integer.parseInt(s, 10);
        } else if (variantSuffix == "_up") {
            if (heading == 4) {
                result[0] = -4;
                result[1] = 0;
            } else {
                String s = Texts.get(new StringBuffer("dx").append(4 - heading).append("k").toString());
                result[0] = s == null ? 0 : -Integer.parseInt(s, 10);
                s = Texts.get(new StringBuffer("dy").append(4 - heading).append("k").toString());
                result[1] = s == null ? 0 : Integer.parseInt(s, 10);
            }
        } else if (variantSuffix == "_lv") {
            String s = Texts.get(new StringBuffer("dx").append(heading).append("k").toString());
            result[0] = s == null ? 0 : -Integer.parseInt(s, 10);
            s = Texts.get(new StringBuffer("dy").append(heading).append("k").toString());
            result[1] = s == null ? 0 : -Integer.parseInt(s, 10);
        } else if (variantSuffix == "_dn") {
            if (heading == 4) {
                result[0] = 4;
                result[1] = 0;
            } else {
                String s = Texts.get(new StringBuffer("dx").append(4 - heading).append("k").toString());
                result[0] = s == null ? 0 : Integer.parseInt(s, 10);
                s = Texts.get(new StringBuffer("dy").append(4 - heading).append("k").toString());
                result[1] = s == null ? 0 : -Integer.parseInt(s, 10);
            }
        }
        return result;
    }

    public final void loseLife() {
        if (lives > 0) {
            lives--;
            // Queues -19..19 turns, spun off in either direction by update(); at zero lives
            // nothing is queued.
            pendingTurns = AsteroidsGame.rnd.nextInt() % 20;
        } else {
            lives = 0;
        }
    }

    /**
     * Heading runs 1..4; stepping past 4 restarts at 1 in the next quadrant ("" to _up to _lv to
     * _dn and back). Resetting frameIndex restarts the thrust ramp.
     */
    public final void rotateForward() {
        heading++;
        frameIndex = 0;
        if (heading == 5) {
            if (variantSuffix == "") variantSuffix = "_up";
            else if (variantSuffix == "_dn") variantSuffix = "";
            else if (variantSuffix == "_lv") variantSuffix = "_dn";
            else if (variantSuffix == "_up") variantSuffix = "_lv";
            heading = 1;
        }
        applyThrust();
    }

    /**
     * Mirror of rotateForward: going below 1 wraps to 4 in the previous quadrant.
     */
    public final void rotateBack() {
        heading--;
        frameIndex = 0;
        if (heading == 0) {
            if (variantSuffix == "") variantSuffix = "_dn";
            else if (variantSuffix == "_dn") variantSuffix = "_lv";
            else if (variantSuffix == "_lv") variantSuffix = "_up";
            else if (variantSuffix == "_up") variantSuffix = "";
            heading = 4;
        }
        applyThrust();
    }

    /**
     * Returns true while the ship has any velocity.
     */
    public final boolean update() {
        if (pendingTurns > 0) { rotateForward(); pendingTurns--; }
        else if (pendingTurns < 0) { rotateBack(); pendingTurns++; }
        posX += velocityX;
        posY += velocityY;
        if (AsteroidsGame.boundsChecking) {
            if (posX > Screen.width) { velocityX = -velocityX; posX = Screen.width; }
            if (posX < 0) { velocityX = -velocityX; posX = 0; }
            if (posY >= Screen.height - AsteroidsGame.panelY) { velocityY = -velocityY; posY = Screen.height - AsteroidsGame.panelY; }
            if (posY < 0) { velocityY = -velocityY; posY = 0; }
        } else {
            // Wrap mode waits until the ship is a quarter of its size past an edge, then shifts it
            // by the screen size plus one.
            if (posX > Screen.width + (width >> 2) + 1) posX -= Screen.width + 1;
            if (posX < -(width >> 2) - 1) posX += Screen.width + 1;
            if (posY >= Screen.height + (height >> 2) + 1 - AsteroidsGame.panelY) posY -= Screen.height + 1 - AsteroidsGame.panelY;
            if (posY < -(height >> 2) - 1) posY += Screen.height + 1 - AsteroidsGame.panelY;
        }
        if (velocityX == 0 && velocityY == 0) {
            return false;
        }
        return true;
    }

    /**
     * Thrust is frameTimes[frameIndex] times the direction component, divided by 1000 and
     * truncated; e.g. frameIndex 4 at heading 1 in the base quadrant gives 2 * 923 / 1000 = 1 on x
     * and 2 * -382 / 1000 = 0 on y. Past frameLimit the thrust is zero, and the whole push is
     * dropped if it would reach MAX_SPEED_SQ.
     */
    public final void applyThrust() {
        int[] thrust = {0, 0};
        frameIndex++;
        if (frameIndex > frameLimit) {
            frameIndex = frameLimit;
        } else {
            thrust[0] = frameTimes[frameIndex] * getThrustX(heading, variantSuffix) / 1000;
            thrust[1] = frameTimes[frameIndex] * getThrustY(heading, variantSuffix) / 1000;
        }
        int speedSq = (velocityX + thrust[0]) * (velocityX + thrust[0]) +
                      (velocityY + thrust[1]) * (velocityY + thrust[1]);
        if (speedSq < MAX_SPEED_SQ) {
            velocityX += thrust[0];
            velocityY += thrust[1];
        }
    }

    /**
     * Draws nothing at zero lives. The sprite for the current heading and suffix is loaded on
     * every call; if it is missing, a label with the sprite name is drawn 15 pixels below the ship
     * instead.
     */
    public final void draw() {
        if (lives > 0) {
            Sprite sprite;
            if ((sprite = Gfx.loadImage(new StringBuffer("spaceship").append(heading).append(variantSuffix).toString())) != null) {
                // 1000 marks that no wrapped copy has to be drawn
                int wrapX = 1000, wrapY = 1000;
                int x = posX - (width >> 1), y = posY - (height >> 1);
                sprite.draw(x, y);
                if (!AsteroidsGame.boundsChecking) {
                    // The copy is shifted a full screen width when the ship overlaps a side, and
                    // by the play height above the panel when it overlaps the top or bottom; at a
                    // corner both shifts apply.
                    if (x < 0) { wrapX = x + Screen.width; wrapY = y; }
                    else if (x + width > Screen.width) { wrapX = x - Screen.width; wrapY = y; }
                    if (y < 0) { if (wrapX == 1000) wrapX = x; wrapY = y + Screen.height - AsteroidsGame.panelY; }
                    else if (y + height > Screen.height - AsteroidsGame.panelY) { if (wrapX == 1000) wrapX = x; wrapY = y - Screen.height + AsteroidsGame.panelY; }
                    if (wrapX != 1000 && wrapY != 1000) sprite.draw(wrapX, wrapY);
                }
            } else {
                BitmapFont.drawString(Screen.graphics, new StringBuffer("spaceship").append(heading).append(variantSuffix).append(" - not found").toString(), posX, posY + 15, Graphics.HCENTER | Graphics.BASELINE);
            }
        }
    }

    /**
     * x component in thousandths; delta must be 1..4, and any other suffix, null included, gives
     * 0. E.g. heading 4 in the base quadrant gives x = sineTable[3] = 0 and y = -sineTable[7] =
     * -1000.
     */
    public static int getThrustX(int delta, String variantSuffix) {
        if (variantSuffix == "") return sineTable[delta - 1];
        else if (variantSuffix == "_lv") return -sineTable[delta - 1];
        else if (variantSuffix == "_up") return -sineTable[delta + 3];
        else if (variantSuffix == "_dn") return sineTable[delta + 3];
        return 0;
    }

    /**
     * Counterpart of getThrustX with the quadrant signs rearranged: _dn is positive on y from the
     * first half of the table, and the base quadrant is negative from the second half.
     */
    public static int getThrustY(int delta, String variantSuffix) {
        if (variantSuffix == "_dn") return sineTable[delta - 1];
        else if (variantSuffix == "_up") return -sineTable[delta - 1];
        else if (variantSuffix == "_lv") return sineTable[delta + 3];
        else if (variantSuffix == "") return -sineTable[delta + 3];
        return 0;
    }
}
