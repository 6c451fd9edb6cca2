/*
 * Arranges a container's child items into left-to-right rows that wrap at a maximum width, then
 * paints them and moves focus between them with the arrow keys. update passes each item through
 * layoutItem, which measures it and decides where a row ends; closeLine then sets each item's x
 * and y, applies the row's alignment and appends the row to lines. The inherited weight and count
 * end up holding the widest row and the total height. paint and handleKey read the rows that
 * update built, so update must run before them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class FlowLayout extends TableLayout
{
    private CallbackList lines;
    private CallbackList currentLine;
    private int lineWidth;
    private int lineHeight;
    /**
     * Column kept across consecutive up/down moves so focus stays near the same x; -1 means unset,
     * and left/right moves reset it.
     */
    private int anchorPosition = -1;
    private int offset;

    public final void update(DisplayItem item, int maxHeight, int maxWidth)
    {
        ContainerItem container = (ContainerItem)item;
        group = container;
        DisplayItem[] items = container.getItems();
        wrapAround = container.wrap;
        // weight and count restart from zero; closeLine raises weight to the widest row and adds
        // each row's height to count.
        lineWidth = lineHeight = weight = count = 0;
        lines = new CallbackList();
        currentLine = new CallbackList();
        int anyFlag = 0;
        offset = 0;
        for (int i = 0; i < items.length; i++)
        {
            DisplayItem current;
            if((current = items[i]).weight != 0)
            {
                // Items with nonzero weight are the ones handleKey and nearestItem can focus;
                // having any selects alignment 3 below instead of 0.
                anyFlag = 1;
            }
            layoutItem(i, current, maxHeight, maxWidth);
        }
        // The last row is closed with flags 0, so it is placed from x 0 whatever its items' own
        // flags say.
        closeLine(maxWidth, 0);
        TableLayout target;
        int align;
        if(anyFlag == 0)
        {
            target = this;
            align = 0;
        }
        else
        {
            target = this;
            align = 3;
        }
        target.alignment = align;
    }

    private void layoutItem(int index, DisplayItem item, int maxHeight, int maxWidth)
    {
        int flags;
        int flipped;
        // With flag 2048 set, the flag is cleared while the item is measured and restored right
        // after, so getWidth and getHeight see the item without it.
        if((flipped = (flags = item.layoutFlags) & 2048) == 2048)
        {
            item.setLayoutFlags(flags ^ 2048);
        }
        // Only the first focusable item met while scrollable is set goes to focusItem, because the
        // flag is cleared straight after.
        if(scrollable && item.weight != 0)
        {
            focusItem(index, item);
            scrollable = false;
        }
        int itemWidth = item.getWidth(maxHeight, maxWidth);
        int itemHeight = item.getHeight(maxHeight, maxWidth);
        if(flipped != 0)
        {
            item.setLayoutFlags(flags);
        }
        // A row is closed before this item when it asks for a new row (256), has flag 2048, or
        // would overflow. With maxWidth 100, left 4 and widths 40, 40, 30: 40 fits, 40+4+40 fits
        // giving 84, then 84+4+30 = 118 overflows, so the 30 starts a new row. An oversized item
        // on an empty row is still placed, since closeLine ignores an empty row.
        if(256 == (flags & 256) || flipped != 0 || lineWidth + left + itemWidth > maxWidth)
        {
            closeLine(maxWidth, flags);
        }
        lineWidth += itemWidth;
        if(currentLine.count == 0)
        {
            lineHeight = itemHeight;
        }
        else
        {
            if(lineHeight < itemHeight)
            {
                lineHeight = itemHeight;
            }
            lineWidth += left;
        }
        currentLine.add(item);
        if(512 == (flags & 512))
        {
            closeLine(maxWidth, flags);
        }
    }

    private void closeLine(int maxWidth, int flags)
    {
        if(currentLine.count == 0)
        {
            return;
        }
        // Starts as the width left after the gaps, and the loop below subtracts each item's width:
        // maxWidth 100, left 4 and two items of 40 leave 16.
        int remaining = maxWidth - (currentLine.count - 1) * left;
        int startOffset = offset;
        offset += lineHeight + top;
        int pos = 0;
        for (int j = 0; j < currentLine.count; j++)
        {
            DisplayItem item;
            (item = (DisplayItem)currentLine.get(j)).y = startOffset;
            item.x = pos;
            if(2048 == (flags & 2048))
            {
                // With flag 2048 each item is resized to the width from its running x to the right
                // edge before its width is counted.
                item.sizeTo(maxWidth - pos, maxWidth - pos);
            }
            pos += item.contentWidth;
            remaining -= item.contentWidth;
        }
        currentLine.get(0);
        Object placeholder = null;
        // The low two bits choose placement: 2 shifts the row right by all of remaining, 3 centres
        // it with half, anything else starts at 0. With remaining 16 and widths 40, 40, value 3
        // puts the items at x 8 and 52, value 2 at 16 and 60.
        int align = flags & 3;
        int start = 0;
        int shifted;
        switch (align)
        {
            case 2:
                shifted = remaining;
                start = shifted;
                break;
            case 3:
                shifted = remaining >> 1;
                start = shifted;
                break;
            default:
                break;
        }
        for (int j = 0; j < currentLine.count; j++)
        {
            DisplayItem item;
            (item = (DisplayItem)currentLine.get(j)).x = start;
            start += item.contentWidth + left;
            if(8192 == (flags & 8192))
            {
                item.y = count;
                if(8192 == (flags & 8192))
                {
                    continue;
                }
                DisplayItem target;
                int itemY;
                int shift;
                switch (flags &= 48)
                {
                    case 32:
                        target = item;
                        itemY = target.y;
                        shift = lineHeight - item.contentHeight;
                        break;
                    case 48:
                        target = item;
                        itemY = target.y;
                        shift = lineHeight - item.contentHeight >> 1;
                        break;
                    default:
                        continue;
                }
                target.y = itemY += shift;
            }
        }
        Component owner;
        int base;
        int extra;
        // count adds row heights with top only between rows: heights 20 and 15 with top 2 give 20,
        // then 37.
        if(lines.count == 0)
        {
            owner = this;
            base = owner.count;
            extra = lineHeight;
        }
        else
        {
            owner = this;
            base = owner.count;
            extra = top + lineHeight;
        }
        owner.count = base + extra;
        if(lineWidth > weight)
        {
            weight = lineWidth;
        }
        lines.add(currentLine);
        lineWidth = lineHeight = 0;
        currentLine = new CallbackList();
    }

    public final void paint(int x, int y, int minX, int maxX, Graphics graphics)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int i = 0; i < lines.count; i++)
        {
            CallbackList row = (CallbackList)lines.get(i);
            for (int j = 0; j < row.count; j++)
            {
                DisplayItem item = (DisplayItem)row.get(j);
                int itemX = x + item.x;
                // The item's horizontal span is clamped to minX..maxX and passed with the current
                // clip rectangle, so the helper decides whether and how to draw it.
                paintItemIfVisible(item, itemX, y + item.y, Math.max(minX, itemX), Math.min(maxX, itemX + item.contentWidth), clipX, clipY, clipWidth, clipHeight, graphics);
            }
        }
    }

    public final DisplayItem handleKey(int key, int action)
    {
        if(lines.count == 0)
        {
            return null;
        }
        DisplayItem[] items = group.getItems();
        // With no valid focus index, focus goes to the first focusable item whatever the
        // direction, or null when there is none.
        if(focusIndex < 0 || focusIndex >= items.length)
        {
            for (int i = 0; i < items.length; i++)
            {
                if(items[i].weight != 0)
                {
                    setFocusWithDirection(i, items[i], action);
                    return items[i];
                }
            }
            return null;
        }
        DisplayItem focused = items[focusIndex];
        int row = 0;
        int center = 0;
        for (int r = 0; r < lines.count; r++)
        {
            CallbackList line = (CallbackList)lines.get(r);
            for (int c = 0; c < line.count; c++)
            {
                DisplayItem candidate;
                if((candidate = (DisplayItem)line.get(c)) == focused)
                {
                    row = r;
                    // center is the focused item's horizontal midpoint; setting r to 10000 ends
                    // the outer loop once the item is found.
                    center = candidate.x + (candidate.contentWidth >> 1);
                    r = 10000;
                    break;
                }
            }
        }
        DisplayItem found = null;
        // The number keys 2, 8, 6 and 4 are excluded even when they map to these game actions, so
        // they move no focus here.
        if(action == Canvas.UP && key != Canvas.KEY_NUM2)
        {
            if(anchorPosition == -1)
            {
                anchorPosition = center;
            }
            // Rows are tried one at a time, skipping rows with no focusable item; past the first
            // row the loop stops with found still null.
            do
            {
                if(row <= 0)
                {
                    break;
                }
                row--;
            } while((found = nearestItem((CallbackList)lines.get(row), anchorPosition)) == null);
        }
        else if(action == Canvas.DOWN && key != Canvas.KEY_NUM8)
        {
            if(anchorPosition == -1)
            {
                anchorPosition = center;
            }
            do
            {
                if(row >= lines.count - 1)
                {
                    break;
                }
                row++;
            } while((found = nearestItem((CallbackList)lines.get(row), anchorPosition)) == null);
        }
        else
        {
            TableLayout nav;
            boolean forward;
            if(action == Canvas.RIGHT && key != Canvas.KEY_NUM6)
            {
                anchorPosition = -1;
                nav = this;
                forward = true;
                found = nav.nextItem(items, forward, 1, false);
            }
            else if(action == Canvas.LEFT && key != Canvas.KEY_NUM4)
            {
                anchorPosition = -1;
                nav = this;
                forward = false;
                found = nav.nextItem(items, forward, 1, false);
            }
        }
        if(found != null)
        {
            for (int i = 0; i < items.length; i++)
            {
                if(items[i] == found)
                {
                    setFocusWithDirection(i, found, action);
                    return found;
                }
            }
            return found;
        }
        if(focusIndex >= items.length)
        {
            for (int i = 0; i < items.length; i++)
            {
                DisplayItem item2;
                if((item2 = items[i]).weight != 0)
                {
                    setFocusWithDirection(i, item2, action);
                    return item2;
                }
            }
        }
        return found;
    }

    private static DisplayItem nearestItem(CallbackList line, int anchor)
    {
        DisplayItem best = null;
        Object placeholder = null;
        // Distances of 60000 or more are never chosen, and a tie keeps the earlier item because
        // the test is strict. Anchor 60 with centres 30 and 85 gives distances 30 and 25, so the
        // second item wins.
        int bestDist = 60000;
        int unused1 = 0;
        int unused2 = 0;
        for (int j = 0; j < line.count; j++)
        {
            DisplayItem item;
            if((item = (DisplayItem)line.get(j)).weight != 0)
            {
                int dist;
                if((dist = anchor - (item.x + (item.contentWidth >> 1))) < 0)
                {
                    dist = -dist;
                }
                if(dist < bestDist)
                {
                    bestDist = dist;
                    best = item;
                }
            }
        }
        return best;
    }
}
