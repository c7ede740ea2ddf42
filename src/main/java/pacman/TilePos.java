/*
 * Mutable grid column and row; movers use (-1, -1) to mean no cell chosen yet.
 */
package pacman;

final class TilePos
{
    TilePos(int col2, int row2)
    {
        this.col = col2;
        this.row = row2;
    }

    public final void setCell(int col2, int row2)
    {
        this.col = col2;
        this.row = row2;
    }

    int col;
    int row;
}
