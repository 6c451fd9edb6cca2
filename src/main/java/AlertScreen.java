/*
 * Shows a titled message or image as an alert canvas that goes back to whichever screen was
 * showing before it. showNotify records when it appeared and which screen to return to.
 * commandAction switches back to that screen once. checkTimeout reports whether the content needs
 * repainting and can also close the alert on its own. A built-in close command is present whenever
 * no other command has been added, and the alert acts as its own command listener unless another
 * is set.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class AlertScreen extends CanvasScreen implements CommandListener {
    public static final Command closeCommand = Resources.closeCommand;
    private ImageItem alertContent;
    private ContainerItem secondaryContent;
    /**
     * -2 means no automatic close; checkTimeout tests for it first.
     */
    private int timeoutSeconds = -2;
    /**
     * Counts commands added through addCommand; when removals bring it back to zero, the close
     * command is restored.
     */
    private int commandCount;
    public Displayable returnScreen;
    private long shownAt;

    public AlertScreen(String title, String message, Image image, AlertType alertType) {
        this(title, message, image, Resources.defaultLayout);
    }

    private AlertScreen(String title, String message, Image image, ItemLayout layout) {
        super(title, layout, true);
        if (!(message == null && image == null)) {
            setContent(message, image, null);
        }
        super.addCommand(closeCommand);
        super.setCommandListener(this);
    }

    public final void addCommand(Command cmd) {
        super.removeCommand(closeCommand);
        super.addCommand(cmd);
        this.commandCount++;
        // With more than one added command, automatic closing is turned off by returning
        // timeoutSeconds to -2.
        if (this.commandCount > 1) {
            this.timeoutSeconds = -2;
        }
    }

    public final void removeCommand(Command cmd) {
        super.removeCommand(cmd);
        this.commandCount--;
        if (this.commandCount == 0) {
            super.addCommand(closeCommand);
        }
    }

    public final void setCommandListener(CommandListener cmdl) {
        // A null listener falls back to the alert itself, so the return-to-previous-screen
        // handling stays active.
        if (cmdl == null) {
            cmdl = this;
        }
        super.setCommandListener(cmdl);
    }

    private void setContent(String message, Image image, ItemLayout textLayout) {
        if (textLayout == null) {
            this.alertContent = new ImageItem(message, image);
        } else {
            this.alertContent = new ImageItem(message, image, textLayout);
        }
        this.alertContent.weight = 0;
        super.panel.addItem(this.alertContent);
    }

    public final String getType() {
        return "alert";
    }

    public final boolean checkTimeout() {
        boolean result = super.checkTimeout();
        if (this.alertContent != null) {
            result |= this.alertContent.needsRepaint();
        }
        if (this.secondaryContent != null) {
            result |= this.secondaryContent.needsRepaint();
        }
        // Unless timeoutSeconds is -2, once the time since shownAt exceeds it, the alert closes
        // itself through commandAction and reports false.
        if (this.timeoutSeconds == -2 || System.currentTimeMillis() - this.shownAt <= ((long) this.timeoutSeconds)) {
            return result;
        }
        commandAction(closeCommand, this);
        return false;
    }

    public final void commandAction(Command c, Displayable d) {
        if (this.returnScreen == null) {
            return;
        }
        Displayable returnTo = this.returnScreen;
        // Cleared before switching, so a later command or timeout finds it null and returns at
        // once.
        this.returnScreen = null;
        Resources.display.setCurrent(returnTo);
    }

    public final void showNotify() {
        this.shownAt = System.currentTimeMillis();
        if (this.returnScreen == null) {
            Displayable current = Resources.display.getCurrent();
            // Neither the alert itself nor an absent screen becomes the return target, and a
            // target that is already set is kept when the alert is shown again.
            if (!(current == this || current == null)) {
                this.returnScreen = current;
            }
        }
        super.showNotify();
    }
}
