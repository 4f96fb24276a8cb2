// Stand-in for the game's pay server (PluginCafe's generateUrl and verifyUrl, PayUtil), on 127.0.0.1 at any free
// port. POST /generate with an order's form fields (clientId, func, product, uid, sid, plat, lan, ext) answers
// {"invoice": ..., "product": ...}; POST /invoice answers the invoice alone, as plain text (the older form). Invoices
// are "<uid>.<order number>", numbered from 1. POST /verify answers "success" only for an invoice (form field
// "invoice") it issued, else "fail". Anything else answers 404.
package com.velverel.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PayServer {
    private final HttpServer server;
    private final Set<String> invoices = new HashSet<>();
    private int orders;

    public PayServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** This server's address for path, e.g. url("/generate"). */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        boolean post = "POST".equals(exchange.getRequestMethod());
        String answer = null;
        if (post && (path.equals("/generate") || path.equals("/invoice"))) {
            String invoice = form.getOrDefault("uid", "") + "." + (++orders);
            invoices.add(invoice);
            answer = path.equals("/invoice") ? invoice
                    : "{\"invoice\":\"" + invoice + "\",\"product\":\"" + form.getOrDefault("product", "") + "\"}";
        } else if (post && path.equals("/verify")) {
            answer = invoices.contains(form.get("invoice")) ? "success" : "fail";
        }
        byte[] body = (answer != null ? answer : "not found").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer != null ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
