import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Text helpers for the toolkit.
 */
public final class StringUtil {

    /**
     * Greedy word wrap: each line takes as many words as fit in maxWidth, a '\n' always breaks, and
     * a word wider than a line is cut. maxHeight is the second width bound that layout passes on.
     */
    public static String[] wrap(String text, Font font, int maxWidth, int maxHeight) {
        Vector lines = new Vector();
        int start = 0;
        int lastSpace = -1;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lastSpace = -1;
            } else if (i > start && font.stringWidth(text.substring(start, i + 1)) > maxWidth) {
                // The line breaks at its last space, or before this character when it has none.
                int end = lastSpace > start ? lastSpace : i;
                lines.addElement(text.substring(start, end));
                start = lastSpace > start ? lastSpace + 1 : i;
                lastSpace = -1;
                i = start - 1;
            } else if (text.charAt(i) == ' ') {
                lastSpace = i;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
