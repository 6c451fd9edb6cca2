/*
 * Provides an abstract display item whose subclasses report a content size and draw themselves
 * with one Graphics call. sizeTo records that size in offsetX/offsetY and extraWidth/extraHeight,
 * with the width capped by the given maximum. paintContent later uses extraWidth/extraHeight as
 * the clip box and wraps the subclass drawing so it paints at its own origin with black, solid
 * strokes and the default font, then restores the caller's clip and origin. Key, key-event and
 * pointer input reach the superclass only while layoutValid is true.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class SizedCustomItem extends DisplayItem
{
    private static final Font defaultFont = Font.getDefaultFont();
    private int[] bounds = new int[4];
    private int clipHeight;
    private int clipWidth;
    public abstract int getContentHeight();
    public abstract int getContentWidth();

    public abstract void paintContent(Graphics g);
    
    
    public SizedCustomItem (String label)
    {
        this(label, null);
    }

    public SizedCustomItem(String label, ItemLayout defaultLayout)
    {
		super(label, 0, 3, defaultLayout);
		bounds = new int[4];
    }

    public static boolean isInteractive()
    {
	return false;
    }

    public String getLabel()
    {
			return "customitem";
    }

    /**
     * offsetX and offsetY keep the uncapped content size, while extraWidth is capped at maxWidth.
     * For example, content 120 wide with maxWidth 100 gives offsetX 120 and extraWidth 100; the
     * height is never capped.
     */
    public final void sizeTo(int maxHeight, int maxWidth)
    {        
			int width = this.getContentWidth();
			this.offsetX = width;
			if (width > maxWidth)
			{
				width = maxWidth;
			}
			int height = this.getContentHeight();
			this.offsetY = height;
			// A drop in height asks a ContainerItem parent to repaint the new box. This compares
			// against the previous extraHeight, so it must run before extraHeight is overwritten
			// below.
			if (this.extraHeight > height &&
				this.parent instanceof ContainerItem)
			{
				ContainerItem con = (ContainerItem)this.parent;
				con.repaintChild(0, 0, 0, width, height);
			}
			extraWidth = width;
			extraHeight = height;
    }

    public final void paintContent(int x, int y, int width, int height,
				   Graphics g)
    {
			int cx = g.getClipX();
			int cy = g.getClipY();
			// The saved clip is put back at the end, so the subclass cannot leave a narrowed clip
			// behind for later drawing.
			clipWidth = g.getClipWidth();
			clipHeight = g.getClipHeight();

			g.clipRect(x, y, extraWidth, extraHeight);
			g.translate(x, y);
			g.setColor(0x000000);
			g.setStrokeStyle(Graphics.SOLID);
			g.setFont(defaultFont);

		
			this.paintContent(g);

			g.translate(-x, -y);
			g.setClip(cx, cy, clipWidth, clipHeight);
    }    
    
    public final void exit(ItemLayout orientation)
    {
			super.exit(orientation);
    }

    public final ItemLayout enter(ItemLayout orientation,
				  int side)
    {
			return super.enter(orientation, side);
    }
    
    public final boolean handleKey(int scancode,
				   int keycode)
    {
			if (keycode == 1 || 
				keycode == 2 ||
				keycode == 6 ||
				keycode == 5)
			{
				this.bounds[0] = 0;
				this.bounds[1] = 0;
				this.bounds[2] = this.extraWidth;
				this.bounds[3] = this.extraHeight;
				boolean interactive = isInteractive();
				if (interactive)
				{
					DisplayItem item = this;
					item.viewX = bounds[0];
					item.viewY = bounds[1];
					item.viewWidth = bounds[2];
					item.viewHeight = bounds[3];
		  
					return true;
				}

			}
			// While the layout is invalid, every key is reported as handled without reaching the
			// superclass.
			if (!layoutValid)
			{          
				return true;
			}
			return super.handleKey(scancode, keycode);
    }

    public final boolean handleKeyEvent(int flag,
					int keycode)
    {
			if (!layoutValid)
			{
				return true;
			}
			return super.handleKeyEvent(flag, keycode);
    }

    public final boolean handlePointer(int xpos,
				       int ypos)
    {
			if (!layoutValid)
			{
				return true;
			}      
			return super.handlePointer(xpos, ypos);
    }
}
