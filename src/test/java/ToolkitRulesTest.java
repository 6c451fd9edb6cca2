/*
 * Tests the UI toolkit's own widgets, mostly built directly and driven by key calls with a key
 * code and a game action. The phone is started once beforehand, so the toolkit runs inside a live
 * MIDlet. ChoiceGroup selection is checked for exclusive and multiple modes, with digits, FIRE and
 * deletes. Focus movement is checked in ContainerItem, TableLayout and FlowLayout, along with grid
 * height, image padding and the alert's default command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the toolkit rests on: ChoiceGroup selection, TableLayout focus and sizes, images beside content, alert commands. */
public class ToolkitRulesTest {

	@BeforeClass
	public static void phone() throws Exception {
		Phone.start(true);
	}

	private static ChoiceGroup group(int type) {
		// Four rows, "a" to "d", with no images, in the given choice type.
		return new ChoiceGroup(null, type, ChoiceGroup.createItems(new String[] { "a", "b", "c", "d" }, null, type, null), null, false);
	}

	private static boolean selected(ChoiceGroup g, int i) {
		// Reads each row's own flag, so stale selections show even when getSelectedIndex hides
		// them.
		return ((ListItem) g.getItem(i)).selected;
	}

	@Test
	public void exclusiveChoiceKeepsOneSelectionThroughKeysAndDeletes() {
		ChoiceGroup g = group(Choice.EXCLUSIVE);
		g.setSelectedIndex(2, true);
		// Selecting row 1 clears row 2, and deselecting row 3, which is not selected, changes
		// nothing.
		g.setSelectedIndex(1, true);
		g.setSelectedIndex(3, false);
		assertEquals(1, g.getSelectedIndex());
		assertFalse(selected(g, 2) || selected(g, 3));
		assertTrue(selected(g, 1));
		// a digit picks its row; '2' is UP for the phone but moves no focus
		assertTrue(g.keyPressed(Canvas.KEY_NUM3, 0));
		assertTrue(g.keyPressed(Canvas.KEY_NUM2, Canvas.UP));
		assertEquals(-1, g.highlighted);
		assertEquals(1, g.getSelectedIndex());
		assertFalse(selected(g, 2));
		// FIRE selects the focused row
		g.keyPressed(0, Canvas.DOWN);
		g.keyPressed(0, Canvas.FIRE);
		assertEquals(0, g.getSelectedIndex());
		assertFalse(selected(g, 1));
		// With "c" selected at index 2, deleting row 0 shifts it to index 1; deleting that row
		// then leaves no selection.
		g.setSelectedIndex(2, true);
		g.deleteItem(0);
		assertEquals(1, g.getSelectedIndex());
		assertEquals("c", g.getString(1));
		g.deleteItem(1);
		assertEquals(-1, g.getSelectedIndex());
	}

	@Test
	public void multipleChoiceTogglesEachRowOnItsOwn() {
		ChoiceGroup g = group(Choice.MULTIPLE);
		g.setSelectedIndex(0, true);
		g.setSelectedIndex(2, true);
		g.setSelectedIndex(0, false);
		assertFalse(selected(g, 0));
		assertTrue(selected(g, 2));
		// In multiple mode getSelectedIndex gives -1 even while a row is selected.
		assertEquals(-1, g.getSelectedIndex());
		// Three DOWNs from no focus reach row 2. Each FIRE toggles it, and digit 2 toggles row 1
		// on without touching row 3.
		g.keyPressed(0, Canvas.DOWN);
		g.keyPressed(0, Canvas.DOWN);
		g.keyPressed(0, Canvas.DOWN);
		g.keyPressed(0, Canvas.FIRE);
		assertFalse(selected(g, 2));
		g.keyPressed(0, Canvas.FIRE);
		assertTrue(selected(g, 2));
		g.keyPressed(Canvas.KEY_NUM2, 0);
		assertTrue(selected(g, 1) && selected(g, 2) && !selected(g, 3));
	}

	@Test
	public void implicitListRunsSelectForTheFocusedRowOnFire() {
		// An implicit list starts focused on row 0. DOWN moves the focus without sending a
		// command, and FIRE sends SELECT_COMMAND and keeps the index.
		ListScreen list = new ListScreen("Menu", Choice.IMPLICIT, new String[] { "a", "b", "c" }, null, null);
		final Command[] got = new Command[1];
		list.setCommandListener((Command c, Displayable d) -> got[0] = c);
		assertEquals(0, list.getSelectedIndex());
		list.keyPressed(list.getKeyCode(Canvas.DOWN));
		assertEquals(1, list.getSelectedIndex());
		assertEquals(null, got[0]);
		list.keyPressed(list.getKeyCode(Canvas.FIRE));
		assertSame(ListScreen.SELECT_COMMAND, got[0]);
		assertEquals(1, list.getSelectedIndex());
	}

	@Test
	public void focusSkipsUnfocusableItemsAndStopsAtTheEnds() {
		// The note between the two list items cannot take focus, so DOWN from first jumps to last
		// at index 2.
		ContainerItem c = new ContainerItem(null, false, null, -1);
		ListItem first = new ListItem("first", null, Choice.IMPLICIT, null);
		ListItem last = new ListItem("last", null, Choice.IMPLICIT, null);
		c.addItem(first);
		c.addItem(new TextBlock(null, "note"));
		c.addItem(last);
		assertTrue(c.keyPressed(0, Canvas.DOWN));
		assertSame(first, c.focusedItem);
		assertTrue(c.keyPressed(0, Canvas.DOWN));
		assertSame(last, c.focusedItem);
		assertEquals(2, c.highlighted);
		// At either end the key is refused (false) and the focus stays; digit 2 paired with UP is
		// refused too.
		assertFalse(c.keyPressed(0, Canvas.DOWN));
		assertFalse(c.keyPressed(Canvas.KEY_NUM2, Canvas.UP));
		assertSame(last, c.focusedItem);
		assertTrue(c.keyPressed(0, Canvas.UP));
		assertSame(first, c.focusedItem);
		assertFalse(c.keyPressed(0, Canvas.UP));
		assertEquals(0, c.highlighted);
	}

	/**
	 * The timeout fails the test instead of letting it hang if a focus search never ends.
	 */
	@Test(timeout = 20000)
	public void focusStepsPastTheEndLandOnAFocusableItemOrNone() {
		ListItem a = new ListItem("a", null, Choice.IMPLICIT, null);
		ListItem b = new ListItem("b", null, Choice.IMPLICIT, null);
		DisplayItem[] items = { new TextBlock(null, "note"), a, b, new TextBlock(null, "note") };
		TableLayout t = new TableLayout();
		// One step forward from the start lands on a, the first item that can take focus.
		assertSame(a, t.nextItem(items, true, 1, false));
		// a step of several items that overshoots stops at the last (or first) item that takes focus
		assertSame(b, t.nextItem(items, true, 5, false));
		assertSame(a, t.nextItem(items, false, 5, false));
		// a flow whose focused item went: a key finds no other item to focus
		ContainerItem c = new ContainerItem(null, false, null, -1);
		c.addItem(new TextBlock(null, "note"));
		c.addItem(b);
		FlowLayout flow = new FlowLayout();
		// Each change to the container is followed by update, so the layout sees the current
		// items.
		flow.update(c, 176, 176);
		assertSame(b, flow.nextItem(c.getItems(), true, 1, false));
		c.removeItem(1);
		flow.update(c, 176, 176);
		// With only the note left, DOWN finds nothing to focus and returns null.
		assertNull(flow.handleKey(0, Canvas.DOWN));
	}

	@Test
	public void gridHeightCountsAPartialLastRowOnce() {
		ContainerItem c = new ContainerItem(null, false, null, -1);
		for (String s : new String[] { "a", "b", "c" })
			c.addItem(new TextBlock(null, s, new ItemLayout("cell")));
		ItemLayout twoColumns = new ItemLayout("grid");
		// Sets the grid to two columns.
		twoColumns.set(4, new Integer(2));
		TableLayout t = new TableLayout();
		t.applyLayout(twoColumns);
		t.update(c, 176, 176);
		// Three cells in two columns make two rows, so the height is two cell heights: the
		// half-filled last row counts once.
		assertEquals(2 * c.getItem(2).contentHeight, t.count);
	}

	@Test
	public void shortImageBesideTallContentKeepsToTheTopOrBottomPad() throws Exception {
		// The same four-line block is painted once with top padding and once with bottom padding,
		// each with the image path set in its style.
		int[] pads = { DisplayItem.STYLE_PAD_TOP, DisplayItem.STYLE_PAD_BOTTOM };
		for (int pad : pads) {
			ItemLayout style = new ItemLayout("pad");
			style.layout = pad;
			style.set(191, "/online.png");
			TextBlock item = new TextBlock(null, "a\nb\nc\nd", style);
			Image screen = Image.createImage(176, 120);
			item.paintItem(0, 0, 0, 176, screen.getGraphics());
			int[] column = new int[item.contentHeight];
			// Reads one pixel column near the right edge over the item's height; the image's
			// colour must sit in the top row for top padding and in the bottom row for bottom
			// padding.
			screen.getRGB(column, 0, 1, 170, 0, 1, column.length);
			int row = pad == DisplayItem.STYLE_PAD_TOP ? 0 : column.length - 1;
			assertEquals(0x00B400, column[row] & 0xFFFFFF);
		}
	}

	@Test
	public void alertGetsCloseBackWhenItsOnlyAddedCommandGoes() throws Exception {
		// An alert starts with closeCommand. After its only added command is removed, closeCommand
		// must be its one command again.
		AlertScreen alert = new AlertScreen("Alert", "m", null, null);
		Command ok = new Command("OK", Command.OK, 1);
		alert.addCommand(ok);
		alert.removeCommand(ok);
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		assertEquals(Arrays.asList(AlertScreen.closeCommand), commands.invoke(alert));
	}
}
