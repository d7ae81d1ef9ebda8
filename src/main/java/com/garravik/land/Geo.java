/*
 * Plane and sphere geometry for {lat, lon} points in degrees: great-circle distances on the
 * sphere whose circumference MapView uses (radius 6378137 m), the corners of a parcel outline
 * worth a side-length label, the even-odd inside test and the distance from a point to a ring.
 */
package com.garravik.land;

import java.util.ArrayList;
import java.util.List;

public class Geo {

    /** نصف قطر الكرة بالأمتار، كما في محيط العالم الذي تستعمله الخريطة */
    static final double R = 6378137;
    /**
     * A vertex whose outline turns by less than this many degrees is on a straight side.
     */
    static final double STRAIGHT_DEG = 8;

    /** المسافة على الكرة بالأمتار (هافرساين) */
    public static double dist(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * R * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /**
     * Local metres east and north of origin o; good over a parcel or a measuring line.
     */
    static double[] local(double[] o, double[] p) {
        double k = Math.toRadians(1) * R;
        return new double[]{(p[1] - o[1]) * k * Math.cos(Math.toRadians(o[0])), (p[0] - o[0]) * k};
    }

    /**
     * Corners to label: a repeated closing point and repeated points are dropped, then, while more
     * than three remain, each vertex where the outline runs on nearly straight, so a straight side
     * split by extra points keeps one label.
     */
    public static List<double[]> simplified(List<double[]> ring) {
        List<double[]> r = new ArrayList<>();
        for (double[] p : ring)
            if (r.isEmpty() || !same(p, r.get(r.size() - 1))) r.add(p);
        if (r.size() > 1 && same(r.get(0), r.get(r.size() - 1))) r.remove(r.size() - 1);
        boolean changed = true;
        while (changed && r.size() > 3) {
            changed = false;
            for (int i = 0; i < r.size() && r.size() > 3; i++) {
                double[] a = local(r.get(i), r.get((i + r.size() - 1) % r.size()));
                double[] c = local(r.get(i), r.get((i + 1) % r.size()));
                // Turn between the side coming in (-a) and the side going out (c).
                double turn = Math.toDegrees(Math.atan2(-a[0] * c[1] + a[1] * c[0], -a[0] * c[0] - a[1] * c[1]));
                if (Math.abs(turn) < STRAIGHT_DEG) { r.remove(i); changed = true; }
            }
        }
        return r;
    }

    static boolean same(double[] a, double[] b) { return a[0] == b[0] && a[1] == b[1]; }

    /** اختبار زوجي-فردي: هل تقع النقطة داخل الحلقة */
    public static boolean pointInRing(double[] pt, List<double[]> ring) {
        boolean in = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            double[] a = ring.get(i), b = ring.get(j);
            if ((a[0] > pt[0]) != (b[0] > pt[0])
                    && pt[1] < (b[1] - a[1]) * (pt[0] - a[0]) / (b[0] - a[0]) + a[1])
                in = !in;
        }
        return in;
    }

    /**
     * Metres from the point to the nearest edge of the ring, the edge from the last point back to
     * the first included.
     */
    public static double distToRingM(double[] pt, List<double[]> ring) {
        double best = Double.MAX_VALUE;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            double[] a = local(pt, ring.get(j)), b = local(pt, ring.get(i));
            double dx = b[0] - a[0], dy = b[1] - a[1], len = dx * dx + dy * dy;
            // Foot of the perpendicular from the point (the origin), kept on the segment.
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(a[0] * dx + a[1] * dy) / len));
            best = Math.min(best, Math.hypot(a[0] + t * dx, a[1] + t * dy));
        }
        return best;
    }
}
