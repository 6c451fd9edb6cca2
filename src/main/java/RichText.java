/*
 * Splits a message into text pieces around smiley codes and wraps each piece or smiley image in a
 * TextWrapper. The wrappers are laid out in a chain, each starting where the previous one ended.
 * Every addition re-measures the whole chain to update textHeight and the item offset, and freeze
 * stops any further additions.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Custom item that splits a string into text segments and smiley images,
 * using AppState.smileyCodes.
 */

public final class RichText extends SizedCustomItem {
    // Painting:

    public Font plainFont = Font.getDefaultFont();

    public Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * Height given to each text segment when it is added; applyStyle changes it, but that only
     * affects segments added afterwards.
     */
    private int lineHeight = 23;

    public int textHeight = 0;

    private Vector segments = new Vector();

    public boolean frozen = false;

    private static final String label = "richText";

    public final String getLabel() {
        return label;
    }

// public
    public RichText(String label, String text, ItemLayout layout) {
        super(label, layout);
        // no style application necessary

        this.splitIntoSegments(text);
        System.out.println("aafeatqwer");
    }

    public final void applyStyle(ItemLayout layout) {
        super.applyStyle(layout);
        this.plainFont = layout.font;
        this.lineHeight = 43;
    }

    public RichText() {
        super(null);
        this.layoutSegments();
    }

    public final int measureWidth(String text, boolean bold) {
        if (bold) {
            return this.boldFont.stringWidth(text);
        } else {
            return this.plainFont.stringWidth(text);
        }
    }

    /*	Splits a string into segments between parts which are recognized as
    a symbol and parts which aren't.
     */
    private void splitIntoSegments(String message) {

        Vector finalStringArray = new Vector();
        finalStringArray.addElement(message);

        Vector imageIDArray = new Vector();

        // For each code in turn, every current segment is searched; a match splits it into the
        // text before and after, and the smiley id is inserted at the same index, so id k always
        // sits between segment k and k+1. The right half lands at iter+1 and is scanned next, so
        // repeats also split: with code X, "aXbXc" becomes a, b, c with two ids.
        for (int i = 0; i < AppState.smileyCodes.length; i++) {

            for (int iter = 0; iter < finalStringArray.size(); iter++) {
                String segment = finalStringArray.elementAt(iter).toString();
                int pos = segment.indexOf(AppState.smileyCodes[i]);

                // Split the strings into smaller segments.
                if (pos != -1) {

                    int smileyLength = AppState.smileyCodes[i].length();
                    String newString = segment.substring(0, pos);
                    String anotherString = segment.substring(pos + smileyLength, segment.length());
                    finalStringArray.insertElementAt(anotherString, iter + 1);
                    finalStringArray.removeElementAt(iter);
                    finalStringArray.insertElementAt(newString, iter);

                    imageIDArray.insertElementAt(AppState.smileyIds[i], iter);

                }
            }
        }
        // Text and images are added alternately; the last segment has no id after it, so no image
        // follows it.
        for (int loop = 0; loop < finalStringArray.size(); loop++) {
            String result = finalStringArray.elementAt(loop).toString();
            this.addLine(result);
            if (loop < imageIDArray.size()) {
                this.addImage((Image) AppState.imageCache.get(imageIDArray.elementAt(loop)));
            }
        }

    }

    public final void freeze() {
        this.frozen = true;
    }

    public final int getContentWidth() {
        return Device.screenWidth;
    }

    /**
     * Adds five pixels of padding below the measured text.
     */
    public final int getContentHeight() {
        return this.textHeight + 5;
    }

    /**
     * Each wrapper paints from the x, y and line height left by the one before, matching the
     * positions computed in layoutSegments.
     */
    public final void paintContent(Graphics g) {
        int rl = 0, rt = 0, rh = 0;
        for (int i = 0; i < this.segments.size(); i++) {
            TextWrapper s = (TextWrapper) this.segments.elementAt(i);
            s.paint(g, rl, rt, rh);
            rl = s.x;
            rt = s.y;
            rh = s.lineHeight;
        }
    }

    private void layoutSegments() {
        int rl = 0, rt = 0, rh = 0;
        for (int i = 0; i < this.segments.size(); i++) {
            TextWrapper s = (TextWrapper) this.segments.elementAt(i);
            s.measure(rl, rt, rh);
            rl = s.x;
            rt = s.y;
            rh = s.lineHeight;
        }
        // If the chain never left the first row, rt is still 0 and the height is the last line
        // height; otherwise it is the y reached by the last segment.
        this.textHeight = (rt == 0) ? rh : rt;
        this.setOffset(this.getContentWidth(), 3 + ((rt == 0) ? rh : rt));
    }

    private void addText(String s, int height, boolean bold) {
        // After freeze, text is dropped without error, so the segment list and layout stay as they
        // were.
        if (this.frozen) {
            return;
        }
        TextWrapper wrapper = new TextWrapper(this);
        wrapper.setText(s, height, bold);
        this.segments.addElement(wrapper);
        this.layoutSegments();
    }

    private void addLine(String s) {
        this.addText(s, this.lineHeight, false);
    }

    private void addImage(javax.microedition.lcdui.Image s) {
        if (this.frozen) {
            return;
        }
        TextWrapper wrapper = new TextWrapper(this);
        wrapper.setImage(s);
        this.segments.addElement(wrapper);

        this.layoutSegments();
    }
}// end class
