import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas painted from an offscreen image sized to the canvas when it is created.
 */
public abstract class BufferedCanvas extends Canvas {

    /** Image buffer for the screen graphics */
    private Image offscreenImage = Image.createImage(getWidth(), getHeight());
    /**
     * Clip dirty flag. If true, we check if the graphics object needs to be
     * reclipped.
     */
    private boolean clipDirty;
    /** Clip rectangle - upper left corner X coordinate. */
    private int clipX;
    /** Clip rectangle - upper left corner Y coordinate. */
    private int clipY;
    /** Clip rectangle - width. */
    private int clipWidth;
    /** clip rectangle - height. */
    private int clipHeight;
    /** key bit masks - pressed and released keys. */
    private int pressedKeys, releasedKeys;

    public void paint(Graphics g) {

        // The pending clip is applied once, then the flag is cleared.
        if (clipDirty) {
            // Clip the graphics object if the clip dirty flag is set.
            g.clipRect(clipX, clipY, clipWidth, clipHeight);
            clipDirty = false;
        }

        // Draw the offscreen image on the graphics object of the canvas
        g.drawImage(offscreenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Each game action sets the bit at its own position, e.g. action 1 sets bit 1 (value 2).
     * Action 0 means no game action. Release never clears the pressed bit here.
     */
    public void keyPressed(int keyCode) {
        // Check if the key pressed has a matching game action...
        int gameAction = getGameAction(keyCode);
        // ...if yes, add this action as a bit to the bit mask of the pressed keys...
        if (gameAction != 0) {
            pressedKeys |= (1 << gameAction);
            // ...and clear the bit representing this game action in the released keys mask
            releasedKeys &= ~(1 << gameAction);
        }
    }

    public void keyReleased(int keyCode) {
        // Check if the key released has a matching game action...
        int gameAction = getGameAction(keyCode);
        // ...if yes, mask this action as released
        if (gameAction != 0) {
            releasedKeys |= (1 << gameAction);
        }
    }
}
