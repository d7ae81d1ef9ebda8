/*
 * Draws a pannable, zoomable and rotatable Web Mercator tile map, with layers on top for parcel
 * outlines, a selected parcel, a hand-drawn polygon with side lengths, a two-point measuring line,
 * nearby places, a navigation route and the device position. onDraw lays the tiles in the map
 * frame and then each layer in a fixed order, so later layers paint over earlier ones. getTile
 * answers from a memory cache and otherwise starts a background load from offline pack folders or
 * the network, then asks for a redraw when the tile arrives. onTouchEvent turns drags, pinches and
 * two-finger turns into changes of the centre, zoom and bearing, and short taps into measure
 * points, polygon vertices or a tap callback. Callers are told of changes through the public
 * Runnable and Consumer fields, and settled() adds a debounced "camera stopped" signal.
 */
package com.garravik.land;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * خريطة ذات تقطيع حقيقي (Web Mercator) مع مسار قياس وحالة موقعي (نقطة زرقاء).
 */
public class MapView extends View {

    /**
     * Camera state: the centre in degrees and a fractional zoom, where each whole step doubles the
     * world size in pixels.
     */
    public double centerLat = 26.5600, centerLon = 50.0200;
    public double zoom = 15;
    public boolean satellite = true;
    /**
     * drawMode makes short taps add polygon vertices and measureMode makes them add measure
     * points; measureMode is checked first when both are set.
     */
    public boolean drawMode = false, measureMode = false;
    public boolean darkMap = false;

    // ===== التنقل خطوة بخطوة =====
    public volatile List<double[]> routePoints = new ArrayList<>();
    /**
     * While navMode is on, the compass arrow is drawn at the device position and the centre
     * crosshair is hidden.
     */
    public volatile boolean navMode = false;
    /**
     * Index of the last route point already passed; onDraw clamps it into the list's range before
     * use.
     */
    public volatile int routeDoneIdx = 0;
    /**
     * Optional {lat, lon} on the current segment where the walked and remaining route parts meet.
     */
    public volatile double[] routeProgressPoint = null;
    /**
     * Heading in degrees for the navigation arrow; NaN leaves the arrow pointing up in the map
     * frame.
     */
    public volatile float myHeading = Float.NaN;

    /** علامات المنشآت القريبة (lat/lon) + أسماؤها */
    public volatile List<double[]> poiPoints = new ArrayList<>();
    /**
     * Labels match poiPoints by index; a point without a label at the same index is drawn without
     * text.
     */
    public volatile List<String> poiLabels = new ArrayList<>();

    /**
     * Holds at most two {lat, lon} points, because a third tap clears the list before adding.
     */
    public List<double[]> measurePoints = new ArrayList<>();
    /** اتجاه الخريطة بالدرجات (0 = شمال للأعلى). تُدوّر بإصبعين. */
    public double bearing = 0;

    /**
     * Vertices of the hand-drawn polygon as {lat, lon}, in tap order.
     */
    public List<double[]> points = new ArrayList<>();

    /** حدود القطع النظامية: كل عنصر {حلقة الإحداثيات, رقم القطعة} */
    public volatile List<Object[]> parcels = new ArrayList<>();
    /**
     * Parcel outlines are also drawn only at zoom 15.5 or more.
     */
    public boolean showParcels = true;

    /** القطعة المحددة بنقرة لإظهار رقمها وأطوال أضلاعها */
    public volatile List<double[]> selectedRing = null;
    /**
     * Shown in a red bubble at the tail of the pointer arrow when a side-length overlay is drawn.
     */
    public String selectedNumber = "";

    // حالة موقعي: NaN تعني الإيقاف
    public double myLat = Double.NaN, myLon = Double.NaN, myAcc = 0;

    /** يُستدعى عند تغيّر الكاميرا أو إضافة رأس للمضلع المرسوم */
    public Runnable onChange;

    /** يُستدعى عند تثبيت الكاميرا (بعد التوقف) */
    public Runnable onSettled;

    /** يُستدعى عند إضافة نقطة قياس */
    public Runnable onMeasure;

    /** يُستدعى عند سحب الخريطة يدويًا أثناء وضع التنقل */
    public Runnable onUserPan;

    /** النقر على الخريطة — يمرّر الإحداثيات (lat, lon). */
    public Consumer<double[]> onTap;
    /**
     * Main-thread handler, so onSettled always runs on the UI thread.
     */
    private final Handler settleHandler = new Handler(Looper.getMainLooper());
    private final Runnable settleRun = () -> { if (onSettled != null) onSettled.run(); };
    /**
     * Debounce: each call removes the pending run and schedules a new one, so onSettled fires
     * once, 700 ms after the last call in a burst of gestures.
     */
    void settled() { settleHandler.removeCallbacks(settleRun); settleHandler.postDelayed(settleRun, 700); }

    /** مستطيل الإطار الحالي بالإحداثيات (S,W,N,E) */
    public double[] viewportBounds() {
        // The four screen corners, passed through fromScreen so a rotated map still yields a box
        // that encloses the whole visible area.
        float[] xs = {0, getWidth(), 0, getWidth()}, ys = {0, 0, getHeight(), getHeight()};
        // Starts each bound at the opposite extreme so the first corner replaces it.
        double s = 90, n = -90, w = 180, e = -180;
        for (int i = 0; i < 4; i++) {
            double[] ll = fromScreen(xs[i], ys[i]);
            s = Math.min(s, ll[0]); n = Math.max(n, ll[0]);
            w = Math.min(w, ll[1]); e = Math.max(e, ll[1]);
        }
        // Order is south, west, north, east.
        return new double[]{s, w, n, e};
    }

    /**
     * Tiles keyed by layer letter, zoom, x and y, so satellite and street tiles never collide.
     */
    private final Map<String, Bitmap> cache = new ConcurrentHashMap<>();
    /**
     * Keys whose load is in progress; a second request for the same key returns at once instead of
     * starting another download.
     */
    private final Set<String> loading = ConcurrentHashMap.newKeySet();
    /** حزم الخرائط غير المتصلة المفعّلة — تُجرَّب قبل الإنترنت. */
    public volatile List<File> offlinePackDirs = new ArrayList<>();
    /** وضع غير متصل: لا طلبات إنترنت، البلاطات من الحزم فقط. */
    public boolean offlineOnly = false;
    /**
     * Six worker threads do all tile file reads and downloads off the UI thread; idle ones end
     * after 30 seconds, so a discarded view leaves none behind.
     */
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(6, 6, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    private float lastX, lastY;
    /**
     * lastDist of 0 marks "no two-finger baseline yet"; the next two-finger move only records a
     * baseline.
     */
    private double lastDist = 0, lastAngle = 0, lastMidX = 0, lastMidY = 0;
    private float downX, downY;
    private long downTime;
    /**
     * Set once a second finger touches, so the gesture can no longer end as a tap.
     */
    private boolean multiTouch = false;

    public MapView(Context c) { super(c); setBackgroundColor(0xFF1A1A1A); pool.allowCoreThreadTimeOut(true); }

    /**
     * World width and height in pixels at the current zoom: at zoom 15 it is 256 × 2^15 =
     * 8,388,608.
     */
    double worldSize() { return 256 * Math.pow(2, zoom); }
    /**
     * Linear in longitude: at zoom 15, longitude 50.02 maps to 230.02 / 360 × 8,388,608, about
     * 5.36 million pixels.
     */
    double lonToX(double lon) { return (lon + 180) / 360 * worldSize(); }
    /**
     * Mercator y grows downward from 0 at the top; near ±90° the log term grows without bound.
     */
    double latToY(double lat) {
        double r = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * worldSize();
    }
    /**
     * Inverse of lonToX.
     */
    double xToLon(double x) { return x / worldSize() * 360 - 180; }
    /**
     * Inverse of latToY via lat = atan(sinh(n)).
     */
    double yToLat(double y) {
        double n = (1 - y * 2 / worldSize()) * Math.PI;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The save here is paired with the restore after the crosshair, so the attribution text
        // and north label after it are drawn unrotated.
        super.onDraw(canvas);
        canvas.save();
        // Rotates about the view centre; because of this, toScreen works in the unrotated map
        // frame, while fromScreen and panByScreen undo the rotation for touch input.
        if (bearing != 0) canvas.rotate((float) bearing, getWidth()/2f, getHeight()/2f);
        // Tiles only exist at whole zoom levels, so the nearest one is fetched and stretched by
        // scale.
        int iz = (int) Math.round(zoom);
        // غير متصل: نحدّ مستوى البلاطات (17 للقمر الصناعي، 16 للخريطة) ونكبّر الصورة بدل طلب مستويات أعلى
        int bz = offlineOnly ? Math.min(iz, satellite ? Offline.SAT_MAX_Z : Offline.OSM_MAX_Z) : iz;
        // Example: offline satellite at zoom 18.4 gives iz 18 and bz 17, so scale is 2^1.4 ≈ 2.64
        // and each 256-pixel tile is drawn about 676 pixels wide.
        double scale = Math.pow(2, zoom - bz);
        double sz = 256d * Math.pow(2, bz);
        // Centre position in pixels of the tile-level world, computed with the same formulas as
        // lonToX and latToY but for size sz.
        double gx = (centerLon + 180) / 360 * sz;
        double gy = (1 - Math.log(Math.tan(Math.toRadians(centerLat)) + 1 / Math.cos(Math.toRadians(centerLat))) / Math.PI) / 2 * sz;
        // Half the screen diagonal in tile-level pixels, so the tile range still covers the
        // corners after any rotation; on a 1080×1920 view at scale 1 that is about 1101 pixels,
        // roughly 4.3 tiles each way.
        double halfSpan = Math.hypot(getWidth(), getHeight()) / 2 / scale;
        int minTx = (int) Math.floor((gx - halfSpan) / 256), maxTx = (int) Math.floor((gx + halfSpan) / 256);
        int minTy = (int) Math.floor((gy - halfSpan) / 256), maxTy = (int) Math.floor((gy + halfSpan) / 256);

        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        if (darkMap) {
            // Each colour channel is scaled by a negative factor and then offset, so light tiles
            // turn dark while alpha stays as it is.
            ColorMatrix dm = new ColorMatrix(new float[]{
                    -0.85f,0,0,0,235, 0,-0.85f,0,0,235, 0,0,-0.80f,0,245, 0,0,0,1,0});
            p.setColorFilter(new ColorMatrixColorFilter(dm));
        }
        // Number of tiles per row and column at level bz.
        int n = (int) Math.pow(2, bz);
        for (int tx = minTx; tx <= maxTx; tx++) {
            for (int ty = minTy; ty <= maxTy; ty++) {
                // Rows above the top or below the bottom edge of the world do not exist and are
                // skipped.
                if (ty < 0 || ty >= n) continue;
                // Columns wrap around the date line: with n = 8, tx = -1 becomes 7, while left
                // still uses the unwrapped tx so the copy sits beside the main world.
                int wrap = ((tx % n) + n) % n;
                float left = (float) ((tx * 256 - gx) * scale + getWidth() / 2.0);
                float top = (float) ((ty * 256 - gy) * scale + getHeight() / 2.0);
                float size = (float) (256 * scale);
                // getTile returns null until the background load finishes, so the first frame
                // shows grey squares and later frames fill them in.
                Bitmap bmp = getTile(bz, wrap, ty);
                if (bmp != null) canvas.drawBitmap(bmp, null,
                        new RectF(left, top, left + size, top + size), p);
                else { p.setColor(0xFF222222); canvas.drawRect(left, top, left + size, top + size, p); }
            }
        }
        // The dark filter is for tiles alone; p draws the shapes and labels below.
        p.setColorFilter(null);
        // حدود القطع النظامية
        if (showParcels && zoom >= 15.5 && !parcels.isEmpty()) {
            Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG);
            for (Object[] pr : parcels) {
                // Each parcel entry is {List of {lat, lon}, number string}; the cast relies on
                // that shape.
                @SuppressWarnings("unchecked") List<double[]> ring = (List<double[]>) pr[0];
                String num = (String) pr[1];
                // A ring needs at least three points to enclose an area.
                if (ring.size() < 3) continue;
                Path pa = new Path();
                // مجموع الرؤوس لحساب المركز (موضع الرقم)
                double sx = 0, sy = 0;
                for (int i = 0; i < ring.size(); i++) {
                    float[] s = toScreen(ring.get(i)[0], ring.get(i)[1]);
                    if (i == 0) pa.moveTo(s[0], s[1]); else pa.lineTo(s[0], s[1]);
                    // Sums raw lat/lon; the label goes at the vertex average, not the area
                    // centroid.
                    sx += ring.get(i)[0];
                    sy += ring.get(i)[1];
                }
                pa.close();
                // حدود بلون ذهبي (تظهر فوق صور الأقمار الصناعية)
                pp.setStyle(Paint.Style.STROKE);
                pp.setStrokeWidth(2.5f);
                pp.setColor(0xFFFFD54F);
                canvas.drawPath(pa, pp);
                // رقم القطعة المرسوم على الخريطة (بخط كبير قليلاً ويظهر من بداية 16.5):
                if (zoom >= 16.5 && num != null && !num.isEmpty() && !num.equals("null")) {
                    // The vertex average, converted to screen position, places the number.
                    float[] c = toScreen(sx / ring.size(), sy / ring.size());
                    // Labels are skipped once their anchor is more than 40 pixels beyond the sides
                    // or 20 pixels beyond the top or bottom.
                    if (c[0] > -40 && c[0] < getWidth() + 40 && c[1] > -20 && c[1] < getHeight() + 20) {
                        pp.setStyle(Paint.Style.FILL);
                        pp.setTextAlign(Paint.Align.CENTER);
                        pp.setTextSize(zoom >= 18 ? 34f : 27f);
                        pp.setTypeface(Typeface.DEFAULT_BOLD);
                        pp.setColor(0xFFFFFFFF);
                        // Nine white copies shifted by -2, 0 or +2 pixels form a halo, and the red
                        // text drawn last sits on top of it.
                        for (int dx = -2; dx <= 2; dx += 2) for (int dy = -2; dy <= 2; dy += 2)
                            canvas.drawText(num, c[0] + dx, c[1] + dy, pp);
                        pp.setColor(0xFFB71C1C);
                        canvas.drawText(num, c[0], c[1], pp);
                    }
                }
            }
        }
        // القطعة المحددة بالنقر: تظليل أزرق
        if (selectedRing != null && selectedRing.size() >= 3) {
            Path pa = new Path();
            for (int i = 0; i < selectedRing.size(); i++) {
                float[] s = toScreen(selectedRing.get(i)[0], selectedRing.get(i)[1]);
                if (i == 0) pa.moveTo(s[0], s[1]); else pa.lineTo(s[0], s[1]);
            }
            pa.close();
            Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG);
            sp.setStyle(Paint.Style.FILL);
            sp.setColor(0x5533E0FF);           // أزرق شفاف واضح
            canvas.drawPath(pa, sp);
            sp.setStyle(Paint.Style.STROKE);
            sp.setStrokeWidth(7f);
            sp.setColor(0xFF00E5FF);
            canvas.drawPath(pa, sp);
        }

        // أطوال أضلاع القطعة (إما المحددة بنقرة، أو المرسومة)
        List<double[]> area = (selectedRing != null && selectedRing.size() >= 3) ? selectedRing
                : (points.size() >= 3 ? points : null);
        if (area != null) {
            // Edges are taken from Geo.simplified, while the pointer arrow's target uses the
            // average of the full, unsimplified vertex list.
            List<double[]> ar = Geo.simplified(area);
            double ax = 0, ay = 0;
            for (double[] q : area) { ax += q[0]; ay += q[1]; }
            float[] centerPt = toScreen(ax / area.size(), ay / area.size());
            Paint lp = new Paint(Paint.ANTI_ALIAS_FLAG);
            lp.setTextAlign(Paint.Align.CENTER);
            lp.setTypeface(Typeface.DEFAULT_BOLD);
            lp.setTextSize(30f);
            for (int i = 0; i < ar.size(); i++) {
                // The modulo pairs the last vertex with the first, so the closing edge is labelled
                // too.
                double[] p1 = ar.get(i), p2 = ar.get((i + 1) % ar.size());
                float[] mid = toScreen((p1[0] + p2[0]) / 2, (p1[1] + p2[1]) / 2);
                // Geo.dist is printed with one decimal and a metre suffix.
                String t = String.format(Locale.US, "%.1fم", Geo.dist(p1, p2));
                lp.setStyle(Paint.Style.FILL);
                lp.setColor(Color.WHITE);
                for (int dx = -2; dx <= 2; dx += 2) for (int dy = -2; dy <= 2; dy += 2)
                    canvas.drawText(t, mid[0] + dx, mid[1] + dy, lp);
                lp.setColor(0xFFB71C1C);
                canvas.drawText(t, mid[0], mid[1], lp);
            }
            // سهم أحمر يشير إلى منتصف القطعة
            float bx = centerPt[0] - (centerPt[0] > getWidth() * 0.35f ? 190 : -190);
            float by = centerPt[1] - (centerPt[1] > getHeight() * 0.35f ? 210 : -210);
            float vx = centerPt[0] - bx, vy = centerPt[1] - by;
            // Never zero, because both offsets are fixed non-zero amounts, so the division below
            // is defined.
            double vl = Math.hypot(vx, vy);
            vx /= vl; vy /= vl;
            // The shaft stops 26 pixels short of the target, and the head starts there.
            float startX = centerPt[0] - vx * 26f, startY = centerPt[1] - vy * 26f;
            // Perpendicular of the unit direction, used for the two back corners of the triangular
            // head.
            float px = -vy, py = vx;
            lp.setStyle(Paint.Style.STROKE); lp.setStrokeCap(Paint.Cap.ROUND);
            // A wide white stroke under a narrower red one gives the shaft a white border.
            lp.setColor(Color.WHITE); lp.setStrokeWidth(30f);
            canvas.drawLine(bx + vx * 10, by + vy * 10, startX, startY, lp);
            lp.setColor(0xFFE02020); lp.setStrokeWidth(20f);
            canvas.drawLine(bx + vx * 10, by + vy * 10, startX, startY, lp);
            Path arrow = new Path();
            arrow.moveTo(startX + vx * 34, startY + vy * 34);
            arrow.lineTo(startX + px * 34, startY + py * 34);
            arrow.lineTo(startX - px * 34, startY - py * 34);
            arrow.close();

            lp.setStyle(Paint.Style.FILL);
            lp.setColor(0xFFE02020);           // أحمر واضح
            canvas.drawPath(arrow, lp);
            lp.setStyle(Paint.Style.STROKE);
            lp.setStrokeWidth(5f);
            lp.setColor(Color.WHITE);
            canvas.drawPath(arrow, lp);
            // رقم القطعة داخل فقاعة حمراء عند بداية السهم
            if (selectedNumber != null && !selectedNumber.isEmpty()) {
                String txt = "قطعة " + selectedNumber;
                lp.setStyle(Paint.Style.FILL);
                lp.setTextSize(38f);
                float tw = lp.measureText(txt);
                float bw = tw + 36, bh = 62;
                float tbX = bx - bw / 2, tbY = by - bh + 4;
                // Keeps the bubble at least 8 pixels inside the left, right and top edges.
                tbX = Math.max(8, Math.min(getWidth() - bw - 8, tbX));
                tbY = Math.max(8, tbY);
                lp.setColor(0xFFD81F26);
                canvas.drawRoundRect(new RectF(tbX, tbY, tbX + bw, tbY + bh), 18, 18, lp);
                lp.setColor(Color.WHITE);
                lp.setStrokeWidth(4f);
                lp.setStyle(Paint.Style.STROKE);
                canvas.drawRoundRect(new RectF(tbX, tbY, tbX + bw, tbY + bh), 18, 18, lp);
                lp.setStyle(Paint.Style.FILL);
                canvas.drawText(txt, tbX + bw / 2, tbY + 44, lp);
            }
        }
        // شكل المضلع المرسوم + رؤوسه
        if (!points.isEmpty()) {
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                float[] s = toScreen(points.get(i)[0], points.get(i)[1]);
                if (i == 0) path.moveTo(s[0], s[1]); else path.lineTo(s[0], s[1]);
            }
            // The translucent fill needs a closed shape, so a closed copy is filled and the open
            // path is stroked.
            if (points.size() >= 3) {
                Path fill = new Path(path);
                fill.close();
                p.setStyle(Paint.Style.FILL);
                p.setColor(0x55E02020);        // تظليل أحمر شفاف
                canvas.drawPath(fill, p);
            }
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(5);
            p.setColor(0xFFE02020);            // محيط أحمر واضح
            canvas.drawPath(path, p);
            if (points.size() >= 3) {
                // Thin white line from last to first vertex marks the edge that will close the
                // polygon.
                float[] a = toScreen(points.get(points.size()-1)[0], points.get(points.size()-1)[1]);
                float[] b = toScreen(points.get(0)[0], points.get(0)[1]);
                p.setColor(0xAAFFFFFF);
                p.setStrokeWidth(3);
                canvas.drawLine(a[0], a[1], b[0], b[1], p);
            }
            p.setStyle(Paint.Style.FILL);
            for (int i = 0; i < points.size(); i++) {
                float[] s = toScreen(points.get(i)[0], points.get(i)[1]);
                p.setColor(Color.WHITE);
                canvas.drawCircle(s[0], s[1], 14, p);
                p.setColor(0xFFE02020);
                canvas.drawCircle(s[0], s[1], 10, p);
                p.setColor(Color.WHITE);
                p.setTextSize(26);
                // Vertex labels are 1-based in tap order.
                canvas.drawText(String.valueOf(i + 1), s[0] + 16, s[1] - 12, p);
            }
        }
        // موقعي: نقطة زرقاء + دائرة الدقة (NaN = متوقف)
        if (!Double.isNaN(myLat) && !Double.isNaN(myLon)) {
            float[] s = toScreen(myLat, myLon);
            // Metres per screen pixel at this latitude: Earth's circumference times cos(lat)
            // divided by the world width in pixels. Dividing the accuracy by it gives a circle
            // radius in pixels.
            double metersPerPx = Math.cos(Math.toRadians(myLat)) * 4.0075016686E07 / (Math.pow(2, zoom) * 256);
            Paint mp = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Navigation mode draws its own capped circle below.
            if (myAcc > 0 && !navMode) {
                mp.setStyle(Paint.Style.FILL);
                mp.setColor(0x332196F3);
                canvas.drawCircle(s[0], s[1], (float) (myAcc / metersPerPx), mp);
            }
            mp.setStyle(Paint.Style.FILL);
            mp.setColor(Color.WHITE);
            canvas.drawCircle(s[0], s[1], 17, mp);
            mp.setColor(0xFF2196F3);
            canvas.drawCircle(s[0], s[1], 12, mp);
        }

        // مسار القياس: خط بنفسجي بحد أبيض + أطراف دائرية + شارة المسافة في المنتصف
        if (!measurePoints.isEmpty()) {
            Paint mp = new Paint(Paint.ANTI_ALIAS_FLAG);
            float[] a = toScreen(measurePoints.get(0)[0], measurePoints.get(0)[1]);
            // With one point only the start dot is drawn; the line, distance badge and end dot
            // need two.
            if (measurePoints.size() >= 2) {
                float[] b = toScreen(measurePoints.get(1)[0], measurePoints.get(1)[1]);
                mp.setStyle(Paint.Style.STROKE); mp.setStrokeCap(Paint.Cap.ROUND); mp.setColor(Color.WHITE);
                mp.setStrokeWidth(14); canvas.drawLine(a[0], a[1], b[0], b[1], mp);
                mp.setColor(0xFF7B1FA2); mp.setStrokeWidth(8); canvas.drawLine(a[0], a[1], b[0], b[1], mp);
                double d = Geo.dist(measurePoints.get(0), measurePoints.get(1));
                // Below 1000 the distance is shown in metres with one decimal, otherwise divided
                // by 1000 with two decimals, so 1534.2 shows as 1.53 with the kilometre suffix.
                String t = d < 1000 ? String.format(Locale.US, "%.1f م", d)
                        : String.format(Locale.US, "%.2f كم", d / 1000);
                mp.setStyle(Paint.Style.FILL); mp.setTextAlign(Paint.Align.CENTER);
                mp.setTypeface(Typeface.DEFAULT_BOLD); mp.setTextSize(40);
                // The badge sits 24 pixels above the line's midpoint.
                float mx = (a[0] + b[0]) / 2, my = (a[1] + b[1]) / 2 - 24;
                float w = mp.measureText(t) + 36;
                mp.setColor(0xFF7B1FA2);
                canvas.drawRoundRect(new RectF(mx - w / 2, my - 46, mx + w / 2, my + 16), 16, 16, mp);
                mp.setColor(Color.WHITE); canvas.drawText(t, mx, my, mp);
                mp.setColor(Color.WHITE); canvas.drawCircle(b[0], b[1], 16, mp);
                mp.setColor(0xFF7B1FA2); canvas.drawCircle(b[0], b[1], 11, mp);
            }
            mp.setStyle(Paint.Style.FILL); mp.setColor(Color.WHITE); canvas.drawCircle(a[0], a[1], 16, mp);
            mp.setColor(0xFF7B1FA2); canvas.drawCircle(a[0], a[1], 11, mp);
        }
        // دبابيس المنشآت القريبة (نقطة لكل منشأة مع اسمها)
        if (poiPoints != null && !poiPoints.isEmpty()) {
            Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG);
            pp.setTextAlign(Paint.Align.CENTER);
            pp.setTypeface(Typeface.DEFAULT_BOLD);
            pp.setTextSize(26f);
            for (int i = 0; i < poiPoints.size(); i++) {
                double[] q = poiPoints.get(i);
                float[] s = toScreen(q[0], q[1]);
                // Places more than 60 pixels off any edge are skipped.
                if (s[0] < -60 || s[0] > getWidth() + 60 || s[1] < -60 || s[1] > getHeight() + 60) continue;
                pp.setStyle(Paint.Style.FILL);
                pp.setColor(0xFF1E7A34);
                canvas.drawCircle(s[0], s[1], 15, pp);
                pp.setColor(Color.WHITE);
                canvas.drawCircle(s[0], s[1], 6, pp);
                if (i < poiLabels.size()) {
                    String l = poiLabels.get(i);
                    pp.setColor(0xFF000000);
                    // A black copy shifted 2 pixels down and right gives the white label a shadow.
                    canvas.drawText(l, s[0] + 2, s[1] - 22 + 2, pp);
                    pp.setColor(Color.WHITE);
                    canvas.drawText(l, s[0], s[1] - 22, pp);
                }
            }
        }

        // ===== مسار الملاحة (أسلوب الخرائط) =====
        if (routePoints != null && routePoints.size() >= 2) {
            List<double[]> rp = routePoints;
            // Clamped into 0..size-1, so a stale index larger than the route still draws.
            int doneIdx = Math.max(0, Math.min(routeDoneIdx, rp.size() - 1));
            Paint rpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rpPaint.setStyle(Paint.Style.STROKE);
            rpPaint.setStrokeCap(Paint.Cap.ROUND);
            rpPaint.setStrokeJoin(Paint.Join.ROUND);

            // الجزء تم المشي عليه (باهت)
            if (doneIdx > 0) {
                Path done = new Path();
                for (int i = 0; i <= doneIdx; i++) {
                    float[] s = toScreen(rp.get(i)[0], rp.get(i)[1]);
                    if (i == 0) done.moveTo(s[0], s[1]); else done.lineTo(s[0], s[1]);
                }
                if (routeProgressPoint != null) {
                    float[] s = toScreen(routeProgressPoint[0], routeProgressPoint[1]);
                    done.lineTo(s[0], s[1]);
                }
                rpPaint.setColor(0xCC9E9E9E); // رمادي باهت
                rpPaint.setStrokeWidth(13);
                canvas.drawPath(done, rpPaint);
            }

            // الجزء المتبقي: حد أبيض + خط أزرق أسلوب خرائط
            Path rem = new Path();
            // With a progress point the remaining path starts there, so the grey and blue parts
            // meet without a gap; otherwise it starts at route point doneIdx.
            if (routeProgressPoint != null) {
                float[] s = toScreen(routeProgressPoint[0], routeProgressPoint[1]);
                rem.moveTo(s[0], s[1]);
            }
            for (int i = doneIdx; i < rp.size(); i++) {
                float[] s = toScreen(rp.get(i)[0], rp.get(i)[1]);
                if (i == doneIdx && routeProgressPoint == null) rem.moveTo(s[0], s[1]);
                else rem.lineTo(s[0], s[1]);
            }
            // Three strokes of falling width, white, dark blue then light blue, give a bordered
            // line with a lighter core.
            rpPaint.setColor(0xFFFFFFFF);          // حد أبيض
            rpPaint.setStrokeWidth(24);
            canvas.drawPath(rem, rpPaint);
            rpPaint.setColor(0xFF1565C0);          // أزرق خرائط
            rpPaint.setStrokeWidth(15);
            canvas.drawPath(rem, rpPaint);
            rpPaint.setColor(0xFF42A5F5);          // قلب أفتح
            rpPaint.setStrokeWidth(6);
            canvas.drawPath(rem, rpPaint);

            // أسهم اتجاه واضحة البياض على الشريط المتبقي (بمسافات منتظمة)
            Paint ar = new Paint(Paint.ANTI_ALIAS_FLAG);
            ar.setStyle(Paint.Style.STROKE);
            ar.setStrokeCap(Paint.Cap.ROUND);
            ar.setStrokeJoin(Paint.Join.ROUND);
            ar.setColor(0xFFFFFFFF);
            ar.setStrokeWidth(7);
            double acc = 0;
            // Starts at index 1 at least because each step uses the previous point.
            for (int i = Math.max(doneIdx, 1); i < rp.size(); i++) {
                float[] p1 = toScreen(rp.get(i - 1)[0], rp.get(i - 1)[1]);
                float[] p2 = toScreen(rp.get(i)[0], rp.get(i)[1]);
                double seg = Math.hypot(p2[0] - p1[0], p2[1] - p1[1]);
                acc += seg;
                // A chevron is drawn only once at least 150 screen pixels have built up since the
                // last one, and only on a segment longer than 30 pixels; short segments keep
                // adding to acc.
                if (acc < 150 || seg <= 30) continue;
                acc = 0;
                double ang = Math.atan2(p2[1] - p1[1], p2[0] - p1[0]);
                float mx = (p1[0] + p2[0]) / 2, my = (p1[1] + p2[1]) / 2;
                // Both wings go back from the segment midpoint at ±2.6 radians from the travel
                // direction, so the chevron points the way of travel.
                double wing = 2.6, len = 26;
                canvas.drawLine(mx, my, (float) (mx + Math.cos(ang + wing) * len), (float) (my + Math.sin(ang + wing) * len), ar);
                canvas.drawLine(mx, my, (float) (mx + Math.cos(ang - wing) * len), (float) (my + Math.sin(ang - wing) * len), ar);
            }

            // دبوس الوجهة (أحمر أسلوب خرائط بنقطة بيضاء)
            float[] dst = toScreen(rp.get(rp.size() - 1)[0], rp.get(rp.size() - 1)[1]);
            Paint dp = new Paint(Paint.ANTI_ALIAS_FLAG);
            dp.setStyle(Paint.Style.FILL);
            Path teardrop = new Path();
            teardrop.moveTo(dst[0], dst[1]);
            // Two cubic curves from the tip at the destination form a teardrop that rises 72
            // pixels above it.
            teardrop.cubicTo(dst[0] - 30, dst[1] - 34, dst[0] - 26, dst[1] - 72, dst[0], dst[1] - 72);
            teardrop.cubicTo(dst[0] + 26, dst[1] - 72, dst[0] + 30, dst[1] - 34, dst[0], dst[1]);
            dp.setColor(Color.WHITE);
            // A white circle drawn under the red shape shows as a white border around its round
            // top.
            canvas.drawCircle(dst[0], dst[1] - 46, 31, dp);
            dp.setColor(0xFFD81F26);
            canvas.drawPath(teardrop, dp);
            dp.setColor(Color.WHITE);
            canvas.drawCircle(dst[0], dst[1] - 46, 13, dp);
            dp.setColor(0xFFD81F26);
            canvas.drawCircle(dst[0], dst[1] - 46, 7, dp);
        }

        // ===== سهم موقعي بالبوصلة (وضع التنقل) =====
        if (navMode && !Double.isNaN(myLat) && !Double.isNaN(myLon)) {
            float[] ms = toScreen(myLat, myLon);
            Paint mp = new Paint(Paint.ANTI_ALIAS_FLAG);
            // دائرة دقة GPS خفيفة
            double mpp = Math.cos(Math.toRadians(myLat)) * 4.0075016686E07 / (Math.pow(2, zoom) * 256);
            if (myAcc > 0) {
                mp.setStyle(Paint.Style.FILL);
                mp.setColor(0x332196F3);
                // In navigation mode the accuracy circle is capped at a 220-pixel radius.
                canvas.drawCircle(ms[0], ms[1], (float) Math.min(220, myAcc / mpp), mp);
            }
            // السهم: يدور باتجاه جهاز المستخدم
            canvas.save();
            // Moves the origin to the device position so the arrow can be built around (0, 0) and
            // rotated in place.
            canvas.translate(ms[0], ms[1]);
            if (!Float.isNaN(myHeading)) canvas.rotate(myHeading);
            Path arrow = new Path();
            arrow.moveTo(0, -40);
            arrow.lineTo(26, 28);
            arrow.lineTo(0, 14);
            arrow.lineTo(-26, 28);
            arrow.close();
            mp.setStyle(Paint.Style.FILL);
            mp.setColor(Color.WHITE);
            mp.setStrokeWidth(10); mp.setStrokeJoin(Paint.Join.ROUND);
            // Copy of the fill paint switched to stroke, drawn first as a thick white border under
            // the blue fill.
            Paint outline = new Paint(mp); outline.setStyle(Paint.Style.STROKE);
            canvas.drawPath(arrow, outline);
            mp.setColor(0xFF1565C0);
            canvas.drawPath(arrow, mp);
            // نقطة بيضاء في الوسط
            mp.setColor(Color.WHITE);
            canvas.drawCircle(0, -4, 8, mp);
            // Restores only the arrow's translate and rotate; the outer map rotation stays until
            // the next restore.
            canvas.restore();
        }

        // مؤشر المركز (إخفاء أثناء التنقل — السهم هو المؤشر)
        if (!navMode) {
            p.setColor(0xCCFFFFFF);
            p.setStrokeWidth(2);
            canvas.drawLine(getWidth() / 2f - 18, getHeight() / 2f, getWidth() / 2f + 18, getHeight() / 2f, p);
            canvas.drawLine(getWidth() / 2f, getHeight() / 2f - 18, getWidth() / 2f, getHeight() / 2f + 18, p);
        }
        canvas.restore();
        p.setStyle(Paint.Style.FILL);
        p.setTextSize(24);
        p.setColor(0xAAFFFFFF);
        // Drawn after the restore, so the attribution text stays level while the map rotates.
        canvas.drawText(satellite ? "Esri World Imagery" : "© OpenStreetMap", 12, getHeight() - 12, p);
        // مؤشر الشمال: يظهر فقط بعد تدوير الخريطة
        double nb = ((bearing % 360) + 360) % 360;
        // The north label appears only once rotation is above half a degree either way.
        if (Math.min(nb, 360 - nb) > 0.5) {
            p.setColor(Color.WHITE);
            p.setTextSize(26);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            canvas.drawText("⬆ شمال " + Math.round(nb) + "°", 12, 36, p);
        }
    }

    /**
     * Plain offset from the centre in the unrotated map frame; on-screen rotation comes from the
     * canvas in onDraw.
     */
    float[] toScreen(double lat, double lon) {
        double sx = lonToX(lon) - lonToX(centerLon) + getWidth() / 2.0;
        double sy = latToY(lat) - latToY(centerLat) + getHeight() / 2.0;
        return new float[]{(float) sx, (float) sy};
    }

    /** تحويل إحداثيات شاشة إلى (lat, lon) مع مراعاة دوران الخريطة */
    double[] fromScreen(float sx, float sy) {
        // Offset from the view centre in screen pixels.
        double dx = sx - getWidth() / 2.0, dy = sy - getHeight() / 2.0;
        // Rotating by -bearing turns the screen offset back into the map frame before turning it
        // into degrees.
        double r = Math.toRadians(-bearing);
        double rx = dx * Math.cos(r) - dy * Math.sin(r);
        double ry = dx * Math.sin(r) + dy * Math.cos(r);
        // Returns {lat, lon}.
        return new double[]{yToLat(latToY(centerLat) + ry), xToLon(lonToX(centerLon) + rx)};
    }

    /** تحريك المركز بإزاحة شاشة مع مراعاة الدوران */
    void panByScreen(double dsx, double dsy) {
        // Turns the finger movement into the unrotated map frame, as fromScreen does for points.
        double r = Math.toRadians(-bearing);
        double rx = dsx * Math.cos(r) - dsy * Math.sin(r);
        double ry = dsx * Math.sin(r) + dsy * Math.cos(r);
        // Subtracts because dragging the content one way moves the centre the other way.
        centerLon = xToLon(lonToX(centerLon) - rx);
        centerLat = yToLat(latToY(centerLat) - ry);
    }

    /**
     * Returns the cached bitmap, or null while a load is pending or has failed; callers draw a
     * placeholder and are redrawn when the tile arrives.
     */
    Bitmap getTile(int z, int x, int y) {
        String key = (satellite ? "s" : "m") + z + "/" + x + "/" + y;
        Bitmap b = cache.get(key);
        if (b != null) return b;
        // Set.add returns false if the key is already loading, so one key never has two loads at
        // once.
        if (!loading.add(key)) return null;
        // Captures the layer at request time so the worker loads files and URLs for the same layer
        // as the key.
        final boolean sat = satellite;
        pool.execute(() -> {
            try {
                // 1) حزم الخرائط غير المتصلة
                for (File pack : offlinePackDirs) {
                    File f = new File(pack,
                            "tiles/" + (sat ? "s" : "m") + "/" + z + "/" + x + "/" + y + (sat ? ".jpg" : ".png"));
                    // The first pack with a non-empty file for this tile wins; even if decoding
                    // fails the task returns without trying the network.
                    if (f.exists() && f.length() > 0) {
                        Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
                        // Past 300 entries the whole cache is emptied before adding; invalidate is
                        // posted to the main thread because views must be redrawn from it.
                        if (bm != null) { if (cache.size() > 300) cache.clear(); cache.put(key, bm); new Handler(Looper.getMainLooper()).post(this::invalidate); }
                        return;
                    }
                }
                // وضع غير متصل: لا محاولات شبكة — البلاطة الناقصة تبقى مربعًا رماديًا
                if (offlineOnly) { return; }
                // 2) وإلا من الإنترنت
                String url = sat
                        ? Offline.satTilesUrl + z + "/" + y + "/" + x
                        : Offline.osmTilesUrl + z + "/" + x + "/" + y + ".png";
                // The satellite URL orders the path as z/y/x, the street URL as z/x/y.
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestProperty("User-Agent", "EasternPlans/32.0 (Android)");
                // Eight-second connect and read limits keep a stalled request from holding one of
                // the six workers for long.
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                try (InputStream in = c.getInputStream()) {
                    Bitmap bm = BitmapFactory.decodeStream(in);
                    if (bm != null) {
                        if (cache.size() > 300) cache.clear();
                        cache.put(key, bm);
                        new Handler(Looper.getMainLooper()).post(this::invalidate);
                    }
                } finally {
                    c.disconnect();
                }
            } catch (Exception ignored) {
            } finally {
                // Always runs, so a failed load does not block later retries.
                loading.remove(key);
            }
        });
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Asks parent views not to take this gesture over, so drags inside a scrolling parent move
        // the map instead.
        getParent().requestDisallowInterceptTouchEvent(true);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = downX = e.getX();
                lastY = downY = e.getY();
                downTime = System.currentTimeMillis();
                // A fresh gesture has no pinch baseline and counts as single-touch until a second
                // finger appears.
                lastDist = 0;
                multiTouch = false;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                if (e.getPointerCount() >= 2) {
                    // Baseline distance, angle and midpoint of the first two fingers for the next
                    // move.
                    lastDist = Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
                    lastAngle = Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
                    lastMidX = (e.getX(0) + e.getX(1)) / 2f;
                    lastMidY = (e.getY(0) + e.getY(1)) / 2f;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                settled();
                // Clearing the baseline makes the next two-finger move record a new one instead of
                // jumping.
                lastDist = 0;
                if (e.getPointerCount() == 2) { // بقيت إصبع واحدة
                    // When one of two fingers lifts, the remaining finger becomes the drag
                    // reference so the map does not jump on its next move.
                    int keep = e.getActionIndex() == 0 ? 1 : 0;
                    lastX = e.getX(keep);
                    lastY = e.getY(keep);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (e.getPointerCount() >= 2) {
                    // تكبير (تباعد الإصبعين) + تدوير (دوران الإصبعين)
                    double dist = Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
                    double ang = Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
                    double midX = (e.getX(0) + e.getX(1)) / 2f, midY = (e.getY(0) + e.getY(1)) / 2f;
                    if (lastDist > 0) {
                        // Zoom changes by log2 of the spread ratio: spreading from 300 to 600
                        // pixels adds 1; the result stays within 10..19.
                        zoom = Math.max(10, Math.min(19, zoom + Math.log(dist / lastDist) / Math.log(2)));
                        double da = ang - lastAngle;
                        while (da > 180) da -= 360;
                        while (da < -180) da += 360;
                        bearing += da;
                        // تمرير الإطار مع حركة منتصف الإصبعين (سحب بإصبعين)
                        panByScreen(midX - lastMidX, midY - lastMidY);
                    }
                    lastDist = dist;
                    lastAngle = ang;
                    lastMidX = midX;
                    lastMidY = midY;
                    invalidate();
                    if (onChange != null) onChange.run();
                } else {
                    // سحب بإصبع واحدة؛ في وضع التنقل يُبلَّغ عن السحب اليدوي
                    if (navMode && onUserPan != null && Math.hypot(e.getX() - downX, e.getY() - downY) > 40) onUserPan.run();
                    panByScreen(e.getX() - lastX, e.getY() - lastY);
                    lastX = e.getX();
                    lastY = e.getY();
                    invalidate();
                    if (onChange != null) onChange.run();
                }
                break;

            case MotionEvent.ACTION_UP:
                settled();
                // نقرة قصيرة بلا حركة تذكر = نقطة قياس أو رأس مضلع
                if (!multiTouch && Math.hypot(e.getX() - downX, e.getY() - downY) < 25
                        && System.currentTimeMillis() - downTime < 600) {
                    if (measureMode) {
                        // When two points already exist, a new tap starts a fresh pair.
                        if (measurePoints.size() >= 2) measurePoints.clear();
                        measurePoints.add(fromScreen(e.getX(), e.getY()));
                        invalidate();
                        if (onMeasure != null) onMeasure.run();
                    } else if (drawMode) {
                        points.add(fromScreen(e.getX(), e.getY()));
                        invalidate();
                        if (onChange != null) onChange.run();
                    } else if (onTap != null) {
                        // With neither mode on, the tapped {lat, lon} goes to onTap.
                        onTap.accept(fromScreen(e.getX(), e.getY()));
                    }
                }
                break;
        }
        // Always consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Jumps the camera without animation, then sends both the change callback and the debounced
     * settled callback.
     */
    public void goTo(double lat, double lon, double z) {
        centerLat = lat;
        centerLon = lon;
        zoom = z;
        invalidate();
        if (onChange != null) onChange.run();
        settled();
    }
}
