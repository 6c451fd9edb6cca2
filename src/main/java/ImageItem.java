import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text item with an image placed beside, above, below or behind the text.
 */
public class ImageItem extends TextBlock
{
    public Image image2;
    /** Image placement: 4 left, 8 right, 16 above, 32 below, 3 centred behind the text */
    private int alignment = 4;
    /**
     * After sizing, the image size includes the margin on the side that faces the text.
     */
    private int imageHeight2;
    private int imageWidth2;
    /**
     * offsetX2 shifts the image down and offsetY2 shifts the text down. Both are used only when
     * the image is beside the text.
     */
    private int offsetX2;
    private int offsetY2;
    
    /**
     * Image item without a label or style.
     * 
     * @param label text passed on as the item's value
     *
     * @param image The Image to be pictured. 
     */
    public ImageItem(String label, Image image)
    {
        this(null, label, image, null);
    }

    /**
     * Image item without a label.
     * 
     * @param label text passed on as the item's value
     *
     * @param image The Image to be pictured. 
     *
     * @param le style of the item, or null
     */
    public ImageItem(String label, Image image, ItemLayout le)
    {
        this(null, label, image, le);
    }
    
    /**
     * Creates a new ImageItem object with the specified label,  
     * displaying the specified text. 
     * 
     * @param label the item's label (or null if no label is to be present). 
     *
     * @param value The text to display.
     *
     * @param image The Image to be pictured. 
     *
     * @param le style of the item, or null
     */
    public ImageItem(String label, String value, Image image, ItemLayout le)
    {
        super(label, value, 1, le);
        if (image != null) setImage(image);
    }
    
    /**
     * Returns "icon" for this item type.
     * 
     * @return "icon"
     */
    public String getLabel() { return "icon"; }
    
    /**
     * Calculate the size of the Image Item given the maximum
     * width and height values. An image to the left or right takes width
     * from the text, an image above or below adds to its height.
     * 
     * @param maxW maximum width the item can occupy
     * @param maxH maximum height the item can occupy
     */
    public void sizeTo(int maxW, int maxH)
    {
        if (image2 == null) {
            super.sizeTo(maxW, maxH);
            return;
        }
        
        imageWidth2  = image2.getWidth();
        imageHeight2 = image2.getHeight();
        // Beside the text, the text gets the width that is left. Example: a 20x30 image with
        // marginRight 4 gives imageWidth2 24. Over text 12 high, centred, offsetY2 = (30 - 12) / 2
        // = 9 and the item becomes 30 high.
        if ((alignment == 8) || (alignment == 4)) {
            imageWidth2  += marginRight;
            super.sizeTo(maxW - imageWidth2, maxH - imageWidth2);
            // Vertical layout bits: 0x20 bottom, 0x30 or none centre, else top
            if (imageHeight2 > extraHeight) {
                offsetX2 = 0;
                switch (layoutFlags & 0x30) {
                    case 0x30:
                    case 0:
                        offsetY2 = (imageHeight2 - extraHeight) / 2;
                        break;
                    case 0x20:
                        offsetY2 = imageHeight2 - extraHeight;
                        break;
                    default:
                        offsetY2 = 0;
                        break;
                }
                extraHeight = imageHeight2;
            } else if (extraHeight > imageHeight2) {
                offsetY2 = 0;
                switch (layoutFlags & 0x30) {
                    case 0x30:
                    case 0:
                        offsetX2 = (extraHeight - imageHeight2) / 2;
                        break;
                    case 0x20:
                        offsetX2 = extraHeight - imageHeight2;
                        break;
                    default:
                        offsetX2 = 0;
                        break;
                }
            } else {
                offsetX2 = offsetY2 = 0;
            }
            // A right image with a fixed width gives the text maxW - imageWidth2, so after the
            // addition below the item is exactly maxW wide.
            if (fixedWidth && (alignment == 8)) {
                extraWidth = maxW - imageWidth2;
            }
            extraWidth += imageWidth2;
        } else {
            // Above, below or behind, the margin adds to the image height, which is stacked onto
            // the text height. The width is the larger of image and text.
            imageHeight2 += marginLeft;
            super.sizeTo(maxW, maxH);
            extraHeight += imageHeight2;
            if (imageWidth2 <= extraWidth) return;
            extraWidth = imageWidth2;
        }
    }
    
    /**
     * Paint the content of this item with the supplied graphics context
     * 
     * @param x left edge of the content
     * @param y top edge of the content
     * @param w left X bound used for centring
     * @param h right X bound used for centring
     * @param g graphics context used for painting operation
     */
    public void paintContent(int x, int y, int w, int h, Graphics g)
    {
        if (image2 != null) {
            // Beside the text, the image is drawn at y + offsetX2 and the text at y + offsetY2, so
            // the shorter one is aligned to the taller.
            if (alignment == 4) {
                g.drawImage(image2, x, y + offsetX2, Graphics.TOP | 
                            Graphics.LEFT);
                // The text starts after the image, and the left centring bound moves with it.
                x += imageWidth2; w += imageWidth2;
                y += offsetY2;
            } else if (alignment == 8) {
                // The image is anchored by its right edge at the item's full width, and the right
                // bound shrinks by the image width.
                g.drawImage(image2, x + extraWidth, y + offsetX2, Graphics.TOP | 
                            Graphics.RIGHT);
                h -= imageWidth2;
                y += offsetY2;
            } else if (alignment == 16) {
                int hmid = w + ((h - w) / 2);
                g.drawImage(image2, hmid, y, Graphics.HCENTER | Graphics.TOP);
                y += imageHeight2;
            } else if (alignment == 32) {
                int hmid = w + ((h - w) / 2);
                // The image is bottom-aligned to the item's full height while the text stays at
                // the top.
                int vmid = y + extraHeight;
                g.drawImage(image2, hmid, vmid, Graphics.HCENTER | 
                            Graphics.BOTTOM);
            } else {
                // The image is centred behind the text, which is painted afterwards and so lies on
                // top.
                int hmid = w + ((h - w) / 2);
                int vmid = y + (extraHeight / 2);
                g.drawImage(image2, hmid, vmid, Graphics.HCENTER | 
                            Graphics.VCENTER);
            }
        }
        super.paintContent(x, y, w, h, g);
    }
    
    /**
     * Setup various layout properties based upon supplied layout
     * 
     * @param le LayoutElement initialization parameters
     */
    public void applyStyle(ItemLayout le)
    {
        super.applyStyle(le);
        
        // Image placement: left, right, above, below, centred
        Integer hint = le.getInteger(7);
        if (hint != null) {
            // Hint values 0 to 4 map to the placement codes. Any other value keeps the current
            // placement.
            switch(hint.intValue()) {
            case 0: 
                alignment = 4; 
                break;
            case 1: 
                alignment = 8; 
                break;
            case 2: 
                alignment = 16; 
                break;
            case 3: 
                alignment = 32; 
                break;
            case 4: 
                alignment = 3; 
                break;
            }            
        }
        
        // Load the image named by the style, resolving its path through the
        // nearest container
        String path = le.getString(6);
        if (path != null) {
            DisplayItem item = this;
            // This climbs to the nearest ContainerItem ancestor and passes it the direct child on
            // that path. Without such an ancestor, the path is used as given.
            while(true) {
                DisplayItem child = item;
                item = item.parent;
                if (item == null) break;
                if (item instanceof ContainerItem) {
                    path = ((ContainerItem) item).resolvePath(path, child);
                    break;
                } else if (item.parent == null) break;
            }
            
            try {
                Image image2 = Resources.loadImage(path, true);
                // A null result or an IOException keeps the previous image.
                if (image2 != null) {
                    this.image2 = image2;
                }
            } catch (IOException ioe) {}
        }
    }
    
    /**
     * Set the image associated with this item
     * 
     * @param image Image to be used to render the item
     */
    public final void setImage(Image image) { setImage(image, null); }
    
    /**
     * Set the image associated with this item
     * 
     * @param image Image to be used to render the item
     * @param le LayoutElement initialization parameters
     */
    public final void setImage(Image image, ItemLayout le)
    {
        // The style is applied first, so an image it loads is then replaced by the given one, even
        // a null.
        if (le != null) applyStyle(le);
        image2 = image;
        // Relayout happens here only if a layout was already computed.
        if (layoutValid) {
            layoutValid = false;
            revalidate();
        }
    }
}
