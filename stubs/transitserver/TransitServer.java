// Stand-in for the transit server (the real one can't be had): serves the app's scripts for both networks.
package transitserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers {@code /bms/MobileApp/<script>.php} (buses) and {@code /slr/MobileApp/<script>.php}
 * (trains) on 127.0.0.1, as shared/SERVER.md describes. The app's fixed server address reaches it
 * through the JVM's proxy settings. Every answer is computed from the network's data file, the
 * request and the clock; trips are kept in memory per user while it runs.
 */
public final class TransitServer {

    private static final Pattern JSON_MEMBER = Pattern.compile(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");

    private final Map<String, Network> networks = new HashMap<>();
    private final HttpServer http;

    private TransitServer(int port) throws IOException {
        networks.put("bms", Network.load("bms"));
        networks.put("slr", Network.load("slr"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server on the port, or on a free one for 0. */
    public static TransitServer start(int port) throws IOException {
        TransitServer server = new TransitServer(port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        TransitServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Transit server stand-in on 127.0.0.1:" + server.port()
                + "; run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Network network = path.length == 4 && path[2].equals("MobileApp") ? networks.get(path[1]) : null;
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        int status = 404;
        Object reply = null;
        if (network != null) {
            try {
                reply = answer(network, path[3], form(exchange.getRequestMethod().equals("POST")
                        ? body : exchange.getRequestURI().getRawQuery()));
                if (reply != null) status = 200;
            } catch (RuntimeException e) {
                status = 400;
            }
        }
        byte[] bytes = (reply == null ? "{}" : json(reply)).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Object answer(Network network, String script, Map<String, String> form) {
        LocalTime time = LocalTime.now();
        int now = time.getHour() * 60 + time.getMinute();
        switch (script) {
            case "loginPassenger.php":
                String user = network.passengers.get(form.get("json"));
                return user != null ? obj("success", 1, "user", user)
                        : obj("success", 2, "contactNumber", network.contactNumber);
            case "BT_getTownsPassenger.php":
                if (form.containsKey("connectingTown")) {
                    Map<String, String> q = object(form.get("connectingTown"));
                    return townList(network.connectingTowns(id(q.get("town")), id(q.get("townDest"))));
                }
                if (form.containsKey("json")) return stops(network, object(form.get("json")), now);
                return townList(new ArrayList<>(network.towns.values()));
            case "BT_getBusArrivalsPassenger.php":
                return arrivals(network, object(form.get("arrivalTime")), now);
            case "BT_saveJourneysPassenger.php":
                return journeys(network, form);
            case "BT_getBusLocationsPassenger.php":
                Map<String, String> q = object(form.get("busLocations"));
                return obj("buses", network.busPositions(id(q.get("town")), id(q.get("townDest")),
                        now + time.getSecond() / 60.0));
            default:
                return null;
        }
    }

    /** One row per route that passes the origin before the destination. */
    private static Object arrivals(Network network, Map<String, String> q, int now) {
        int origin = id(q.get("town")), destination = id(q.get("townDest"));
        boolean leavingNow = leavingNow(q);
        List<Object> rows = new ArrayList<>();
        for (Network.Route route : network.routes) {
            String direction = route.directionBetween(origin, destination);
            if (direction == null || (q.get("direction") != null && !q.get("direction").equals(direction))) continue;
            List<Network.Stop> stops = route.stops.get(direction);
            Map<String, Object> row = obj("id", route.id, "route", route.number,
                    "startlocation", stops.get(0).town.name,
                    "endlocation", stops.get(stops.size() - 1).town.name, "direction", direction);
            putArrivals(row, "arrival", Network.nextArrivals(route, direction,
                    stops.get(route.indexOf(direction, origin)), leavingNow ? now : selected(q)), leavingNow, now);
            rows.add(row);
        }
        return obj("busArrivals", rows);
    }

    /** A route's stops in one direction, each with its distance and next arrivals. */
    private static Object stops(Network network, Map<String, String> q, int now) {
        Network.Route route = network.route(id(q.get("route")));
        if (route == null) return obj("towns", new ArrayList<>());
        String direction = q.get("direction") != null ? q.get("direction") : Network.FROM_START;
        boolean leavingNow = leavingNow(q);
        int from = leavingNow ? now : selected(q);
        List<Network.Stop> stops = route.stops.get(direction);
        List<Object> rows = new ArrayList<>();
        for (Network.Stop stop : stops) {
            Map<String, Object> row = obj("id", stop.town.id, "town", stop.town.name,
                    "distance", stop.km == Math.rint(stop.km) ? String.valueOf((long) stop.km) : String.valueOf(stop.km));
            putArrivals(row, "arrival", Network.nextArrivals(route, direction, stop, from), leavingNow, now);
            rows.add(row);
        }
        List<Network.Arrival> departures = Network.nextArrivals(route, direction, stops.get(0), from);
        return obj("towns", rows, "departureTimes", obj("departure1", Network.clock(departures.get(0).time),
                "departure2", Network.clock(departures.get(1).time), "departure3", Network.clock(departures.get(2).time)));
    }

    /** Puts NAME1..3 and NAMEType1..3: LIVE for a bus that has left its first stop, leaving now. */
    private static void putArrivals(Map<String, Object> row, String name, List<Network.Arrival> arrivals,
                                    boolean leavingNow, int now) {
        for (int i = 0; i < arrivals.size(); i++) {
            row.put(name + (i + 1), Network.clock(arrivals.get(i).time));
            row.put(name + "Type" + (i + 1), leavingNow && arrivals.get(i).departure <= now ? "LIVE" : "SCHEDULE");
        }
    }

    private static Object journeys(Network network, Map<String, String> form) {
        Network.Journeys journeys = network.journeys(form.get("session"));
        for (String key : new String[]{"recent", "favourite", "saveTrips"}) {
            if (!form.containsKey(key)) continue;
            Map<String, String> q = object(form.get(key));
            Network.Town start = network.towns.get(id(q.get("town")));
            Network.Town end = network.towns.get(id(q.get("townDest")));
            String type = q.get("type");
            if (start == null || end == null) return obj("success", 0);
            if (key.equals("recent")) {
                journeys.recent.removeIf(t -> t.start == start && t.end == end);
                journeys.recent.add(0, network.newTrip(start, end, "0"));
            } else if (key.equals("favourite")) {
                journeys.favourites.add(network.newTrip(start, end, "3"));
            } else if ("1".equals(type) || "2".equals(type)) {
                journeys.home.put(type, network.newTrip(start, end, type));
            } else {
                return obj("success", 0);
            }
            return obj("success", 1);
        }
        if (form.containsKey("deleteFavourite")) {
            int id = id(object(form.get("deleteFavourite")).get("favourite"));
            return obj("success", journeys.favourites.removeIf(t -> t.id == id) ? 1 : 0);
        }
        if (form.containsKey("savedTrips")) {
            List<Object> rows = new ArrayList<>();
            for (String type : new String[]{"1", "2"}) {
                Network.Trip trip = journeys.home.get(type);
                rows.add(trip != null ? tripRow(trip) : obj("id", -Integer.parseInt(type), "startTownID", "",
                        "endTownID", "", "startTown", "", "endTown", "", "type", type));
            }
            for (Network.Trip trip : journeys.favourites) rows.add(tripRow(trip));
            return obj("trips", rows);
        }
        if (form.containsKey("recentTrips")) {
            List<Object> rows = new ArrayList<>();
            for (Network.Trip trip : journeys.recent) rows.add(tripRow(trip));
            return obj("trips", rows);
        }
        if (form.containsKey("home")) {
            return obj("tripFromOffice", homeTrip(journeys, "1"), "tripFromSchool", homeTrip(journeys, "2"));
        }
        return null;
    }

    private static List<Object> homeTrip(Network.Journeys journeys, String type) {
        List<Object> list = new ArrayList<>();
        if (journeys.home.containsKey(type)) list.add(tripRow(journeys.home.get(type)));
        return list;
    }

    private static Map<String, Object> tripRow(Network.Trip trip) {
        return obj("id", trip.id, "startTownID", String.valueOf(trip.start.id), "endTownID", String.valueOf(trip.end.id),
                "startTown", trip.start.name, "endTown", trip.end.name, "type", trip.type);
    }

    private static Object townList(List<Network.Town> towns) {
        List<Object> rows = new ArrayList<>();
        for (Network.Town town : towns) rows.add(obj("id", town.id, "town", town.name));
        return obj("towns", rows);
    }

    private static boolean leavingNow(Map<String, String> q) {
        return q.get("leaveType") == null || q.get("leaveType").equals("0");
    }

    private static int selected(Map<String, String> q) {
        return Network.minutes(q.get("selectedTime"));
    }

    private static int id(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The url-encoded form of a request body or query. */
    private static Map<String, String> form(String text) {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty()) return form;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return form;
    }

    /** The members of a flat JSON object as text; the app sends no nested ones. */
    private static Map<String, String> object(String json) {
        Map<String, String> members = new HashMap<>();
        Matcher m = JSON_MEMBER.matcher(json == null ? "" : json);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3);
            if (!value.equals("null")) members.put(m.group(1), value);
        }
        return members;
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static String json(Object value) {
        StringBuilder out = new StringBuilder();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                out.append(out.length() == 0 ? "" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            return "{" + out + "}";
        }
        if (value instanceof List) {
            for (Object item : (List<?>) value) out.append(out.length() == 0 ? "" : ",").append(json(item));
            return "[" + out + "]";
        }
        if (value instanceof String) {
            return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return String.valueOf(value);
    }
}
