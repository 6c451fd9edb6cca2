/**
 * Base for items built from a label; the other two constructor arguments
 * are not used.
 */
public abstract class LabeledItem extends BaseItem
{
    /** 
     * Creates the item with the given label
     * 
     * @param label label passed to the base item
     */
    public LabeledItem(String label, String helpText, String fieldName) { super(label); }
}
