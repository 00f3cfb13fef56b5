// Stand-in for the push-notification back end, which can't be had here: java stubs/PnServer.java PORT
// Keeps each registered device in memory and answers on 127.0.0.1 only.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PnServer {
    private static final Map<String, Map<String, String>> devices = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", PnServer::handle);
        server.start();
        System.out.println("PnServer listening on 127.0.0.1:" + args[0]);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        int status = 400;
        String body = "bad request";
        if ("register_device".equals(query.get("action")) && query.get("productid") != null
                && query.get("deviceuid") != null && query.get("gcm_regid") != null) {
            String key = query.get("productid") + "/" + query.get("deviceuid");
            body = "device " + key + (devices.put(key, query) == null ? " registered" : " updated");
            status = 200;
            System.out.println(body + ": " + query);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
