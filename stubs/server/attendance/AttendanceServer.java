// Stand-in for the attendance server (not to be had here): a small working replacement on a
// loopback port that keeps staff, templates, reasons, branches, the settings-gateway password and
// the uploaded attendance records in memory, seeded from seed.txt beside this file.
// Start: java stubs/server/attendance/AttendanceServer.java [port] [seed file]
package attendance;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AttendanceServer {
    public static final Path SEED = Paths.get("stubs/server/attendance/seed.txt");

    private final HttpServer http;
    private String password = "";
    /** eid to {name, template}. */
    private final Map<String, String[]> staff = new LinkedHashMap<>();
    private final Map<String, String> reasons = new LinkedHashMap<>();
    private final Map<String, String> branches = new LinkedHashMap<>();
    /** Each received record: branch, user id, date, time, in/out, reason. */
    private final List<String[]> records = new ArrayList<>();
    private final Map<String, Integer> hits = new HashMap<>();

    public AttendanceServer(int port, Path seed) throws IOException {
        load(seed);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new AttendanceServer(port, args.length > 1 ? Paths.get(args[1]) : SEED);
        System.out.println("Attendance server stand-in on http://127.0.0.1:" + port + "/app/");
    }

    /** Forgets everything and reads the seed file again. */
    public synchronized void load(Path seed) throws IOException {
        staff.clear();
        reasons.clear();
        branches.clear();
        records.clear();
        hits.clear();
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "password": password = f[1]; break;
                case "staff": staff.put(f[1], new String[]{f[2], f[3]}); break;
                case "reason": reasons.put(f[1], f[2]); break;
                case "branch": branches.put(f[1], f[2]); break;
                default: throw new IOException("Unknown seed line: " + line);
            }
        }
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized List<String[]> records() {
        return new ArrayList<>(records);
    }

    public synchronized String template(String eid) {
        return staff.get(eid)[1];
    }

    /** How many requests reached an endpoint, e.g. "change_pass.php". */
    public synchronized int hits(String endpoint) {
        return hits.getOrDefault(endpoint, 0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String answer;
        int status = 200;
        synchronized (this) {
            hits.merge(endpoint, 1, Integer::sum);
            switch (endpoint) {
                case "change_pass.php": answer = changePass(form); break;
                case "syn_data.php": answer = syncData(form); break;
                case "user_updt.php": answer = userUpdate(form); break;
                case "att_in.php": answer = attendanceIn(form); break;
                default:
                    status = 404;
                    answer = error("No such endpoint: " + endpoint);
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String changePass(Map<String, String> form) {
        if (password.equals(form.get("pass"))) return "{\"error\":false}";
        return error("Wrong password");
    }

    private String syncData(Map<String, String> form) {
        String device = form.get("divc_id");
        if (device == null || device.isEmpty()) return error("No device id");
        StringBuilder json = new StringBuilder("{\"error\":false,\"staff\":[");
        String sep = "";
        for (Map.Entry<String, String[]> e : staff.entrySet()) {
            json.append(sep).append("{\"eid\":").append(quote(e.getKey()))
                    .append(",\"nm\":").append(quote(e.getValue()[0]))
                    .append(",\"template\":").append(quote(e.getValue()[1])).append('}');
            sep = ",";
        }
        json.append("],\"reason\":").append(pairs(reasons, "sl", "reason"));
        json.append(",\"branch\":").append(pairs(branches, "b_sl", "branch")).append('}');
        return json.toString();
    }

    private String userUpdate(Map<String, String> form) {
        String eid = form.getOrDefault("eid", "");
        String template = form.getOrDefault("template", "");
        if (!staff.containsKey(eid)) return error("Unknown employee: " + eid);
        if (template.isBlank()) return error("Empty template");
        staff.get(eid)[1] = template;
        return "{\"error\":false,\"message\":\"Template stored\"}";
    }

    private String attendanceIn(Map<String, String> form) {
        String text;
        try {
            byte[] raw = Base64.getDecoder().decode(form.getOrDefault("data", "").replaceAll("\\s", ""));
            text = new String(raw, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return error("Data is not Base64");
        }
        List<String[]> received = new ArrayList<>();
        for (String record : text.split("@@", -1)) {
            String[] f = record.split("#", -1);
            if (f.length != 6 || f[0].isEmpty() || f[1].isEmpty()) return error("Bad record: " + record);
            received.add(f);
        }
        for (String[] f : received) System.out.println("attendance " + String.join(" | ", f));
        records.addAll(received);
        return "{\"error\":false,\"message\":\"" + received.size() + " records stored\"}";
    }

    private static String pairs(Map<String, String> map, String keyName, String valueName) {
        StringBuilder json = new StringBuilder("[");
        String sep = "";
        for (Map.Entry<String, String> e : map.entrySet()) {
            json.append(sep).append("{\"").append(keyName).append("\":").append(quote(e.getKey()))
                    .append(",\"").append(valueName).append("\":").append(quote(e.getValue())).append('}');
            sep = ",";
        }
        return json.append(']').toString();
    }

    private static String error(String message) {
        return "{\"error\":true,\"message\":" + quote(message) + "}";
    }

    private static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') q.append('\\').append(c);
            else if (c < 0x20) q.append(String.format("\\u%04x", (int) c));
            else q.append(c);
        }
        return q.append('"').toString();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }
}
