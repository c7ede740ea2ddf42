/*
 * Mutable int pair serving as a pixel position or a unit direction, changed in place by callers.
 */
package pacman;

final class Point
{
    Point()
    {
        this.dx = 0;
        this.dy = 0;
    }

    Point(int dx, int dy)
    {
        this.dx = dx;
        this.dy = dy;
    }

    public final void setOffset(int dx, int dy)
    {
        this.dx = dx;
        this.dy = dy;
    }

    int dx;
    int dy;
}
