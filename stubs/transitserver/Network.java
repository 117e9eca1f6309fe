// Stand-in for the transit server (the real one can't be had): one network's data and what it computes.
package transitserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One network (buses or trains) read from its data file: towns, routes with their stops and
 * timetables, registered passengers and the operator's number. Times are minutes after midnight;
 * a timetable repeats every day, so a time before a given moment counts from the day before.
 * The server's one dispatcher thread handles every request, so nothing here is locked.
 */
final class Network {

    static final String FROM_START = "fromStart", FROM_END = "fromEnd";
    private static final int DAY = 24 * 60;

    static final class Town {
        final int id;
        final String name;
        final double latitude, longitude;

        Town(int id, String name, double latitude, double longitude) {
            this.id = id;
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /** A stop of a route in one direction: km and minutes from that direction's first stop. */
    static final class Stop {
        final Town town;
        final double km;
        final int minutes;

        Stop(Town town, double km, int minutes) {
            this.town = town;
            this.km = km;
            this.minutes = minutes;
        }
    }

    static final class Route {
        final int id;
        final String number;
        final Map<String, List<Stop>> stops = new HashMap<>();
        /** Per direction: first departure, last departure, minutes between departures. */
        final Map<String, int[]> timetable = new HashMap<>();

        Route(int id, String number) {
            this.id = id;
            this.number = number;
        }

        /** The direction that passes origin before destination, or null if not both are on it. */
        String directionBetween(int origin, int destination) {
            int from = indexOf(FROM_START, origin), to = indexOf(FROM_START, destination);
            if (from < 0 || to < 0 || from == to) return null;
            return from < to ? FROM_START : FROM_END;
        }

        int indexOf(String direction, int town) {
            List<Stop> list = stops.get(direction);
            for (int i = 0; i < list.size(); i++) if (list.get(i).town.id == town) return i;
            return -1;
        }

        boolean serves(int town) {
            return indexOf(FROM_START, town) >= 0;
        }

        /** Departures from the first stop, from the day before {@code from} until two days on. */
        List<Integer> departures(String direction, int from) {
            int[] times = timetable.get(direction);
            List<Integer> result = new ArrayList<>();
            for (int day = Math.floorDiv(from, DAY) - 1; day <= Math.floorDiv(from, DAY) + 2; day++)
                for (int t = times[0]; t <= times[1]; t += times[2]) result.add(day * DAY + t);
            return result;
        }
    }

    /** A bus passing a stop: when it left the first stop and when it reaches the stop. */
    static final class Arrival {
        final int departure, time;

        Arrival(int departure, int time) {
            this.departure = departure;
            this.time = time;
        }
    }

    static final class Trip {
        final int id;
        final Town start, end;
        final String type;

        Trip(int id, Town start, Town end, String type) {
            this.id = id;
            this.start = start;
            this.end = end;
            this.type = type;
        }
    }

    /** A passenger's home trips ("1" office, "2" school), favourites and recent trips. */
    static final class Journeys {
        final Map<String, Trip> home = new TreeMap<>();
        final List<Trip> favourites = new ArrayList<>();
        final List<Trip> recent = new ArrayList<>();
    }

    String contactNumber;
    final Map<String, String> passengers = new HashMap<>();
    final Map<Integer, Town> towns = new LinkedHashMap<>();
    final List<Route> routes = new ArrayList<>();
    private final Map<String, Journeys> journeys = new HashMap<>();
    private int lastTripId;

    static Network load(String name) throws IOException {
        Network network = new Network();
        InputStream in = Network.class.getResourceAsStream(name + ".txt");
        if (in == null) throw new IOException("no data file " + name + ".txt");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split("\\|");
                switch (f[0]) {
                    case "contact":
                        network.contactNumber = f[1];
                        break;
                    case "passenger":
                        network.passengers.put(f[1], f[2]);
                        break;
                    case "town":
                        network.towns.put(Integer.parseInt(f[1]), new Town(Integer.parseInt(f[1]), f[2],
                                Double.parseDouble(f[3]), Double.parseDouble(f[4])));
                        break;
                    case "route":
                        network.routes.add(network.route(f));
                        break;
                    default:
                        throw new IOException("unknown line in " + name + ".txt: " + line);
                }
            }
        }
        return network;
    }

    private Route route(String[] f) {
        Route route = new Route(Integer.parseInt(f[1]), f[2]);
        route.timetable.put(FROM_START, timetable(f[3]));
        route.timetable.put(FROM_END, timetable(f[4]));
        List<Stop> fromStart = new ArrayList<>();
        for (String stop : f[5].split(" ")) {
            String[] s = stop.split(":");
            fromStart.add(new Stop(towns.get(Integer.parseInt(s[0])), Double.parseDouble(s[1]), Integer.parseInt(s[2])));
        }
        Stop last = fromStart.get(fromStart.size() - 1);
        List<Stop> fromEnd = new ArrayList<>();
        for (int i = fromStart.size() - 1; i >= 0; i--) {
            Stop stop = fromStart.get(i);
            fromEnd.add(new Stop(stop.town, last.km - stop.km, last.minutes - stop.minutes));
        }
        route.stops.put(FROM_START, fromStart);
        route.stops.put(FROM_END, fromEnd);
        return route;
    }

    private static int[] timetable(String text) {
        String[] f = text.split("[-/]");
        return new int[]{minutes(f[0]), minutes(f[1]), Integer.parseInt(f[2])};
    }

    static int minutes(String hhmm) {
        String[] f = hhmm.trim().split(":");
        return Integer.parseInt(f[0]) * 60 + Integer.parseInt(f[1]);
    }

    static String clock(int minutes) {
        int m = Math.floorMod(minutes, DAY);
        return String.format("%02d:%02d", m / 60, m % 60);
    }

    Route route(int id) {
        for (Route route : routes) if (route.id == id) return route;
        return null;
    }

    /** The next three buses of a route at a stop, from the given minute on. */
    static List<Arrival> nextArrivals(Route route, String direction, Stop stop, int from) {
        List<Arrival> result = new ArrayList<>();
        for (int departure : route.departures(direction, from)) {
            int time = departure + stop.minutes;
            if (time >= from && result.size() < 3) result.add(new Arrival(departure, time));
        }
        return result;
    }

    /** The towns on a route through the origin and on a route through the destination. */
    List<Town> connectingTowns(int origin, int destination) {
        List<Town> result = new ArrayList<>();
        for (Town town : towns.values()) {
            if (town.id == origin || town.id == destination) continue;
            boolean fromOrigin = false, toDestination = false;
            for (Route route : routes) {
                if (route.serves(town.id) && route.serves(origin)) fromOrigin = true;
                if (route.serves(town.id) && route.serves(destination)) toDestination = true;
            }
            if (fromOrigin && toDestination) result.add(town);
        }
        return result;
    }

    /** Where each bus of the routes from origin to destination is now, if between two stops. */
    List<Object> busPositions(int origin, int destination, double now) {
        List<Object> result = new ArrayList<>();
        for (Route route : routes) {
            String direction = route.directionBetween(origin, destination);
            if (direction == null) continue;
            List<Stop> stops = route.stops.get(direction);
            for (int departure : route.departures(direction, (int) now)) {
                double gone = now - departure;
                for (int i = 0; i + 1 < stops.size(); i++) {
                    Stop a = stops.get(i), b = stops.get(i + 1);
                    if (gone < a.minutes || gone >= b.minutes) continue;
                    double share = (gone - a.minutes) / (b.minutes - a.minutes);
                    result.add(TransitServer.obj("route", route.number,
                            "latitude", Math.round((a.town.latitude + share * (b.town.latitude - a.town.latitude)) * 1e5) / 1e5,
                            "longitude", Math.round((a.town.longitude + share * (b.town.longitude - a.town.longitude)) * 1e5) / 1e5));
                }
            }
        }
        return result;
    }

    Journeys journeys(String user) {
        return journeys.computeIfAbsent(user == null ? "" : user, u -> new Journeys());
    }

    Trip newTrip(Town start, Town end, String type) {
        return new Trip(++lastTripId, start, end, type);
    }
}
