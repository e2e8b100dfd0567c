/*
 * Holds a grid coordinate as a two-element x, y array and three empty vectors for upper, middle
 * and lower layer contents.
 */
package app.map;

import java.util.Vector;

public final class Cell
{
    public int[] position;
    public Vector upperList;
    public Vector middleList;
    public Vector lowerList;
    public Cell(int x, int y)
    {
        upperList = new Vector();
        middleList = new Vector();
        lowerList = new Vector();
        position = new int[2];
        position[0] = x;
        position[1] = y;
    }
}
