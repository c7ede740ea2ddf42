/*
 * Models one moving, animated object of the asteroid field. The constructors pick its kind (type),
 * sprite name, hit range and velocity, either from random values or from caller arguments. move()
 * advances the position, wraps or bounces it, and steps the animation frame. drawAt() paints it
 * centred at (x, y) and records the frame size that move() later uses as wrap margins, so wrapping
 * ignores sprite size until the first draw. Shared state comes from AsteroidsGame statics: the
 * random source, the level, the panelY strip at the bottom, and the boundsChecking flag that
 * selects bouncing over wrapping.
 */
package asteroids;

import gamelib.Sprite;
import gamelib.Screen;

public final class Asteroid {
    public int x;
    public int y;
    public int dx;
    public int dy;
    /**
     * Kind code that drives behaviour: 0 moves but neither wraps nor animates, 6 stays put and
     * plays its frames once, 4 wraps a whole frame away and gets no wrap copy, 5 cycles sprite
     * suffixes, and 1 to 3 loop sixteen frames.
     */
    public int type;
    public int hitRange;
    public int frame;
    public int age;
    public String spriteName;
    public int hitPoints;
    private int frameDelay;
    /**
     * Set by drawAt from the size it was given; zero until the first draw, so move() wraps with no
     * sprite margin before then.
     */
    public int frameWidth;
    public int frameHeight;
    public int shotTimer;
    private int speedFactor;
    /**
     * Counts move() calls since the frame last advanced.
     */
    private char animCounter;

    /**
     * Builds a randomly placed object with level-based velocity; type, hitRange and spriteName
     * keep their zero or null defaults, so it behaves as type 0.
     */
    public Asteroid() {
        this.frameWidth = 0;
        this.frameHeight = 0;
        this.shotTimer = 0;
        this.age = 5;
        this.animCounter = 0;
        this.hitPoints = 1;
        this.x = Math.abs(AsteroidsGame.rnd.nextInt()) % Screen.width;
        this.y = Math.abs(AsteroidsGame.rnd.nextInt()) % Screen.height;
        // nextInt() % 8 lies in -7..7, so each component is ((-6..8) * 10 + level) / 20, truncated
        // toward zero; e.g. remainder 3 at level 2 gives (40 + 2) / 20 = 2.
        this.dx = (AsteroidsGame.rnd.nextInt() % 8 + 1) * 10 + AsteroidsGame.level;
        this.dx /= 20;
        this.dy = (AsteroidsGame.rnd.nextInt() % 8 + 1) * 10 + AsteroidsGame.level;
        this.dy /= 20;
        this.speedFactor = 1;
        // frame starts in 0..10 and frameDelay in 0..4.
        this.frame = Math.abs(AsteroidsGame.rnd.nextInt() % 11);
        this.frameDelay = Math.abs(AsteroidsGame.rnd.nextInt() % 5);
    }

    /**
     * tier and variant are summed into a key: 100 gives type 0, 200 gives type 6, 300 reads the
     * type from the sprite name, and any other sum builds the sprite name from tier and variant.
     * An x or dx of -100 asks for a random position or velocity, and a negative frameDelay asks
     * for a random delay.
     */
    public Asteroid(int x, int y, int dx, int dy, int speedFactor, int tier, int variant, String sprite, int frameDelay) {
        this.frameWidth = 0;
        this.frameHeight = 0;
        this.shotTimer = 0;
        this.age = 5;
        this.animCounter = 0;
        this.hitRange = tier == 1 ? 350 : tier == 2 ? 250 : 200;
        int key = tier + variant;
        this.hitPoints = 1;
        this.spriteName = sprite;
        switch (key) {
            case 100: this.type = 0; break;
            case 200: this.type = 6; break;
            case 300:
                // Characters from index 3 on must form an integer, otherwise parseInt throws
                // NumberFormatException; a parsed 3 is promoted to type 4 with four hit points and
                // the widest hit range.
                this.type = Integer.parseInt(sprite.substring(3, sprite.length()));
                if (this.type == 3) {
                    this.hitPoints = 4;
                    this.shotTimer = 0;
                    this.type = 4;
                    this.hitRange = 430;
                } else {
                    this.hitRange = this.type == 2 ? 250 : 200;
                }
                break;
            default:
                this.spriteName = new StringBuffer("a").append(tier).append(variant).append("0").toString();
                // Sums divisible by 3 give type 3, others type 5, which cycles sprite suffixes in
                // move().
                this.type = key % 3 == 0 ? 3 : 5;
                break;
        }
        // -100 requests a random position away from the screen centre
        if (x == -100) {
            this.x = Math.abs(AsteroidsGame.rnd.nextInt()) % Screen.width;
            // Before the adjustments below, y spans -panelY up to Screen.height - 2 * panelY - 1.
            this.y = Math.abs(AsteroidsGame.rnd.nextInt()) % (Screen.height - AsteroidsGame.panelY) - AsteroidsGame.panelY;
            // Only the first matching band is moved: a y inside the middle third jumps 10 pixels
            // from the top or bottom edge, otherwise an x inside the middle third jumps to a side;
            // e.g. with height 300, y = 120 becomes 10.
            if (this.y > Screen.height / 3 && this.y < Screen.height >> 1) this.y = 10;
            else if (this.y > Screen.height >> 1 && this.y < (Screen.height << 1) / 3) this.y = Screen.height - 10;
            else if (this.x > Screen.width / 3 && this.x < Screen.width >> 1) this.x = 10;
            else if (this.x > Screen.width >> 1 && this.x < (Screen.width << 1) / 3) this.x = Screen.width - 10;
        } else {
            this.x = x;
            this.y = y;
        }
        if (dx == -100) {
            // Unlike the default constructor there is no +1 before scaling, so zero is common;
            // e.g. remainder -1 at level 3 gives (-10 + 3) / 20 = 0, which is replaced by 2 below.
            this.dx = AsteroidsGame.rnd.nextInt() % 8;
            this.dx *= 10;
            this.dx += AsteroidsGame.level;
            this.dx /= 20;
            this.dy = AsteroidsGame.rnd.nextInt() % 8;
            this.dy *= 10;
            this.dy += AsteroidsGame.level;
            this.dy /= 20;
            this.speedFactor = 1;
            // Zero components are replaced, so a randomly started object moves on both axes.
            if (this.dx == 0) this.dx += 2;
            if (this.dy == 0) this.dy += 3;
        } else {
            if (this.type == 4) {
                // Type 4 moves at half the given speed; >> rounds toward negative infinity, so -3
                // becomes -2.
                this.dx = dx >> 1;
                this.dy = dy >> 1;
            } else {
                this.dx = dx;
                this.dy = dy;
            }
            this.speedFactor = speedFactor;
        }
        // frame starts in 0..3 whatever the type.
        this.frame = Math.abs(AsteroidsGame.rnd.nextInt() % 4);
        this.frameDelay = frameDelay < 0 ? Math.abs(AsteroidsGame.rnd.nextInt() % 5) : frameDelay;
    }

    public final void clearSprite() {
        this.spriteName = null;
    }

    /**
     * Moves by velocity times speedFactor, then, for every type but 0, keeps the object on screen,
     * steps the animation and applies the per-type frame rules; type 0 only moves.
     */
    public final void move() {
        if (this.type != 6) {
            this.x += this.dx * this.speedFactor;
            this.y += this.dy * this.speedFactor;
        }
        if (this.type != 0) {
            if (AsteroidsGame.boundsChecking) {
                // Bounce mode clamps to the area above the bottom panel and reverses the component
                // that crossed.
                if (this.x > Screen.width) { this.x = Screen.width; this.dx = -this.dx; }
                if (this.x < 0) { this.x = 0; this.dx = -this.dx; }
                if (this.y >= Screen.height - AsteroidsGame.panelY) { this.y = Screen.height - 1 - AsteroidsGame.panelY; this.dy = -this.dy; }
                if (this.y < 0) { this.y = 1; this.dy = -this.dy; }
            } else if (this.type == 4) {
                // Type 4 uses the same quarter-frame trigger but shifts by the screen size plus a
                // whole frame width or height rather than plus one.
                if (this.x > Screen.width + (this.frameWidth >> 2) + 1) this.x -= Screen.width + this.frameWidth + 1;
                if (this.x < -(this.frameWidth >> 2) - 1) this.x += Screen.width + this.frameWidth + 1;
                if (this.y >= Screen.height + (this.frameHeight >> 2) + 1 - AsteroidsGame.panelY) this.y -= Screen.height + this.frameHeight + 1 - AsteroidsGame.panelY;
                if (this.y < -(this.frameHeight >> 2) - 1) this.y += Screen.height + this.frameHeight + 1 - AsteroidsGame.panelY;
            } else {
                if (this.x > Screen.width + (this.frameWidth >> 2) + 1) this.x -= Screen.width + 1;
                if (this.x < -(this.frameWidth >> 2) - 1) this.x += Screen.width + 1;
                if (this.y >= Screen.height + (this.frameHeight >> 2) + 1 - AsteroidsGame.panelY) this.y -= Screen.height + 1 - AsteroidsGame.panelY;
                if (this.y < -(this.frameHeight >> 2) - 1) this.y += Screen.height + 1 - AsteroidsGame.panelY;
            }
            // The frame advances once the counter exceeds frameDelay, i.e. every frameDelay + 1
            // calls.
            this.animCounter++;
            if (this.animCounter > this.frameDelay) {
                this.frame++;
                this.animCounter = 0;
                if (this.type == 6 && this.frame < 7) {
                    // Type 6 keeps the first five characters of its name and appends the frame
                    // digit, up to frame 6.
                    this.spriteName = this.spriteName.substring(0, 5) + String.valueOf(this.frame);
                }
            }
            this.age++;
            // From here each type bounds its frame: types 1 to 3 loop after 15, type 4 loops after
            // 10, type 6 holds at 7, and type 5 swaps suffixes.
            if (this.type <= 0) return;
            if (this.type >= 4) {
                if (this.type != 4) {
                    if (this.type != 6) {
                        if (this.type != 5) return;
                        // Type 5 treats each group of four frames as a phase: frames 4 to 7 add
                        // _up, 8 to 11 swap it for _lv, 12 to 15 for _dn, and 16 resets the frame
                        // and strips the three-character suffix. This relies on frame rising one
                        // step at a time, so a suffix is present before it is replaced or removed.
                        int sp = this.frame >> 2;
                        if (sp == 4) { this.frame = 0; this.spriteName = this.spriteName.substring(0, this.spriteName.length() - 3); return; }
                        if (sp == 1) { if (!this.spriteName.endsWith("_up")) this.spriteName = String.valueOf(this.spriteName) + "_up"; }
                        else if (sp == 2) { if (!this.spriteName.endsWith("_lv")) this.spriteName = this.spriteName.substring(0, this.spriteName.length() - 3) + "_lv"; }
                        else if (sp == 3 && !this.spriteName.endsWith("_dn")) this.spriteName = this.spriteName.substring(0, this.spriteName.length() - 3) + "_dn";
                        return;
                    }
                    if (this.frame > 7) { this.frame = 7; return; }
                    return;
                } else {
                    if (this.frame > 10) this.frame = 0;
                    return;
                }
            } else {
                if (this.frame > 15) this.frame = 0;
                return;
            }
        }
    }

    /**
     * Records w and h for move(), draws the sprite centred on (x, y), and returns false only when
     * it lies wholly outside the area above the panel; a null sprite counts as drawn. In wrap
     * mode, types other than 0, 4 and 6 also get one copy at the opposite edge, with both offsets
     * applied at a corner; e.g. x = -5 on a 240-wide screen puts the copy at 235.
     */
    public final boolean drawAt(Sprite sprite, int w, int h) {
        this.frameWidth = w;
        this.frameHeight = h;
        if (sprite != null) {
            // 1000 marks that no wrapped copy has to be drawn
            int wrapX = 1000, wrapY = 1000;
            int x = this.x - (w >> 1), y = this.y - (h >> 1);
            if (x < Screen.width && x + w > 0 && y < Screen.height - AsteroidsGame.panelY && y + h > 0) {
                sprite.draw(x, y);
                if (this.type != 0 && this.type != 6 && !AsteroidsGame.boundsChecking && this.type != 4) {
                    if (x < 0) { wrapX = x + Screen.width; wrapY = y; }
                    else if (x + w > Screen.width) { wrapX = x - Screen.width; wrapY = y; }
                    if (y < 0) { if (wrapX == 1000) wrapX = x; wrapY = y + Screen.height - AsteroidsGame.panelY; }
                    else if (y + h > Screen.height - AsteroidsGame.panelY) { if (wrapX == 1000) wrapX = x; wrapY = y - Screen.height + AsteroidsGame.panelY; }
                    if (wrapX != 1000 && wrapY != 1000) sprite.draw(wrapX, wrapY);
                }
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * delta needs at least five entries. When delta[0] and delta[1] share a sign, or either is
     * zero, the velocity becomes (delta[3], delta[4]); otherwise it becomes their negation. Each
     * component gets -1, 0 or +1 of jitter.
     */
    public final void setVelocityFrom(int[] delta) {
        if (delta[0] * delta[1] >= 0) {
            this.dx = delta[3] + AsteroidsGame.rnd.nextInt() % 2;
            this.dy = delta[4] + AsteroidsGame.rnd.nextInt() % 2;
        } else {
            this.dx = -delta[3] + AsteroidsGame.rnd.nextInt() % 2;
            this.dy = -delta[4] + AsteroidsGame.rnd.nextInt() % 2;
        }
        // The random test fails only when nextInt() % 2 is -1. Otherwise, for types 2 and up, a
        // component heading toward the ship (the asteroid is right of or below it and moving left
        // or up) is flipped to point away.
        if (this.type >= 2 && AsteroidsGame.rnd.nextInt() % 2 + 1 >= 1) {
            if (AsteroidsGame.ship.posX - this.x < 0 && this.dx < 0) this.dx = -this.dx;
            if (AsteroidsGame.ship.posY - this.y < 0 && this.dy < 0) this.dy = -this.dy;
        }
        // Type 4 keeps half speed, matching its constructor.
        if (this.type == 4) { this.dx >>= 1; this.dy >>= 1; }
    }
}
