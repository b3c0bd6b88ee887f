package standins;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-ins for the outside servers that the program talks to (not the real servers): one JDK
 * HttpServer serves each of them under its own path. Start with
 * {@code mvn -B compile exec:java -Dexec.mainClass=standins.Launcher} (port 8090, or the port given
 * as the first argument). Each stand-in's class says at its top what it computes.
 */
public class Launcher {

    /** Starts every stand-in on the port (0 picks a free one) and returns the running server. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/catchment/GetField", new CatchmentFields());
        server.createContext("/fish/GetFishResult", new FishResults());
        server.createContext("/balts/RunBaLTS", new BaltsModel());
        BaltsemStore baltsemStore = new BaltsemStore();
        server.createContext("/baltsem/database", baltsemStore);
        server.createContext("/baltsem", new BaltsemModel(baltsemStore));
        server.createContext("/cost", new CostModel());
        server.createContext("/thredds", new Thredds());
        server.createContext("/emep/data", new EmepLegacyData());
        server.createContext("/dehm/GetDEHMData", new DehmData());
        server.createContext("/syke", new Syke());
        server.createContext("/vesla", new Vesla());
        server.createContext("/dk", new Dk());
        server.createContext("/pshark", new Pshark());
        server.createContext("/sharkweb", new Sharkweb());
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Stand-ins on http://localhost:" + server.getAddress().getPort());
    }

    /** The request's query parameters, decoded. */
    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** Sends the bytes with the status and content type, and closes the exchange. */
    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the objects as one Java serialization stream, as the program's servers do. */
    static void sendObjects(HttpExchange exchange, Object... objects) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            for (Object o : objects) out.writeObject(o);
        }
        send(exchange, 200, "application/octet-stream", bytes.toByteArray());
    }
}
