/*
 * A text item that wraps its string to the available width and draws the lines left-aligned,
 * right-aligned or centred. sizeTo computes the wrapped lines and the item's extent and must run
 * before paintContent, which draws from lines. setTextAndStyle replaces the text and invalidates
 * the parents so that layout runs sizeTo again.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBlock extends DisplayItem {
    public String text;
    public String[] lines;
    public int color;
    public Font font;

    public TextBlock(String label, String text) {
        this(label, text, 0);
    }

    public TextBlock(String label, String text, ItemLayout style) {
        this(label, text, 0, style);
    }

    public TextBlock(String label, String text, int flags) {
        this(label, text, flags, null);
    }

    public TextBlock(String label, String text, int flags, ItemLayout style) {
        super(label, 0, flags, style);
        this.text = text;
    }

    public final void setText(String newText) {
        setTextAndStyle(newText, null);
    }

    public final void setTextAndStyle(String newText, ItemLayout overrideStyle) {
        if (overrideStyle != null) {
            applyStyle(overrideStyle);
        }
        this.text = newText;
        // Clearing the text drops the old lines at once; new text keeps the old lines until sizeTo
        // runs.
        if (newText == null) {
            this.lines = null;
        }
        invalidateParents();
    }

    public void paintContent(int x, int y, int leftEdge, int rightEdge, Graphics g) {
        if (this.text != null) {
            g.setFont(this.font);
            g.setColor(this.color);
            // marginLeft serves as the gap between lines, here and in sizeTo.
            int lineHeight = this.font.getHeight() + this.marginLeft;
            int anchorOffset = 0;
            if (this.centered) {
                anchorOffset = leftEdge + ((rightEdge - leftEdge) / 2);
            }
            for (String line : this.lines) {
                int drawX = x;
                // Anchors are Graphics constants: 20 is TOP|LEFT, 24 is TOP|RIGHT and 17 is
                // TOP|HCENTER. A centred line is anchored at the midpoint, so edges 10 and 110
                // give 60.
                int anchorFlags = 20;
                if (this.rightAligned) {
                    drawX = rightEdge;
                    anchorFlags = 24;
                } else if (this.centered) {
                    drawX = anchorOffset;
                    anchorFlags = 17;
                }
                g.drawString(line, drawX, y, anchorFlags);
                // Only the first line starts at x; later lines start at leftEdge.
                x = leftEdge;
                y += lineHeight;
            }
        }
    }

    public void sizeTo(int maxWidth, int maxHeight) {
        if (this.text != null && this.font == null) {
            this.font = Font.getDefaultFont();
        }
        if (this.text == null) {
            this.extraHeight = 0;
            this.extraWidth = 0;
            return;
        }
        String[] wrapped = StringUtil.wrap(this.text, this.font, maxWidth, maxHeight);
        int lineHeight = this.font.getHeight();
        // Gaps fall only between lines: 3 lines of height 12 with a gap of 2 give 3*14-2 = 40.
        this.extraHeight = (wrapped.length * (lineHeight + this.marginLeft)) - this.marginLeft;
        int widestLine = 0;
        for (String line : wrapped) {
            int lineWidth = this.font.stringWidth(line);
            if (lineWidth > widestLine) {
                widestLine = lineWidth;
            }
        }
        // The width is that of the widest wrapped line, measured in the current font.
        this.extraWidth = widestLine;
        this.lines = wrapped;
    }

    public void applyStyle(ItemLayout style) {
        super.applyStyle(style);
        this.color = style.getColor();
        this.font = style.font;
    }

    public String getLabel() {
        if (this.weight == 2) {
            return "button";
        }
        if (this.weight == 1) {
            return "a";
        }
        return "p";
    }
}
