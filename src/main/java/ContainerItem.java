import javax.microedition.lcdui.Graphics;

/**
 * An item holding other items, laid out and painted by a TableLayout: a vertical stack unless its
 * style names columns. One child at a time has the focus; it is drawn with its focused style.
 * While dirty, the focus moves to pendingIndex as soon as that item is there. Changes and paints
 * hold the container's lock, since the screen paints on its own thread.
 */
public class ContainerItem extends DisplayItem {
    public CallbackList items = new CallbackList();
    public DisplayItem focusedItem;
    public int highlighted = -1;
    public int scrollY;
    public boolean itemsValid;
    public boolean wrap;
    public boolean wrapFocus;
    public boolean dirty;
    public int pendingIndex;
    public boolean listType;
    public CanvasScreen owner;
    private TableLayout layout = new TableLayout();
    private ItemLayout focusStyle;

    public ContainerItem(String label, boolean focusFirst, ItemLayout style, int height) {
        super(label, 0, 1, style);
        this.painter = this.layout;
        this.layout.scene = this;
        this.layout.group = this;
        this.layout.wrapAround = this.wrapFocus;
        this.dirty = focusFirst;
        if (height > 0)
            this.minHeight = height;
    }

    public DisplayItem[] getItems() {
        synchronized (this.items) {
            DisplayItem[] result = new DisplayItem[this.items.count];
            System.arraycopy(this.items.items, 0, result, 0, result.length);
            return result;
        }
    }

    public DisplayItem getItem(int index) {
        return (DisplayItem) this.items.get(index);
    }

    public int size() {
        return this.items.count;
    }

    public void addItem(DisplayItem item) {
        setItem(this.items.count, item);
    }

    /**
     * Inserts the item at index; the items from there on move down one place.
     */
    public synchronized void setItem(int index, DisplayItem item) {
        item.parent = this;
        synchronized (this.items) {
            this.items.add(item);
            for (int i = this.items.count - 1; i > index; i--)
                this.items.set(i, this.items.get(i - 1));
            this.items.set(index, item);
        }
        if (this.focusedItem == null && this.dirty && index == this.pendingIndex) {
            updateItem(index, item, 0);
        } else if (this.focusedItem != null && index <= this.highlighted) {
            this.layout.focusIndex = ++this.highlighted;
        }
        this.itemsValid = false;
        invalidateParents();
    }

    /**
     * Removing the focused item leaves the focus pending at its index, so an item put there
     * takes it.
     */
    public synchronized void removeItem(int index) {
        this.items.remove(index);
        if (index == this.highlighted && this.focusedItem != null) {
            this.focusedItem.exit(this.focusStyle);
            this.focusedItem = this.layout.extraItem = null;
            this.layout.focusIndex = -1;
            this.dirty = true;
            this.pendingIndex = index;
        } else if (index < this.highlighted) {
            this.highlighted--;
            if (this.focusedItem != null)
                this.layout.focusIndex = this.highlighted;
        }
        if (this.highlighted >= this.items.count)
            this.highlighted = this.items.count - 1;
        this.itemsValid = false;
        invalidateParents();
    }

    public void updateItem(int index, DisplayItem item, int direction) {
        focusChild(index, item, direction);
    }

    /**
     * The previous child leaves its focused style and this one enters its own (key 1 of its
     * style), which the layout draws over its place.
     */
    public synchronized void focusChild(int index, DisplayItem item, int direction) {
        if (this.focusedItem != item) {
            if (this.focusedItem != null)
                this.focusedItem.exit(this.focusStyle);
            this.focusStyle = item.style != null ? item.style : Resources.getStyle(item);
            ItemLayout focused = (ItemLayout) this.focusStyle.getObject(1);
            item.enter(focused != null ? focused : this.focusStyle, direction);
        }
        this.focusedItem = this.layout.extraItem = item;
        this.highlighted = this.layout.focusIndex = index;
        this.dirty = false;
        this.itemsValid = false;
        invalidateParents();
    }

    /**
     * The focused child gets the key first; otherwise the directions move the focus.
     */
    public boolean keyPressed(int keyCode, int gameAction) {
        if (this.focusedItem != null && this.focusedItem.handleKey(keyCode, gameAction))
            return true;
        return this.items.count != 0 && this.layout.navigate(keyCode, gameAction) != null;
    }

    public boolean handleKey(int key, int action) {
        return keyPressed(key, action);
    }

    public String resolvePath(String path, DisplayItem child) {
        return path;
    }

    public void repaintChild(int index, int x, int y, int width, int height) {
        this.itemsValid = false;
        repaint(x, y, width, height);
    }

    public void setItemListener(ItemLayout style, boolean listen) {
        this.observer = listen ? this.items : null;
    }

    public String getLabel() {
        return "container";
    }

    // The layout sizes and paints the items.
    public void sizeTo(int availW, int availH) {
    }

    public void paintContent(int x, int y, int clipX, int clipW, Graphics g) {
    }
}
