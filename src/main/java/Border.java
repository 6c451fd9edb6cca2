import javax.microedition.lcdui.Graphics;

/**
 * Frame drawn around an item. The inset keeps the content off the frame.
 */
public abstract class Border {
    public int inset;

    public abstract void paint(int x, int y, int width, int height, Graphics g);
}
