/*
 * ServiceStandIn: a plain stand-in for the map and place-search web services the SDK calls, which
 * cannot be had here. It is no copy of them: it answers every URL the SDK builds from the small
 * data files beside it (places.txt, incidents.txt), working each answer out from the request, and
 * draws plain tiles and icons instead of rendering a map. JDK only.
 *
 * Start: java stubs/standin/ServiceStandIn.java [port]   (on 127.0.0.1, port 8642 by default)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public final class ServiceStandIn {

    public static final int DEFAULT_PORT = 8642;

    /** The traffic model id moves on every TMI_PERIOD_MS. */
    static final long TMI_PERIOD_MS = 2000;

    private static final String[] DAYS = { "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday" };

    private final File folder;
    private final HttpServer server;
    private final List<String[]> places;
    private final List<String[]> incidents;

    public ServiceStandIn(File folder, int port) throws IOException {
        this.folder = folder;
        places = read(new File(folder, "places.txt"));
        incidents = read(new File(folder, "incidents.txt"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ServiceStandIn standIn = new ServiceStandIn(new File("stubs/standin"), port);
        System.out.println("Stand-in serving on " + standIn.getBaseURL());
    }

    public String getBaseURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static List<String[]> read(File file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\\|", -1));
            }
        }
        return rows;
    }

    static long currentTrafficModelId() {
        return System.currentTimeMillis() / TMI_PERIOD_MS;
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String raw = uri.getRawPath();
        int semi = raw.indexOf(';');
        String path = semi < 0 ? raw : raw.substring(0, semi);
        // Parameters come as a query string, or after ';' in the path style, or both.
        Map<String, String> params = new HashMap<>();
        String all = (semi < 0 ? "" : raw.substring(semi + 1).replace(';', '&')) + "&"
                + (uri.getRawQuery() == null ? "" : uri.getRawQuery());
        for (String pair : all.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        String[] parts = path.split("/");
        try {
            if (path.startsWith("/lbs/services/geocode/1/query/")) {
                json(exchange, geocode(decode(parts[6]), params));
            } else if (path.startsWith("/lbs/services/geocode/1/reverse/")) {
                json(exchange, reverse(parts[6]));
            } else if (path.startsWith("/lbs/services/geocode/")) {
                json(exchange, geocode(params.getOrDefault("query", ""), params));
            } else if (path.startsWith("/lbs/services/reverseGeocode/")) {
                json(exchange, reverse(params.getOrDefault("point", "")));
            } else if (path.startsWith("/lbs/services/trafficIcons/")) {
                json(exchange, traffic(parts[6], params));
            } else if (path.startsWith("/lbs/services/traffic/tm/")) {
                json(exchange, traffic(parts[5], params));
            } else if (path.contains("/viewportDesc/")) {
                json(exchange, "{\"viewpResp\":{\"trafficState\":{\"@trafficModelId\":\"" + currentTrafficModelId() + "\"}}}");
            } else if (path.startsWith("/lbs/images/traffic/")) {
                icon(exchange, parts[parts.length - 1], path.contains("/hires/"));
            } else if (path.startsWith("/lbs/map/")) {
                // Each map tile request gets the same 256x256 picture, differing only between the
                // traffic and base layers. Zoom, tile coordinates and any other values in the path
                // or query are ignored. A real tile service instead returns the area that the
                // request names.
                send(exchange, 200, "image/png", tile(path.contains("/traffic/")));
            } else if (path.startsWith("/searchapi/api/1/place")) {
                json(exchange, search(params));
            } else if (path.startsWith("/files/")) {
                File file = new File(folder, new File(decode(parts[2])).getName());
                if (file.isFile()) {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\');
            }
            b.append(c);
        }
        return b.append('"').toString();
    }

    private static double lat(String[] place) {
        return Double.parseDouble(place[7]);
    }

    private static double lon(String[] place) {
        return Double.parseDouble(place[8]);
    }

    private static String address(String[] p) {
        return p[1] + " " + p[2] + ", " + p[3] + " " + p[4] + ", " + p[5];
    }

    /** Distance in degrees, longitude shortened by the latitude. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dx = (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        return Math.hypot(lat2 - lat1, dx);
    }

    /** The places whose name or address holds every word of the query. */
    private String geocode(String query, Map<String, String> params) {
        int max = Integer.parseInt(params.getOrDefault("maxResults", "10"));
        List<String> results = new ArrayList<>();
        for (String[] p : places) {
            String text = (p[0] + " " + address(p)).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : query.replace('+', ' ').toLowerCase(Locale.ROOT).split("\\s+")) {
                all &= text.contains(word);
            }
            if (all && results.size() < max) {
                results.add("{\"name\":" + q(p[0]) + ",\"type\":\"poi\",\"street\":" + q(p[1]) + ",\"houseNumber\":" + q(p[2])
                        + ",\"postcode\":" + q(p[3]) + ",\"city\":" + q(p[4]) + ",\"country\":" + q(p[5])
                        + ",\"countryISO3\":" + q(p[6]) + ",\"formattedAddress\":" + q(address(p))
                        + ",\"latitude\":" + p[7] + ",\"longitude\":" + p[8] + ",\"category\":" + q(p[10])
                        + ",\"phone\":" + q(p[11]) + ",\"score\":1.0}");
            }
        }
        return "{\"geoResponse\":{\"count\":" + results.size() + ",\"geoResult\":[" + String.join(",", results) + "]}}";
    }

    /** The place nearest to the point "latitude,longitude". */
    private String reverse(String point) {
        String[] ll = point.split(",");
        double la = Double.parseDouble(ll[0]), lo = Double.parseDouble(ll[1]);
        String[] p = places.stream()
                .min(Comparator.comparingDouble(x -> distance(la, lo, lat(x), lon(x)))).get();
        return "{\"reverseGeoResponse\":{\"reverseGeoResult\":[{\"type\":\"address\",\"street\":" + q(p[1])
                + ",\"houseNumber\":" + q(p[2]) + ",\"postcodes\":[" + q(p[3]) + "],\"city\":" + q(p[4])
                + ",\"country\":" + q(p[5]) + ",\"countryISO3\":" + q(p[6]) + ",\"formattedAddress\":" + q(address(p))
                + ",\"latitude\":" + p[7] + ",\"longitude\":" + p[8] + "}]}}";
    }

    private static String poi(String[] i, boolean withPosition) {
        return "{" + (withPosition ? "\"p\":{\"x\":" + i[2] + ",\"y\":" + i[1] + "}," : "") + "\"ic\":" + i[3] + ",\"ty\":" + i[4]
                + ",\"d\":" + q(i[5]) + ",\"c\":" + q(i[6]) + ",\"f\":" + q(i[7]) + ",\"t\":" + q(i[8])
                + ",\"l\":" + i[9] + ",\"dl\":" + i[10] + ",\"r\":" + q(i[11]) + "}";
    }

    /** The incidents inside the box "south,west,north,east"; a cluster's incidents as one poi. */
    private String traffic(String box, Map<String, String> params) {
        String[] b = box.split(",");
        double s = Double.parseDouble(b[0]), w = Double.parseDouble(b[1]);
        double n = Double.parseDouble(b[2]), e = Double.parseDouble(b[3]);
        Map<String, List<String[]>> clusters = new LinkedHashMap<>();
        List<String> pois = new ArrayList<>();
        for (String[] i : incidents) {
            double la = Double.parseDouble(i[1]), lo = Double.parseDouble(i[2]);
            if (la >= s && la <= n && lo >= w && lo <= e) {
                if (i[0].isEmpty()) {
                    pois.add(poi(i, true));
                } else {
                    clusters.computeIfAbsent(i[0], k -> new ArrayList<>()).add(i);
                }
            }
        }
        for (List<String[]> members : clusters.values()) {
            double cs = 90, cw = 180, cn = -90, ce = -180;
            for (String[] i : members) {
                cs = Math.min(cs, Double.parseDouble(i[1]));
                cn = Math.max(cn, Double.parseDouble(i[1]));
                cw = Math.min(cw, Double.parseDouble(i[2]));
                ce = Math.max(ce, Double.parseDouble(i[2]));
            }
            String cluster = "{\"p\":{\"x\":" + (cw + ce) / 2 + ",\"y\":" + (cs + cn) / 2 + "},\"ic\":" + members.get(0)[3]
                    + ",\"ty\":" + members.get(0)[4] + ",\"cs\":" + members.size()
                    + ",\"cbl\":{\"x\":" + cw + ",\"y\":" + cs + "},\"ctr\":{\"x\":" + ce + ",\"y\":" + cn + "}";
            if ("true".equals(params.get("expandCluster"))) {
                cluster += ",\"cpoi\":[" + members.stream().map(i -> poi(i, true)).collect(Collectors.joining(",")) + "]";
            }
            pois.add(cluster + "}");
        }
        return "{\"tm\":{\"@id\":\"" + currentTrafficModelId() + "\",\"poi\":[" + String.join(",", pois) + "]}}";
    }

    /** "traffic-<cc>-<type>[_stack].gif|.png": a solid disc, or a square for a cluster, coloured by category. */
    private static void icon(HttpExchange exchange, String name, boolean hires) throws IOException {
        String[] p = name.split("[-_.]");
        int category = Integer.parseInt(p[1]);
        String format = name.endsWith(".png") ? "png" : "gif";
        int size = hires ? 32 : 16;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, size, size);
        g.setColor(Color.getHSBColor((category % 12) / 12f, 0.9f, 0.85f));
        if (name.contains("_stack")) {
            g.fillRect(1, 1, size - 2, size - 2);
        } else {
            g.fillOval(1, 1, size - 2, size - 2);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        send(exchange, 200, "image/" + format, out.toByteArray());
    }

    static final Color LAND = new Color(0xE8, 0xE2, 0xD0), BORDER = new Color(0xB0, 0xA8, 0x90), TRAFFIC = new Color(0xE0, 0x30, 0x20);

    /** A 256x256 tile: land with a darker border, or transparent but for one traffic band. */
    private static byte[] tile(boolean traffic) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        if (traffic) {
            g.setColor(TRAFFIC);
            g.fillRect(0, 120, 256, 16);
        } else {
            g.setColor(BORDER);
            g.fillRect(0, 0, 256, 256);
            g.setColor(LAND);
            g.fillRect(2, 2, 252, 252);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String dollar(String value) {
        return "{\"$\":" + q(value) + "}";
    }

    /**
     * The places whose name or category holds "what", in the town "where" or within "distance"
     * (degrees) of lat/lng, nearest first; "start" is the offset of the first and "results" their
     * number.
     */
    private String search(Map<String, String> params) {
        String what = params.getOrDefault("what", "").toLowerCase(Locale.ROOT);
        String where = params.get("where");
        boolean byPoint = params.containsKey("lat");
        double la = byPoint ? Double.parseDouble(params.get("lat")) : 0, lo = byPoint ? Double.parseDouble(params.get("lng")) : 0;
        double within = Double.parseDouble(params.getOrDefault("distance", "180"));
        List<String[]> found = new ArrayList<>();
        for (String[] p : places) {
            boolean matches = (p[0] + " " + p[10]).toLowerCase(Locale.ROOT).contains(what);
            if (byPoint) {
                matches &= distance(la, lo, lat(p), lon(p)) <= within;
            } else if (where != null) {
                matches &= p[4].equalsIgnoreCase(where.trim());
            }
            if (matches) {
                found.add(p);
            }
        }
        if (byPoint) {
            double fromLat = la, fromLon = lo;
            found.sort(Comparator.comparingDouble(p -> distance(fromLat, fromLon, lat(p), lon(p))));
        } else if (!found.isEmpty()) {
            la = found.stream().mapToDouble(ServiceStandIn::lat).average().getAsDouble();
            lo = found.stream().mapToDouble(ServiceStandIn::lon).average().getAsDouble();
        }
        int start = Integer.parseInt(params.getOrDefault("start", "0"));
        int count = Integer.parseInt(params.getOrDefault("results", "20"));
        List<String> page = new ArrayList<>();
        for (int k = start; k < Math.min(found.size(), start + count); k++) {
            String[] p = found.get(k);
            StringBuilder hours = new StringBuilder();
            for (int d = 0; d < DAYS.length; d++) {
                hours.append(d == 0 ? "" : ",").append(q(DAYS[d])).append(':').append(q(p[12]));
            }
            page.add("{\"@id\":" + q("lh-" + places.indexOf(p)) + ",\"source\":1,\"name\":" + dollar(p[0])
                    + ",\"distance\":" + dollar(String.format(Locale.ROOT, "%.5f", distance(la, lo, lat(p), lon(p))))
                    + ",\"latitude\":" + p[7] + ",\"longitude\":" + p[8] + ",\"phone\":" + dollar(p[11])
                    + ",\"street\":" + dollar(p[1]) + ",\"houseNumber\":" + dollar(p[2]) + ",\"zipcode\":" + dollar(p[3])
                    + ",\"city\":{\"@id\":\"lh\",\"$\":" + q(p[4]) + "},\"country\":{\"@id\":" + q(p[6])
                    + ",\"$\":" + q(p[5]) + ",\"@countryISO2\":" + q(p[6].substring(0, 2)) + ",\"@countryISO3\":" + q(p[6]) + "}"
                    + ",\"formattedAddress\":" + q(address(p))
                    + ",\"categories\":{\"category\":[{\"@id\":" + q(p[9]) + ",\"$\":" + q(p[10]) + "}]}"
                    + ",\"matchedKeywords\":{\"keyword\":[" + q(what) + "]}"
                    + ",\"openingHours\":{" + hours + "}}");
        }
        String suggestions = "{\"what\":" + q(found.isEmpty() || what.isEmpty() ? what : found.get(0)[10])
                + ",\"where\":" + q(found.isEmpty() ? String.valueOf(where) : found.get(0)[4]) + "}";
        return "{\"response\":{\"header\":{\"status\":\"OK\"},\"data\":{\"main\":{\"numberOfResults\":" + page.size()
                + ",\"totalNumberOfResults\":" + found.size() + ",\"start\":" + start + ",\"seed\":"
                + params.getOrDefault("seed", "1") + ",\"searchId\":" + q("s" + Math.abs(params.hashCode()))
                + ",\"latitude\":" + la + ",\"longitude\":" + lo + "},\"suggestions\":" + suggestions
                + ",\"facets\":{\"facet\":[{\"@name\":\"category\",\"value\":[" + q(what) + "]}]}"
                + ",\"places\":{\"place\":[" + String.join(",", page) + "]}}}}";
    }
}
