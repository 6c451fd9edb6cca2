/*
 * Implements a choice list item with exclusive, multiple or implicit selection over ListItem
 * children held by the ContainerItem base. The constructor checks the choice type, sets the
 * multiple or implicit flag and appends each item. Later edits go through appendItem, setItem,
 * insertItem and deleteItem, and deleteItem keeps selectedIndex on the same item. setSelectedIndex
 * and keyPressed share selectedIndex and the inherited highlighted index, and a change made while
 * the layout is valid clears layoutValid and calls revalidate. In implicit mode a selection also
 * puts selectCommand, or ListScreen.SELECT_COMMAND when that is null, on the owning screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class ChoiceGroup extends ContainerItem {
  /**
   * Index of the chosen item in exclusive mode; it starts at 0 and becomes -1 when the chosen item
   * is deleted, and getSelectedIndex ignores it in multiple and implicit mode.
   */
  private int selectedIndex;
  private boolean multiple, implicit;
  private int choiceType;
  public Command selectCommand;

  public ChoiceGroup(String label, int choiceType_) {
    this(label, choiceType_, new String[0], null, null, false);
  }

  public ChoiceGroup(String label, int choiceType_, ItemLayout layout) {
    this(label, choiceType_, new String[0], null, layout, false);
  }

  private ChoiceGroup(String label, int choiceType_,
                      String[] text, Image[] images, ItemLayout layout, boolean allowImplicit)
    {this(label, choiceType_, ChoiceGroup.createItems(text, images, choiceType_, layout), layout, allowImplicit);}

  public ChoiceGroup(String label, int choiceType_,
                     ListItem[] items_, ItemLayout initLayout, boolean allowImplicit) {
    super(label, false, initLayout, -1);

    switch (choiceType_) {
      case Choice.EXCLUSIVE:
        break;

      case Choice.MULTIPLE:
        this.multiple = true;
        break;

      // IMPLICIT is accepted only with allowImplicit; otherwise it falls through to default and
      // throws, so the public two- and three-argument constructors reject IMPLICIT.
      case Choice.IMPLICIT:
        if (allowImplicit) {
            this.implicit = true;
            this.dirty = true;
            break;
        }

      default:
        throw new IllegalArgumentException();
    }

    this.choiceType = choiceType_;

    for (int i = 0; i < items_.length; i++)
      this.appendItem(items_[i]);
  }

	/**
	 * Builds one ListItem per string; images may be null, but if given its length must equal that
	 * of text, and each image is paired with the string at the same index.
	 */
	public static ListItem[] createItems(String[] text, Image[] images,
                                    int choiceType, ItemLayout initLayout) {
    if (images != null && images.length != text.length)
      throw new IllegalArgumentException();

    ListItem[] items_ = new ListItem[text.length];
    for (int i = 0; i < text.length; i++) {
      Image optImage = null;
      if (images != null)
          optImage = images[i];
      items_[i] = new ListItem(text[i], optImage, choiceType, initLayout);
    }

    return items_;
  }

  public final String getString(int num) {
      ListItem listItem = (ListItem)this.items.get(num);
      TextBlock textBlock = listItem;
      String text = textBlock.text;

      return text;
  }
  
  public final int appendItem(ListItem item) {
    return this.appendItem(item, null);
  }

  /**
   * Adds the item, applies the style only when one is given, and returns count - 1, the last
   * position.
   */
  public final int appendItem(ListItem item, ItemLayout styleFormTo) {
    this.addItem(item);
    if (styleFormTo != null)
      item.applyStyle(styleFormTo);
    

    return this.items.count - 1;
  }

  /**
   * A null image keeps the item's current image rather than clearing it, and a null style leaves
   * the style as it is.
   */
  public final void setItem(int index, String text, Image image, ItemLayout styleFormTo) {
      ListItem listItem = (ListItem)this.items.get(index);
      listItem.setText(text);
      if (image != null)
          listItem.setImage(image);
      
      if (styleFormTo != null)
          listItem.applyStyle(styleFormTo);

      // Recomputes only when a layout already exists; clearing layoutValid before revalidate marks
      // the old layout stale.
      if (this.layoutValid) {
        this.layoutValid = false;
        this.revalidate();
      }
  }

  /**
   * Replaces the entry at index: deleteItem removes it and adjusts selectedIndex, then the
   * two-argument setItem is called with listItem for that index.
   */
  public final void insertItem(int index, ListItem listItem) {
    deleteItem(index);
    this.setItem(index, listItem);
    if (this.layoutValid) {
      this.layoutValid = false;
      this.revalidate();
    }
  }

  /**
   * Keeps selectedIndex on the same item: deleting the selected one gives -1, and deleting an
   * earlier one shifts it down, so with selectedIndex 3, deleting index 1 gives 2.
   */
  public final void deleteItem(int index) {
    this.removeItem(index);
    if (this.selectedIndex == index)
      this.selectedIndex = -1;
    else if (index < this.selectedIndex)
      this.selectedIndex--;
  }

  public final int getSelectedIndex() {
    // Multiple-choice and empty groups give -1; implicit groups report the highlighted item,
    // others the stored selectedIndex.
    return !this.multiple && this.items.count != 0 ? (this.implicit ? this.highlighted : this.selectedIndex) : -1;
  }

  public final void setSelectedIndex(int index, boolean state) {
    // In multiple mode each item keeps its own state and selectedIndex is untouched; in single
    // mode a false state returns at once, so an exclusive choice can't be cleared here.
    if (this.multiple) {
    	ListItem item = (ListItem)this.items.get(index);
      item.setSelected(state);

    } else if (state) {
      // Unmarks the previous choice before marking the new one, so this path leaves one marked
      // item in single mode.
      if (this.selectedIndex != -1)
          ((ListItem)this.items.get(this.selectedIndex)).setSelected(false);

      ListItem item = (ListItem)this.items.get(index);
      item.setSelected(true);
      this.selectedIndex = index;
      // With an overridden style the chosen item is updated now if the layout is valid; otherwise
      // dirty and pendingIndex record it for later.
      if (this.styleOverridden) {
        if (this.layoutValid)
          this.updateItem(index, item, 0);
        else {
          this.dirty = true;
          this.pendingIndex = index;
        }
      }
    } else
      return;

    if (this.layoutValid) {
      this.layoutValid = false;
      this.revalidate();
    }
  }

  public final String getLabel() { return "choicegroup"; }

  public final boolean keyPressed(int keyCode, int gameAction) {
    // Empty groups leave every key to the base class.
    if (this.items.count == 0)
      return super.keyPressed(keyCode, gameAction);

    boolean notify = false;
    // The base class sees the key first; if it consumes it, this method only returns true.
    if (!super.keyPressed(keyCode, gameAction)) {
      // FIRE acts on the highlighted item; a 5 key reported as FIRE skips this branch and reaches
      // the digit branch below, which selects index 4.
      if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && this.highlighted != -1) {
        if (this.multiple)
          ((ListItem)this.focusedItem).toggle();
        else
          this.setSelectedIndex(this.highlighted, true);

        if (this.choiceType != Choice.IMPLICIT && this.getScreen() instanceof FormScreen)
          this.requestFocus();
          // Runs whether or not focus was requested above, since the preceding if has no braces.
          if (this.implicit) {
        	  CanvasScreen canvas = getScreen();
        	  if (canvas != null) {
        		  Command command;
        		  if (((command = selectCommand) == null))
        			  command = ListScreen.SELECT_COMMAND;

        		  canvas.setCommand(command);
        	  }
          }
        return true;
      }

      int index;
      // Digits 1 to 9 pick items directly: key 3 gives index 2, and a digit past the last item
      // falls through and returns false.
      if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9 && (index = keyCode - Canvas.KEY_NUM1) < this.items.count) {
        this.setSelectedIndex(index, true);
        if (this.choiceType != Choice.IMPLICIT && this.getScreen() instanceof FormScreen)
          this.requestFocus();
        if (this.implicit) {
      	  CanvasScreen canvas = getScreen();
      	  if (canvas != null) {
      		  Command command;
      		  if (((command = selectCommand) == null))
      			  command = ListScreen.SELECT_COMMAND;

      		  canvas.setCommand(command);
      	  }
        }
        return true;
      }
    } else
      notify = true;

    return notify;
  }

  public final void setItemListener(ItemLayout key, boolean listen) { super.setItemListener(key, listen); }

}
