// Replacement of the offices' server (no registry serves it), for runs and tests on this machine.
// It serves the office directory at /offices and each office at /office/<id>: the calls "info",
// "verify", "setOffice", "deselectOffice" and "report". A request is a POST whose body is the
// Base64 of a JSON object with "method"; an answer is the compact XML the app's parsers read.
// The offices, the codes each accepts and its report setting come from offices.txt beside it.
package officeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class OfficeServer {

    static class Office {
        int id;
        String caption;
        String report;
        List<String> codes;
        final Set<String> devices = ConcurrentHashMap.newKeySet();
        final List<String> reports = new CopyOnWriteArrayList<>();
    }

    private final Map<Integer, Office> offices = new LinkedHashMap<>();
    private final String address;

    public OfficeServer(int port, Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] fields = line.split(";");
            Office office = new Office();
            office.id = Integer.parseInt(fields[0]);
            office.caption = fields[1];
            office.report = fields[2];
            office.codes = Arrays.asList(fields[3].split(","));
            offices.put(office.id, office);
        }
        address = "http://localhost:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The devices (uuid) registered with an office. */
    public Set<String> devices(int officeId) {
        return offices.get(officeId).devices;
    }

    /** The reports an office has received. */
    public List<String> reports(int officeId) {
        return offices.get(officeId).reports;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
            JSONObject request = new JSONObject(new String(Base64.getMimeDecoder().decode(body), StandardCharsets.UTF_8));
            answer = answer(exchange.getRequestURI().getPath(), request);
        } catch (IllegalArgumentException | JSONException e) {
            answer = null;
        }
        byte[] bytes = (answer == null ? "Not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, JSONObject request) throws JSONException {
        if (path.equals("/offices")) {
            JSONArray list = new JSONArray();
            for (Office office : offices.values())
                list.put(new JSONObject().put("id", office.id).put("caption", office.caption)
                        .put("url", address + "/office/" + office.id));
            return envelope("verify", escape(list.toString()), "success");
        }
        Office office = path.startsWith("/office/") ? offices.get(Integer.valueOf(path.substring(8))) : null;
        if (office == null)
            return null;
        String uuid = request.optString("uuid");
        String code = request.optString("validationCode");
        switch (request.optString("method")) {
            case "info":
                boolean verified = code.isEmpty() || office.codes.contains(code);
                return envelope("info", escape(new JSONObject().put("isVerified", verified ? "1" : "0")
                        .put("zglos", office.report).toString()), "success");
            case "verify":
                boolean valid = office.codes.contains(code);
                return envelope("verify", escape(new JSONObject().put("is-valid", valid).put("message", valid
                        ? "Kod został zweryfikowany. Witamy w " + office.caption + "."
                        : "Kod \"" + code + "\" nie jest kodem " + office.caption + ".").toString()), "success");
            case "setOffice":
                office.devices.add(uuid);
                return done("Urządzenie zarejestrowane w " + office.caption + ".");
            case "deselectOffice":
                office.devices.remove(uuid);
                return done("Urządzenie wyrejestrowane z " + office.caption + ".");
            case "report":
                String text = request.optString("text").trim();
                if (text.isEmpty())
                    return envelope("verify", "<message>Zgłoszenie nie ma treści.</message>", "failed");
                String report = request.optString("subject") + ": " + text + " (" + uuid + ")";
                office.reports.add(report);
                System.out.println("Zgłoszenie do " + office.caption + ": " + report);
                return done("Zgłoszenie przyjęte.");
            default:
                return null;
        }
    }

    private static String done(String message) throws JSONException {
        return envelope("verify", escape(new JSONObject().put("is-valid", true).put("message", message).toString()), "success");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String envelope(String call, String response, String status) {
        return "<ICI_WebService_IciRest><" + call + "><response>" + response + "</response><status>"
                + status + "</status></" + call + "></ICI_WebService_IciRest>";
    }
}
