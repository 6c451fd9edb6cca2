/*
 * A form text field drawn as a text block with a blinking cursor glyph; full editing happens in a
 * MIDP TextBox built on first use. Numeric fields handle digit keys and delete in place, appending
 * or removing the last digit up to maxSize. Other fields open the TextBox on a digit, delete or
 * select. Password fields keep the real text in actualText and show one asterisk per character
 * through the inherited text. commandAction copies the TextBox text back unless cancel was chosen
 * or the field is read-only, then returns to the screen remembered when the editor opened.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class TextInputField extends TextBlock implements CommandListener {

  public boolean cursorVisible;
  public boolean enabled = true;
  /**
   * The character drawn as the cursor by paintContent.
   */
  public char maskChar = '|';
  private String actualText;
  private int constraints;
  private int cursorOffset;
  private long lastBlinkTime;
  public String title;
  private int maxSize;
  private boolean numeric;
  private boolean password;
  public boolean readOnly;
  private int savedHeight;
  private TextBox textBox;
  static {
    new Command("Clear", Command.ITEM, 2);
  }


  public TextInputField(String labelText, String text, int maxChars, int constraints, ItemLayout layout) {
    super(labelText, text, 3, layout);
    this.constraints = constraints;
    this.maxSize = maxChars;
    this.title = labelText != null ? labelText : "Input";
    // 0x10000 is the MIDP PASSWORD modifier; calling setInputText here moves the plain text into
    // actualText and replaces the shown text with asterisks.
    if ((constraints & 0x10000) == 65536) {
      this.password = true;
      this.setInputText(text);
    }
    // NUMERIC (2) and PHONENUMBER (3) pass this test; DECIMAL (5) does not, so it gets the TextBox
    // editor instead of in-place digit entry.
    if ((constraints & 2) == 2 && (constraints & 5) != 5) {
      this.numeric = true;
    }
    this.setConstraints(constraints);
  }

  private void createTextBox() {
    // The TextBox is seeded with the real text, not the asterisks.
    String current = this.password ? this.actualText : this.text;
    this.textBox = new TextBox(this.title, current, this.maxSize, this.constraints);
    this.textBox.addCommand(Resources.okCommand);
    // A read-only field's editor offers only OK.
    if (!this.readOnly) {
      this.textBox.addCommand(Resources.cancelCommand);
    }
    this.textBox.setCommandListener(this);
  }

  public final String getText() {
    return this.password ? (this.actualText == null ? "" : this.actualText) : (this.text == null ? "" : this.text);
  }

  public final void setInputText(String str) {
    if (this.textBox != null) {
      this.textBox.setString(str);
    }
    String popupText = str;
    if (this.password) {
      this.actualText = str;
      if (str != null) {
        int len = str.length();
        StringBuffer sb = new StringBuffer(len);
        for (int i = 0; i < len; ++i) {
          sb.append('*');
        }
        popupText = sb.toString();
      }
    }
    // For a password field, "abc" is shown as "***" while actualText keeps "abc".
    super.setText(popupText);
  }

  private int getLength() {
    return this.text == null ? 0 : this.text.length();
  }

  private void setConstraints(int constraints) {
    this.constraints = constraints;
    // 0x20000 is the MIDP UNEDITABLE modifier.
    this.readOnly = (this.constraints & 0x20000) == 131072;
    if (this.textBox != null) {
      this.textBox.setConstraints(this.constraints);
    }
  }

  public final void paintContent(int x, int y, int left, int right, Graphics dest) {
    // The cursor is drawn only when the style is overridden, the field is editable and the blink
    // phase is visible.
    if (!this.styleOverridden || this.readOnly) {
      super.paintContent(x, y, left, right, dest);
      return;
    }
    super.paintContent(x, y, left, right, dest);
    if (this.cursorVisible && this.styleOverridden) {
      int anchor;
      int cursorX;
      if (this.text == null) {
        dest.setFont(this.font);
        dest.setColor(this.color);
      }
      int cursorY = y;
      // The cursor sits on the last text line: the top moves down by the measured height minus one
      // font line.
      if (this.savedHeight > 0) {
        cursorY += this.savedHeight - this.font.getHeight();
      }
      if (this.centered) {
        // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT; a centered cursor goes half the text width
        // past the middle, plus 2 pixels.
        cursorX = left + (right - left) / 2 + this.cursorOffset / 2 + 2;
        anchor = 20;
      } else if (this.rightAligned) {
        cursorX = right;
        anchor = 24;
      } else {
        cursorX = x + (this.cursorOffset + 2);
        anchor = 20;
      }
      dest.drawChar(this.maskChar, cursorX, cursorY, anchor);
    }
  }

  public final void sizeTo(int requestedWidth, int availableWidth) {
    super.sizeTo(requestedWidth, availableWidth);
    if (this.font == null) {
      this.font = Font.getDefaultFont();
    }
    // The text width and height are recorded before padding to the minimum size, so the cursor
    // follows the text rather than the padded edge.
    this.cursorOffset = this.extraWidth;
    this.savedHeight = this.extraHeight;
    if (this.extraWidth < this.minWidth) {
      this.extraWidth = this.minWidth;
    }
    // Height is raised to minHeight, or else to at least one font line, in which case savedHeight
    // follows it.
    if (this.extraHeight < this.minHeight) {
      this.extraHeight = this.minHeight;
    } else if (this.extraHeight < this.font.getHeight()) {
      this.savedHeight = this.extraHeight = this.font.getHeight();
    }
  }

  public final String getLabel() {
    return "textfield";
  }

  public final void applyStyle(ItemLayout layout) {
    super.applyStyle(layout);
  }

  /**
   * Polled for repainting; the cursor flips at most once per 500 ms and true is returned only when
   * it flips, so with polls at 0, 300 and 600 ms after a flip, only the last one flips it again.
   */
  public final boolean needsRepaint() {
    if (!this.styleOverridden) {
      return false;
    }
    long now = System.currentTimeMillis();
    if (!this.enabled || this.readOnly) {
      return false;
    }
    // Toggle the cursor at most every half second
    if (now - this.lastBlinkTime > 500L) {
      this.lastBlinkTime = now;
      this.cursorVisible = !this.cursorVisible;
      return true;
    }
    return false;
  }

  public final boolean handleKey(int key, int guiCode) {
    // Up, Down, Left and Right not produced by the number keys 2, 8, 4 and 6 are refused so that
    // focus navigation handles them.
    if (guiCode == 1 && key != 50
        || guiCode == 6 && key != 56
        || guiCode == 2 && key != 52
        || guiCode == 5 && key != 54) {
      return false;
    }

    // Select not produced by key 5 is consumed without editing when the field has an action and
    // action command.
    if (guiCode == 8 && key != 53 && this.actionCommand != null && this.action != null) {
      return true;
    }

    String current = this.password ? this.actualText : this.text;
    if (this.numeric) {
      int len = this.text == null ? 0 : this.text.length();
      if (key >= 48 && key <= 57) {
        if (len >= this.maxSize) {
          return true;
        }
        // The digit is key - 48, so key 55 appends "7"; the length checked against maxSize comes
        // from the shown text, which for a password field has the same length.
        this.setInputText((current == null ? "" : current) + (key - 48));
        if (this.getScreen() instanceof FormScreen) {
          this.requestFocus();
        }
        return true;
      }
      if (len > 0 && (key == -8 || guiCode == 2)) {
        // Deleting drops the last character of the real text.
        this.setInputText(current.substring(0, len - 1));
        if (this.getScreen() instanceof FormScreen) {
          this.requestFocus();
        }
        return true;
      }
      return false;
    }
    // Non-numeric fields open the full editor on a digit, key -8 or select.
    if (key >= 48 && key <= 57 || key == -8 || guiCode == 8) {
      this.showEditor();
      return true;
    }
    return false;
  }

  private void showEditor() {
    if (this.textBox == null) {
      this.createTextBox();
    }
    // The return screen is the current screen when one is set, otherwise a screen remembered
    // earlier, otherwise the item's own screen.
    if (Resources.currentScreen != null) {
      this.screen = Resources.currentScreen;
    } else if (this.screen == null) {
      this.screen = this.getScreen();
    }
    Resources.display.setCurrent(this.textBox);
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (command == Resources.cancelCommand) {
      // Cancel puts the stored text back into the TextBox so the next opening shows the unchanged
      // value.
      this.textBox.setString(this.password ? this.actualText : this.text);
    } else if (!this.readOnly) {
      this.setInputText(this.textBox.getString());
      this.getLength();
      if (this.screen instanceof FormScreen) {
        this.requestFocus();
      }
    }
    // Both OK and cancel return to the remembered screen.
    Resources.display.setCurrent(this.screen);
  }
}
