// Stand-in server (not project code): one small HTTP server on 127.0.0.1 that takes the place of
// the app's own back ends and its partner services, which cannot be had here. The start command
// and the tests run it. Each part of the app adds one Endpoints class with the paths its screens
// call, worked out from the app's own request and parsing code; state is kept in memory.
package jp.gartador.rakuen.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts one local HTTP server per JVM on the JDK's com.sun.net.httpserver and sends every path to
 * one handler. That handler wraps the exchange in a Request, which reads the whole body once as
 * both UTF-8 text and raw bytes and parses it as a form only for URL-encoded bodies. The Endpoints
 * are asked in the order they are added, and the first non-null Response is sent. If none answers,
 * the reply is a JSON 404, and any exception becomes a JSON 500 carrying its text.
 * endpoints(Class) reads the running server, so start() must have run first.
 */
public final class StubServer {
    /** The port that the shipped settings (assets/data/data.dat) name for every host. */
    public static final int PORT = 18480;

    /** One request as the handlers see it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> form;
        public final String body;
        /** The body as sent (a multipart upload carries binary parts). */
        public final byte[] bytes;
        public final HttpExchange exchange;

        Request(HttpExchange ex) throws IOException {
            exchange = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            query = parse(ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                body = out.toString(StandardCharsets.UTF_8);
                bytes = out.toByteArray();
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            form = type != null && type.startsWith("application/x-www-form-urlencoded") ? parse(body) : new LinkedHashMap<>();
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** A parameter from the query string or the form body. */
        public String param(String name) {
            String v = query.get(name);
            return v != null ? v : form.get(name);
        }

        static Map<String, String> parse(String raw) {
            Map<String, String> m = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) return m;
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                String v = i < 0 ? "" : pair.substring(i + 1);
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
            return m;
        }
    }

    /** An answer: status, content type and body. */
    public static final class Response {
        public final int status;
        public final String type;
        public final byte[] body;

        public Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Response json(int status, String json) {
            return new Response(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Response xml(String xml) {
            return new Response(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        }

        public static Response png(byte[] png) {
            return new Response(200, "image/png", png);
        }
    }

    /** Answers the requests whose path it knows; null passes the request on. */
    public interface Endpoints {
        Response handle(Request request) throws Exception;
    }

    private static StubServer running;
    private final HttpServer server;
    private final List<Endpoints> endpoints = new ArrayList<>();

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        // each part registers its endpoints here
        endpoints.add(new StartEndpoints());
        endpoints.add(new NewsEndpoints());
        endpoints.add(new ShopEndpoints());
        endpoints.add(new HomeEndpoints());
        endpoints.add(new CouponEndpoints());
        endpoints.add(new WebEndpoints());
        endpoints.add(new MemberEndpoints());
        endpoints.add(new StampEndpoints());
        endpoints.add(new PointEndpoints());
        endpoints.add(new FinderEndpoints());
        endpoints.add(new AccountEndpoints());
        endpoints.add(new CarRoadEndpoints());
        endpoints.add(new PartnerEndpoints());
        endpoints.add(new BeaconEndpoints());
        endpoints.add(new HakujuEndpoints());
        endpoints.add(new SolvaRenEndpoints());
        server.createContext("/", this::serve);
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts the server once for this JVM and returns it. */
    public static synchronized StubServer start() throws IOException {
        if (running == null) {
            // Robolectric loads this class once per sandbox (test classes with other settings get
            // another one): the server of an earlier sandbox is stopped so that this one can bind.
            Object earlier = System.getProperties().get(STOP_KEY);
            if (earlier instanceof Runnable) ((Runnable) earlier).run();
            StubServer server = new StubServer();
            System.getProperties().put(STOP_KEY, (Runnable) () -> server.server.stop(0));
            running = server;
        }
        return running;
    }

    private static final String STOP_KEY = "jp.gartador.rakuen.stub.stop";

    @SuppressWarnings("unchecked")
    public static <T extends Endpoints> T endpoints(Class<T> type) {
        for (Endpoints e : running.endpoints) if (type.isInstance(e)) return (T) e;
        throw new IllegalArgumentException(type.getName());
    }

    private void serve(HttpExchange ex) throws IOException {
        Response answer;
        try {
            Request request = new Request(ex);
            answer = null;
            for (Endpoints e : endpoints) {
                answer = e.handle(request);
                if (answer != null) break;
            }
            if (answer == null) {
                System.err.println("stub server: no endpoint for " + request.method + " " + ex.getRequestURI());
                answer = Response.json(404, "{\"message\":\"not found\"}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = Response.json(500, "{\"message\":\"" + e + "\"}");
        }
        ex.getResponseHeaders().set("Content-Type", answer.type);
        ex.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer.body);
        }
    }
}
