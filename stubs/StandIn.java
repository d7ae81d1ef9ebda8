/*
 * STAND-IN for servers that can't be reached here, on loopback only, JDK only:
 * - the official parcels ArcGIS map service: GET …/0/query (parcels) and …/1/query (districts),
 *   with where (FIELD='value' joined by AND, or 1=1), an envelope (geometry=xmin,ymin,xmax,ymax:
 *   a parcel whose box meets it), resultOffset / resultRecordCount paging and
 *   exceededTransferLimit, answered from the rows of parcels.txt;
 * - the satellite tile server (JPEG under /sat/tile/{z}/{y}/{x}) and the street tile server
 *   (PNG under /osm/{z}/{x}/{y}.png), each tile drawn for the request from z, x and y.
 * Run: java stubs/StandIn.java [port, 0 for any] [data file]; the first line it prints names
 * its address.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class StandIn {

    /** A layer row: text attributes (null for none) and, for parcels, a closed ring of {x, y}. */
    record Feature(Map<String, String> attrs, double[][] ring) {}

    static final List<Feature> parcels = new ArrayList<>(), districts = new ArrayList<>();
    static final Pattern TERM = Pattern.compile("(\\w+)\\s*=\\s*'((?:[^']|'')*)'");

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        load(args.length > 1 ? args[1] : "stubs/parcels.txt");
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        s.createContext("/", StandIn::handle);
        s.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
        s.start();
        System.out.println("stand-in at http://127.0.0.1:" + s.getAddress().getPort());
    }

    static void load(String file) throws Exception {
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("district")) {
                Map<String, String> a = new LinkedHashMap<>();
                a.put("DISTRICT_ID", f[1]);
                a.put("DISTRICTNAME", line.trim().split("\\s+", 3)[2]);
                districts.add(new Feature(a, null));
            } else if (f[0].equals("block")) {
                double lat0 = Double.parseDouble(f[5]), lng0 = Double.parseDouble(f[6]), step = Double.parseDouble(f[9]);
                int rows = Integer.parseInt(f[7]), cols = Integer.parseInt(f[8]);
                for (int r = 0; r < rows; r++)
                    for (int c = 0; c < cols; c++) {
                        Map<String, String> a = new LinkedHashMap<>();
                        a.put("MUNICIPALITY_ID", f[1]);
                        a.put("DISTRICT_ID", f[2]);
                        a.put("SUBDIVISIONPLAN_ID", f[3]);
                        a.put("SUBDIVISIONPARCELNUMBER", String.valueOf(r * cols + c + 1));
                        a.put("SUBDIVISIONPLANPARTNUMBER", f[4].equals("-") ? null : f[4]);
                        double y = lat0 + r * step, x = lng0 + c * step, w = step * 0.8;
                        parcels.add(new Feature(a, new double[][]{{x, y}, {x, y + w}, {x + w, y + w}, {x + w, y}, {x, y}}));
                    }
            }
        }
    }

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String[] seg = path.split("/");
            if (path.startsWith("/sat/tile/") && seg.length == 6)
                send(ex, 200, "image/jpeg", tile(true, seg[3], seg[5], seg[4], "jpg"));
            else if (path.startsWith("/osm/") && seg.length == 5 && seg[4].endsWith(".png"))
                send(ex, 200, "image/png", tile(false, seg[2], seg[3], seg[4].replace(".png", ""), "png"));
            else if (path.endsWith("/0/query") || path.endsWith("/1/query"))
                send(ex, 200, "application/json", query(path.endsWith("/0/query") ? parcels : districts,
                        params(ex.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8));
            else
                send(ex, 404, "text/plain", "not found".getBytes());
        } catch (Exception e) {
            try { send(ex, 400, "text/plain", String.valueOf(e).getBytes()); } catch (Exception ignore) {}
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        return m;
    }

    /** The layer's query: rows passing where and the envelope, one page of them, as ArcGIS JSON. */
    static String query(List<Feature> layer, Map<String, String> q) {
        Map<String, String> want = new HashMap<>();
        // Only FIELD='value' terms joined by AND, or 1=1, are understood here, and anything else
        // yields the error JSON, whereas the ArcGIS service accepts a general SQL where clause.
        for (String term : q.getOrDefault("where", "1=1").trim().split("(?i)\\s+AND\\s+")) {
            Matcher m = TERM.matcher(term.trim());
            if (m.matches()) want.put(m.group(1), m.group(2).replace("''", "'"));
            else if (!term.trim().equals("1=1"))
                return "{\"error\":{\"code\":400,\"message\":\"Unable to complete operation.\",\"details\":[\"bad where\"]}}";
        }
        double[] env = null;
        if (q.containsKey("geometry")) {
            // The geometry is read only in the comma-separated xmin,ymin,xmax,ymax form, and
            // geometryType, spatialRel and inSR are ignored, while an ArcGIS service also takes
            // JSON geometries and honours those parameters.
            String[] g = q.get("geometry").split(",");
            env = new double[4];
            for (int i = 0; i < 4; i++) env[i] = Double.parseDouble(g[i]);
        }
        List<Feature> hits = new ArrayList<>();
        for (Feature f : layer) {
            boolean ok = true;
            for (Map.Entry<String, String> w : want.entrySet())
                ok &= w.getValue().equals(f.attrs().get(w.getKey()));
            if (ok && env != null) ok = f.ring() != null && meets(f.ring(), env);
            if (ok) hits.add(f);
        }
        int off = Integer.parseInt(q.getOrDefault("resultOffset", "0"));
        int count = Math.min(1000, Integer.parseInt(q.getOrDefault("resultRecordCount", "1000")));
        int end = Math.min(hits.size(), off + count);
        boolean geometry = !"false".equals(q.get("returnGeometry"));
        StringBuilder sb = new StringBuilder("{\"features\":[");
        for (int i = off; i < end; i++) {
            Feature f = hits.get(i);
            sb.append(i > off ? "," : "").append("{\"attributes\":{");
            int k = 0;
            // Every attribute is written whatever outFields asks for, whereas ArcGIS returns only
            // the requested fields.
            for (Map.Entry<String, String> a : f.attrs().entrySet())
                sb.append(k++ > 0 ? "," : "").append('"').append(a.getKey()).append("\":")
                        .append(a.getValue() == null ? "null" : "\"" + a.getValue().replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            sb.append('}');
            if (geometry && f.ring() != null) {
                sb.append(",\"geometry\":{\"rings\":[[");
                for (int j = 0; j < f.ring().length; j++)
                    sb.append(j > 0 ? "," : "").append(String.format(Locale.US, "[%.7f,%.7f]", f.ring()[j][0], f.ring()[j][1]));
                sb.append("]]}");
            }
            sb.append('}');
        }
        return sb.append("],\"exceededTransferLimit\":").append(end < hits.size()).append('}').toString();
    }

    /** Whether the ring's box meets the envelope {xmin, ymin, xmax, ymax}. */
    static boolean meets(double[][] ring, double[] env) {
        // Only the ring's bounding box is tested, so a parcel whose box meets the envelope counts
        // even where its shape does not, unlike the ArcGIS default intersects test on the real
        // shape.
        double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
        for (double[] p : ring) {
            x0 = Math.min(x0, p[0]); x1 = Math.max(x1, p[0]);
            y0 = Math.min(y0, p[1]); y1 = Math.max(y1, p[1]);
        }
        return x0 <= env[2] && x1 >= env[0] && y0 <= env[3] && y1 >= env[1];
    }

    /** A 256-pixel tile: a colour from z, x and y (greens for satellite, pale for street) and its edge. */
    static byte[] tile(boolean sat, String zs, String xs, String ys, String format) throws Exception {
        int z = Integer.parseInt(zs), x = Integer.parseInt(xs), y = Integer.parseInt(ys);
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(sat ? new Color(40 + x * 37 % 60, 90 + y * 53 % 80, 40 + z * 7 % 50)
                : new Color(225 + x * 37 % 30, 220 + y * 53 % 30, 200 + z * 7 % 40));
        g.fillRect(0, 0, 256, 256);
        g.setColor(sat ? Color.WHITE : Color.GRAY);
        g.drawRect(0, 0, 255, 255);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }
}
