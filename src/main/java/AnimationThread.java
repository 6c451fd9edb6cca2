import javax.microedition.lcdui.Displayable;

/**
 * Back ground thread to execute animations and relayouts.
 * 
 */
public final class AnimationThread extends Thread
{
    /**
     * Other code sets this to drop a screen that is no longer shown and then refresh the
     * resources.
     */
    public static boolean refreshPending;
    private static CallbackList callbacks = null;
    
    /**
     * Repaint the current screen while it is dirty and let the registered
     * items revalidate themselves. When a refresh is pending, a screen that is
     * no longer shown is dropped; without a screen the resources are
     * refreshed.
     */
    public final void run()
    {
        // The loop ticks every 100 ms while a screen is shown and every 300 ms while none is. The
        // short interval comes back only when a screen is dirty.
        long repaintInterval = 100L;
        for(;;) {
           try {
               sleep(repaintInterval);
               CanvasScreen screen = Resources.currentScreen;
               if (screen != null) {
                   boolean animating = screen.isDirty();
                   if (animating) {
                       // If animating, repaint and paint soon again
                       screen.repaint();
                       repaintInterval = 100L;
                   }
                   if (callbacks != null) {
                       // Cause callbacks to do their animation
                       Object[] items = callbacks.items;
                       for (int i=0;i<items.length;i++) {
                           DisplayItem item = (DisplayItem) items[i];
                           // The scan stops at the first empty slot, so items after it are not
                           // revalidated.
                           if (item == null) break;
                           if (item.needsRepaint()) {
                              item.revalidate();
                          }
                       }
                   }
                   // The flag stays set here, so after the screen is dropped a later tick takes
                   // the branch without a screen and refreshes.
                   if (refreshPending) {
                       Displayable disp = Resources.display.getCurrent();
                       // Drop the screen once it is no longer shown
                       if (disp != screen) {
                           Resources.currentScreen = null;
                       }
                   }
               } else {
                    repaintInterval = 300L;
                    if (refreshPending) {
                        Resources.refresh();
                        refreshPending = false;
                    }
               }
           } catch (InterruptedException ie) { 
           } catch (Throwable t) { t.printStackTrace(); }
       }
    }
    
    /** Register a callback to be called at regular intervals */
    public static void register(DisplayItem item)
    {
        if (callbacks == null)
            callbacks = new CallbackList();
        // Duplicates are ignored, so an item is revalidated at most once per tick.
        if (!callbacks.contains(item))
            callbacks.add(item);
    }
    
    /** Unregister a callback from the regular interval list */
    public static void unregister(DisplayItem item)
    {
        if (callbacks != null) {
            callbacks.remove(item);
        }
    }
}
