// Stand-in for the web services the app calls and that can't be had here: Google Maps search
// (maps.google.co.kr), Google's elevation API (maps.googleapis.com) and OpenWeatherMap
// (api.openweathermap.org). One JDK HTTPS server answers the three from a data file of places
// (stubs/places.csv); the hosts file stubs/hosts, given to the JVM as -Djdk.net.hosts.file, sends
// the services' names to this machine. Its certificate is the one in the JVM's trust store
// (javax.net.ssl.trustStore, made by the build as target/webservices.p12). Run:
// java -Djavax.net.ssl.trustStore=target/webservices.p12 -Djavax.net.ssl.trustStorePassword=stand-in
//      -cp target/classes webservices.WebServicesStub
package webservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebServicesStub {
    static final class Place {
        String name, address, phone;
        double lat, lng, elevation, temperature;
    }

    private final List<Place> places = new ArrayList<Place>();
    private final HttpServer server;

    private WebServicesStub(int port, Path data) throws IOException {
        List<String> lines = Files.readAllLines(data, StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.split(",", -1);
            Place p = new Place();
            p.name = f[0];
            p.lat = Double.parseDouble(f[1]);
            p.lng = Double.parseDouble(f[2]);
            p.address = f[3];
            p.phone = f[4];
            p.elevation = Double.parseDouble(f[5]);
            p.temperature = Double.parseDouble(f[6]);
            places.add(p);
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server = https;
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
    }

    /** TLS with the key of the certificate that the JVM trusts. */
    private static SSLContext tls() throws IOException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static WebServicesStub start(int port, Path data) throws IOException {
        return new WebServicesStub(port, data);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(443, Paths.get(args.length > 0 ? args[0] : "stubs/places.csv"));
        System.out.println("web services stand-in on port 443");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String body;
        if (path.startsWith("/maps/api/elevation")) {
            body = elevation(q);
        } else if (path.startsWith("/data/2.5/weather")) {
            body = weather(q);
        } else {
            // Any other path on any host is taken as a place search, because one server answers
            // for all three services' names.
            body = search(q);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static double[] point(String latlng) {
        String[] s = latlng.split(",");
        return new double[]{Double.parseDouble(s[0].trim()), Double.parseDouble(s[1].trim())};
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private Place nearest(final double lat, final double lng) {
        List<Place> sorted = new ArrayList<Place>(places);
        sorted.sort(Comparator.comparingDouble(p -> distance(lat, lng, p.lat, p.lng)));
        return sorted.get(0);
    }

    private static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Places whose name holds q; with near, nearest first, 10 a page from start. */
    private String search(Map<String, String> q) {
        String keyword = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        List<Place> found = new ArrayList<Place>();
        // Only a case-insensitive part of the name in the data file is matched, not addresses as a
        // Google Maps search would; an empty q finds nothing.
        for (Place p : places)
            if (!keyword.isEmpty() && p.name.toLowerCase(Locale.ROOT).contains(keyword))
                found.add(p);
        List<String> markers = new ArrayList<String>();
        if (q.containsKey("near")) {
            final double[] near = point(q.get("near"));
            found.sort(Comparator.comparingDouble(p -> distance(near[0], near[1], p.lat, p.lng)));
            int start = Math.min(Integer.parseInt(q.getOrDefault("start", "0")), found.size());
            found = found.subList(start, Math.min(start + 10, found.size()));
            if (!found.isEmpty())
                markers.add("{\"id\":\"near\",\"name\":\"near\",\"latlng\":{\"lat\":" + near[0] + ",\"lng\":" + near[1] + "},\"infoWindow\":{}}");
        } else if (found.size() > 10) {
            found = found.subList(0, 10);
        }
        for (Place p : found) {
            markers.add("{\"id\":\"" + (char) ('A' + markers.size()) + "\",\"name\":" + str(p.name)
                    + ",\"latlng\":{\"lat\":" + p.lat + ",\"lng\":" + p.lng + "},\"infoWindow\":{\"addressLines\":[" + str(p.address) + "]"
                    + (p.phone.isEmpty() ? "" : ",\"phones\":[{\"number\":" + str(p.phone) + "}]") + "}}");
        }
        if (markers.isEmpty())
            return "while(1);{}";
        return "while(1);{\"overlays\":{\"markers\":[" + String.join(",", markers) + "]}}";
    }

    /** The elevation of the nearest place. */
    private String elevation(Map<String, String> q) {
        // Answers with the stored elevation of the data file's nearest place, not the terrain
        // height at the asked point that Google's elevation API gives; the asked point is echoed
        // back as location.
        double[] at = point(q.get("locations"));
        Place p = nearest(at[0], at[1]);
        return "{\"results\":[{\"elevation\":" + p.elevation + ",\"location\":{\"lat\":" + at[0] + ",\"lng\":" + at[1]
                + "}}],\"status\":\"OK\"}";
    }

    /** Today's sunrise and sunset at the point, and the nearest place's temperature in kelvin. */
    private String weather(Map<String, String> q) {
        double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lon"));
        // Today is taken in a zone of one hour per 15 degrees of longitude, rounded: at lng 127,
        // 127 / 15 = 8.47 gives UTC+8.
        long[] sun = sunriseSunset(lat, lng, LocalDate.now(ZoneOffset.ofHours((int) Math.round(lng / 15))));
        // Only sunrise, sunset and temperature are sent, far fewer fields than OpenWeatherMap
        // returns; the temperature is the nearest stored place's, turned into kelvin, that
        // service's default unit.
        return "{\"cod\":200,\"sys\":{\"sunrise\":" + sun[0] + ",\"sunset\":" + sun[1] + "},\"main\":{\"temp\":"
                + String.format(Locale.ROOT, "%.2f", nearest(lat, lng).temperature + 273.15) + "}}";
    }

    /** Sunrise and sunset (Unix seconds) on the given local date, by NOAA's solar equations. */
    static long[] sunriseSunset(double lat, double lng, LocalDate date) {
        double g = 2 * Math.PI / 365 * (date.getDayOfYear() - 1);
        double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
                - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
        double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
                + 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
        double phi = Math.toRadians(lat);
        double cosHa = Math.cos(Math.toRadians(90.833)) / (Math.cos(phi) * Math.cos(decl)) - Math.tan(phi) * Math.tan(decl);
        double ha = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosHa))));
        long midnight = date.atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        return new long[]{midnight + Math.round((720 - 4 * (lng + ha) - eqTime) * 60),
                midnight + Math.round((720 - 4 * (lng - ha) - eqTime) * 60)};
    }
}
