import javax.microedition.lcdui.Graphics;

/**
 * Paints the area behind an item, or at its own bounds through draw. The inset keeps the content
 * off the edges.
 */
public abstract class Background extends Bounds {
    public int inset;

    public abstract void paint(int x, int y, int width, int height, Graphics g);

    public final void draw(Graphics g) {
        paint(this.x, this.y, this.width, this.height, g);
    }

    public static boolean isAnimated() {
        return false;
    }
}
