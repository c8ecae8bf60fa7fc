package wrapper;

/**
 * The request to the statistics / update server (FM-Service-Ping-Url).
 */
public class PingRequest extends HttpRequest {

    public PingRequest(AppController host, String url) {
        super(url);
    }
}
