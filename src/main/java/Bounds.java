/**
 * Base class holding a position and a size.
 */
public abstract class Bounds {

    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * Moves the bounds without changing width or height.
     */
    public final void setPosition(int newX, int newY) {
        this.x = newX;
        this.y = newY;
    }
}
