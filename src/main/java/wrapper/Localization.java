package wrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

/**
 * The wrapper's texts in the chosen language, read from the resource
 * /wrapper/texts_&lt;locale&gt;.txt: one "index=text" per line, "\n" in a text
 * is a line break, lines starting with '#' are comments.
 */
public class Localization {

    /** Number of texts the pages use (indices 0..246). */
    private static final int COUNT = 247;

    /** Names of the languages, index-aligned with LocaleSource.locales. */
    public static final String[] languageNames = {"English", "Deutsch"};

    private static int localeIndex;

    private static String[] strings;

    public static synchronized void setLocale(int index) {
        if (index < 0 || index >= LocaleSource.locales.length) {
            throw new IllegalArgumentException("locale index " + index);
        }
        if (index != localeIndex) {
            strings = null;
        }
        localeIndex = index;
    }

    public static synchronized int getLocaleIndex() {
        return localeIndex;
    }

    /** Drops the loaded texts; they are read again on the next use. */
    public static synchronized void clearCache() {
        strings = null;
    }

    /** @return the texts of the current locale (at least 247) */
    public static synchronized String[] getStrings() {
        if (strings == null) {
            strings = load("/wrapper/texts_" + LocaleSource.locales[localeIndex] + ".txt");
        }
        return strings;
    }

    private static String[] load(String resource) {
        String[] texts = new String[COUNT];
        for (int i = 0; i < COUNT; i++) {
            texts[i] = "";
        }
        String[] lines = readLines(resource);
        if (lines == null) {
            throw new IllegalStateException("missing resource " + resource);
        }
        for (int i = 0; i < lines.length; i++) {
            texts = addLine(texts, lines[i]);
        }
        return texts;
    }

    /** @return the lines of a UTF-8 text resource, without '\r', or null when it is missing */
    static String[] readLines(String resource) {
        InputStream in = Localization.class.getResourceAsStream(resource);
        if (in == null) {
            return null;
        }
        Vector lines = new Vector();
        try {
            Reader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                if (c == -1 || c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource + ": " + e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // ignored
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static String[] addLine(String[] texts, String line) {
        int eq = line.indexOf('=');
        if (line.length() == 0 || line.charAt(0) == '#' || eq < 1) {
            return texts;
        }
        int index = Integer.parseInt(line.substring(0, eq).trim());
        if (index >= texts.length) {
            String[] more = new String[index + 1];
            System.arraycopy(texts, 0, more, 0, texts.length);
            for (int i = texts.length; i < more.length; i++) {
                more[i] = "";
            }
            texts = more;
        }
        StringBuffer text = new StringBuffer();
        String value = line.substring(eq + 1);
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '\\' && i + 1 < value.length() && value.charAt(i + 1) == 'n') {
                text.append('\n');
                i++;
            } else {
                text.append(ch);
            }
        }
        texts[index] = text.toString();
        return texts;
    }
}
