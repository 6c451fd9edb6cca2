import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * A canvas screen of the toolkit: a title over either the panel of items or a body (the
 * ChoiceGroup of a list), painted in the screen's style and scrolled so that the focused item
 * shows. Keys go to the content: UP and DOWN move the focus, FIRE reaches the focused item.
 */
public class CanvasScreen extends Canvas {
    public ContainerItem panel;
    public CallbackList items;
    public ContainerItem body;
    public ItemLayout style;
    private String caption;
    private CommandListener listener;

    public CanvasScreen(String title, ItemLayout style, boolean withPanel) {
        this.caption = title;
        applyLayout(style);
        if (withPanel) {
            this.panel = new ContainerItem(null, false, style, -1);
            this.panel.screen = this;
            this.items = this.panel.items;
        }
    }

    public void applyLayout(ItemLayout layout) {
        this.style = layout != null ? layout : Resources.defaultStyle;
        repaint();
    }

    public String getCaption() {
        return this.caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
        repaint();
    }

    public void setBody(ContainerItem body) {
        this.body = body;
        body.screen = this;
        repaint();
    }

    public void removeBody(ContainerItem body) {
        if (this.body == body)
            this.body = null;
        repaint();
    }

    private ContainerItem content() {
        ContainerItem content = this.body != null ? this.body : this.panel;
        if (content != null)
            content.screen = this;
        return content;
    }

    public void setCommandListener(CommandListener listener) {
        this.listener = listener;
        super.setCommandListener(listener);
    }

    /**
     * Runs cmd as if it had been chosen on this screen, e.g. the select of an IMPLICIT list.
     */
    public void setCommand(Command cmd) {
        if (this.listener != null)
            this.listener.commandAction(cmd, this);
    }

    /**
     * Focuses (or, without focus, scrolls to) the item at index of the content.
     */
    public void scrollToItem(int index, boolean focus) {
        ContainerItem content = content();
        DisplayItem item = content.getItem(index);
        if (focus)
            content.focusChild(index, item, 0);
        else
            content.scrollY = -item.y;
        repaint();
    }

    public void showNotify() {
        Resources.currentScreen = this;
        content();
    }

    /**
     * True when the screen needs a repaint: asked by the animation thread.
     */
    public boolean isDirty() {
        return checkTimeout() | flushPendingItems();
    }

    public boolean checkTimeout() {
        ContainerItem content = content();
        return content != null && content.focusedItem != null && content.focusedItem.needsRepaint();
    }

    /**
     * Moves a pending focus of the content to its item. True when it did.
     */
    public boolean flushPendingItems() {
        ContainerItem content = content();
        if (content == null)
            return false;
        synchronized (content) {
            if (!content.dirty || content.size() == 0)
                return false;
            int index = Math.min(content.pendingIndex, content.size() - 1);
            content.updateItem(index, content.getItem(index), 0);
            return true;
        }
    }

    public void itemEntered(DisplayItem item) {
        repaint();
    }

    public void itemExited(DisplayItem item) {
        repaint();
    }

    public boolean onTraverse(int keyCode, int gameAction) {
        ContainerItem content = content();
        return content != null && content.keyPressed(keyCode, gameAction);
    }

    public void keyPressed(int keyCode) {
        flushPendingItems();
        if (onTraverse(keyCode, getGameAction(keyCode)))
            repaint();
    }

    public void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        if (this.style.background != null) {
            this.style.background.paint(0, 0, width, height, g);
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, width, height);
        }
        int top = 0;
        if (this.caption != null) {
            g.setFont(this.style.font);
            g.setColor(this.style.getColor());
            g.drawString(this.caption, width / 2, 2, Graphics.TOP | Graphics.HCENTER);
            top = this.style.font.getHeight() + 4;
        }
        ContainerItem content = content();
        if (content == null)
            return;
        flushPendingItems();
        synchronized (content) {
            // Items may have been put straight into the list, so the layout is always redone.
            content.layoutValid = false;
            int contentHeight = content.getHeight(width, width);
            int view = height - top;
            DisplayItem focused = content.focusedItem;
            if (focused != null) {
                if (focused.y + focused.contentHeight + content.scrollY > view)
                    content.scrollY = view - focused.y - focused.contentHeight;
                if (focused.y + content.scrollY < 0)
                    content.scrollY = -focused.y;
            }
            if (content.scrollY < view - contentHeight)
                content.scrollY = Math.min(0, view - contentHeight);
            content.y = top;
            g.clipRect(0, top, width, view);
            content.paintItem(0, top + content.scrollY, 0, width, g);
            content.itemsValid = true;
        }
    }
}
