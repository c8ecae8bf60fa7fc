package wrapper;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * A GET request to a server URL.
 */
public class HttpRequest {

    private final String url;

    public HttpRequest(String url) {
        this.url = url;
    }

    /** Opens url + path + query. */
    public HttpConnection open(String path, String query) throws IOException {
        HttpConnection con = (HttpConnection) Connector.open(url + path + query);
        con.setRequestMethod(HttpConnection.GET);
        return con;
    }
}
