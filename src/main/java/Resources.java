/*
 * Holds the toolkit's process-wide state in static fields that are built once when the class
 * loads. The static initializer makes every style through style(), which sets a colour, a medium
 * system font and an optional fill. It also uses row(), which adds the width constraint, padding,
 * margin and icon, and links a plain row to its highlighted twin. Many public fields are aliases
 * of one object, so a change made through one name shows through the others. getStyle looks up
 * only the layouts registered in the styles table, and loadImage and refresh share the image cache
 * keyed by resource path.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The toolkit's shared state: the display, the screen shown, the shared commands, the image cache
 * and the styles.
 */
public final class Resources {
    public static Display display;
    public static CanvasScreen currentScreen;
    public static final Command okCommand = new Command("OK", Command.OK, 1);
    public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    public static final Command closeCommand = new Command("Close", Command.BACK, 1);
    /**
     * Keyed by resource path; entries are added only by loadImage calls with cache set, and
     * removed only by refresh.
     */
    private static Hashtable images = new Hashtable();
    private static Hashtable styles = new Hashtable();

    public static ItemLayout defaultFont, defaultStyle, defaultLayout, screenLayout, chatStyle, roomStyle, roomsIcon;
    public static ItemLayout textLayout, inputLayout, membersStyle, noticeStyle;
    public static ItemLayout ownStyle, ownMessageStyle, peerStyle, peerMessageStyle, onlineIcon;
    // Contact and room rows by presence: 0 unavailable, 1 online, 2 away, 3 dnd, 5 subscribe. The
    // Unread variant is bold.
    public static ItemLayout presence0Unread, presence0Read, presence1Unread, presence1Read,
            presence2Unread, presence2Read, presence3Unread, presence3Read, presence5Unread, presence5Read;
    public static ItemLayout presence0UnreadLayout, presence0ReadLayout, presence1UnreadLayout, presence1ReadLayout,
            presence2UnreadLayout, presence2ReadLayout, presence3UnreadLayout, presence3ReadLayout,
            presence5UnreadLayout, presence5ReadLayout;

    static {
        defaultFont = style("font", 0x000000, Font.STYLE_PLAIN, -1);
        defaultStyle = style("default", 0x000000, Font.STYLE_PLAIN, -1);
        screenLayout = style("screen", 0x1F4E8C, Font.STYLE_BOLD, 0xFFFFFF);
        // All four fields and screenLayout point to one object, so a change made through any of
        // them shows in all five.
        defaultLayout = chatStyle = roomStyle = roomsIcon = screenLayout;
        textLayout = row("p", null, 0x000000, Font.STYLE_PLAIN);
        inputLayout = row("textfield", null, 0x000000, Font.STYLE_PLAIN);
        // Only the plain form gets this fill; its focused twin, reached through key 1, keeps the
        // highlight fill that row() gave it.
        inputLayout.background = new ColorFill(0xEEEEEE);
        membersStyle = style("members", 0x555555, Font.STYLE_ITALIC, -1);
        noticeStyle = style("notice", 0x808080, Font.STYLE_PLAIN, -1);
        ownStyle = ownMessageStyle = style("own", 0x1F4E8C, Font.STYLE_PLAIN, -1);
        peerStyle = peerMessageStyle = style("peer", 0x000000, Font.STYLE_PLAIN, -1);
        presence0Unread = presence0UnreadLayout = row("presence", "/offline.png", 0x808080, Font.STYLE_BOLD);
        presence0Read = presence0ReadLayout = row("presence", "/offline.png", 0x808080, Font.STYLE_PLAIN);
        presence1Unread = presence1UnreadLayout = row("presence", "/online.png", 0x007A00, Font.STYLE_BOLD);
        presence1Read = presence1ReadLayout = row("presence", "/online.png", 0x007A00, Font.STYLE_PLAIN);
        presence2Unread = presence2UnreadLayout = row("presence", "/away.png", 0xB36B00, Font.STYLE_BOLD);
        presence2Read = presence2ReadLayout = row("presence", "/away.png", 0xB36B00, Font.STYLE_PLAIN);
        // Presence 3 reuses the away icon and differs from presence 2 only in colour.
        presence3Unread = presence3UnreadLayout = row("presence", "/away.png", 0xB00000, Font.STYLE_BOLD);
        presence3Read = presence3ReadLayout = row("presence", "/away.png", 0xB00000, Font.STYLE_PLAIN);
        presence5Unread = presence5UnreadLayout = row("presence", "/pending.png", 0x1F4E8C, Font.STYLE_BOLD);
        presence5Read = presence5ReadLayout = row("presence", "/pending.png", 0x1F4E8C, Font.STYLE_PLAIN);
        onlineIcon = presence1Unread;
        // Only these two layouts are registered, so getStyle finds a match only for labels equal
        // to their names.
        styles.put(textLayout.name, textLayout);
        styles.put(inputLayout.name, inputLayout);
    }

    private static ItemLayout style(String name, int color, int fontStyle, int fill) {
        ItemLayout style = new ItemLayout(name);
        style.color = color;
        style.font = Font.getFont(Font.FACE_SYSTEM, fontStyle, Font.SIZE_MEDIUM);
        // A fill of -1 leaves background unset, so "notice" gets no fill while "screen" gets a
        // ColorFill.
        if (fill != -1)
            style.background = new ColorFill(fill);
        return style;
    }

    /**
     * A full-width row with an optional icon (key 6). Its focused style (key 1) is the same row
     * on a highlight.
     */
    private static ItemLayout row(String name, String icon, int color, int fontStyle) {
        ItemLayout[] pair = new ItemLayout[2];
        for (int i = 0; i < 2; i++) {
            // Index 0 is the plain row without a fill and index 1 is the focused row on the
            // highlight; both get the same padding, margin and icon.
            ItemLayout style = pair[i] = style(name, color, fontStyle, i == 0 ? -1 : 0xC8DCF0);
            style.layout = DisplayItem.STYLE_WIDTH_CONSTRAIN;
            style.paddingLeft = style.paddingRight = style.paddingTop = style.paddingBottom = 2;
            style.marginRight = 4;
            if (icon != null)
                style.set(6, icon);
        }
        // Only the plain row is returned, so the focused one is reachable only through key 1 of
        // it.
        pair[0].set(1, pair[1]);
        return pair[0];
    }

    /**
     * The style named by the item's label, else the default style.
     */
    public static ItemLayout getStyle(DisplayItem item) {
        // The label must not be null, since Hashtable.get throws NullPointerException on a null
        // key.
        ItemLayout style = (ItemLayout) styles.get(item.getLabel());
        return style != null ? style : defaultStyle;
    }

    public static Image loadImage(String path, boolean cache) throws IOException {
        // A cached image is returned even when cache is false; an image loaded with cache false is
        // created anew on each call.
        Image image = (Image) images.get(path);
        if (image == null) {
            image = Image.createImage(path);
            if (cache)
                images.put(path, image);
        }
        return image;
    }

    /**
     * Drops the cached images.
     */
    public static void refresh() {
        // Later loadImage calls read the resource again, while images already returned stay with
        // their callers.
        images.clear();
    }
}
