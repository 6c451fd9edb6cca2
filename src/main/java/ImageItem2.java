import javax.microedition.lcdui.Image;

/**
 * Passes every argument to ImageItem unchanged and adds no behaviour.
 */
public final class ImageItem2 extends ImageItem {

    public ImageItem2(String label, String altText, Image image, ItemLayout layout) {
        super(label, altText, image, layout);
    }
}// end class
