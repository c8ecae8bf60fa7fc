/*
 * Turns the ping server's reply into a key/value table and compares its version with the running
 * MIDlet's. Call readResponse first, then checkVersion with the table it returns. checkVersion
 * records the download URL, which getDownloadUrl returns afterwards.
 */
package wrapper;

import com.jamba.engine.ClientVersionException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

/**
 * Reads the ping server's answer ("key=value" lines: version, url, mandatory)
 * and decides against MIDlet-Version whether an update exists.
 */
public class PingResponse {

    /** Download URL of the newer version. */
    private String downloadUrl;

    public Hashtable readResponse(HttpConnection con) throws IOException {
        // Any status other than 200 ends with an IOException before the body is opened.
        if (con.getResponseCode() != HttpConnection.HTTP_OK) {
            throw new IOException("ping answered " + con.getResponseCode());
        }
        Hashtable response = new Hashtable();
        InputStream in = con.openInputStream();
        try {
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = in.read();
                if (c == -1 || c == '\n') {
                    String text = line.toString().trim();
                    int eq = text.indexOf('=');
                    // Lines without '=' or with an empty key are skipped, and a repeated key keeps
                    // its last value.
                    if (eq > 0) {
                        response.put(text.substring(0, eq).trim(), text.substring(eq + 1).trim());
                    }
                    line.setLength(0);
                } else {
                    // Each byte becomes one char, so the body is read as single-byte text; a
                    // trailing '\r' is removed by the trim above.
                    line.append((char) c);
                }
            } while (c != -1);
        } finally {
            in.close();
        }
        return response;
    }

    /**
     * @throws ClientVersionException if the answer names a newer version than
     *         MIDlet-Version
     */
    public void checkVersion(Hashtable response) throws ClientVersionException {
        String latest = (String) response.get("version");
        // The URL is stored even when no update is found, so getDownloadUrl reflects the last
        // reply checked.
        downloadUrl = (String) response.get("url");
        String current = MidletHolder.midlet.getAppProperty("MIDlet-Version");
        // A missing version on either side counts as no update.
        if (latest != null && current != null && compare(latest, current) > 0) {
            throw new ClientVersionException("version " + latest + " available");
        }
    }

    /** @return the download URL of the newer version */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    /** Compares dotted version numbers. */
    private static int compare(String a, String b) {
        int i = 0;
        int j = 0;
        // Parts are compared as numbers, and a missing part counts as 0. So "1.10" is newer than
        // "1.9" because 10 > 9, "1.0" equals "1", and "1.2" is older than "1.2.1" because its
        // absent third part is 0.
        while (i < a.length() || j < b.length()) {
            int partA = 0;
            while (i < a.length() && a.charAt(i) != '.') {
                partA = partA * 10 + Character.digit(a.charAt(i++), 10);
            }
            int partB = 0;
            while (j < b.length() && b.charAt(j) != '.') {
                partB = partB * 10 + Character.digit(b.charAt(j++), 10);
            }
            if (partA != partB) {
                return partA < partB ? -1 : 1;
            }
            // Skips the dot that ended each part.
            i++;
            j++;
        }
        return 0;
    }
}
