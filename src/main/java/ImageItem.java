import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text item with an image placed beside, above, below or behind the text.
 */
public class ImageItem extends TextBlock
{
    public Image icon;
    /** Image placement: 4 left, 8 right, 16 above, 32 below, 3 centred behind the text */
    private int alignment = 4;
    /**
     * After sizing, the image size includes the margin on the side that faces the text.
     */
    private int imageHeight;
    private int imageWidth;
    /**
     * imageOffsetY shifts the image down and textOffsetY shifts the text down. Both are used only
     * when the image is beside the text.
     */
    private int imageOffsetY;
    private int textOffsetY;
    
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
        if (icon == null) {
            super.sizeTo(maxW, maxH);
            return;
        }
        
        imageWidth  = icon.getWidth();
        imageHeight = icon.getHeight();
        // Beside the text, the text gets the width that is left. Example: a 20x30 image with
        // marginRight 4 gives imageWidth 24. Over text 12 high, centred,
        // textOffsetY = (30 - 12) / 2 = 9 and the item becomes 30 high.
        if ((alignment == 8) || (alignment == 4)) {
            imageWidth  += marginRight;
            super.sizeTo(maxW - imageWidth, maxH - imageWidth);
            // Vertical layout bits: 0x20 bottom, 0x30 or none centre, else top
            if (imageHeight > extraHeight) {
                imageOffsetY = 0;
                switch (layoutFlags & 0x30) {
                    case 0x30:
                    case 0:
                        textOffsetY = (imageHeight - extraHeight) / 2;
                        break;
                    case 0x20:
                        textOffsetY = imageHeight - extraHeight;
                        break;
                    default:
                        textOffsetY = 0;
                        break;
                }
                extraHeight = imageHeight;
            } else if (extraHeight > imageHeight) {
                textOffsetY = 0;
                switch (layoutFlags & 0x30) {
                    case 0x30:
                    case 0:
                        imageOffsetY = (extraHeight - imageHeight) / 2;
                        break;
                    case 0x20:
                        imageOffsetY = extraHeight - imageHeight;
                        break;
                    default:
                        imageOffsetY = 0;
                        break;
                }
            } else {
                imageOffsetY = textOffsetY = 0;
            }
            // A right image with a fixed width gives the text maxW - imageWidth, so after the
            // addition below the item is exactly maxW wide.
            if (fixedWidth && (alignment == 8)) {
                extraWidth = maxW - imageWidth;
            }
            extraWidth += imageWidth;
        } else {
            // Above, below or behind, the margin adds to the image height, which is stacked onto
            // the text height. The width is the larger of image and text.
            imageHeight += marginLeft;
            super.sizeTo(maxW, maxH);
            extraHeight += imageHeight;
            if (imageWidth <= extraWidth) return;
            extraWidth = imageWidth;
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
        if (icon != null) {
            // Beside the text, the image is drawn at y + imageOffsetY and the text at y +
            // textOffsetY, so the shorter one is aligned to the taller.
            if (alignment == 4) {
                g.drawImage(icon, x, y + imageOffsetY, Graphics.TOP | 
                            Graphics.LEFT);
                // The text starts after the image, and the left centring bound moves with it.
                x += imageWidth; w += imageWidth;
                y += textOffsetY;
            } else if (alignment == 8) {
                // The image is anchored by its right edge at the item's full width, and the right
                // bound shrinks by the image width.
                g.drawImage(icon, x + extraWidth, y + imageOffsetY, Graphics.TOP | 
                            Graphics.RIGHT);
                h -= imageWidth;
                y += textOffsetY;
            } else if (alignment == 16) {
                int hmid = w + ((h - w) / 2);
                g.drawImage(icon, hmid, y, Graphics.HCENTER | Graphics.TOP);
                y += imageHeight;
            } else if (alignment == 32) {
                int hmid = w + ((h - w) / 2);
                // The image is bottom-aligned to the item's full height while the text stays at
                // the top.
                int vmid = y + extraHeight;
                g.drawImage(icon, hmid, vmid, Graphics.HCENTER | 
                            Graphics.BOTTOM);
            } else {
                // The image is centred behind the text, which is painted afterwards and so lies on
                // top.
                int hmid = w + ((h - w) / 2);
                int vmid = y + (extraHeight / 2);
                g.drawImage(icon, hmid, vmid, Graphics.HCENTER | 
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
                Image loaded = Resources.loadImage(path, true);
                // A null result or an IOException keeps the previous image.
                if (loaded != null) {
                    this.icon = loaded;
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
        icon = image;
        // Relayout happens here only if a layout was already computed.
        if (layoutValid) {
            layoutValid = false;
            revalidate();
        }
    }
}
