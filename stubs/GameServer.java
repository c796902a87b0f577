// STAND-IN for the game's online server, which cannot be had here. It answers the requests that
// ServerRequest sends (register, get_seed, save_score, get_data, publish_score) on this machine's
// loopback, keeping players and scores in memory only; every answer is computed from the requests.
// Start: java stubs/GameServer.java [port, default 8088] [seconds in a week, default 604800]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameServer {
    /** A player's best score of one week. */
    record Score(String code, int score, int words, String grid, String joker) {}

    final Map<String, String> pins = new HashMap<>();          // code -> PIN it registered with
    final Map<String, Map<String, Score>> weeks = new HashMap<>(); // "week/dictionary" -> code -> best
    final Random random = new Random();
    final long weekMillis;

    GameServer(long weekSeconds) {
        this.weekMillis = weekSeconds * 1000L;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        GameServer game = new GameServer(args.length > 1 ? Long.parseLong(args[1]) : 7 * 24 * 3600L);
        game.start(port);
        System.out.println("game server stand-in on http://127.0.0.1:" + port + "/");
    }

    void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    long week() {
        return System.currentTimeMillis() / weekMillis;
    }

    /** The game number of a week, 0..9999. */
    static int seedOf(long week) {
        return (int) Math.floorMod(week * 7919L + 1031L, 10000L);
    }

    void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes(); // the client sends its stored header as a body
        String reply;
        try {
            String path = exchange.getRequestURI().getPath();
            reply = answer(path.substring(path.lastIndexOf('/') + 1), query(exchange.getRequestURI().getRawQuery()));
        } catch (RuntimeException e) {
            reply = "error|" + e.getMessage();
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    synchronized String answer(String page, Map<String, String> q) {
        if (page.equals("register.php")) {
            String pin = required(q, "pin");
            String code;
            do {
                code = Integer.toString(100000 + random.nextInt(900000), 36);
            } while (pins.containsKey(code));
            pins.put(code, pin);
            return "ok|" + code;
        }
        String code = required(q, "code");
        if (!pins.containsKey(code)) {
            return "error|unknown code";
        }
        switch (page) {
            case "get_seed.php":
                return "ok|" + seedOf(week());
            case "save_score.php": {
                Map<String, Score> table = weeks.computeIfAbsent(week() + "/" + required(q, "dictionary"), k -> new HashMap<>());
                Score score = new Score(code, Integer.parseInt(required(q, "score")), Integer.parseInt(required(q, "word")),
                        required(q, "grid"), q.getOrDefault("joker", ""));
                Score best = table.get(code);
                if (best == null || score.score() > best.score()) {
                    table.put(code, score);
                }
                return "ok";
            }
            case "get_data.php": {
                long week = week() - (Boolean.parseBoolean(required(q, "prev")) ? 1 : 0);
                List<Score> global = new ArrayList<>(weeks.getOrDefault(week + "/" + required(q, "dictionary"), Map.of()).values());
                global.sort((a, b) -> b.score() - a.score());
                List<Score> friends = new ArrayList<>();
                for (Score s : global) {
                    if (s.code().equals(code)) {
                        friends.add(s);
                    }
                }
                StringBuilder text = new StringBuilder("ok|" + seedOf(week) + "\n");
                text.append(rankOf(global, code)).append('\n').append(rankOf(friends, code)).append('\n');
                rows(text.append("GLOBAL\n"), global);
                rows(text.append("FRIENDS\n"), friends);
                return text.toString();
            }
            case "publish_score.php":
                System.out.println("published by " + pins.get(code) + ": " + required(q, "message"));
                return "ok";
            default:
                return "error|unknown request " + page;
        }
    }

    static String required(Map<String, String> q, String name) {
        String value = q.get(name);
        if (value == null) {
            throw new IllegalArgumentException("missing " + name);
        }
        return value;
    }

    /** RANK|SCORE of the player in a table, rank counted from 1, or -1|0 when absent. */
    static String rankOf(List<Score> table, String code) {
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i).code().equals(code)) {
                return (i + 1) + "|" + table.get(i).score();
            }
        }
        return "-1|0";
    }

    /** At most five rows POS|GRID|SCORE|WORDS|JOKER|NAME: the client has five slots. */
    void rows(StringBuilder text, List<Score> table) {
        for (int i = 0; i < table.size() && i < 5; i++) {
            Score s = table.get(i);
            text.append(i + 1).append('|').append(s.grid()).append('|').append(s.score()).append('|').append(s.words())
                    .append('|').append(s.joker().isEmpty() ? "-1" : s.joker()).append('|').append(pins.get(s.code())).append('\n');
        }
    }
}
