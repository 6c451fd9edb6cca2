/*
 * Paints an optional solid background fill, then an image loaded lazily from a path. The image is
 * placed inside the paint rectangle by a Graphics anchor plus a fixed offset. It is fetched on the
 * first paint and kept until releaseImage clears it, so the next paint loads it again.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnchoredImage extends Background {
  private Image image;
  private int bgColor;
  private boolean loaded;
  private String path;
  private int anchor;
  private boolean centered;
  private int offsetX;
  private int offsetY;

  public AnchoredImage(int bgColor, String path, int anchor, int offsetX, int offsetY) {
    this.bgColor = bgColor;
    this.path = path;
    this.anchor = anchor;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    // Anchor 3 is HCENTER|VCENTER, so this case draws at the middle of the rectangle.
    this.centered = anchor == 3;
  }

  public final void paint(int x, int y, int width, int height, Graphics g) {
    if (!loaded) {
      try {
        this.image = Resources.loadImage(path, false);
      } catch (IOException e) {
      }
      // Set even when loading fails, so a missing image is not retried on every paint.
      loaded = true;
    }

    if (bgColor != -1) {
      g.setColor(bgColor);
      g.fillRect(x, y, width, height);
    }

    x += offsetX;
    y += offsetY;
    if (image != null) {
      if (centered) {
        g.drawImage(image, x+width/2, y+height/2, 3);
      } else {
        // Moves the point to the matching spot in the rectangle so drawImage lines the image up
        // with it. For example, anchor 40 (RIGHT|BOTTOM) in a 100x50 rectangle at 0,0 draws from
        // 100,50.
        if ((anchor & 1) == 1) {
          x += width/2;
        } else if ((anchor & 8) == 8) {
          x += width;
        }
        if ((anchor & 2) == 2) {
          y += height/2;
        } else if ((anchor & 32) == 32) {
          y += height;
        }
        g.drawImage(image,x,y,anchor);
      }
    }
  }

  public final void releaseImage() {
    if (path != null) {
      loaded = false;
      image = null;
    }
  }

  public AnchoredImage() {
  }
}
