// Stand-in for the game's web login server (PluginGoogleAccount's loginUrl), on 127.0.0.1 at any free port, base path
// /googleir: /sign answers the guid of a code it issued, else a redirect to its login page; the login page sends the
// browser back to the app's link with frombrowse=1, a new guid and its code; /signout and /disconnect send the browser
// back to the app's link. Anything else is 404.
package com.velverel.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WebLoginServer {
    private final String appLink;
    private final HttpServer server;
    private final Map<String, String> guids = new HashMap<String, String>();

    public WebLoginServer(String appLink) throws IOException {
        this.appLink = appLink;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/googleir/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/googleir";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String page = exchange.getRequestURI().getPath().substring("/googleir".length());
        if (page.equals("/sign")) {
            String guid = guids.get(code(exchange.getRequestURI().getQuery()));
            send(exchange, 200, guid != null ? "{\"guid\":\"" + guid + "\"}" : "{\"redirect\":\"" + url() + "/login\"}");
        } else if (page.equals("/login")) {
            int n = guids.size() + 1;
            guids.put("c" + n, "g" + n);
            exchange.getResponseHeaders().set("Location", appLink + "?frombrowse=1&guid=g" + n + "&code=c" + n);
            send(exchange, 302, "");
        } else if (page.equals("/signout") || page.equals("/disconnect")) {
            exchange.getResponseHeaders().set("Location", appLink);
            send(exchange, 302, "");
        } else {
            send(exchange, 404, "not found");
        }
    }

    private static String code(String query) {
        for (String param : (query != null ? query : "").split("&")) {
            if (param.startsWith("code=")) {
                return param.substring(5);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
