/*
 * Stand-in for the game's server, which checks each purchase: an HTTP server on 127.0.0.1
 * (port: the setting game.server.port, or a free one) that answers every check with the JSON
 * that a test's own call to answer() set, and otherwise {"status":"fail","msg":"unpaid"}.
 * It keeps the requests that it got.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameServer {
    public static final String UNPAID = "{\"status\":\"fail\",\"msg\":\"unpaid\"}";
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static volatile String answer = UNPAID;
    private static HttpServer server;

    public static synchronized String url(String path, String... params) {
        try {
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                    Integer.getInteger("game.server.port", 0)), 0);
                server.createContext("/", new HttpHandler() {
                    public void handle(HttpExchange exchange) throws IOException {
                        requests.add(exchange.getRequestURI().toString());
                        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                        exchange.sendResponseHeaders(200, body.length);
                        exchange.getResponseBody().write(body);
                        exchange.close();
                    }
                });
                server.start();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder url = new StringBuilder("http://127.0.0.1:" + server.getAddress().getPort() + path);
        for (int i = 0; i < params.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(params[i]).append('=')
                .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return url.toString();
    }

    /** A test's own call: the server's answer to the checks that follow. */
    public static void answer(String json) {
        answer = json;
    }

    public static void reset() {
        answer = UNPAID;
        requests.clear();
    }
}
