/**
 * Holds a form's display items in the items list inherited from CanvasScreen, and adds, replaces,
 * counts and removes them, repainting when the form is visible. A separate item queue is used only
 * once a listener is set. queueItem fills that queue, clearItems empties it, and flushPendingItems
 * reports whether it held anything, combined with the superclass result.
 */
public class FormScreen extends CanvasScreen {

    public FormListener listener;
    private CallbackList itemQueue; // Is created only if an item is queued.

    /**
     * Creates a new Form
     *
     * @param title The title of the form
     */
    public FormScreen(String title) {
        this(title, null, null);
    }

    /**
     * Creates a new Form
     *
     * @param title The title of the form
     * @param layout The layout of the form
     */
    public FormScreen(String title, ItemLayout layout) {
        this(title, null, layout);
    }

    /**
     * Initial items go straight into items without their screen field being set, unlike items
     * added through addItemWithLayout.
     */
    public FormScreen(String title, DisplayItem[] initialItems, ItemLayout layout) {
        super(title, layout, true);
        if (initialItems != null) {
            for (int i = 0; i < initialItems.length; i++) {
                DisplayItem item = initialItems[i];
                items.add(item);
            }
        }
    }

    public final int addItem(DisplayItem item) {
        return addItemWithLayout(item, null);
    }

    /**
     * Sets the item's screen back-reference, appends it and applies the layout only when one is
     * given. Returns the new item's index; for example, with two items already present it returns
     * 2.
     */
    public final int addItemWithLayout(DisplayItem item, ItemLayout layout) {
        item.screen = this;
        items.add(item);
        if (layout != null) {
            item.applyStyle(layout);
        }
        if (isShown()) {
            repaint();
        }
        return items.size() - 1;
    }

    public final int addStringItem(String text, ItemLayout layout) {
        return addItemWithLayout(new TextBlock(null, text, layout), null);
    }

    /**
     * Removal goes through the inherited panel rather than the items list, then repaints if the
     * form is visible.
     */
    public final void removeItem(int index) {
        panel.removeItem(index);
        if (isShown()) {
            repaint();
        }
    }

    public final void setItem(int index, DisplayItem item) {
        items.set(index, item);
    }

    public final int getItemCount() {
        return items.size();
    }

    public final String getType() {
        return "form";
    }

    /**
     * With no listener the call does nothing. The queue is created lazily under this form's
     * monitor, and each add also locks the queue so that clearItems can empty it safely.
     */
    public final synchronized void queueItem(DisplayItem item) {
        if (listener != null) {
            if (itemQueue == null) {
                itemQueue = new CallbackList();
            }

            synchronized (itemQueue) {
                itemQueue.add(item);
            }
            return;
        }
    }

    public final void clearItems() {
        if (itemQueue != null && listener != null) {
            synchronized (itemQueue) {
                // Removes from the front until the count reaches zero.
                while (itemQueue.count > 0) {
                    itemQueue.remove(0);
                }
            }
        }

    }

    /**
     * Returns true if the queue held items, which are then discarded by clearItems, or if the
     * superclass flush reports true.
     */
    public final boolean flushPendingItems() {
        boolean flag = false;

        if (listener != null) {
            if (itemQueue != null && itemQueue.count > 0) {
                clearItems();
                flag = true;
            }
        }
        flag |= super.flushPendingItems();
        return flag;
    }
}
