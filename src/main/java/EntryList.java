/*
 * Labeled item that stores the given entries vector by reference as its items.
 */
import java.util.Vector;

public final class EntryList extends LabeledItem {

  public Vector items;

  public EntryList(final Vector entries, final String title, final String labelLayout, final String contentLayout, final String labelOverride) {
    super(title, labelLayout, contentLayout);
    this.items = entries;
  }
}
