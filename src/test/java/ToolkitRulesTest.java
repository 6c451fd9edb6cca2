import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the toolkit's lists rest on: ChoiceGroup selection and TableLayout focus. */
public class ToolkitRulesTest {

	@BeforeClass
	public static void phone() throws Exception {
		Phone.start(true);
	}

	private static ChoiceGroup group(int type) {
		return new ChoiceGroup(null, type, ChoiceGroup.createItems(new String[] { "a", "b", "c", "d" }, null, type, null), null, false);
	}

	private static boolean selected(ChoiceGroup g, int i) {
		return ((ListItem) g.getItem(i)).selected;
	}

	@Test
	public void exclusiveChoiceKeepsOneSelectionThroughKeysAndDeletes() {
		ChoiceGroup g = group(Choice.EXCLUSIVE);
		g.setSelectedIndex(2, true);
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
		assertEquals(-1, g.getSelectedIndex());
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
		assertFalse(c.keyPressed(0, Canvas.DOWN));
		assertFalse(c.keyPressed(Canvas.KEY_NUM2, Canvas.UP));
		assertSame(last, c.focusedItem);
		assertTrue(c.keyPressed(0, Canvas.UP));
		assertSame(first, c.focusedItem);
		assertFalse(c.keyPressed(0, Canvas.UP));
		assertEquals(0, c.highlighted);
	}
}
