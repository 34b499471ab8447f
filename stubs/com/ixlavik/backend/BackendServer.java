package com.ixlavik.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the payment SDK's backend, which can't be had: a small HTTP server on 127.0.0.1
 * at the port of the SDK's api_base_url setting. It creates orders, checks redeem codes against
 * its own table, keeps the statistics events it is sent, names the company that takes Alipay
 * payments and answers each user's Alipay maturity (Alipay's XML) from its own table. Requests
 * are form-encoded; answers are JSON (the maturity is XML), errors carry error_code and error_msg.
 */
public class BackendServer {

    private static BackendServer sRunning;

    private final HttpServer server;
    private final List<JsonObject> orders = new ArrayList<JsonObject>();
    private final Map<String, String> redeemCodes = new HashMap<String, String>();
    private final Set<String> usedCodes = new HashSet<String>();
    private final List<JsonObject> events = new ArrayList<JsonObject>();
    private final long startSecond = System.currentTimeMillis() / 1000;
    private int alipayCompany = 1;
    private final Map<String, Map<String, String>> alipayUsers =
            new HashMap<String, Map<String, String>>();
    private final List<String> alipayMarks = new ArrayList<String>();
    private int maturityQueries;

    private BackendServer(int port) throws IOException {
        redeemCodes.put("RM2014GOLD", "com.talvetro.runningman.coin");
        redeemCodes.put("RM2014KEY", "com.talvetro.runningman.unlock");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /**
     * Starts the server once for the base URL (such as "http://127.0.0.1:18765/").
     */
    public static synchronized BackendServer start(String baseUrl) throws IOException {
        if (sRunning == null) {
            sRunning = new BackendServer(URI.create(baseUrl).getPort());
        }
        return sRunning;
    }

    /**
     * Issues a redeem code that gives the product with this identifier.
     */
    public synchronized void addRedeemCode(String code, String identifier) {
        redeemCodes.put(code, identifier);
    }

    /**
     * Each order's request parameters with the order id it was given.
     */
    public synchronized List<JsonObject> getOrders() {
        return new ArrayList<JsonObject>(orders);
    }

    public synchronized List<JsonObject> getEvents() {
        return new ArrayList<JsonObject>(events);
    }

    /**
     * The index of the company that takes the Alipay payments.
     */
    public synchronized void setAlipayCompany(int company) {
        alipayCompany = company;
    }

    /**
     * The Alipay maturity fields (such as pay_flag) of a user.
     */
    public synchronized void setAlipayUser(String userId, Map<String, String> fields) {
        alipayUsers.put(userId, fields);
    }

    public synchronized int getMaturityQueries() {
        return maturityQueries;
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(readAll(exchange.getRequestBody()), "UTF-8")));
        String api = exchange.getRequestURI().getPath().substring(1);
        JsonObject body = new JsonObject();
        String xml = null;
        int status = 200;
        synchronized (this) {
            if (api.equals("orders")) {
                status = createOrder(params, body);
            } else if (api.equals("redeem")) {
                status = redeem(params, body);
            } else if (api.equals("statistics")) {
                status = keepEvents(params, body);
            } else if (api.equals("alipay_company")) {
                JsonObject result = new JsonObject();
                result.addProperty("company", alipayCompany);
                body.add("result", result);
            } else if (api.equals("alipay_user_maturity")) {
                xml = maturity(params.get("user_id"));
            } else if (api.equals("user_alipay_mark")) {
                if (params.containsKey("alixml")) {
                    alipayMarks.add(params.get("alixml"));
                    body.addProperty("marked", alipayMarks.size());
                } else {
                    status = error(body, 400, "alixml is needed");
                }
            } else {
                status = error(body, 404, "no such api: " + api);
            }
        }
        byte[] bytes = (xml != null ? xml : body.toString()).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", (xml != null ? "text/xml" : "application/json")
                + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private int createOrder(Map<String, String> params, JsonObject body) {
        if (!params.containsKey("identifier") || !params.containsKey("price")) {
            return error(body, 400, "identifier and price are needed");
        }
        String orderId = startSecond + String.format("%04d", orders.size() + 1);
        JsonObject order = new JsonObject();
        for (Map.Entry<String, String> param : params.entrySet()) {
            order.addProperty(param.getKey(), param.getValue());
        }
        order.addProperty("order_id", orderId);
        orders.add(order);
        body.addProperty("order_id", orderId);
        body.addProperty("identifier", params.get("identifier"));
        body.addProperty("price", Float.parseFloat(params.get("price")));
        body.addProperty("method_id", params.get("method_id"));
        body.addProperty("extral_info", params.containsKey("extral_info") ? params.get("extral_info") : "");
        body.addProperty("server_id", params.containsKey("server_id") ? params.get("server_id") : "");
        return 200;
    }

    private int redeem(Map<String, String> params, JsonObject body) {
        String code = params.get("code");
        if (!redeemCodes.containsKey(code)) {
            return error(body, 404, "redeem code not found");
        }
        if (!usedCodes.add(code)) {
            return error(body, 409, "redeem code already used");
        }
        body.addProperty("code", code);
        body.addProperty("identifier", redeemCodes.get(code));
        return 200;
    }

    private int keepEvents(Map<String, String> params, JsonObject body) {
        JsonElement sent = params.containsKey("events") ? JsonParser.parseString(params.get("events")) : null;
        if (sent == null || !sent.isJsonArray()) {
            return error(body, 400, "events are needed");
        }
        for (JsonElement event : (JsonArray) sent) {
            events.add(event.getAsJsonObject());
        }
        body.addProperty("received", ((JsonArray) sent).size());
        return 200;
    }

    /**
     * Alipay's XML: is_success T with the user's fields, or F for a user it has no data of.
     */
    private String maturity(String userId) {
        maturityQueries++;
        Map<String, String> fields = alipayUsers.get(userId);
        if (fields == null) {
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?><alipay><is_success>F</is_success>"
                    + "<error>USER_NOT_EXIST</error></alipay>";
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><alipay>"
                + "<is_success>T</is_success><response><user_info>");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            xml.append('<').append(field.getKey()).append('>').append(field.getValue())
                    .append("</").append(field.getKey()).append('>');
        }
        return xml.append("</user_info></response></alipay>").toString();
    }

    private static int error(JsonObject body, int code, String message) {
        body.addProperty("error_code", String.valueOf(code));
        body.addProperty("error_msg", message);
        return code;
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (form != null && form.length() > 0) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
