import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * A style: box metrics, font, colour, background and border, plus values read by key. Keys in use:
 * 1 focused style, 3 font style, 4 columns, 5 column mode, 6 image path, 7 image placement,
 * 37 texts as title, 39 painter (Component), 58 minimum width, 191 right image.
 */
public final class ItemLayout {
    public String name;
    public int layout;
    public int flags;
    public int left;
    public int top;
    public Font font = Font.getDefaultFont();
    public int color;
    public Background background;
    public Border border;
    public int paddingLeft;
    public int paddingRight;
    public int paddingTop;
    public int paddingBottom;
    public int marginLeft;
    public int marginRight;
    public int borderLeft;
    public int borderRight;
    public int borderTop;
    public int borderBottom;
    private Hashtable values = new Hashtable();

    public ItemLayout(String name) {
        this.name = name;
    }

    public final int getColor() {
        return this.color;
    }

    public final void set(int key, Object value) {
        this.values.put(new Integer(key), value);
    }

    public final Object getObject(int key) {
        return this.values.get(new Integer(key));
    }

    public final String getString(int key) {
        return (String) getObject(key);
    }

    public final Integer getInteger(int key) {
        return (Integer) getObject(key);
    }

    public final Boolean getFlag(int key) {
        return (Boolean) getObject(key);
    }
}
