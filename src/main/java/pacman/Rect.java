/*
 * Mutable box in pixels, right and bottom exclusive; the movers keep one the size of a tile at
 * their position.
 */
package pacman;

final class Rect
{
    Rect(int left, int top, int right, int bottom)
    {
        set(left, top, right, bottom);
    }

    public final void set(int left, int top, int right, int bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    int left;
    int top;
    int right;
    int bottom;
}
