// Stand-in for the game's sponsor credits server (the game's own server is not rebuilt here): a
// small HTTP server on 127.0.0.1 that answers the three requests CreditService makes and keeps
// the names in memory.
//   GET  /credits               -> {"body": {tier key: [names]}}
//   GET  /credit?orderId=ID     -> {"body": {"nickname", "tier"}}
//   POST /credit (JSON: platform, orderId, receipt, tier, nickname URL-encoded)
//                               -> {"error": "already_exists"} when another order holds the name,
//                                  else {"result": "ok"}
// The tests and the README's start command run it on the port that config.json names.
package creditsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreditsServer {
    /** Tier keys by tier number, lowest first, as the app counts them from 1. */
    private static final String[] TIERS = {"bronze", "silver", "gold", "platinum"};

    private final HttpServer server;
    /** orderId -> {nickname, tier} */
    public final Map<String, JSONObject> orders = new LinkedHashMap<>();

    public CreditsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/credit", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized JSONObject credits() throws Exception {
        JSONObject body = new JSONObject();
        for (String tier : TIERS) {
            body.put(tier, new JSONArray());
        }
        for (JSONObject order : orders.values()) {
            body.getJSONArray(TIERS[order.getInt("tier") - 1]).put(order.getString("nickname"));
        }
        return body;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            answer = answer(exchange).toString();
        } catch (Exception e) {
            status = 400;
            answer = String.valueOf(e);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(HttpExchange exchange) throws Exception {
        if (exchange.getRequestURI().getPath().equals("/credits")) {
            return new JSONObject().put("body", credits());
        }
        if ("POST".equals(exchange.getRequestMethod())) {
            JSONObject post = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            return post(post.getString("orderId"), post.getInt("tier"), URLDecoder.decode(post.getString("nickname"), "UTF-8"));
        }
        String query = exchange.getRequestURI().getQuery();
        String orderId = query == null ? "" : query.replaceFirst("^orderId=", "");
        synchronized (this) {
            JSONObject order = orders.get(orderId);
            return new JSONObject().put("body", order == null ? new JSONObject() : order);
        }
    }

    private synchronized JSONObject post(String orderId, int tier, String nickname) throws Exception {
        if (tier < 1 || tier > TIERS.length) {
            throw new IllegalArgumentException("bad tier " + tier);
        }
        for (Map.Entry<String, JSONObject> order : orders.entrySet()) {
            if (!order.getKey().equals(orderId) && order.getValue().getString("nickname").equals(nickname)) {
                return new JSONObject().put("error", "already_exists");
            }
        }
        orders.put(orderId, new JSONObject().put("nickname", nickname).put("tier", tier));
        return new JSONObject().put("result", "ok");
    }
}
