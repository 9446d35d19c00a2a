package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the charging API server, which can't be had here: a small HTTP server of the JDK's
 * on localhost. It serves the four calls the app makes from the stations, cards, tokens and app id
 * of stubs/data/stubs/stations.json:
 * GET /v2/charging-stations (stations within maxDistance km of lat, lng, with their distance),
 * POST /v2/services/charge/charging-processes (starts a process on a free EVSE for a known card),
 * GET and PUT /v2/services/charge/charging-processes/{id} (a process is PENDING for two looks, then
 * ACTIVE; STOPPED on the PUT, for two looks, then COMPLETED; energy and amount grow with time).
 * A rule broken in a 200 answer is told as an errorCode; a wrong app id or token gets 401.
 */
public final class ChargingApiStandIn implements AutoCloseable {

    private static final String PROCESSES = "/v2/services/charge/charging-processes";

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, Process> processes = new HashMap<>();
    private int processCount;

    private static final class Process {
        final String id;
        final String evseId;
        String status = "PENDING";
        int looksInStatus;
        long startedAtMillis;
        long stoppedAtMillis;

        Process(String id, String evseId) {
            this.id = id;
            this.evseId = evseId;
        }
    }

    /**
     * Listens on localhost at the given port, or at a free one for 0.
     */
    public ChargingApiStandIn(int port) throws IOException, JSONException {
        try (InputStream in = ChargingApiStandIn.class.getResourceAsStream("stations.json")) {
            data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * The charging point reports a failure: the process ends FAILED.
     */
    public synchronized void failProcess(String id) {
        processes.get(id).status = "FAILED";
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            synchronized (this) {
                answer = answer(exchange);
            }
        } catch (Unauthorized e) {
            status = 401;
            answer = error("UNAUTHORIZED");
        } catch (JSONException e) {
            status = 400;
            answer = error("BAD_REQUEST");
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(HttpExchange exchange) throws IOException, JSONException {
        if (!data.getString("appId").equals(exchange.getRequestHeaders().getFirst("X-App-Id"))) {
            throw new Unauthorized();
        }
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/v2/charging-stations") && method.equals("GET")) {
            return stations(query(exchange.getRequestURI().getRawQuery()));
        }
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        if (token == null || !contains(data.getJSONArray("tokens"), token.replaceFirst("^Bearer ", ""))) {
            throw new Unauthorized();
        }
        if (path.equals(PROCESSES) && method.equals("POST")) {
            return start(new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        }
        if (path.startsWith(PROCESSES + "/")) {
            Process process = processes.get(URLDecoder.decode(path.substring(PROCESSES.length() + 1), "UTF-8"));
            if (process == null) {
                return error("CHARGE_NOT_FOUND");
            }
            if (method.equals("PUT")) {
                return stop(process, new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            }
            return look(process);
        }
        return error("NOT_FOUND");
    }

    private JSONObject stations(Map<String, String> query) throws JSONException {
        double lat = Double.parseDouble(query.get("lat"));
        double lng = Double.parseDouble(query.get("lng"));
        double maxMeters = Double.parseDouble(query.get("maxDistance")) * 1000;
        JSONArray found = new JSONArray();
        JSONArray stations = data.getJSONArray("stations");
        for (int i = 0; i < stations.length(); i++) {
            JSONObject station = stations.getJSONObject(i);
            double meters = distanceInMeters(lat, lng, station.getDouble("latitude"), station.getDouble("longitude"));
            if (meters > maxMeters) {
                continue;
            }
            JSONArray points = new JSONArray();
            JSONArray connectors = station.getJSONArray("chargingPoints");
            for (int j = 0; j < connectors.length(); j++) {
                JSONObject connector = connectors.getJSONObject(j);
                points.put(new JSONObject()
                        .put("evseId", connector.getString("evseId"))
                        .put("chargingPointDescription", new JSONObject().put("side", connector.getString("side")))
                        .put("status", status(connector)));
            }
            found.put(new JSONObject()
                    .put("name", station.getString("name"))
                    .put("address", station.getJSONObject("address"))
                    .put("latitude", station.getDouble("latitude"))
                    .put("longitude", station.getDouble("longitude"))
                    .put("distanceInMeters", Math.round(meters))
                    .put("chargingPoints", points));
        }
        return new JSONObject().put("response", found);
    }

    /**
     * A connector with a process that is not over is OCCUPIED, else it has its listed status.
     */
    private String status(JSONObject connector) throws JSONException {
        String evseId = connector.getString("evseId");
        for (Process process : processes.values()) {
            if (process.evseId.equals(evseId) && !process.status.equals("COMPLETED") && !process.status.equals("FAILED")) {
                return "OCCUPIED";
            }
        }
        return connector.getString("status");
    }

    private JSONObject start(JSONObject body) throws JSONException {
        String evseId = body.getString("evseId");
        JSONObject connector = connector(evseId);
        if (connector == null) {
            return error("EVSE_NOT_FOUND");
        }
        String status = status(connector);
        if (!status.equals("AVAILABLE") && !status.equals("RESERVED")) {
            return error("EVSE_NOT_AVAILABLE");
        }
        if (!contains(data.getJSONArray("cards"), body.getJSONObject("idTag").getString("tagId"))) {
            return error("CHARGE_CARD_NOT_FOUND");
        }
        Process process = new Process(String.format(Locale.US, "CHG%04d", ++processCount), evseId);
        processes.put(process.id, process);
        return new JSONObject().put("chargeId", process.id);
    }

    private JSONObject stop(Process process, JSONObject body) throws JSONException {
        if (!body.getString("status").equals("STOPPED") || !process.status.equals("ACTIVE")) {
            return error("CHARGE_NOT_ACTIVE");
        }
        process.status = "STOPPED";
        process.looksInStatus = 0;
        process.stoppedAtMillis = System.currentTimeMillis();
        return new JSONObject();
    }

    /**
     * A process is seen PENDING twice, then ACTIVE; STOPPED twice, then COMPLETED.
     */
    private JSONObject look(Process process) throws JSONException {
        JSONObject answer = new JSONObject().put("id", process.id).put("status", process.status);
        boolean moves = ++process.looksInStatus == 2;
        if (process.status.equals("PENDING")) {
            if (moves) {
                process.status = "ACTIVE";
                process.startedAtMillis = System.currentTimeMillis();
            }
        } else if (!process.status.equals("FAILED")) {
            long end = process.status.equals("ACTIVE") ? System.currentTimeMillis() : process.stoppedAtMillis;
            long seconds = (end - process.startedAtMillis) / 1000;
            double kwh = data.getDouble("powerKw") * seconds / 3600;
            answer.put("amount", String.format(Locale.US, "%.2f", kwh * data.getDouble("pricePerKwh")))
                    .put("currency", data.getString("currency"))
                    .put("energyData", new JSONObject()
                            .put("elapsedTime", seconds)
                            .put("consumedEnergy", String.format(Locale.US, "%.3f kWh", kwh))
                            .put("sessionStatus", process.status.equals("ACTIVE") ? "ACTIVE" : "FINISHED"));
            if (process.status.equals("STOPPED") && moves) {
                process.status = "COMPLETED";
            }
        }
        return answer;
    }

    private JSONObject connector(String evseId) throws JSONException {
        JSONArray stations = data.getJSONArray("stations");
        for (int i = 0; i < stations.length(); i++) {
            JSONArray connectors = stations.getJSONObject(i).getJSONArray("chargingPoints");
            for (int j = 0; j < connectors.length(); j++) {
                if (connectors.getJSONObject(j).getString("evseId").equals(evseId)) {
                    return connectors.getJSONObject(j);
                }
            }
        }
        return null;
    }

    private static double distanceInMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static boolean contains(JSONArray values, String value) throws JSONException {
        for (int i = 0; i < values.length(); i++) {
            if (values.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject error(String code) {
        try {
            return new JSONObject().put("errorCode", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static final class Unauthorized extends IOException {
    }
}
