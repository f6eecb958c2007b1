// Stand-in for the servers that the app talks to and that can't be had here: the TV backend
// (accounts, the package of channels, the videos on demand, the channel card images), the places
// lookup of the register screen and the crash report form. One HTTP server on 127.0.0.1 (JDK only);
// the app keeps its own addresses and reaches it through the JVM's http.proxyHost/http.proxyPort,
// so this sees the full address and routes on host and path. ACRA's crash reports ignore the proxy:
// the hosts file beside this one sends their host to 127.0.0.1, where the tests start this on port 80
// (backend.port in pom.xml), the report form's own port. Accounts live in memory, seeded with
// the places, the package and the videos from data.txt beside this file; the activation codes it
// "mails" are written to its log (standard output).
// Run: java stubs/backend/Backend.java [port]   (the tests start it themselves)
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Backend {

    static final Path DIR = Paths.get("stubs", "backend");
    static final String API = "tv-backend.example/iptvm/index.php/";

    public static class Account {
        public int id;
        public String name;
        public String password;
        public boolean activated;
        public String code;
    }

    public final Map<String, Account> accounts = new ConcurrentHashMap<>(); // by e-mail
    public final List<String> reports = new CopyOnWriteArrayList<>(); // crash reports, as posted
    final List<String> places = new ArrayList<>();
    String packages = "[]", videos = "[]";
    final byte[] card;
    final Random random = new Random();
    int nextId = 1;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
    }

    public static Backend start(int port) throws IOException {
        Backend backend = new Backend();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                backend.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", "error");
            }
        });
        server.start();
        log("listening on 127.0.0.1:" + port);
        return backend;
    }

    Backend() throws IOException {
        card = Files.readAllBytes(DIR.resolve("card.png"));
        List<String> lines = Files.readAllLines(DIR.resolve("data.txt"));
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith("account ")) {
                String[] f = line.split(" ");
                Account account = new Account();
                account.id = Integer.parseInt(f[1]);
                account.password = f[3];
                account.activated = f[4].equals("1");
                account.code = f[5];
                accounts.put(f[2], account);
                nextId = Math.max(nextId, account.id + 1);
            } else if (line.startsWith("place ")) {
                places.add(line.substring(6));
            } else if (line.equals("packages") || line.equals("videos")) {
                StringBuilder json = new StringBuilder();
                while (i + 1 < lines.size() && !lines.get(i + 1).isEmpty())
                    json.append(lines.get(++i)).append('\n');
                if (line.equals("packages")) packages = json.toString(); else videos = json.toString();
            }
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        String where = exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath();
        log(exchange.getRequestMethod() + " " + where);

        if (where.startsWith(API + "api/example/usercategories/")) {
            Map<String, String> p = pairs(where, API + "api/example/usercategories/");
            Account account = accounts.get(p.getOrDefault("email", ""));
            if (account == null || !account.password.equals(p.get("passwd")))
                send(exchange, 200, "application/json", "{\"error\":\"wrong e-mail or password\"}");
            else
                send(exchange, 200, "application/json", "{\"user_details\":{\"id\":" + account.id + ",\"status\":\""
                        + (account.activated ? 1 : 0) + "\",\"packages\":" + packages + "}}");
        } else if (where.startsWith(API + "api/example/registration/")) {
            Map<String, String> p = pairs(where, API + "api/example/registration/");
            String email = p.getOrDefault("email", "");
            if (accounts.containsKey(email) || email.isEmpty()) {
                send(exchange, 200, "application/json", p.containsKey("phone") ? "[]"
                        : "{\"status\":\"faild\",\"message\":\"This e-mail is already registered\"}");
                return;
            }
            Account account = new Account();
            account.id = nextId++;
            account.name = p.get("name");
            account.password = p.getOrDefault("password", "");
            account.code = String.format("%06d", random.nextInt(1000000));
            accounts.put(email, account);
            log("registered " + p.get("name") + " <" + email + ">, phone " + p.get("phone") + ", address " + p.get("address"));
            mail(email, account);
            send(exchange, 200, "application/json", "[{\"id\":" + account.id + "}]");
        } else if (where.startsWith(API + "mail/activate_account/")) {
            String[] f = segments(where, API + "mail/activate_account/");
            Account account = f.length == 2 ? accounts.get(f[0]) : null;
            boolean right = account != null && account.code.equals(f[1]);
            if (right)
                account.activated = true;
            send(exchange, 200, "application/json", right ? "\"true\"" : "\"false\"");
        } else if (where.startsWith(API + "mail/send_code/")) {
            String[] f = segments(where, API + "mail/send_code/");
            Account account = f.length == 1 ? accounts.get(f[0]) : null;
            if (account != null)
                mail(f[0], account);
            send(exchange, 200, "application/json", account != null ? "\"true\"" : "\"false\"");
        } else if (where.startsWith(API + "api/example/videos/user/")) {
            String id = segments(where, API + "api/example/videos/user/")[0];
            boolean known = accounts.values().stream().anyMatch(a -> String.valueOf(a.id).equals(id));
            send(exchange, known ? 200 : 404, "application/json", known ? videos : "{\"error\":\"no such user\"}");
        } else if (where.startsWith("tv-backend.example/iptvm/assets/website/backend/")) {
            send(exchange, 200, "image/png", card);
        } else if (where.equals("maps.googleapis.com/maps/api/place/autocomplete/json")) {
            String query = exchange.getRequestURI().getRawQuery();
            // Only a query that starts with input= is read, and an empty or missing input gives
            // status OK with no predictions. Matching is a case-insensitive substring search over
            // the seeded place lines, and each prediction has only a description. Google's Places
            // Autocomplete instead requires a key, reports a request without input as invalid, and
            // returns predictions with more fields, such as place_id.
            String input = query != null && query.startsWith("input=") ? decode(query.substring(6)).toLowerCase() : "";
            StringBuilder json = new StringBuilder();
            for (String place : places)
                if (!input.isEmpty() && place.toLowerCase().contains(input))
                    json.append(json.length() == 0 ? "" : ",").append("{\"description\":\"").append(place).append("\"}");
            send(exchange, 200, "application/json", "{\"status\":\"OK\",\"predictions\":[" + json + "]}");
        } else if (where.startsWith("crash-reports.example/reports/")) {
            String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reports.add(report);
            log("crash report: " + report);
            send(exchange, 200, "text/plain", "OK");
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    // The path after the prefix as key/value pairs: name/N/email/E/... -> {name=N, email=E, ...}.
    static Map<String, String> pairs(String where, String prefix) {
        String[] f = segments(where, prefix);
        Map<String, String> p = new ConcurrentHashMap<>();
        for (int i = 0; i + 1 < f.length; i += 2)
            p.put(f[i], f[i + 1]);
        return p;
    }

    static String[] segments(String where, String prefix) {
        String[] f = where.substring(prefix.length()).split("/", -1);
        for (int i = 0; i < f.length; i++)
            f[i] = decode(f[i]);
        return f;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static void mail(String email, Account account) {
        log("mail to " + email + ": your activation code is " + account.code);
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static void log(String message) {
        System.out.println("backend: " + message);
    }
}
