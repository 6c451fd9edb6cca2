/*
 * Background that fills the whole given rectangle with one solid color, 0 unless the constructor
 * sets one; reset has nothing to clear because the color never changes.
 */
import javax.microedition.lcdui.Graphics;

public final class ColorFill extends Background {

// constructor(s) ----------------------------------
    private int color = 0;

    public ColorFill() {
    }

    public ColorFill(int c) {
        this.color = c;
    }

// functional abstractions --------------------------
    public final void paint(int l, int t, int w, int h, Graphics g) {
        g.setColor(this.color);
        g.fillRect(l, t, w, h);
    }

    public final void reset() {
        // no implementation necessary
    }
}// end class
