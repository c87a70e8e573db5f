// Stand-in for the league server (www.league.example), on the JDK's own HTTP server. It answers the
// four lists MainActivity reads under /open/android/data/, one "a||b" line an item, worked out from
// the request's parameters over league.txt beside this file. The app's host name stays: a run
// reaches the stand-in by pointing the JVM's http.proxyHost/http.proxyPort at it, as start() does.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LeagueServer {
    private static final String DATA = "/open/android/data/";

    /** member lines by number: member||number||name||friends */
    private final Map<String, String[]> members = new HashMap<>();
    /** race||seq||name||runner||entrants */
    private final List<String[]> races = new ArrayList<>();
    /** court||name||director */
    private final List<String[]> courts = new ArrayList<>();

    private LeagueServer() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/league.txt"), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\\|\\|", -1);
            if (fields[0].equals("member")) {
                members.put(fields[1], fields);
            } else if (fields[0].equals("race")) {
                races.add(fields);
            } else if (fields[0].equals("court")) {
                courts.add(fields);
            }
        }
    }

    /** Starts the stand-in on this machine once a JVM and points the JVM's HTTP proxy at it. */
    public static synchronized void start() throws IOException {
        if (System.getProperty("http.proxyPort") != null) {
            return;
        }
        LeagueServer league = new LeagueServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", league::handle);
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        List<String> lines = answer(exchange.getRequestURI().getPath(), query);
        StringBuilder body = new StringBuilder();
        for (String line : lines == null ? new ArrayList<String>() : lines) {
            body.append(line).append('\n');
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(lines == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The lines a page answers, or null for a page the league server doesn't have. */
    private List<String> answer(String path, Map<String, String> query) {
        List<String> lines = new ArrayList<>();
        String page = path.startsWith(DATA) ? path.substring(DATA.length()) : "";
        if (page.equals("raceList.jsp")) {
            for (String[] race : races) {
                if (race[3].equals(query.get("mobile"))) {
                    lines.add(race[2] + "||" + race[1]);
                }
            }
        } else if (page.equals("courtList.jsp")) {
            for (String[] court : courts) {
                lines.add(court[1] + "||" + court[2]);
            }
        } else if (page.equals("userList.jsp")) {
            String numbers = "";
            if ("friend".equals(query.get("gubun")) && members.containsKey(query.get("mobile"))) {
                numbers = members.get(query.get("mobile"))[3];
            } else if ("race".equals(query.get("gubun"))) {
                for (String[] race : races) {
                    if (race[1].equals(query.get("raceSeq"))) {
                        numbers = race[4];
                    }
                }
            }
            for (String number : numbers.split(",")) {
                if (members.containsKey(number)) {
                    lines.add(members.get(number)[2] + "||" + number);
                }
            }
        } else {
            return null;
        }
        return lines;
    }
}
