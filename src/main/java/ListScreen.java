/*
 * Shows a canvas screen whose body is a single ChoiceGroup of ListItems; the constructors accept
 * only types 1, 2 and 3. Most calls pass straight to the ChoiceGroup. When layout flag 37 is on,
 * item texts are taken out of the items and kept in textCache at the same indexes, and moving the
 * selection shows the selected item's text as the caption. For type 3 a select command is shown
 * while the list has items; for other types the list body is attached or removed as the list fills
 * or empties.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class ListScreen extends CanvasScreen
{
    /**
     * All item operations go through this model, which is also the screen body.
     */
    private ChoiceGroup listModel;
    private int listType;
    private boolean hasTexts;
    /**
     * Holds one entry per item, at the same index as the item, with "" where no text was moved; it
     * is null until text mode is first turned on.
     */
    private CallbackList textCache;
    public static final Command SELECT_COMMAND = new Command("Select", Command.ITEM, 3);
    /**
     * Becomes null after removeCommand or setSelectCommand(null), so it is not added back on the
     * next append.
     */
    private Command selectCommand;
    
    public ListScreen(String title, int type, ItemLayout layout)
    {
        this(title, type, new String[0], new Image[0], layout);
    }
    
    public ListScreen(String title, int type, String[] texts, Image[] images,ItemLayout layout)
    {
        this(title, type, ChoiceGroup.createItems(texts, images, type, layout),layout);
    }
    
    public ListScreen(String title, int type, ListItem[] items, ItemLayout layout)
    {
        super(title,layout, false);
        this.selectCommand = SELECT_COMMAND ;
        // Any type other than 1, 2 or 3 throws IllegalArgumentException before the model is built.
        if (type != 1 && type != 2 && type != 3)
        {
            throw new IllegalArgumentException();
        }
        else
        {
            this.listType = type;
            this.listModel = new ChoiceGroup(null, type,items,layout, true);
            this.listModel.listType = true;
            // The model is tied back to this screen and set as its body.
            this.listModel.owner = this;
            this.listModel.styleOverridden = true;
            this.body = this.listModel;
        }
    }
    
    public final int size()
    {
        return this.listModel.size();
    }
    
    public final String getString(int index)
    {
        return this.listModel.getString(index);
    }
    
    public final ListItem getItem(int index)
    {
        return (ListItem)this.listModel.getItem(index);
    }
    
    public final int append(String text, Image image,ItemLayout layout)
    {
        return this.appendItem(new ListItem(text, image, this.listType,layout));
    }
    
    public final int appendItem(ListItem item)
    {
        // In text mode, an item with both an icon and a text loses its label and its text goes to
        // the cache; the first cached text becomes the caption. Any other item adds "" so that
        // cache indexes stay aligned with list indexes.
        if (this.hasTexts)
        {
            String text = item.text;
            
            if (item.icon != null && text != null)
            {
                item.setLabelText(null);
                this.textCache.add(text);
                if (this.textCache.count == 1)
                {
                    setCaption(text);
                }
            }
            else
            {
                this.textCache.add("");
            }
        }
        
        int index;
        // Index 0 means this was the first item: type 3 shows the select command, and other types
        // attach the list body.
        if ((index = this.listModel.appendItem(item)) == 0)
        {
            if (this.listType == 3 && this.selectCommand != null)
            {
                this.addCommand(this.selectCommand);
            }
            else
            {
                setBody(this.listModel);
            }
        }
        
        return index;
    }
    
    public final void setString(int index, String text, Image image)
    {
        this.listModel.setItem(index, text, image, null);
    }
    
    public final void setItem(int index, ListItem item)
    {
        // Passes to insertItem, so the item is inserted at index.
        this.listModel.insertItem(index, item);
    }
    
    public final void deleteItem(int index)
    {
        if (this.hasTexts)
        {
            // The cache entry is removed at the same index to keep it aligned with the list.
            this.textCache.remove(index);
        }
        
        this.listModel.deleteItem(index);
        // Once the list is empty, appendItem's first-item step is reversed.
        if (this.listModel.size() == 0)
        {
            if (this.listType == 3 && this.selectCommand != null)
            {
                super.removeCommand(this.selectCommand);
            }
            else
            {
            	removeBody(this.listModel);
            }
        }
    }
    
    public final int getSelectedIndex()
    {
        return this.listModel.getSelectedIndex();
    }
    
    public final void setItemFlag(int index, boolean flag)
    {
        this.listModel.setSelectedIndex(index, flag);
    }
    
    public void removeCommand(Command command)
    {
        if (command == this.selectCommand)
        {
            this.selectCommand = null;
        }
        
        super.removeCommand(command);
    }
    
    public final void setSelectCommand(Command command)
    {
        // Has no effect for types other than 3. The old command is removed, the new one is shown
        // only while the list has items, and the model gets the new command even when it is null.
        if (this.listType == 3)
        {
            if (this.selectCommand != null)
            {
                super.removeCommand(this.selectCommand);
            }
            
            if ((this.selectCommand = command) != null && this.listModel.size() > 0)
            {
                this.addCommand(command);
            }
            
            this.listModel.selectCommand = command;
        }
    }
    
    public final String getTypeName()
    {
        return "list";
    }
    
    public final void loadFromSettings(ItemLayout layout)
    {
        super.applyLayout(layout);
        Boolean flag;
        // Flag 37: item texts are moved out of the list and shown as the title
        if ((flag = layout.getFlag(37)) != null) {
      	this.hasTexts = flag.
        booleanValue();

        
            // The cache is built only once; texts of items already in the list are moved into it,
            // and the first item's text becomes the caption.
            if (this.hasTexts && this.textCache == null)
            {
                this.textCache = new CallbackList();
                DisplayItem[] elements = this.listModel.getItems();
                
                for (int i = 0; i < elements.length; ++i)
                {
                    TextBlock block;
                    String text;
                    if ((text = (block = (ListItem) elements[i]).text) != null)
                    {
                        block.setLabelText(null);
                        this.textCache.add(text);
                        if (i == 0)
                        {
                            setCaption(text);
                        }
                    }
                    else
                    {
                        this.textCache.add("");
                    }
                }
            }
        }
    }
    
    public final boolean onTraverse(int keyCode, int gameAction)
    {
        boolean handled;
        int selected;
        // The caption changes only when the list consumed the key, text mode is on and an item is
        // selected (index not -1); the return value reports whether the key was consumed.
        if ((handled = this.listModel.keyPressed(keyCode, gameAction)) && this.hasTexts && (selected = this.listModel.getSelectedIndex()) != -1)
        {
            setCaption((String)this.textCache.get(selected));
        }
        
        return handled;
    }
}
