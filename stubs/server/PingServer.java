/*
 * Stand-in for the statistics / update server the JAD's FM-Service-Ping-Url
 * names. It listens on this machine's loopback, records every ping event it
 * receives (query ttype, txid, event, data, status, date; printed one a line),
 * and answers each with the version data it was started with, as "key=value"
 * lines (version, url, mandatory) - the format wrapper.PingResponse reads; PingResponse
 * decides against MIDlet-Version whether that is an update.
 *
 *   java -cp target/classes server.PingServer <port> <latest version> <download URL> <mandatory: true|false>
 */
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class PingServer implements HttpHandler {

    private final HttpServer http;
    private final byte[] answer;
    private final Vector events = new Vector();

    /** Starts the server on the loopback port (0: any free port). */
    public PingServer(int port, String version, String url, boolean mandatory) throws IOException {
        answer = ("version=" + version + "\nurl=" + url + "\nmandatory=" + mandatory + "\n").getBytes("UTF-8");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
    }

    public void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            synchronized (events) {
                events.addElement(query);
            }
            System.out.println("ping " + exchange.getRequestURI().getPath() + " " + query);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    /** @return the queries of the pings received so far */
    public Vector getEvents() {
        synchronized (events) {
            return (Vector) events.clone();
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: PingServer <port> <latest version> <download URL> <mandatory: true|false>");
            System.exit(2);
        }
        PingServer server = new PingServer(Integer.parseInt(args[0]), args[1], args[2], "true".equals(args[3]));
        System.out.println("ping server on http://localhost:" + server.getPort() + "/ (latest " + args[1] + ")");
    }
}
