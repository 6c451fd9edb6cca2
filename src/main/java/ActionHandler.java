/**
 * Handles the command of an item (DisplayItem.action).
 */
public interface ActionHandler {
}
