import javax.microedition.lcdui.Image;

/**
 * A row of a ChoiceGroup: text with an optional image, and a selected state.
 */
public final class ListItem extends ImageItem {
    public boolean selected;

    public ListItem(String text, Image image, int choiceType, ItemLayout style) {
        super(null, text, image, style);
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final void toggle() {
        setSelected(!this.selected);
    }
}
