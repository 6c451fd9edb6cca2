/*
 * Positions a ContainerItem's children either as a vertical stack or as a grid whose mode comes
 * from applyLayout: 0 stacks, 1 gives equal columns, 2 sizes columns to their content, 3 uses
 * fixed widths from a comma list. update must run before paint and navigation because it sets
 * group, columnWidths and rowHeights, which paintItems reads; it reports the height in the
 * inherited count field and the width in weight. Focus moves through focusIndex, skips children
 * whose weight is 0 and is handed to the group through focusChild. extraItem is drawn last over
 * the focused cell and can widen a stacked layout.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Lays out items in a grid (rows × columns) or a simple vertical stack.
 */
public class TableLayout extends Component {

    /**
     * Painted at the focused cell after the other children, never returned as a focus target by
     * moveFocus, and measured in the stacked path when the group has flag 0x400.
     */
    public DisplayItem extraItem;
    /**
     * 0 stack, 1 equal columns, 2 content-sized columns, 3 fixed widths parsed in applyLayout.
     */
    public int layoutMode;
    public int alignment;
    public int[] columnWidths;
    public int columns;
    public int rows;
    public int[] rowHeights;
    public ContainerItem group;
    /**
     * -1 means no child is focused; a forward move from -1 starts checking at index 0.
     */
    public int focusIndex = -1;
    /**
     * Overwritten by every update from the group's wrapFocus and then possibly cleared, so the
     * constructor value lasts only until the first layout.
     */
    public boolean wrapAround;
    public boolean scrollable;
    public boolean fitToWidth;

    public TableLayout() {
        this.layoutMode = 0;
        this.wrapAround = true;
        this.fitToWidth = true;
    }

    /**
     * Lays out the group's children and stores the total height in count and the width in
     * weight. The grid path runs only when layoutMode is nonzero and there are at least two
     * children; otherwise the children are stacked vertically. The item must be a ContainerItem,
     * or the cast throws.
     */
    public void update(DisplayItem item, int availWidth, int availHeight) {
        this.group = (ContainerItem) item;
        this.wrapAround = this.group.wrapFocus;
        // Wrapping is turned off when the group has no parent or sits in a parent container
        // holding more than one item.
        if (this.group.parent == null
                || (this.group.parent instanceof ContainerItem
                && ((ContainerItem) this.group.parent).getItems().length > 1)) {
            this.wrapAround = false;
        }

        DisplayItem[] children = this.group.getItems();
        // True only for two or more children, so a single child is always stacked even in a grid
        // mode.
        boolean hasChildren = children.length > 1;

        if (this.layoutMode != 0 && hasChildren) {
            // Grid layout (or fixed columns)
            int totalWidth = availHeight;
            boolean multipleColumns = this.layoutMode == 2;

            if (this.layoutMode != 3) {
                // The inherited left field is the gap between columns. With a width of 100, 3
                // columns and a gap of 2, mode 1 gives (100-4)/3 = 32 per column and mode 2 starts
                // each column at 96; mode 3 keeps the widths parsed in applyLayout.
                int colWidth = multipleColumns
                        ? totalWidth - (this.columns - 1) * this.left
                        : (totalWidth - (this.columns - 1) * this.left) / this.columns;
                this.columnWidths = new int[this.columns];
                for (int i = 0; i < this.columns; i++)
                    this.columnWidths[i] = colWidth;
            }

            // With 5 children in 2 columns this gives 5/2 + 5%2 = 3 rows.
            this.rows = children.length / this.columns + children.length % 2;
            this.rowHeights = new int[this.rows];

            int col = 0;
            int row = 0;
            int y = 0;
            int x = 0;
            int rowHeight = 0;
            int[] maxColWidths = null;
            if (multipleColumns)
                maxColWidths = new int[this.columns];

            int maxWidth = 0;
            boolean hasWeight = false;

            for (int i = 0; i < children.length; i++) {
                DisplayItem child = children[i];
                if (child.weight != 0) hasWeight = true;

                int cellWidth = this.columnWidths[col];
                // A child previously measured wider than its cell is invalidated so getWidth
                // measures it again for the cell width.
                if (child.layoutValid && child.contentWidth > cellWidth) {
                    child.layoutValid = false;
                }

                int w = child.getWidth(cellWidth, cellWidth);
                int h = child.getHeight(cellWidth, cellWidth);
                if (h > rowHeight) rowHeight = h;
                if (multipleColumns && w > maxColWidths[col]) maxColWidths[col] = w;
                if (w > maxWidth) maxWidth = w;

                col++;
                child.y = y;
                child.x = x;
                // x advances by the cell width plus the column gap; the inherited top field serves
                // as the row gap below.
                x += cellWidth + this.left;

                if (col == this.columns) {
                    col = 0;
                    x = 0;
                    this.rowHeights[row] = rowHeight;
                    y += rowHeight + this.top;
                    row++;
                    rowHeight = 0;
                }
            }

            // Alignment becomes 3 when any child has nonzero weight, otherwise 0.
            this.alignment = hasWeight ? 3 : 0;

            // A partial last row adds its height without a trailing row gap.
            if (col != 0) {
                y += rowHeight;
            }

            if (multipleColumns) {
                // Fit columns to proportional widths
                int total = availHeight - (this.columns - 1) * this.left;
                int proportion = total / this.columns;
                int fixedStartWidth = 0;
                int flexColumns = this.columns;
                int rawWidth = 0;

                for (int i = 0; i < maxColWidths.length; i++) {
                    if (maxColWidths[i] <= proportion) {
                        fixedStartWidth += maxColWidths[i];
                        flexColumns--;
                    }
                    rawWidth += maxColWidths[i];
                }

                // If the widest children already fit side by side, their widths are used as they
                // are and nothing is measured again.
                if (rawWidth <= total) {
                    // Already fits
                    this.columnWidths = maxColWidths;
                } else {
                    // Redistribute
                    int flexWidth = (total - fixedStartWidth) / flexColumns;
                    int[] newWidths = new int[this.columns];
                    y = 0;
                    col = 0;
                    row = 0;
                    rowHeight = 0;

                    // This second pass recomputes only y and the row heights; x positions are
                    // recomputed by paintItems at draw time.
                    for (int i = 0; i < children.length; i++) {
                        DisplayItem child = children[i];
                        int w = child.contentWidth;
                        int h = child.contentHeight;

                        if (maxColWidths[col] <= proportion) {
                            newWidths[col] = maxColWidths[col];
                        } else {
                            if (w > flexWidth) {
                                child.layoutValid = false;
                                w = child.getWidth(flexWidth, flexWidth);
                                h = child.getHeight(flexWidth, flexWidth);
                            }
                            if (w > newWidths[col]) newWidths[col] = w;
                        }

                        if (h > rowHeight) rowHeight = h;
                        col++;
                        child.y = y;

                        if (col == this.columns) {
                            col = 0;
                            this.rowHeights[row] = rowHeight;
                            y += rowHeight + this.top;
                            rowHeight = 0;
                            row++;
                        }
                    }

                    this.columnWidths = newWidths;
                }
                // Only the redistribution pass needs this, because without redistribution y still
                // holds the first pass total, which already includes the last partial row.
                if (col != 0 && rawWidth > total) {
                    y += rowHeight;
                }
            } else if (this.layoutMode == 1 && !this.isSpread()) {
                // Equal width columns
                for (int i = 0; i < this.columnWidths.length; i++) {
                    // Mode 1 without the spread flag widens every column to the widest child seen.
                    this.columnWidths[i] = maxWidth;
                }
            }

            // Compute total preferred width
            int totalPrefWidth = 0;
            // Each column counts its width plus one gap, so the trailing gap is included in the
            // reported width.
            for (int i = 0; i < this.columnWidths.length; i++) {
                totalPrefWidth += this.columnWidths[i] + this.left;
            }

            this.weight = totalPrefWidth;
            this.count = y;

        } else {
            // Simple vertical stack
            ContainerItem containerItem = this.group;
            // With flag 0x400 the focused child's width is ignored, and the extra item's width may
            // stand in for it when any child has weight.
            boolean noFocus = (containerItem.layoutFlags & 0x400) == 1024;

            int y = 0;
            int maxWidth = 0;
            boolean hasWeight = false;

            for (int i = 0; i < children.length; i++) {
                DisplayItem child = children[i];
                int w = child.getWidth(availWidth, availHeight);
                int h = child.getHeight(availWidth, availHeight);

                if (child.weight != 0) hasWeight = true;
                if (noFocus && i == this.focusIndex) w = 0;

                if (w > maxWidth) maxWidth = w;

                child.y = y;
                child.x = 0;
                y += h + this.top;
            }

            if (hasWeight) {
                this.alignment = 3;
                if (noFocus && this.extraItem != null) {
                    this.extraItem.layoutValid = false;
                    // fixedWidth is cleared for a moment to measure the natural width, then
                    // restored, and the item is invalidated again so the next layout measures it
                    // under the fixed width.
                    boolean wasFixedWidth = this.extraItem.fixedWidth;
                    int extraWidth;
                    if (wasFixedWidth) {
                        this.extraItem.fixedWidth = false;
                        extraWidth = this.extraItem.getWidth(availHeight, availHeight);
                        this.extraItem.layoutValid = false;
                        this.extraItem.fixedWidth = true;
                    } else {
                        extraWidth = this.extraItem.contentWidth;
                    }
                    if (extraWidth > maxWidth) {
                        maxWidth = extraWidth;
                    }
                }
            } else {
                this.alignment = 0;
            }

            this.count = y;
            this.weight = maxWidth;
        }
    }

    public final boolean isSpread() {
        // True when flag 0x800 is set; update then skips widening the columns in mode 1.
        return (this.flags & 0x800) == 2048;
    }

    public void paint(int x, int y, int areaLeft, int areaRight, Graphics g) {
        this.paintItems(this.group.getItems(),
                x, y, areaLeft, areaRight,
                g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), g);
    }

    /**
     * The focused child is not drawn in its slot; its position is recorded so extraItem can be
     * drawn there. In the stacked path its getHeight is still called so its contentHeight, used to
     * advance y, is current.
     */
    public final void paintItems(DisplayItem[] items, int startX, int startY, int areaLeft,
            int areaRight, int clipX, int clipY, int clipW, int clipH, Graphics g) {
        int focusedItemX = startX;
        int focusedItemY = 0;
        int focusedItemRight = areaRight;

        // Chooses the same stacked or grid split as update, so rowHeights and columnWidths match
        // the layout in use.
        if (this.layoutMode == 0 || items.length == 1) {
            // Simple vertical stack
            for (int i = 0; i < items.length; i++) {
                DisplayItem item = items[i];
                if (i == this.focusIndex) {
                    focusedItemY = startY;
                    item.getHeight(areaRight - startX, areaRight - areaLeft);
                } else {
                    paintItemIfVisible(item, startX, startY, areaLeft, areaRight,
                            clipX, clipY, clipW, clipH, g);
                }
                startY += item.contentHeight + this.top;
            }
        } else {
            // Grid layout
            int col = 0;
            int row = 0;
            int rowY = startY;
            int xPos = areaLeft;

            for (int i = 0; i < items.length; i++) {
                DisplayItem item = items[i];
                int cellWidth = this.columnWidths[col];
                // The child's x is stored relative to the area's left edge.
                item.x = xPos - areaLeft;

                if (i == this.focusIndex) {
                    focusedItemY = rowY;
                    focusedItemX = xPos;
                    focusedItemRight = xPos + cellWidth;
                } else {
                    paintItemIfVisible(item, xPos, rowY, xPos,
                            xPos + cellWidth, clipX, clipY, clipW, clipH, g);
                }

                xPos += cellWidth + this.left;
                col++;

                if (col == this.columns) {
                    col = 0;
                    rowY += this.rowHeights[row] + this.top;
                    xPos = areaLeft;
                    row++;
                }
            }
        }

        // The extra item is drawn last, over the focused cell
        if (this.extraItem != null) {
            paintItemIfVisible(this.extraItem, focusedItemX, focusedItemY,
                    focusedItemX, focusedItemRight, clipX, clipY, clipW, clipH, g);
        }
    }

    public static void paintItemIfVisible(DisplayItem item, int x, int y, int areaLeft, int areaRight,
            int clipX, int clipY, int clipW, int clipH, Graphics g) {
        // A child is painted only when its rectangle, taken from its last measured content size,
        // overlaps the clip rectangle.
        if (y < clipY + clipH && y + item.contentHeight > clipY
                && x < clipX + clipW && x + item.contentWidth > clipX) {
            item.paintItem(x, y, areaLeft, areaRight, g);
        }
    }

    /**
     * Right and Down move forward and Left and Up move back, unless the key code is the matching
     * number key 6, 8, 4 or 2; in that case, and for any other key, null is returned. In a grid,
     * Down passes an offset of columns-1, which moveFocus's single step makes one full row: with 3
     * columns and focus 1, the index becomes 3, then steps to 4, the same column one row lower.
     */
    public DisplayItem navigate(int keyCode, int gameAction) {
        DisplayItem[] children = this.group.getItems();

        // Directional keys move focus; the number keys mapped to them do not
        if (gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6
                || gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
            if (gameAction == Canvas.DOWN && this.layoutMode != 0) {
                return this.moveFocus(true, this.columns - 1, children);
            }
            return this.moveFocus(true, 0, children);
        }
        if (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4
                || gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
            if (gameAction == Canvas.UP && this.layoutMode != 0) {
                return this.moveFocus(false, -(this.columns - 1), children);
            }
            return this.moveFocus(false, 0, children);
        }
        return null;
    }

    /**
     * A nonzero forward offset is reduced modulo the item count, and a backward index below zero
     * has the count added. The loop then steps one item at a time past weight-0 items, wrapping at
     * most once when wrapAround is set and otherwise stopping at the end. Going up with 3 columns
     * from focus 4 gives 4-2 = 2, then 1.
     */
    public final DisplayItem moveFocus(boolean forward, int offset, DisplayItem[] items) {
        int index = this.focusIndex + offset;

        if (offset != 0) {
            if (!forward) {
                if (index < 0) {
                    index = items.length + index;
                }
            } else {
                index %= items.length;
            }
        }

        boolean wrap = this.wrapAround;
        DisplayItem target = null;

        do {
            if (forward) {
                ++index;
                if (index >= items.length) {
                    if (!wrap) break;
                    wrap = false;
                    index = 0;
                }
            } else {
                --index;
                if (index < 0) {
                    if (!wrap) break;
                    wrap = false;
                    index = items.length - 1;
                }
            }
        } while ((target = items[index]).weight == 0);

        // The item where the loop stopped is rechecked because a break can leave a weight-0 item
        // or null; extraItem is never focused.
        if (target != null && target.weight != 0 && target != this.extraItem) {
            focusItem(index, target);
            return target;
        }
        return null;
    }

    public final void focusItem(int index, DisplayItem item) {
        // The direction passed on is 6 when moving to a higher index, 1 for a lower one and 0 for
        // the same one.
        setFocusWithDirection(index, item,
                this.focusIndex < index ? 6 : this.focusIndex == index ? 0 : 1);
    }

    public final void setFocusWithDirection(int index, DisplayItem item, int direction) {
        this.group.focusChild(index, item, direction);
    }

    public final void inflate(ItemLayout layout) {
        this.applyLayout(layout);
    }

    public final void restore(ItemLayout layout) {
        this.applyLayout(layout);
    }

    /**
     * Key 4 sets the column count and selects mode 2. Key 5 "equal" picks mode 1 and "normal"
     * keeps mode 2; a comma list with exactly one width per column picks mode 3, and a list of any
     * other length keeps mode 2. Integer.parseInt throws NumberFormatException on a non-numeric
     * width. Without key 4 the mode is left unchanged.
     */
    public final void applyLayout(ItemLayout layout) {
        super.applyLayout(layout);

        Integer columnCount = layout.getInteger(4);
        if (columnCount != null) {
            this.columns = columnCount.intValue();
            this.layoutMode = 2;

            String columnMode = layout.getString(5);
            if (columnMode != null) {
                if ("equal".equals(columnMode)) {
                    this.layoutMode = 1;
                } else if (!"normal".equals(columnMode)) {
                    String[] widthStrings = Codec.split(columnMode, ',');
                    if (widthStrings.length != this.columns) {
                        this.layoutMode = 2;
                    } else {
                        this.layoutMode = 3;
                        this.columnWidths = new int[this.columns];
                        for (int i = 0; i < widthStrings.length; i++) {
                            this.columnWidths[i] = Integer.parseInt(widthStrings[i]);
                        }
                    }
                }
            }
        }
    }

    /**
     * An offset larger than 1 that overshoots stops at the first or last item instead of wrapping;
     * when that item has weight 0, the search steps back from it one item at a time. An offset of
     * 1 wraps once. This sets focusIndex directly without calling focusChild.
     */
    public final DisplayItem nextItem(DisplayItem[] items, boolean forward, int offset, boolean wrap) {
        DisplayItem result = null;
        // With 5 items, focus at 3, moving forward by 3: index 6 overshoots, so the search goes to
        // item 4 and then moves backward one item at a time while weight is 0. A second overshoot
        // with offset 1 returns null.
        int index = this.focusIndex;

        do {
            if (forward) {
                index += offset;
                if (index >= items.length) {
                    if (offset > 1) {
                        index = items.length - 1;
                        forward = false;
                        offset = 1;
                    } else {
                        if (!wrap) return null;
                        offset = 1;
                        wrap = false;
                        index = 0;
                    }
                }
            } else {
                index -= offset;
                if (index < 0) {
                    if (offset > 1) {
                        index = 0;
                        forward = true;
                        offset = 1;
                    } else {
                        if (!wrap) return null;
                        offset = 1;
                        wrap = false;
                        index = items.length - 1;
                    }
                }
            }
        } while ((result = items[index]).weight == 0);

        this.focusIndex = index;
        return result;
    }

    public final boolean isScrollable() {
        return false;
    }

    /**
     * Calls navigate, so when a target exists, focus has already moved to it on return.
     */
    public final boolean hasFocusTarget(int keyCode, int gameAction) {
        return this.navigate(keyCode, gameAction) != null;
    }
}
