/*
 * Stand-in for the podcast's web host, which can't be had here: a small file server on this machine
 * (http://localhost:8765/) serving stubs/www/: the sample feed podcast.xml, its episode audio, a
 * SHOUTcast-style 7.html and a plain page.html. Missing files answer 404. A "delay" query parameter
 * (milliseconds) slows the body down, 1 KiB at a time, so a download can be caught while it runs.
 * The tests and the start example start it; `java stubs/FeedHost.java` runs it alone.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public final class FeedHost {

    public static final int PORT = 8765;
    public static final String BASE_URL = "http://localhost:" + PORT + "/";

    private static HttpServer server;

    private FeedHost() {
    }

    /** Starts the server once per process; a server already listening on the port is used as it is. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        File root = new File(System.getProperty("stubs.dir", "stubs"), "www");
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext("/", exchange -> serve(exchange, root));
        // Each request on its own thread, so a slowed body holds up no other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static void serve(HttpExchange exchange, File root) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(root, name);
        if (name.isEmpty() || name.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        long delay = delayMillis(exchange.getRequestURI().getQuery());
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = 0; offset < body.length; offset += 1024) {
                out.write(body, offset, Math.min(1024, body.length - offset));
                out.flush();
                if (delay > 0) {
                    Thread.sleep(delay);
                }
            }
        } catch (InterruptedException | IOException e) {
            // The client went away: nothing more to send.
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (name.endsWith(".wav")) {
            return "audio/x-wav";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private static long delayMillis(String query) {
        if (query != null && query.startsWith("delay=")) {
            return Long.parseLong(query.substring("delay=".length()));
        }
        return 0;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Serving stubs/www at " + BASE_URL);
    }
}
