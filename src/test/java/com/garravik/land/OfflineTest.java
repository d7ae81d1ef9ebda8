/*
 * Downloads two packs once per class into one data folder, one with StandInServer.download and one
 * with Offline.download, and records every progress percentage reported. The Offline cache is
 * cleared before each test, so each test reads the pack files afresh. The tests then check the
 * catalogue's zoom and size arithmetic, the files written, failed and resumed downloads, packs
 * rebuilt from meta.json, search matching, point lookups, pack choice by location and viewport
 * selection.
 */
package com.garravik.land;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Offline's jobs on packs downloaded from the stand-in: القديح by where, أم الساهك by envelope. */
public class OfflineTest {
    static File data;
    /**
     * These are catalogue entries, which later tests compare by identity with the packs rebuilt
     * from disk.
     */
    static Offline.Pack qudaih = StandInServer.pack("muni-005044"), umSahak = StandInServer.pack("um-sahak");
    static final List<Integer> progress = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void downloadPacks() throws Exception {
        StandInServer.start();
        data = StandInServer.download(umSahak);
        // The second pack goes into the same folder as the first, so the folder ends up holding
        // two packs.
        Offline.download(data, qudaih, (pct, stage) -> progress.add(pct));
    }

    @AfterClass
    public static void stopServer() { StandInServer.stop(); }

    @Before
    public void readPacksAnew() { Offline.invalidateCache(); }

    static JSONArray features(File dir, Offline.Pack p) throws Exception {
        // Reads the raw parcels.json of the pack, whose features array holds each parcel with its
        // attributes.
        return new JSONObject(Offline.readText(new File(Offline.packDir(dir, p), "parcels.json"))).getJSONArray("features");
    }

    static List<String> numbers(JSONArray fs) throws Exception {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < fs.length(); i++)
            r.add(fs.getJSONObject(i).getJSONObject("attributes").getString("SUBDIVISIONPARCELNUMBER"));
        return r;
    }

    @Test
    public void catalogueFitsZoomToTheTileBudget() {
        List<Offline.Pack> munis = Offline.municipalityPacks();
        // The catalogue is expected to hold 41 municipality packs.
        assertEquals(41, munis.size());
        for (Offline.Pack p : munis) {
            // A pack may exceed the tile budget only when satMaxZ is already 11; street tiles
            // always stop one level lower, with 11 as their floor.
            assertTrue(p.id, Offline.tileList(p).size() <= Offline.Pack.TILE_BUDGET || p.satMaxZ == 11);
            assertEquals(Math.max(11, p.satMaxZ - 1), p.osmMaxZ);
        }
        assertEquals(17, qudaih.satMaxZ);
        Offline.Pack batha = StandInServer.pack("muni-005016");
        assertTrue(batha.satMaxZ < 14);
        // Levels start at the lowered maximum itself, so the pack still gets its top level.
        assertEquals(batha.tilesAt(batha.satMaxZ) + batha.tilesAt(batha.osmMaxZ), Offline.tileList(batha).size());
        assertEquals(qudaih.tileCount(), Offline.tileList(qudaih).size());
        assertEquals(17, umSahak.satMaxZ);
        long sat = 0, osm = 0;
        for (int z = 14; z <= 17; z++) sat += qudaih.tilesAt(z);
        for (int z = 14; z <= 16; z++) osm += qudaih.tilesAt(z);
        // The estimate is 20000 bytes per satellite tile at z14..17, 12000 per street tile at
        // z14..16, plus 2922 × 400 = 1,168,800 bytes.
        assertEquals(sat * 20000 + osm * 12000 + 2922 * 400, Offline.estimateBytes(qudaih));
        assertEquals("3.1 ميجابايت", Offline.fmtBytes(3_120_000));
        // 999,999 bytes still takes the kilobyte unit, rounded up to 1000.
        assertEquals("1000 كيلوبايت", Offline.fmtBytes(999_999));
        // A space and a slash each become an underscore.
        assertEquals("muni_005_036", Offline.safeId("muni 005/036"));
    }

    @Test
    public void municipalityPackPagesThroughEveryParcel() throws Exception {
        JSONArray fs = features(data, qudaih);
        assertEquals(1100, fs.length());
        // The 1100 plan|number keys are all distinct, so paging returned every parcel once.
        assertEquals(1100, new java.util.HashSet<>(keys(fs)).size());
        JSONObject names = new JSONObject(Offline.readText(new File(Offline.packDir(data, qudaih), "districts.json")));
        assertEquals("حي الأمانة", names.getString("4401"));
        assertEquals("حي الزهرة", names.getString("4402"));
        // Every listed tile must exist with content; t[0] == 1 picks the tileFile variant, then
        // zoom, x and y.
        for (int[] t : Offline.tileList(qudaih))
            assertTrue(Offline.tileFile(data, qudaih, t[0] == 1, t[1], t[2], t[3]).length() > 0);
        assertEquals(1100, Offline.meta(data, qudaih).getInt("parcels"));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // Integer division gives 45 × 1000 / 2922 = 15, a percentage that must appear among those
        // reported.
        assertTrue(progress.contains(45 * 1000 / 2922));
    }

    static List<String> keys(JSONArray fs) throws Exception {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < fs.length(); i++) {
            JSONObject a = fs.getJSONObject(i).getJSONObject("attributes");
            r.add(a.getString("SUBDIVISIONPLAN_ID") + "|" + a.getString("SUBDIVISIONPARCELNUMBER"));
        }
        return r;
    }

    @Test
    public void presetScanKeepsABorderParcelOnce() throws Exception {
        // The pack holds 96 parcels, each cell scan's result merged.
        assertEquals(96, Offline.meta(data, umSahak).getInt("parcels"));
        // Parcel 94 (row 7, column 9) crosses both cell borders, 26.655 and 49.918.
        assertEquals(1, Collections.frequency(numbers(features(data, umSahak)), "94"));
        // The first feature carries no SUBDIVISIONPLANPARTNUMBER attribute.
        assertFalse(features(data, umSahak).getJSONObject(0).getJSONObject("attributes").has("SUBDIVISIONPLANPARTNUMBER"));
    }

    @Test
    public void failedDownloadLeavesNoMetaAndRetryFetchesOnlyMissingTiles() throws Exception {
        File dir = Files.createTempDirectory("land").toFile();
        String base = OfficialClient.baseUrl, sat = Offline.satTilesUrl;
        // Binding and then closing a socket leaves a free port with nothing listening, so the
        // first request is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            OfficialClient.baseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/parcels/MapServer";
        }
        try {
            Offline.download(dir, umSahak, null);
            fail("server down");
        } catch (Exception expected) {
            assertFalse(Offline.isDownloaded(dir, umSahak));
        } finally {
            OfficialClient.baseUrl = base;
        }
        // Parcels download again, but every satellite tile request now fails, so the download
        // still throws.
        Offline.satTilesUrl = sat.replace("/sat/", "/none/");
        try {
            Offline.download(dir, umSahak, null);
            fail("tiles failing");
        } catch (Exception expected) {
            assertFalse(Offline.isDownloaded(dir, umSahak));
        } finally {
            Offline.satTilesUrl = sat;
        }
        List<int[]> tiles = Offline.tileList(umSahak);
        // The last listed tile, fetched by the failed run, is stamped with a known time to see
        // whether the retry rewrites it.
        File kept = Offline.tileFile(dir, umSahak, false, tiles.get(tiles.size() - 1)[1],
                tiles.get(tiles.size() - 1)[2], tiles.get(tiles.size() - 1)[3]);
        assertTrue(kept.setLastModified(1_000_000_000_000L));
        Offline.download(dir, umSahak, null);
        // The time is unchanged, so the retry fetched only the tiles that were missing.
        assertEquals(1_000_000_000_000L, kept.lastModified());
        for (int[] t : tiles) assertTrue(Offline.tileFile(dir, umSahak, t[0] == 1, t[1], t[2], t[3]).exists());
        assertTrue(Offline.isDownloaded(dir, umSahak));
    }

    @Test
    public void downloadedPacksAreRebuiltFromMeta() throws Exception {
        List<Offline.Pack> packs = Offline.downloadedPacks(data);
        // Packs come back ordered by name; the pack built from the catalogue is the same object,
        // while the one read from meta is a new object carrying the same where clause, centre and
        // path.
        assertEquals(Arrays.asList("أم الساهك", "القديح"), Arrays.asList(packs.get(0).name, packs.get(1).name));
        assertSame(umSahak, packs.get(0));
        Offline.Pack q = packs.get(1);
        assertNotSame(qudaih, q);
        assertEquals(qudaih.where, q.where);
        assertArrayEquals(qudaih.center(), q.center(), 0);
        assertEquals("القديح", q.path);
        JSONObject meta = Offline.meta(data, qudaih);
        // dirSize equals meta's bytes plus meta.json's own length, so bytes counts every other
        // file in the folder.
        assertEquals(meta.getLong("bytes") + new File(Offline.packDir(data, q), "meta.json").length(),
                Offline.dirSize(Offline.packDir(data, q)));
        // Edited fields override the stored ones; with an empty path, the district kind and the
        // subtitle "حي في الدمام" yield the path "الدمام / حي القديح".
        meta.put("satMaxZ", 15).put("osmMaxZ", 14).put("path", "").put("kind", "district").put("subtitle", "حي في الدمام");
        Offline.Pack edited = Offline.packFromMeta(meta);
        assertEquals(15, edited.satMaxZ);
        assertEquals(14, edited.osmMaxZ);
        assertEquals("الدمام / حي القديح", edited.path);
        // Meta holding only an id gives no pack.
        assertNull(Offline.packFromMeta(new JSONObject().put("id", "x")));
    }

    @Test
    public void deletedPackLeavesTheSearch() throws Exception {
        // A separate folder is used, so deleting here leaves the shared data untouched.
        File dir = StandInServer.download(umSahak);
        List<String> plan = Collections.singletonList("2301");
        assertEquals(1, Offline.search(dir, plan, "5", true, "").length());
        assertTrue(Offline.deletePack(dir, umSahak));
        assertFalse(Offline.packDir(dir, umSahak).exists());
        assertFalse(Offline.isDownloaded(dir, umSahak));
        assertEquals(0, Offline.search(dir, plan, "5", true, "").length());
    }

    @Test
    public void searchMatchesNumbersDistrictsAndParts() throws Exception {
        List<String> plans = Arrays.asList("2101", "2102");
        // Across the two plans, number 17 matched exactly finds two parcels.
        assertEquals(2, Offline.search(data, plans, "17", true, "").length());
        // With false, 59 matches as a prefix: 59 and 590 to 599, returned in that order.
        assertEquals(Arrays.asList("59", "590", "591", "592", "593", "594", "595", "596", "597", "598", "599"),
                numbers(Offline.search(data, Collections.singletonList("2101"), "59", false, "")));
        assertEquals(30, Offline.search(data, plans, "1", false, "").length());
        // The query writes ى, ه and ا where the stored name has ي, ة and أ, yet it still finds the
        // same 30 parcels.
        assertEquals(30, Offline.search(data, plans, "", false, "حى الامانه").length());
        assertEquals(0, Offline.search(data, Collections.singletonList("2101"), "", false, "حي الزهرة").length());
        // The extra argument narrows the match to parcel 401 with that part; a different part
        // finds nothing.
        assertEquals(1, Offline.search(data, plans, "401", true, "", "مجاورة 3").length());
        assertEquals(0, Offline.search(data, plans, "401", true, "", "مجاورة 4").length());
    }

    @Test
    public void parcelAtFindsTheContainingOrNearestParcel() throws Exception {
        // Parcel 1 of plan 2101 spans 26.5620..26.56232, 49.9700..49.97032; parcel 2 starts at 49.9704.
        assertEquals("1", number(Offline.parcelAt(data, 26.5621, 49.9701, 0)));
        // 0.00003° east of parcel 1 is about 2.99 m from it and 5 m from parcel 2.
        assertEquals("1", number(Offline.parcelAt(data, 26.5621, 49.97035, 3.5)));
        // 2.99 m is beyond 2.5 m, so no parcel is returned.
        assertNull(Offline.parcelAt(data, 26.5621, 49.97035, 2.5));
        // No parcel lies within 50 m of this point.
        assertNull(Offline.parcelAt(data, 26.60, 49.99, 50));
    }

    static String number(JSONObject f) throws Exception { return f.getJSONObject("attributes").getString("SUBDIVISIONPARCELNUMBER"); }

    @Test
    public void packContainingPrefersDownloadedThenSmallestMunicipality() throws Exception {
        File none = Files.createTempDirectory("land").toFile();
        assertSame(umSahak, Offline.packContaining(data, 26.65, 49.915, false));
        // With nothing downloaded, the catalogue's municipality is picked; when only downloaded
        // packs are allowed, there is none.
        assertEquals("muni-005023", Offline.packContaining(none, 26.65, 49.915, false).id);
        assertNull(Offline.packContaining(none, 26.65, 49.915, true));
        // Inside both القطيف and القديح: the smaller box wins.
        assertEquals("muni-005044", Offline.packContaining(none, 26.57, 49.98, false).id);
    }

    @Test
    public void viewportParcelsKeepCentroidsInThePaddedView() {
        // Parcel 1's centroid is 26.56216, 49.97016: past this view, but inside it padded by a quarter.
        List<Object[]> in = Offline.viewportParcels(data, 26.5582, 49.9662, 26.5614, 49.9694, 500);
        // The view is 0.0032° on each side, so a quarter pads it by 0.0008°, out to 26.5622 and
        // 49.9702, past the centroid at 26.56216, 49.97016.
        assertEquals(1, in.size());
        assertEquals("1", in.get(0)[1]);
        // Each entry is {ring, number}; the ring has 5 points, the first repeated at the end.
        assertEquals(5, ((List<?>) in.get(0)[0]).size());
        // The limit of 3 caps a wider box at three parcels.
        assertEquals(3, Offline.viewportParcels(data, 26.55, 49.95, 26.59, 50.0, 3).size());
    }
}
