/*
 * Client of the official parcels service, an ArcGIS REST map service whose layer PARCELS holds the
 * parcel polygons and layer DISTRICTS the district names. Queries go out as GET requests under
 * baseUrl and come back as the service's JSON; an HTTP error or an ArcGIS error object throws.
 * Rings are handed on as lists of {lat, lng}.
 */
package com.garravik.land;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfficialClient {

    /**
     * The map service's URL, ending in /MapServer; the caller sets it before any query.
     */
    public static String baseUrl = "";
    static final int PARCELS = 0, DISTRICTS = 1;

    /** قطع المنطقة بشرط نصي (مثل MUNICIPALITY_ID='005036') صفحة بعد صفحة */
    public static JSONObject parcelsWhere(String where, int offset, int count) throws Exception {
        return query(PARCELS, "where=" + enc(where) + "&outFields=*&returnGeometry=true&outSR=4326"
                + "&resultOffset=" + offset + "&resultRecordCount=" + count);
    }

    /** قطع تتقاطع مع ظرف بالدرجات صفحة بعد صفحة */
    public static JSONObject parcelsEnvelope(double minLat, double minLng, double maxLat, double maxLng,
                                             int offset, int count) throws Exception {
        String env = String.format(Locale.US, "%.7f,%.7f,%.7f,%.7f", minLng, minLat, maxLng, maxLat);
        return query(PARCELS, "geometry=" + enc(env) + "&geometryType=esriGeometryEnvelope&inSR=4326"
                + "&spatialRel=esriSpatialRelIntersects&outFields=*&returnGeometry=true&outSR=4326"
                + "&resultOffset=" + offset + "&resultRecordCount=" + count);
    }

    /**
     * The district layer's DISTRICTNAME for the id, "" when the layer has none. A quote in the id
     * is doubled, as the where syntax escapes it.
     */
    public static String districtName(String districtId) throws Exception {
        JSONArray fs = query(DISTRICTS, "where=" + enc("DISTRICT_ID='" + districtId.replace("'", "''") + "'")
                + "&outFields=DISTRICTNAME&returnGeometry=false").optJSONArray("features");
        JSONObject a = fs == null || fs.length() == 0 ? null : fs.getJSONObject(0).optJSONObject("attributes");
        return a == null || a.isNull("DISTRICTNAME") ? "" : a.optString("DISTRICTNAME", "");
    }

    static JSONObject query(int layer, String params) throws Exception {
        String urlStr = baseUrl + "/" + layer + "/query?" + params + "&f=json";
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        int code = c.getResponseCode();
        if (code >= 400) { c.disconnect(); throw new IOException("HTTP " + code + " " + urlStr); }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            String ln;
            while ((ln = br.readLine()) != null) sb.append(ln).append('\n');
        } finally {
            c.disconnect();
        }
        JSONObject r = new JSONObject(sb.toString());
        // ArcGIS answers a bad query with status 200 and an error object.
        JSONObject err = r.optJSONObject("error");
        if (err != null) throw new IOException("ArcGIS " + err.optInt("code") + " " + err.optString("message"));
        return r;
    }

    static String enc(String s) throws Exception { return URLEncoder.encode(s, "UTF-8"); }

    /** الحلقة الخارجية geometry.rings[0] كنقاط {lat, lng}؛ فارغة إن غابت */
    public static List<double[]> ringOf(JSONObject feature) {
        List<double[]> r = new ArrayList<>();
        JSONObject g = feature.optJSONObject("geometry");
        JSONArray rings = g == null ? null : g.optJSONArray("rings");
        JSONArray ring = rings == null ? null : rings.optJSONArray(0);
        if (ring == null) return r;
        for (int i = 0; i < ring.length(); i++) {
            JSONArray p = ring.optJSONArray(i);
            if (p != null && p.length() >= 2) r.add(new double[]{p.optDouble(1), p.optDouble(0)});
        }
        return r;
    }

    /**
     * Area centroid {lat, lng} by the shoelace sums, taken about the first point to keep the
     * products small; a ring of no area gives the mean of its points.
     */
    public static double[] centroid(List<double[]> ring) {
        double[] o = ring.get(0);
        double a = 0, cy = 0, cx = 0, my = 0, mx = 0;
        for (int i = 0; i < ring.size(); i++) {
            double[] p = ring.get(i), q = ring.get((i + 1) % ring.size());
            double y0 = p[0] - o[0], x0 = p[1] - o[1], y1 = q[0] - o[0], x1 = q[1] - o[1];
            double cr = x0 * y1 - x1 * y0;
            a += cr;
            cx += (x0 + x1) * cr;
            cy += (y0 + y1) * cr;
            my += y0;
            mx += x0;
        }
        if (a == 0) return new double[]{o[0] + my / ring.size(), o[1] + mx / ring.size()};
        return new double[]{o[0] + cy / (3 * a), o[1] + cx / (3 * a)};
    }
}
