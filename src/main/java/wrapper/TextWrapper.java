package wrapper;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Breaks text into lines that fit a width.
 */
public class TextWrapper {

    /**
     * Wraps text at spaces (words longer than the width are cut) and at '\n'.
     * @param text the text; null gives no lines
     * @param font the font measuring the text
     * @param width the width; 0 or less breaks only at '\n'
     * @return the lines
     */
    public static String[] wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        if (text != null) {
            int start = 0;
            int length = text.length();
            while (start <= length) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = length;
                }
                wrapLine(text.substring(start, end), font, width, lines);
                start = end + 1;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void wrapLine(String line, Font font, int width, Vector lines) {
        if (width <= 0 || font == null || font.stringWidth(line) <= width) {
            lines.addElement(line);
            return;
        }
        int start = 0;
        while (start < line.length()) {
            // the longest piece from start that fits, cut at a space if possible
            int end = start + 1;
            int lastSpace = -1;
            while (end <= line.length()
                    && font.substringWidth(line, start, end - start) <= width) {
                if (line.charAt(end - 1) == ' ') {
                    lastSpace = end - 1;
                }
                end++;
            }
            end--;
            if (end >= line.length()) {
                end = line.length();
            } else if (lastSpace > start) {
                end = lastSpace;
            } else if (end <= start) {
                end = start + 1;
            }
            lines.addElement(line.substring(start, end));
            start = end;
            while (start < line.length() && line.charAt(start) == ' ') {
                start++;
            }
        }
    }
}
