package com.fc.lk.sdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for an app's ad server, for the example and the tests: not a real ad service. It runs
 * on 127.0.0.1 on a free port. Its caller puts ads (ad id to the JSON of the ad's AdData fields)
 * and files (name to bytes). GET /ad?appKey=..&adId=.. answers {"code":0,"msg":"ok","data":ad},
 * or a code other than 0 for an ad id it does not hold; GET /files/NAME serves a file; GET
 * /report?key=..&eventType=.. records the report. Each load and report is kept for the caller.
 */
public class StubAdServer {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<Integer, String> ads = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> loads = new CopyOnWriteArrayList<>();
    private final List<String> reports = new CopyOnWriteArrayList<>();

    public StubAdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/ad", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = query(exchange);
                loads.add("appKey=" + query.get("appKey") + "&adId=" + query.get("adId"));
                String ad = ads.get(Integer.valueOf(query.get("adId")));
                String body = ad == null
                        ? "{\"code\":404,\"msg\":\"no ad for adId " + query.get("adId") + "\"}"
                        : "{\"code\":0,\"msg\":\"ok\",\"data\":" + ad + "}";
                send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] file = files.get(exchange.getRequestURI().getPath().substring(7));
                send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            }
        });
        server.createContext("/report", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = query(exchange);
                reports.add("key=" + query.get("key") + "&eventType=" + query.get("eventType"));
                send(exchange, 200, "{\"code\":0,\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    /** The server's address, such as http://127.0.0.1:PORT, to give to LkSDK.init. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The host to put in an ad, to which the SDK sends its reports. */
    public String reportHost() {
        return address() + "/report";
    }

    public String fileUrl(String name) {
        return address() + "/files/" + name;
    }

    public void putAd(int adId, String adJson) {
        ads.put(adId, adJson);
    }

    public void putFile(String name, byte[] bytes) {
        files.put(name, bytes);
    }

    /** Each load request received, as "appKey=K&adId=N". */
    public List<String> loads() {
        return loads;
    }

    /** Each report received, as "key=K&eventType=E". */
    public List<String> reports() {
        return reports;
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new TreeMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
