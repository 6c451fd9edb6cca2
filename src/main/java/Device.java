/**
 * Facts about the phone that layout needs.
 */
public final class Device {
    /** Width of a canvas in pixels, set before any RichText is built. */
    public static int screenWidth;
}
