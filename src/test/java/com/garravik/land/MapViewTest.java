/*
 * Drives a MapView laid out at 400×400 inside a FrameLayout under Robolectric with native
 * graphics, feeding it hand-built MotionEvents and reading pixels back from bitmaps it draws.
 * Before each test a new view is made whose callbacks append their names to the shared calls list,
 * so tests count how often change, settled, measure and pan fired. Time is moved on through the
 * main looper's shadow, which is how delayed callbacks and posted tile loads are run. Tests
 * needing offline data share one pack, downloaded lazily by packData() on first use and stopped
 * with the server after the class.
 */
package com.garravik.land;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** MapView in a layout, touched with real MotionEvents and drawn with native graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {
    static final int W = 400, H = 400;
    /**
     * Null until the first packData() call, then kept for every later test in the class.
     */
    static File packData;
    MapView map;
    /**
     * A new list per test, since JUnit builds a new instance for each test method.
     */
    final List<String> calls = new ArrayList<>();

    @Before
    public void layOut() {
        map = new MapView(RuntimeEnvironment.getApplication());
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.addView(map);
        // The layout gives the view its size; without it toScreen, viewportBounds and drawing
        // would all work on a zero-sized view.
        map.layout(0, 0, W, H);
        map.onChange = () -> calls.add("change");
        map.onSettled = () -> calls.add("settled");
        map.onMeasure = () -> calls.add("measure");
        map.onUserPan = () -> calls.add("pan");
    }

    @AfterClass
    public static void stopServer() { StandInServer.stop(); }

    /** Sends one event; xy holds x, y for each pointer. */
    void touch(int action, float... xy) {
        // Pointers get ids 0..n-1, so the second finger keeps id 1 across its DOWN, MOVE and UP
        // events.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        // Down and event times are both 0, so a tap and a drag differ only in distance, never in
        // duration.
        map.onTouchEvent(MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    Bitmap draw() {
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(b));
        return b;
    }

    int count(String call) { return (int) calls.stream().filter(call::equals).count(); }

    @Test
    public void gesturesPanZoomRotateAndSettleOnce() {
        // At bearing 0, dragging 50 px to the right must move the centre west and leave latitude
        // exactly as it was.
        double lat = map.centerLat, lon = map.centerLon;
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 150, 100);
        touch(MotionEvent.ACTION_UP, 150, 100);
        assertTrue(map.centerLon < lon);
        assertEquals(lat, map.centerLat, 1e-9);
        // POINTER_DOWN with pointer index 1 packed into the index bits, as a second finger
        // landing.
        int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(second, 100, 200, 300, 200);
        // The pinch span doubles from 200 to 400 px, and the test expects zoom 16 afterwards.
        touch(MotionEvent.ACTION_MOVE, 0, 200, 400, 200);
        assertEquals(16, map.zoom, 1e-9);
        // The same 400 px span turned from horizontal to vertical is a 90° rotation with no zoom
        // change.
        touch(MotionEvent.ACTION_MOVE, 200, 0, 200, 400);
        assertEquals(90, map.bearing, 1e-9);
        // A 40000 px span is a hundredfold stretch, yet zoom is expected to stop at 19.
        touch(MotionEvent.ACTION_MOVE, 200, -20000, 200, 20000);
        assertEquals(19, map.zoom, 1e-9);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, -20000, 200, 20000);
        touch(MotionEvent.ACTION_UP, 200, -20000);
        // The drag and the three two-finger moves each report a change.
        assertTrue(count("change") >= 4);
        // Rotated 90°, a drag to the right moves the centre south, not west.
        lat = map.centerLat;
        lon = map.centerLon;
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 130, 100);
        touch(MotionEvent.ACTION_UP, 130, 100);
        assertTrue(map.centerLat < lat);
        assertEquals(lon, map.centerLon, 1e-9);
        // Settled is held back for a delay after the last gesture: nothing at 699 ms, then one
        // call for the whole burst.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(699));
        assertEquals(0, count("settled"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(1, count("settled"));
        // In navMode only a drag past 40 px is the user's own pan.
        map.navMode = true;
        // A 30 px drag in navMode does not count as the user's pan; a 50 px one does, and it fires
        // pan once.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 130, 100);
        assertEquals(0, count("pan"));
        touch(MotionEvent.ACTION_MOVE, 150, 100);
        assertEquals(1, count("pan"));
        assertEquals(0, count("measure"));
    }

    @Test
    public void measureTapsMakeAPairWithADistanceBadge() {
        map.measureMode = true;
        // Measure and draw modes are both on; the taps land in measurePoints and not in points, so
        // measuring takes precedence.
        map.drawMode = true;
        map.zoom = 18;
        // b lies 0.001° north of a; on a 6378137 m sphere that is 6378137·π/180·0.001 ≈ 111.32 m,
        // the distance asserted below.
        float[] a = map.toScreen(map.centerLat, map.centerLon), b = map.toScreen(map.centerLat + 0.001, map.centerLon);
        tap(a[0], a[1]);
        tap(b[0], b[1]);
        assertEquals(2, map.measurePoints.size());
        assertEquals(111.3, Geo.dist(map.measurePoints.get(0), map.measurePoints.get(1)), 0.1);
        assertEquals(2, count("measure"));
        assertTrue(map.points.isEmpty());
        Bitmap shot = draw();
        // Halfway between the two points, on the line joining them, the pixel must be the measure
        // line's colour; a[0] serves as x because both points share a longitude at bearing 0.
        assertEquals(0xFF7B1FA2, shot.getPixel((int) a[0], (int) ((a[1] + b[1]) / 2)));
        // A third tap is expected to leave a single measure point rather than a third one.
        tap(b[0], b[1]);
        assertEquals(1, map.measurePoints.size());
    }

    @Test
    public void drawTapsAddNumberedVerticesAndAFill() {
        map.drawMode = true;
        tap(100, 100);
        tap(300, 100);
        tap(200, 300);
        assertEquals(3, map.points.size());
        assertEquals(3, count("change"));
        // The pixel at (200,170) lies inside the triangle (100,100), (300,100), (200,300), so it
        // shows the fill.
        int fill = draw().getPixel(200, 170);
        assertTrue(Color.red(fill) > Color.green(fill) + 40);
        // A closed ring with extra points along its straight sides gets one label per side.
        List<double[]> ring = Arrays.asList(new double[]{26.50, 50.00}, new double[]{26.50, 50.001},
                new double[]{26.50, 50.002}, new double[]{26.50, 50.002}, new double[]{26.501, 50.002},
                new double[]{26.501, 50.0012}, new double[]{26.501, 50.00}, new double[]{26.50, 50.00});
        // The closing copy and the doubled 50.002 corner go first, leaving six points; the
        // midpoints 50.001 on the south side and 50.0012 on the north side turn by 0° and are
        // dropped, so four corners remain.
        assertEquals(4, Geo.simplified(ring).size());
    }

    @Test
    public void shortTapGoesToOnTapAndDragDoesNot() {
        List<double[]> taps = new ArrayList<>();
        map.onTap = taps::add;
        double[] c = {map.centerLat, map.centerLon};
        // A U: two arms joined at the south, the notch between them open to the north.
        List<double[]> u = Arrays.asList(new double[]{c[0] - 0.001, c[1] - 0.001}, new double[]{c[0] - 0.001, c[1] + 0.001},
                new double[]{c[0] + 0.001, c[1] + 0.001}, new double[]{c[0] + 0.001, c[1] + 0.0005},
                new double[]{c[0] - 0.0005, c[1] + 0.0005}, new double[]{c[0] - 0.0005, c[1] - 0.0005},
                new double[]{c[0] + 0.001, c[1] - 0.0005}, new double[]{c[0] + 0.001, c[1] - 0.001});
        // arm lies inside the west arm of the U; notch sits at the centre longitude, between the
        // arms, where the even-odd test counts it as outside.
        float[] arm = map.toScreen(c[0] + 0.0005, c[1] - 0.0008), notch = map.toScreen(c[0] + 0.0005, c[1]);
        tap(arm[0], arm[1]);
        tap(notch[0], notch[1]);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // DOWN and UP 40 px apart with no MOVE between them is a drag, so it produces no third
        // tap.
        touch(MotionEvent.ACTION_UP, 140, 100);
        assertEquals(2, taps.size());
        assertTrue(Geo.pointInRing(taps.get(0), u));
        assertFalse(Geo.pointInRing(taps.get(1), u));
        // The tap maps back from screen to the latitude it was aimed at, to within 1e-5°.
        assertEquals(c[0] + 0.0005, taps.get(1)[0], 1e-5);
    }

    @Test
    public void layersDrawInTheirColours() {
        map.zoom = 17;
        double lat = map.centerLat, lon = map.centerLon;
        map.myLat = lat - 0.0005;
        map.myLon = lon - 0.0005;
        map.myAcc = 10;
        map.poiPoints = Arrays.asList(new double[]{lat + 0.0005, lon - 0.0005});
        map.poiLabels = Arrays.asList("مسجد");
        map.routePoints = Arrays.asList(new double[]{lat - 0.0008, lon + 0.0002}, new double[]{lat - 0.0008, lon + 0.0008});
        map.selectedRing = Arrays.asList(new double[]{lat + 0.0002, lon + 0.0002}, new double[]{lat + 0.0002, lon + 0.0012},
                new double[]{lat + 0.0012, lon + 0.0012}, new double[]{lat + 0.0012, lon + 0.0002});
        map.selectedNumber = "12";
        Bitmap shot = draw();
        float[] me = map.toScreen(map.myLat, map.myLon), poi = map.toScreen(lat + 0.0005, lon - 0.0005);
        float[] route = map.toScreen(lat - 0.0008, lon + 0.0005), edge = map.toScreen(lat + 0.0004, lon + 0.0012);
        // The samples are taken at the position dot, 10 px right of the point of interest, at the
        // middle of the route, and on the east edge of the selected ring.
        assertEquals(0xFF2196F3, shot.getPixel((int) me[0], (int) me[1]));
        assertEquals(0xFF1E7A34, shot.getPixel((int) poi[0] + 10, (int) poi[1]));
        assertEquals(0xFF42A5F5, shot.getPixel((int) route[0], (int) route[1]));
        assertEquals(0xFF00E5FF, shot.getPixel((int) edge[0], (int) edge[1]));
        // In navMode the position is an arrow, and a rotated map gets its north label.
        map.navMode = true;
        map.bearing = 30;
        Bitmap nav = draw();
        // The arrow's body, 20 px above the position, turned with the map about the centre.
        double r = Math.toRadians(30), dx = me[0] - W / 2, dy = me[1] - 20 - H / 2;
        // The arrow point is turned about the centre (200,200) by the 30° bearing: x' = 200 +
        // dx·cos − dy·sin and y' = 200 + dx·sin + dy·cos.
        assertEquals(0xFF1565C0, nav.getPixel((int) Math.round(W / 2 + dx * Math.cos(r) - dy * Math.sin(r)),
                (int) Math.round(H / 2 + dx * Math.sin(r) + dy * Math.cos(r))));
        // Counts white pixels in the box x 12..149, y 12..36, where the north label is drawn only
        // when the map is rotated.
        int shotWhite = 0, navWhite = 0;
        for (int x = 12; x < 150; x++) for (int y = 12; y < 37; y++) {
            if (shot.getPixel(x, y) == Color.WHITE) shotWhite++;
            if (nav.getPixel(x, y) == Color.WHITE) navWhite++;
        }
        assertEquals(0, shotWhite);
        assertTrue(navWhite > 20);
    }

    @Test
    public void goToAndViewportBounds() {
        // goTo reports exactly one change.
        map.goTo(26.6, 49.9, 16);
        assertEquals(1, count("change"));
        double[] b = map.viewportBounds();
        assertTrue(b[0] < 26.6 && 26.6 < b[2] && b[1] < 49.9 && 49.9 < b[3]);
        // 400 px at zoom 16 are 400 / 256 / 2^16 of 360°.
        assertEquals(400.0 / 256 / 65536 * 360, b[3] - b[1], 1e-9);
        map.bearing = 45;
        // At 45° the rotated square's bounding box is √2 times as wide: about 0.008583° × 1.4142 ≈
        // 0.01214°.
        assertEquals(Math.sqrt(2) * (b[3] - b[1]), map.viewportBounds()[3] - map.viewportBounds()[1], 1e-9);
        // 700 ms of idle time is enough for the delayed settled call to fire once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(1, count("settled"));
    }

    static File packData() throws Exception {
        if (packData == null) {
            // The server starts on first use; the AfterClass hook stops it.
            StandInServer.start();
            packData = StandInServer.download(StandInServer.pack("um-sahak"));
        }
        return packData;
    }

    @Test
    public void viewportParcelsAreDrawnAsOutlines() throws Exception {
        File data = packData();
        // Clears cached pack contents, so the parcels are read from this pack's files.
        Offline.invalidateCache();
        map.offlineOnly = true;
        map.goTo(26.6532, 49.9160, 17);
        double[] b = map.viewportBounds();
        // At most 300 parcels in the current view are handed to the map.
        map.parcels = Offline.viewportParcels(data, b[0], b[1], b[2], b[3], 300);
        assertFalse(map.parcels.isEmpty());
        int[] px = new int[W * H];
        draw().getPixels(px, 0, W, 0, 0, W, H);
        // More than 100 pixels in the outline colour show that the outlines were actually drawn.
        assertTrue(Arrays.stream(px).filter(p -> p == 0xFFFFD54F).count() > 100);
    }

    /** Draws until the pixel at x, y is no longer the grey placeholder, loading tiles meanwhile. */
    int loadedPixel(int x, int y) throws Exception {
        // Up to 100 rounds 50 ms apart, about 5 s, for the tile to arrive.
        for (int i = 0; i < 100; i++) {
            int p = draw().getPixel(x, y);
            if (p != 0xFF222222) return p;
            Thread.sleep(50);
            // Idling the looper lets tile results posted to the main thread reach the view before
            // the next draw.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On timeout the placeholder comes back, so the colour comparison fails and shows its hex
        // value.
        return 0xFF222222;
    }

    /** Centres the map at zoom 16 on tile (x, y), so the pixel at W/2 + d shows the tile's pixel 128 + d. */
    void centreOnTile(int x, int y) {
        double n = 65536;
        // Inverse Web Mercator for the tile's middle (x+0.5, y+0.5) with n = 2^16 tiles per side:
        // lat = atan(sinh(π(1 − 2(y+0.5)/n))) and lon = (x+0.5)/n·360 − 180.
        map.goTo(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + 0.5) / n)))), (x + 0.5) / n * 360 - 180, 16);
    }

    static void assertNear(int want, int got) {
        // A difference under 8 in each channel is allowed, since the decoded file and the drawn
        // bitmap can differ slightly; the message shows got in hex.
        assertTrue(Integer.toHexString(got), Math.abs(Color.red(want) - Color.red(got)) < 8
                && Math.abs(Color.green(want) - Color.green(got)) < 8 && Math.abs(Color.blue(want) - Color.blue(got)) < 8);
    }

    @Test
    public void tilesComeFromPackFoldersElseTheTileServer() throws Exception {
        File data = packData();
        Offline.Pack pack = StandInServer.pack("um-sahak");
        int x = Offline.tileX(49.915, 16), y = Offline.tileY(26.652, 16);
        centreOnTile(x, y);
        map.offlineOnly = true;
        map.offlinePackDirs = Arrays.asList(Offline.packDir(data, pack));
        // Pixel 188 is 128 + 60, the tile pixel that centreOnTile places at W/2 + 60.
        int want = BitmapFactory.decodeFile(Offline.tileFile(data, pack, true, 16, x, y).getPath()).getPixel(188, 188);
        assertNear(want, loadedPixel(W / 2 + 60, H / 2 + 60));
        map.darkMap = true;
        // The dark map maps each channel as 235 − 0.85·r, 235 − 0.85·g and 245 − 0.8·b; a white
        // pixel, for example, becomes about (18, 18, 41).
        assertNear(Color.rgb((int) (235 - 0.85 * Color.red(want)), (int) (235 - 0.85 * Color.green(want)),
                (int) (245 - 0.8 * Color.blue(want))), draw().getPixel(W / 2 + 60, H / 2 + 60));

        MapView fresh = map;
        // layOut builds a new view, so the one below has no pack folders and is not limited to
        // offline tiles.
        layOut();
        assertNotSame(fresh, map);
        map.satellite = false;
        centreOnTile(x + 3, y);
        File street = new File(data, "street.png");
        // With no pack folder to read from, the view fetches its street tile from the tile server;
        // the test downloads the same tile to get the expected pixel.
        Offline.downloadFile(Offline.osmTilesUrl + "16/" + (x + 3) + "/" + y + ".png", street);
        assertNear(BitmapFactory.decodeFile(street.getPath()).getPixel(188, 188), loadedPixel(W / 2 + 60, H / 2 + 60));
    }
}
