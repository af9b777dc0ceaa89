// Stand-in for the game's score server at MainActivity.url, which can't be had here: a small HTTP
// server on 127.0.0.1. A POST stores the score in HttpConnection's form body, decoded, in memory; a
// GET answers "TOP" and the stored scores, best points first, as the "|"-joined rows of
// username/points/level/blocks/date/difficulty/country_code/country_name that webDataList parses.
// Run: java -cp target/classes scoreserver.ScoreServer PORT
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    private static final String[] FIELDS = {"username", "points", "level", "blocks", "date", "difficulty", "country_code", "country_name"};
    private final List<Map<String, String>> scores = new ArrayList<>();
    private final HttpServer server;

    public ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String answer = "OK";
        if (exchange.getRequestMethod().equals("POST")) {
            Map<String, String> score = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] keyValue = pair.split("=", 2);
                score.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
            score.put("date", new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
            scores.add(score);
        } else {
            scores.sort(Comparator.comparingInt((Map<String, String> s) -> Integer.parseInt(s.get("points"))).reversed());
            StringBuilder top = new StringBuilder("TOP");
            for (Map<String, String> score : scores) {
                top.append('|');
                for (int i = 0; i < FIELDS.length; i++) {
                    top.append(i > 0 ? "/" : "").append(score.getOrDefault(FIELDS[i], ""));
                }
            }
            answer = top.toString();
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        ScoreServer server = new ScoreServer(Integer.parseInt(args[0]));
        System.out.println("Score server stand-in on http://127.0.0.1:" + server.port());
    }
}
