/*
 * Abstract base for paintable elements: subclasses draw and resize themselves, and applyLayout
 * copies position and flag bits from an ItemLayout and derives the fixed and selectable states
 * from the two low bits.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Component {
    public abstract void paint(int x, int y, int left, int right, Graphics g);
    public boolean isScrollable() {
        return false;
    }

    public abstract void update(DisplayItem item, int availW, int availH);
    
    /**
     * Only the low two flag bits matter: 3 gives fixed and not selectable, 2 gives selectable, and
     * 1 or 0 gives neither. For example, flags 6 masks to 2, so the component becomes selectable.
     */
    public void applyLayout(ItemLayout layout) {
        this.left = layout.left;
        this.top = layout.top;
        this.flags = layout.flags;
        
        if ((this.flags & 3) == 3) {
               // Both flag bits set: fixed, not selectable
            this.fixed = true;
            this.selectable = false;
        } else {
            this.fixed = false;
            if ((this.flags & 2) == 2) {
                  // Selectable layout flag
                this.selectable = true;
            } else {
               this.selectable = false;
            }
        }
        
        
        
    }
    public int top;
   public int left;
   public int count;
    public int weight;
    public int flags;
    /**
     * Set only by applyLayout; it is never true while fixed is true.
     */
    public boolean selectable;
    public DisplayItem scene;
    public boolean fixed;
}
