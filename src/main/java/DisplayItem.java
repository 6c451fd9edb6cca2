/*
 * Base for items that are laid out and painted on a CanvasScreen. applyStyle copies an
 * ItemLayout's padding, borders, margins, background, border, font, optional image and painter
 * into fields. layoutContent combines these with the size reported by a subclass's sizeTo, or by
 * the painter, to get the item's outer size and inner frame. paintItem then draws the optional
 * label textItem, background, border and image, and finally the content through paintContent or
 * the painter. layoutValid is the shared dirty flag: setters clear it and call revalidate, whose
 * repaint walks the parent chain to absolute coordinates and reaches the screen only when it is
 * Resources.currentScreen. enter and exit swap styles on focus and notify the screen when an
 * observer is set.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class DisplayItem {
    public static final int STYLE_RIGHTALIGN = 2;
    /**
     * Covers STYLE_PAD_TOP and STYLE_PAD_BOTTOM; with both bits set the image is centred
     * vertically, just as with neither.
     */
    public static final int STYLE_PAD_MASK = 48;
    public static final int STYLE_PAD_TOP = 16;
    public static final int STYLE_PAD_BOTTOM = 32;
    public static final int STYLE_NEW_LINE = 256;
    public static final int STYLE_HEIGHT_FULL = 512;
    public static final int STYLE_WIDTH_CONSTRAIN = 2048;
    public static final int STYLE_RTL = 1024;

    /**
     * Action code that handleKey treats as selection.
     */
    private static final int CMD_SELECT = 8;

    /**
     * Bits from the STYLE_ constants; both low bits set (value 3) means centred.
     */
    public int layoutFlags;


    // Offset of the content area from the item's origin, set on each paint
    // and summed up the parent chain by repaint().
    public int childX;
    public int childY;
    /**
     * Lower bound on contentWidth, read from the style; minHeight plays the same part for
     * contentHeight.
     */
    public int minWidth;
    public int minHeight;

    // Geometry – outer bounds and padding.

    public int x;
    public int y;
    /**
     * Outer size of the item, including label, border, inset, padding and image.
     */
    public int contentWidth;
    public int contentHeight;
    public int leftPad;
    public int topPad;
    public int rightPad;
    public int bottomPad;
    public int marginLeft;
    public int marginRight;
    public int borderLeft;
    public int borderTop;
    public int borderRight;
    public int borderBottom;
    /**
     * Content size reported by sizeTo or by the painter's weight and count; both zero collapses
     * the item to its label.
     */
    public int extraWidth;
    public int extraHeight;
    /**
     * Taken from the border if there is one, otherwise from the background, otherwise 0.
     */
    public int inset;
    /**
     * Frame handed to the background and border painters: the outer size minus border widths and
     * minus the label's share.
     */
    public int innerWidth;
    public int innerHeight;
    public int weight;
    public CanvasScreen screen;
    public int spacing;
    public int lineCount;
    public boolean layoutValid;
    public int maxWidth;
    public int unset = -9999;
    public DisplayItem parent;
    public CallbackList observer;
    public boolean fixedWidth;
    public boolean styleOverridden;              // style was swapped by enter()
    public boolean centered;
    public boolean rightAligned;
    public String label;
    public Background background;
    public Border border;
    public ItemLayout style;
    public boolean styleDirty;
    private Image image;
    private String imageKey;                 // path `image` was loaded from
    /**
     * Includes marginRight, so the gap beside the image counts as image width.
     */
    private int imageWidth;
    private int imageHeight;
    public ItemLayout font = Resources.defaultFont; 
    public TextBlock textItem;
    private boolean iconBeside;                // textItem drawn beside the content rather than above it

    // Style applied instead of the given one when the item is entered.
    public ItemLayout overrideStyle;
    /**
     * Added to the frame's y when the background and border are painted; exit resets it.
     */
    public int yOffset;
    /**
     * When set, replaces paintContent for drawing and sizeTo for measuring.
     */
    public Component painter;

    /**
     * The first call creates the label with the current font and gives it this item's parent
     * rather than this item; later calls only change its text. A relayout is requested only if the
     * layout was valid.
     */
    public final void setLabelText(String text) {
        if (this.textItem == null) {
            this.textItem = new TextBlock(null, text, this.font);
            this.textItem.parent = this.parent;
        } else {
            this.textItem.setText(text);
        }
        if (this.layoutValid) {
            this.layoutValid = false;
            this.revalidate();
        }
    }

    /**
     * Setting the same flags again does nothing.
     */
    public final void setLayoutFlags(int newFlags) {
        if (newFlags == this.layoutFlags)
            return;
        this.layoutFlags = newFlags;
        if (this.layoutValid) {
            this.layoutValid = false;
            this.revalidate();
        }
    }

    /**
     * Resources.defaultStyle leaves the existing layoutFlags in place; any other style overwrites
     * them.
     */
    public void applyStyle(ItemLayout style) {
        this.layoutValid = false;
        this.styleDirty = true;
        this.style = style;
        if (style != Resources.defaultStyle)
            this.layoutFlags = style.layout;

        // Centring wins over right alignment: flags 3 centre, flags 2 right-align.
        if ((this.layoutFlags & 3) == 3) {
            this.centered = true;
            this.rightAligned = false;
        } else {
            this.centered = false;
            this.rightAligned = (this.layoutFlags & STYLE_RIGHTALIGN) == STYLE_RIGHTALIGN;
        }

        this.fixedWidth = (this.layoutFlags & STYLE_WIDTH_CONSTRAIN) == STYLE_WIDTH_CONSTRAIN;
        this.background = style.background;
        this.border = style.border;
        if (this.border != null)
            this.inset = this.border.inset;
        else if (this.background != null)
            this.inset = this.background.inset;
        else
            this.inset = 0;

        this.leftPad = style.paddingLeft;
        this.rightPad = style.paddingRight;
        this.topPad = style.paddingTop;
        this.bottomPad = style.paddingBottom;
        this.marginLeft = style.marginLeft;
        this.marginRight = style.marginRight;
        this.borderLeft = style.borderLeft;
        this.borderRight = style.borderRight;
        this.borderTop = style.borderTop;
        this.borderBottom = style.borderBottom;

        // The image is reloaded only when the path differs from imageKey. On a failed load
        // imageKey is still set to the path below, so the same path is not tried again.
        String imagePath = style.getString(191);
        if (imagePath == null) {
            this.imageHeight = 0;
            this.image = null;
            this.imageWidth = 0;
        } else if (!imagePath.equals(this.imageKey)) {
            try {
                this.image = Resources.loadImage(imagePath, true);
                this.imageWidth = this.image.getWidth() + this.marginRight;
                this.imageHeight = this.image.getHeight();
            } catch (IOException ioe) {
                this.imageKey = null;
                this.imageWidth = 0;
                this.imageHeight = 0;
                this.image = null;
            }
        }
        this.imageKey = imagePath;

        // Without a font in the style, the font falls back to the default only when none is set or
        // a focus style is active.
        ItemLayout fontStyle = (ItemLayout) style.getObject(3);
        if (fontStyle != null) {
            this.font = fontStyle;
        } else if (this.font == null || this.styleOverridden) {
            this.font = Resources.defaultFont;
        }

        if (this.textItem != null)
            this.textItem.applyStyle(this.font);

        Integer sizeValue = style.getInteger(58);
        if (sizeValue != null)
            this.minWidth = sizeValue.intValue();

        ItemLayout override = (ItemLayout) style.getObject(1);
        if (override != null)
            this.overrideStyle = override;

        // A new painter is adopted only when its class differs from the current one. If the
        // style's instance is already bound to a scene, a fresh instance of that class is made so
        // that two items never share one; any exception keeps the old painter.
        Component painter = (Component) style.getObject(39);
        if (painter != null && (this.painter == null || this.painter.getClass() != painter.getClass())) {
            try {
                if (painter.scene != null)
                    painter = (Component) painter.getClass().newInstance();
                painter.scene = this;
                this.painter = painter;
            } catch (Exception e) {
            }
        }

        if (this.painter != null) {
            this.painter.applyLayout(style);
        }
    }

    /**
     * Relays the item out when the layout is invalid or contentWidth exceeds the second argument;
     * getHeight uses the same test.
     */
    public final int getWidth(int availWidth, int availHeight) {
        if (!this.layoutValid || this.contentWidth > availHeight)
            this.layoutContent(availWidth, availHeight);
        return this.contentWidth;
    }

    public final int getHeight(int availWidth, int availHeight) {
        if (!this.layoutValid || this.contentWidth > availHeight)
            this.layoutContent(availWidth, availHeight);
        return this.contentHeight;
    }

    /**
     * Repaints the item's own box and marks the parent container's items invalid, then repaints
     * the whole screen when it is current.
     */
    public final void repaintAll() {
        this.repaint(this.x, this.y, this.contentWidth, this.contentHeight);
        if (this.parent instanceof ContainerItem)
            ((ContainerItem) this.parent).itemsValid = false;
        CanvasScreen screen = this.getScreen();
        if (screen != null && screen == Resources.currentScreen)
            screen.repaint();
    }

    /**
     * With a valid layout, the negative padding, border and inset move the region from the content
     * origin back to the outer corner; otherwise the whole item and screen are repainted.
     */
    public final void revalidate() {
        if (this.layoutValid) {
            this.repaint
            	(
            		-(this.leftPad + this.borderLeft + this.inset),
            		-(this.topPad + this.borderTop + this.inset),
            		this.contentWidth,
            		this.contentHeight
            	);
        }
        else {
            this.repaintAll();
        }
    }

    /**
     * Converts local coordinates by adding x+childX and y+childY of this item and of every
     * ancestor, plus any container's scrollY. For example, an item at x 10 with childX 4, in a
     * parent at x 0 with childX 2, maps local 0 to 16.
     */
    public final void repaint(int localX, int localY, int w, int h) {
        if (this.parent instanceof ContainerItem) {
            ((ContainerItem) this.parent).itemsValid = false;
        }

        int absX = localX, absY = localY;
        DisplayItem c = this;
        while (c != null) {
            absX += c.x + c.childX;
            absY += c.y + c.childY;
            if (c instanceof ContainerItem) {
                absY += ((ContainerItem) c).scrollY;
            }
            c = c.parent;
        }

        CanvasScreen activeScreen = this.getScreen();
        if (activeScreen == null || activeScreen != Resources.currentScreen) {
            return;
        }
        activeScreen.repaint(absX, absY, w, h);
    }

    /**
     * Every ancestor is marked invalid; the item itself is invalidated and repainted only if it
     * was valid.
     */
    public final void invalidateParents() {
        DisplayItem c = this;
        DisplayItem parent;
        for (parent = c.parent; parent != null; parent = c.parent) {
            parent.layoutValid = false;
            c = parent;
        }
        if (!this.layoutValid) {
            return;
        }
        this.layoutValid = false;
        this.revalidate();
    }

    /**
     * An item without its own screen uses the screen of its root ancestor, the topmost item with
     * no parent; a parentless item without a screen gets null.
     */
    public final CanvasScreen getScreen() {
        if (this.screen != null) {
            return this.screen;
        }
        if (this.parent != null) {
            DisplayItem topItem = this;
            DisplayItem parent;
            while ((parent = topItem.parent).parent != null)
                topItem = parent;
            return parent.screen;
        }
        return null;
    }

    public final void setOffset(int x, int y) {
        this.offsetY = y;
        this.offsetX = x;
    }

    /**
     * Prefers the current screen when it is a FormScreen, then the item's own screen, and throws
     * IllegalStateException if neither is a FormScreen.
     */
    public final void requestFocus() {
        CanvasScreen current = Resources.currentScreen;
        if (current == null || !(current instanceof FormScreen)) {
            current = this.getScreen();
        }
        if (!(current instanceof FormScreen) || current == null) {
            throw new IllegalStateException();
        }
        ((FormScreen) current).queueItem(this);
    }

    /**
     * The available width is clipW minus clipX; the layout is redone when it is invalid or the
     * item is wider than that.
     */
    public void paintItem(int absX, int absY, int clipX, int clipW, Graphics g) {
        int availW = clipW - clipX;
        int baseAbsX = absX;
        int baseAbsY = absY;
        if (!this.layoutValid || availW < this.contentWidth) {
            this.layoutContent(clipW - absX, availW);
        }

        boolean rtl = (this.layoutFlags & STYLE_RTL) == STYLE_RTL;

        DisplayItem textItem = this.textItem;
        if (textItem != null) {
            // A label beside the content is drawn in a narrowed region and pushes the content
            // right by its width; otherwise the content is pushed down by the label's height.
            if (this.iconBeside) {
                textItem.paintItem(absX, absY, clipX, clipW - (this.extraWidth + this.marginRight), g);
                absX += this.textItem.contentWidth;
                clipX += this.textItem.contentWidth;
            } else {
                textItem.paintItem(absX, absY, clipX, clipW, g);
                absY += this.textItem.contentHeight;
            }
        }

        int contentX = clipX + (this.borderLeft + this.inset + this.leftPad);
        int contentRight = clipW - (this.borderRight + this.inset + this.rightPad);
        // The image sits at the right edge of the content area.
        int imageRightX = contentRight - this.imageWidth;

        // Centring shifts by half the spare width, for example (200 - 120) / 2 = 40. In
        // right-to-left layouts the content start and image position move as well.
        if (this.centered && availW > this.contentWidth) {
            int offset = (availW - this.contentWidth) / 2;
            absX += offset;
            if (rtl) {
                contentX += offset;
                imageRightX -= offset;
            }
        } else if (this.rightAligned && availW > this.contentWidth) {
            absX += availW - this.contentWidth;
            if (rtl) {
                contentX += availW - this.contentWidth;
            }
        } else if (rtl && availW > this.contentWidth) {
            imageRightX -= availW - this.contentWidth;
        }

        int frameX = absX + this.borderLeft;
        int frameY = absY + this.borderTop;

        if (this.background != null)
            this.background.paint(frameX, frameY + this.yOffset, this.innerWidth, this.innerHeight, g);
        if (this.border != null)
            this.border.paint(frameX, frameY + this.yOffset, this.innerWidth, this.innerHeight, g);

        int imageX = frameX + (this.inset + this.leftPad);
        int imageY = frameY + (this.inset + this.topPad);

        // Aligns the image and content vertically: the shorter one is moved down by the height
        // difference when bottom-aligned, by half of it by default, and not at all when
        // top-aligned. For an image 20 high beside content 12 high with no pad flags, the content
        // moves down 4.
        int pad = this.layoutFlags & STYLE_PAD_MASK;
        boolean padBoth = pad == STYLE_PAD_MASK;
        boolean padTop = !padBoth && pad == STYLE_PAD_TOP;
        boolean padBottom = !padBoth && pad == STYLE_PAD_BOTTOM;

        if (this.image != null) {
            int iy = imageY;
            int extra = this.imageHeight - this.extraHeight;
            if (this.imageHeight < this.extraHeight) {
                if (padBottom) iy -= extra;
                else if (!padTop) iy -= extra / 2;
            } else if (!padTop) {
                if (padBottom) imageY += extra;
                else           imageY += extra / 2;
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(this.image, imageRightX, iy, 20);
        }

        // Stored relative to the item's origin before alignment, for repaint to sum up the parent
        // chain.
        this.childX = imageX - baseAbsX;
        this.childY = imageY - baseAbsY;

        if (this.painter != null) {
            this.painter.paint(imageX, imageY, contentX, imageRightX, g);
        } else {
            this.paintContent(imageX, imageY, contentX, imageRightX, g);
        }
    }

    /**
     * A missing style is resolved through initialize, and a style not marked dirty is applied
     * again.
     */
    public final void layoutContent(int availW, int availH) {
        if (this.style == null || this.styleDirty) {
            if (this.style == null) this.initialize();
        } else {
            this.applyStyle(this.style);
        }

        int textW = 0, textH = 0;
        if (this.textItem != null) {
            if (!this.textItem.layoutValid)
                this.textItem.layoutContent(availW, availH);
            textW = this.textItem.contentWidth;
            textH = this.textItem.contentHeight;
        }

        // Horizontal chrome on both sides plus the image width.
        int fixedW = this.borderLeft + this.inset + this.leftPad + this.rightPad + this.inset + this.borderRight + this.imageWidth;
        int avW = availW - fixedW;
        int avH = availH - fixedW;

        if (this.painter != null) {
            this.painter.update(this, avW, avH);
            this.extraWidth = this.painter.weight;
            this.extraHeight = this.painter.count;
        } else {
            this.sizeTo(avW, avH);
        }

        // No content at all: the item takes exactly its label's size and draws no frame.
        if (this.extraWidth == 0 && this.extraHeight == 0) {
            this.contentWidth = textW;
            this.contentHeight = textH;
            this.innerWidth = 0;
            this.innerHeight = 0;
            this.layoutValid = true;
            return;
        }

        this.contentWidth = fixedW + this.extraWidth;
        if (this.contentWidth < this.minWidth) {
            this.contentWidth = this.minWidth;
        }

        // The height is at least the image height.
        int h = this.extraHeight;
        if (this.extraHeight < this.imageHeight) {
            h = this.imageHeight;
        }
        int vertBorder = this.borderTop + this.inset + this.topPad + this.bottomPad + this.inset + this.borderBottom;
        // The second argument, which paintItem passes as the available width, bounds the row. The
        // label goes beside the content when both fit, unless the label has STYLE_HEIGHT_FULL or
        // the item has STYLE_NEW_LINE. Content 80 wide with a label 50 wide in 176 gives a width
        // of 130 side by side.
        if (this.contentWidth + textW <= availH) {
            boolean keepSideBySide = true;
            if (this.textItem != null) {
                int textFlags = this.textItem.layoutFlags;
                if ((textFlags & STYLE_HEIGHT_FULL) != 0 || (this.layoutFlags & STYLE_NEW_LINE) == STYLE_NEW_LINE) {
                    keepSideBySide = false;
                    h += textH;
                }
            }
            this.iconBeside = keepSideBySide;
            if (keepSideBySide) {
                this.contentWidth += textW;
            }
            // A label beside the content sets a floor on the height.
            if (h + vertBorder < textH) {
                h = textH - vertBorder;
            }
        } else {
            this.iconBeside = false;
            h += textH;
        }

        // Clamped to the available width, or stretched to it when fixedWidth is set.
        if (this.fixedWidth || this.contentWidth > availH) {
            this.contentWidth = availH;
        }

        if (h + vertBorder < this.minHeight) {
            h = this.minHeight - vertBorder;
        }
        this.contentHeight = h + vertBorder;

        // The inner frame leaves out the label: its width when beside the content, its height when
        // above it.
        if (this.iconBeside) {
            this.innerWidth = this.contentWidth - this.borderLeft - this.borderRight - textW;
            this.innerHeight = h + vertBorder - this.borderTop - this.borderBottom;
        } else {
            this.innerWidth = this.contentWidth - this.borderLeft - this.borderRight;
            this.innerHeight = h + vertBorder - this.borderTop - this.borderBottom - textH;
        }

        this.layoutValid = true;
    }

    /**
     * Takes the screen from the ancestors, or the current screen for a parentless item. Without a
     * style, one is looked up with the label from getLabel. styleDirty is set in either case.
     */
    public final void initialize() {
        if (this.screen == null) {
            this.screen = this.parent != null ? this.getScreen() : Resources.currentScreen;
        }
        if (this.style == null) {
            this.label = this.getLabel();
            this.applyStyle(Resources.getStyle(this));
        } else {
            this.label = this.style.name;
        }
        this.styleDirty = true;
    }

    public abstract void sizeTo(int availW, int availH);
    public abstract void paintContent(int x, int y, int clipX, int clipW, Graphics canvas);
    public abstract String getLabel();

    public int offsetX;
    public int offsetY;
    // The part of the item to keep in view, set by SizedCustomItem.
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public Command actionCommand;
    
    public ActionHandler action;

    public DisplayItem() {
        this(null, 0, 0, null);
    }

    public DisplayItem(ItemLayout style) {
        this(null, 0, 0, style);
    }

    /**
     * A style given here is marked not dirty; the label is created before the style is considered.
     */
    public DisplayItem(String text, int layoutFlags, int weight, ItemLayout style) {
        this.style = style;
        this.layoutFlags = layoutFlags;
        this.weight = weight;
        if (text != null && text.length() != 0) {
            this.setLabelText(text);
        } 

        if (style == null) {
            this.layoutFlags = layoutFlags;
        } else {
            this.style = style;
            this.styleDirty = false;
        }
    }
    /**
     * An item without its own actionCommand defers to its parent; only CMD_SELECT on a target with
     * both a command and a handler returns true.
     */
    public boolean handleKey(int key, int action) {
        DisplayItem target = this;
        if (this.actionCommand == null && this.parent != null) {
            target = this.parent;
        }
        if (action == CMD_SELECT && target.actionCommand != null && target.action != null) {
            return true;
        }
        return false;
    }

    public boolean handleKeyEvent(int key, int event) {
        return this.handleKey(key, event);
    }

    public boolean handlePointer(int x, int y) {
        return false;
    }

    /**
     * True while the background is animated or the painter scrolls.
     */
    public boolean needsRepaint() {
        boolean result = false;
        if (this.background != null) {
            result = Background.isAnimated();
        }
        if (this.painter != null && this.painter.isScrollable()) {
            result = true;
        }
        return result;
    }

    /**
     * overrideStyle, when set, replaces the offered style. contentHeight grows by 5 while the item
     * is entered. The previous style, or the default style, is returned so the caller can hand it
     * to exit.
     */
    public ItemLayout enter(ItemLayout newStyle, int focusMode) {
        ItemLayout prev = this.style;
        if (this.overrideStyle != null) {
            newStyle = this.overrideStyle;
        }
        this.applyStyle(newStyle);
        this.styleOverridden = true;
        if (this.observer != null) {
            CanvasScreen s = this.getScreen();
            if (s != null) {
                s.itemEntered(this);
            }
        }
        this.contentHeight += 5;
        if (prev == null) {
            prev = Resources.defaultStyle;
        }
        return prev;
    }

    /**
     * A null restore style clears the style, border and background, so the next layoutContent
     * resolves the style again through initialize.
     */
    public void exit(ItemLayout restoreStyle) {
        this.yOffset = 0;
        if (restoreStyle != null) {
            this.applyStyle(restoreStyle);
        } else {
            this.style = null;
            this.border = null;
            this.background = null;
        }
        this.styleOverridden = false;
        if (this.observer != null) {
            CanvasScreen s = this.getScreen();
            if (s != null) {
                s.itemExited(this);
            }
        }
    }

    public void onShow() {}
    public void onHide() {}
}
