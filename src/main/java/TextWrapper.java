/*
 * Lays out one run of text or one image across lines no wider than Device.screenWidth, continuing
 * from a given pen position. setText splits text into segments that end after a separator
 * character or before the character that would overflow the width. measure walks those segments to
 * find where the run ends, and paint walks them again and draws each one. Both take x, y and the
 * current line height and leave the end position in the public x, y and lineHeight fields, in the
 * same form as their arguments.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextWrapper {
	private String text = null;
	private javax.microedition.lcdui.Image image = null;
	private int color = -1;
	private boolean bold = false;
	private Vector segments = new Vector();
	private RichText fonts;
	public int x = 0;
	public int y = 0;
	public int lineHeight = 0;
	private int fontHeight = 0;

	public TextWrapper(RichText fonts) {
		this.fonts = fonts;
		// fontHeight is the taller of the bold and plain fonts, used whichever style this run
		// draws with.
		this.fontHeight = (fonts.boldFont.getHeight() > fonts.plainFont.getHeight() ? fonts.boldFont
				: fonts.plainFont).getHeight();
	}

	private void splitSegments() {
		Vector segments = this.segments;
		segments.removeAllElements();
		final String string = this.text;
		int begin = 0;
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);

			// Separators stay at the end of their segment, so "Hi, you" splits as "Hi,", " ",
			// "you".
			if (c == ' ' || c == ',' || c == '.' || c == '!' || c == '?' || c == '\n' || c == ';' || c == ':' || c == '-' || c == '+'
					|| this.fonts.measureWidth(string.substring(begin, i + 1), this.bold) > Device.screenWidth) {
				// we should have a segment here
				String s;
				// On overflow the segment stops before character i, which starts the next segment;
				// a separator that itself overflows is cut the same way.
				if (this.fonts.measureWidth(string.substring(begin, i + 1), this.bold) > Device.screenWidth) {
					s = string.substring(begin, i);
					begin = i;
				} else {
					s = string.substring(begin, i + 1);
					begin = i + 1;
				}

				segments.addElement(s);
			}
		}

		// Text after the last break is kept only if non-empty.
		if (!string.substring(begin, string.length()).equals(""))
		{
		segments.addElement(string.substring(begin, string.length()));
		}
	}

	public final void setText(final String text, final int color, final boolean bold) {
		this.text = text;
		this.bold = bold;
		this.color = color;
		this.image = null;
		this.splitSegments();
	}

	/**
	 * Clears text so the image branch is used; the old segments are ignored because measure and
	 * paint test image first.
	 */
	public final void setImage(final javax.microedition.lcdui.Image image) {
		this.image = image;
		this.text = null;
	}

	public final void measure(int x, int y, int lineHeight) {
		if (this.image != null) {
			if (this.image.getHeight() > lineHeight)
				lineHeight = this.image.getHeight();
			if (this.image.getWidth() + x > Device.screenWidth) {
				// Wrapping while still at y 0 first sets y to lineHeight and then adds lineHeight
				// again, so with lineHeight 12 the new line sits at y 24.
				if (y == 0)
					y = lineHeight;
				y += lineHeight;
				x = this.image.getWidth();
			} else {
				if (this.image.getHeight() > lineHeight)
					lineHeight = this.image.getHeight();
				x += this.image.getWidth();
			}
		} else {
			for (int i = 0; i < this.segments.size(); i++) {
				final String s = (String) this.segments.elementAt(i);
				int nx = this.fonts.measureWidth(s, this.bold);
				// A segment that would pass the screen edge starts a new line, leaving x at its
				// width, and the line height resets to the font height.
				if (nx + x > Device.screenWidth) {
					if (y == 0)
						y = lineHeight;
					y += lineHeight;
					x = nx;
					lineHeight = this.fontHeight;
				} else {
					if (this.fontHeight > lineHeight)
						lineHeight = this.fontHeight;
					x += nx;
				}
				// A segment ending in a newline forces a line break after it and returns x to 0.
				if (s.charAt(s.length() - 1) == '\n') {
					if (y == 0)
						y = lineHeight;
					y += lineHeight;
					x =0;
					lineHeight = this.fontHeight;
				}
			}
		}
		this.x = x;
		this.y = y;
		this.lineHeight = lineHeight;
	}

	/**
	 * Drops the single trailing newline kept by splitSegments so it is not drawn.
	 */
	private static String stripNewline(final String s) {
		if (s.charAt(s.length() - 1) == '\n')
			return s.substring(0, s.length() - 1);
		else
			return s;
	}

	public final void paint(final Graphics g, int x, int y, int lineHeight) {
		if (this.image != null) {
			// An image that doesn't fit is drawn at x 0 one line down, and that line takes the
			// image height.
			if (this.image.getWidth() + x > Device.screenWidth) {
				y += lineHeight;
				x = this.image.getWidth();
				g.drawImage(this.image, 0, y, Graphics.LEFT | Graphics.TOP);
				lineHeight = this.image.getHeight();
			} else {
				g.drawImage(this.image, x, y, Graphics.LEFT | Graphics.TOP);
				if (this.image.getHeight() > lineHeight)
					lineHeight = this.image.getHeight();
				x += this.image.getWidth();
			}
		} else {
			for (int i = 0; i < this.segments.size(); i++) {
				final String s = (String) this.segments.elementAt(i);
				g.setColor(this.color);
				g.setFont(this.bold ? this.fonts.boldFont : this.fonts.plainFont);
				int nx = this.fonts.measureWidth(s, this.bold);
				// A wrapped segment is drawn at x 0 on the next line; y grows by the height of the
				// line being left.
				if (nx + x > Device.screenWidth) {
					y += lineHeight;
					x = nx;
					g.drawString(stripNewline(s), 0, y, Graphics.LEFT | Graphics.TOP);
					lineHeight = this.fontHeight;
				} else {
					g.drawString(stripNewline(s), x, y, Graphics.LEFT | Graphics.TOP);
					if (this.fontHeight > lineHeight)
						lineHeight = this.fontHeight;
					x += nx;
				}
				if (s.charAt(s.length() - 1) == '\n') {
					y += lineHeight;
					x = 0;
					lineHeight = this.fontHeight;
				}
			}
		}
		this.x = x;
		this.y = y;
		this.lineHeight = lineHeight;
	}
}
