// Stand-in for the ad exchange server (not the real server): a tiny HTTP server on 127.0.0.1
// that answers an exchange request with what the request makes possible.
package com.heyzap.sdk.exchange.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Request: {"creative_type": ct, "pmn": [{"network", "placement", "token", ...}, ...]}.
 * Answer: a programmatic ad for the first PMN network that bid ({"creative_type", "pmn":
 * {"network", "placement"}, "ad_markup": {"id", "ext_data"} as a string}), else a plain exchange ad
 * ({"creative_type", "ad_markup"}); 204 (no fill) while noFill is set.
 */
public final class ExchangeServer {
    /** The one switch: answer every request with no fill. */
    public static volatile boolean noFill = false;
    /** Every request received, in order. */
    public static final List<JSONObject> requests = new ArrayList<>();

    private final HttpServer server;

    private ExchangeServer(HttpServer server) {
        this.server = server;
    }

    public static ExchangeServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fetch", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    int id;
                    synchronized (requests) {
                        requests.add(request);
                        id = requests.size();
                    }
                    if (noFill) {
                        exchange.sendResponseHeaders(204, -1);
                        return;
                    }
                    JSONObject answer = new JSONObject();
                    answer.put("creative_type", request.getString("creative_type"));
                    JSONArray bids = request.optJSONArray("pmn");
                    if (bids != null && bids.length() > 0) {
                        JSONObject bid = bids.getJSONObject(0);
                        answer.put("pmn", new JSONObject().put("network", bid.getString("network")).put("placement", bid.optString("placement")));
                        answer.put("ad_markup", new JSONObject().put("id", "auction-" + id).put("ext_data", bid.optString("token")).toString());
                    } else {
                        answer.put("ad_markup", "<html><body>exchange ad " + id + "</body></html>");
                    }
                    byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                } catch (Exception e) {
                    exchange.sendResponseHeaders(400, -1);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return new ExchangeServer(server);
    }

    /** The fetch URL, for the exchange adapter's "url" configuration value. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/fetch";
    }

    public void stop() {
        server.stop(0);
    }
}
