import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the stand-in service and MainMidlet in MicroEmulator's Headless, and drives
 * the screens as a user does (the screen's own commands, key presses). Waits are bounded.
 */
public final class Phone {

	/** Starts the service (socket on or off, HTTP polling on port 80) and then the MIDlet. */
	public static void start(boolean socket) throws Exception {
		ChatService.start(socket, 80);
		final String[] args = { "--appclassloader", "system", "--rms", "memory", "--propertiesjad", "stubs/messenger.jad", "MainMidlet" };
		Thread host = new Thread() {
			public void run() {
				Headless.main(args);
			}
		};
		host.setDaemon(true);
		host.start();
		until("the MIDlet shows a screen", () -> AppState.midlet != null && current() != null);
	}

	public static Displayable current() {
		return AppState.midlet == null ? null : Display.getDisplay(AppState.midlet).getCurrent();
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	/** Waits up to 20 s for the check; fails the test with what if it never holds. */
	public static void until(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			try {
				if (check.ok())
					return;
			} catch (RuntimeException e) {
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out: " + what + " (showing " + describe(current()) + ")");
			Thread.sleep(50);
		}
	}

	/** Waits until the current screen's caption (or a splash or alert text) contains text. */
	public static Displayable shows(final String text) throws Exception {
		until("a screen showing '" + text + "'", () -> describe(current()).contains(text));
		return current();
	}

	/** The title and texts that a screen shows. */
	public static String describe(Displayable d) {
		if (d == null)
			return "nothing";
		StringBuilder s = new StringBuilder(d.getClass().getName()).append(": ");
		if (d instanceof CanvasScreen)
			s.append(((CanvasScreen) d).getCaption());
		else if (d.getTitle() != null)
			s.append(d.getTitle());
		Object message = field(d, "message");
		if (message != null)
			s.append(" | ").append(message);
		if (d instanceof ListScreen)
			for (int i = 0; i < ((ListScreen) d).size(); i++)
				s.append(" | ").append(((ListScreen) d).getString(i));
		if (d instanceof CanvasScreen && ((CanvasScreen) d).panel != null)
			texts(((CanvasScreen) d).panel, s);
		if (d instanceof javax.microedition.lcdui.TextBox)
			s.append(" | ").append(((javax.microedition.lcdui.TextBox) d).getString());
		return s.toString();
	}

	private static void texts(Object item, StringBuilder s) {
		if (item instanceof TextBlock && ((TextBlock) item).text != null)
			s.append(" | ").append(((TextBlock) item).text);
		Object more = field(item, "body");
		if (more instanceof String)
			s.append(more);
		if (item instanceof ContainerItem)
			for (int i = 0; i < ((ContainerItem) item).size(); i++)
				texts(((ContainerItem) item).getItem(i), s);
	}

	/** The value of a field, declared on the object's class or a superclass, or null. */
	public static Object field(Object o, String name) {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (Exception e) {
			}
		}
		return null;
	}

	/** Runs the command labelled label of the current screen through its listener. */
	public static void press(String label) throws Exception {
		Displayable d = current();
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Object c : (Vector) m.invoke(d)) {
			if (((Command) c).getLabel().equals(label)) {
				MIDletBridge.getMIDletAccess(AppState.midlet).getDisplayAccess().commandAction((Command) c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + describe(d));
	}

	/** Moves the focus of the current list up or down to the row labelled row, then presses FIRE. */
	public static void choose(String row) throws Exception {
		final ListScreen list = (ListScreen) current();
		for (int i = 0; i < 2 * list.size() && !row.equals(selected(list)); i++) {
			final int before = list.getSelectedIndex();
			int at = list.size() - 1;
			while (at >= 0 && !row.equals(list.getString(at)))
				at--;
			key(list, at < before ? Canvas.UP : Canvas.DOWN);
			until("the focus moves", () -> list.getSelectedIndex() != before);
		}
		if (!row.equals(selected(list)))
			throw new AssertionError("no row " + row + " in " + describe(list));
		key(list, Canvas.FIRE);
	}

	private static String selected(ListScreen list) {
		return list.getSelectedIndex() < 0 ? null : list.getString(list.getSelectedIndex());
	}

	public static void key(Canvas c, int gameAction) {
		MIDletBridge.getMIDletAccess(AppState.midlet).getDisplayAccess().keyPressed(c.getKeyCode(gameAction));
	}
}
