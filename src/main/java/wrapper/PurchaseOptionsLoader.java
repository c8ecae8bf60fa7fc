/*
 * Builds the array of purchase options, in key order or in file order, and one malformed option
 * fails the whole load. formatDuration is a separate helper for showing a remaining time.
 */
package wrapper;

import java.util.Vector;

/**
 * Reads the purchase options: the JAD keys FM-Purchase-Option-1 ..
 * FM-Purchase-Option-9, or, when the JAD has none, the resource
 * /wrapper/purchase-options.txt (one option a line). An option is
 * "keyword;short number;price;licence type;amount;flow;name;description".
 */
public class PurchaseOptionsLoader {

    private static final String KEY = "FM-Purchase-Option-";
    private static final String RESOURCE = "/wrapper/purchase-options.txt";

    public static ListEntry[] load(AppController controller) {
        Vector options = new Vector();
        // Each of the nine keys is tried, so gaps in the numbering are allowed.
        for (int i = 1; i <= 9; i++) {
            String value = controller.getAppProperty(KEY + i);
            if (value != null) {
                options.addElement(parse(value));
            }
        }
        // The resource is read only when no JAD key is set; if it is missing too, the result is an
        // empty array.
        if (options.isEmpty()) {
            String[] lines = Localization.readLines(RESOURCE);
            for (int i = 0; lines != null && i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.length() > 0 && line.charAt(0) != '#') {
                    options.addElement(parse(line));
                }
            }
        }
        ListEntry[] result = new ListEntry[options.size()];
        options.copyInto(result);
        return result;
    }

    /** @return the time as "2 d 3 h 5 min" */
    public static String formatDuration(long ms) {
        long minutes = ms / 60000L;
        long days = minutes / (24 * 60);
        // Example: 93,900,000 ms is 1565 minutes, giving 1 day, 26 % 24 = 2 hours and 5 minutes,
        // so "1 d 2 h 5 min". Leftover seconds are dropped, and hours show as "0 h" whenever there
        // are days.
        long hours = (minutes / 60) % 24;
        StringBuffer text = new StringBuffer();
        if (days > 0) {
            text.append(days).append(" d ");
        }
        if (days > 0 || hours > 0) {
            text.append(hours).append(" h ");
        }
        text.append(minutes % 60).append(" min");
        return text.toString();
    }

    private static ListEntry parse(String option) {
        String[] f = new String[8];
        int start = 0;
        for (int i = 0; i < f.length; i++) {
            int end = option.indexOf(';', start);
            // The eighth field takes the rest of the line, so a description may contain ';'. Once
            // the separators run out, start moves past the end and the remaining fields become
            // empty.
            if (end < 0 || i == f.length - 1) {
                end = option.length();
            }
            f[i] = start <= option.length() ? option.substring(start, end).trim() : "";
            start = end + 1;
        }
        try {
            // A missing or non-numeric type, amount or flow, and a type or flow outside 0..3, all
            // surface as the IllegalStateException below. Example: "GAME;12345;2.99
            // EUR;1;60;0;Hour;Play" gives licence type 1 with 60 minutes and flow 0.
            byte type = Byte.parseByte(f[3]);
            short flow = Short.parseShort(f[5]);
            if (f[0].length() == 0 || f[1].length() == 0 || type < 0 || type > 3
                    || flow < 0 || flow > 3) {
                throw new IllegalArgumentException();
            }
            // Called only to reject a price with no digits; the result is not kept.
            ListEntry.parsePrice(f[2]);
            return new ListEntry(f[0], f[1], f[2], type, Integer.parseInt(f[4]), flow,
                    f[6], f[7].length() == 0 ? null : f[7]);
        } catch (RuntimeException e) {
            throw new IllegalStateException("purchase option invalid: " + option);
        }
    }
}
