/*
 * Manages offline work areas: each pack is a latitude/longitude box whose official parcel
 * polygons, district names and satellite plus street map tiles are downloaded into its own folder
 * under the app data directory. Packs come from the fixed PACKS list, from municipality rows
 * turned into packs on demand, or are rebuilt from a saved meta.json. download fills a pack folder
 * in a fixed order (parcels.json, districts.json, tiles, then meta.json), and a readable meta.json
 * is what marks a pack as downloaded. The search methods read every downloaded pack through
 * allParcels, which merges and caches them in memory until a download or deletion calls
 * invalidateCache.
 */
package com.garravik.land;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/* =========================================================================
   نظام العمل الميداني دون اتصال بالإنترنت
   حزم بمقياس البلدية (كاملة، قابلة للبحث) وحزم أصغر (حي / مخطط / مجاورة).
   كل حزمة تخزن قطع ArcGIS ضمن ظرفها + بلاطات الأقمار والشوارع + أسماء
   الأحياء في مجلد واحد يمكن حذفه.
   ========================================================================= */

public class Offline {

    /* ======================= الحزم ======================= */

    public static class Pack {
        public final String id, name;
        /**
         * Bounding box in degrees with each min below its max; contains, the tile math and the
         * envelope scan in download all read these four values.
         */
        public final double minLat, minLng, maxLat, maxLng;
        public int estParcels;
        /**
         * Pack category; derivePath reacts to "district", "plan" and "part", and municipalityPacks
         * sets "municipality".
         */
        public String kind = "work";
        /**
         * Attribute filter passed to OfficialClient.parcelsWhere; when null, download scans the
         * box cell by cell instead.
         */
        public String where = null;
        public String subtitle = "";
        public String childLabel = "";
        public String path = "";
        /**
         * Optional display centre; NaN means center falls back to the box midpoint, and meta.json
         * stores these only when set.
         */
        public double cLat = Double.NaN, cLng = Double.NaN;
        /**
         * Highest zoom levels fetched for satellite and street tiles; tile lists start at level
         * 14, or at the maximum itself when it is lower.
         */
        public int satMaxZ = SAT_MAX_Z, osmMaxZ = OSM_MAX_Z;
        /**
         * Tile-byte estimate cached by estimateBytes; -1 means not computed yet.
         */
        long estTileBytes = -1L;

        /**
         * Leaves the zoom maxima at 17 and 16 without running adaptZoom, so every PACKS preset,
         * built through this constructor, keeps the full zoom range.
         */
        Pack(String id, String name, double minLat, double minLng, double maxLat, double maxLng, int estParcels) {
            this.id = id; this.name = name; this.minLat = minLat; this.minLng = minLng;
            this.maxLat = maxLat; this.maxLng = maxLng;
            this.estParcels = estParcels;
        }

        /**
         * Runs adaptZoom after the fields are set, so packs from municipalityPacks and
         * packFromMeta get zoom maxima reduced to fit TILE_BUDGET.
         */
        public Pack(String id, String name, double minLat, double minLng,
                    double maxLat, double maxLng, int estParcels,
                    String kind, String where, String subtitle, String childLabel) {
            this(id, name, minLat, minLng, maxLat, maxLng, estParcels);
            this.kind = kind;
            this.where = where;
            this.subtitle = subtitle;
            this.childLabel = childLabel;
            adaptZoom();
        }

        /* حد الحجم لكل حزمة: كل مستوى تقريب يضاعف عدد البلاطات نحو أربع
           مرات، فيُخفض أقصى مستوى للأقمار (وللشوارع بعده بمستوى) حتى لا
           يتجاوز العدد 6,000 بلاطة، دون النزول تحت المستوى 11. */
        static final int TILE_BUDGET = 6000;
        /**
         * Lowers satMaxZ one level at a time while the count is over budget, keeping osmMaxZ one
         * below it but not under 11. Example: if levels 14..17 hold 200, 800, 3200 and 12800
         * tiles, the start total is 17000 + 4200; dropping satMaxZ to 16 and osmMaxZ to 15 gives
         * 4200 + 1000 = 5200, under 6000.
         */
        void adaptZoom() {
            satMaxZ = SAT_MAX_Z; osmMaxZ = OSM_MAX_Z;
            while (satMaxZ > 11 && tileCount() > TILE_BUDGET) {
                satMaxZ--;
                osmMaxZ = Math.max(11, satMaxZ - 1);
            }
        }
        /**
         * Sums tiles over the levels tileList fetches, 14 (or the maximum itself when below 14)
         * through each maximum, for both layers; both layers cover the same box, so a level
         * present in both is counted twice.
         */
        int tileCount() {
            return layerTiles(SAT_MIN_Z, satMaxZ) + layerTiles(OSM_MIN_Z, osmMaxZ);
        }
        /**
         * Tiles of one layer over the levels tileList fetches for it: minZ, or maxZ itself when
         * lower, through maxZ.
         */
        int layerTiles(int minZ, int maxZ) {
            int n = 0;
            for (int z = Math.min(minZ, maxZ); z <= maxZ; z++) n += tilesAt(z);
            return n;
        }
        /**
         * Columns times rows covering the box at level z. Tile rows grow southward, so minLat
         * gives the larger row. Example: columns 10467..10470 and rows 6900..6902 give 4 × 3 = 12;
         * Math.max turns an inverted range into 0.
         */
        int tilesAt(int z) {
            return Math.max(0, tileX(maxLng, z) - tileX(minLng, z) + 1)
                 * Math.max(0, tileY(minLat, z) - tileY(maxLat, z) + 1);
        }

        /**
         * Returns {lat, lng}; only cLat is tested, so cLng must be set together with it.
         */
        public double[] center() {
            return !Double.isNaN(cLat)
                    ? new double[]{cLat, cLng}
                    : new double[]{(minLat + maxLat) / 2, (minLng + maxLng) / 2};
        }
        /**
         * Edges are inclusive, so a point exactly on the border counts as inside.
         */
        public boolean contains(double lat, double lng) {
            return lat >= minLat && lat <= maxLat && lng >= minLng && lng <= maxLng;
        }
    }

    /* كل صف: رمز البلدية، الاسم، الظرف (minLat, minLng, maxLat, maxLng)،
       المركز (lat, lng)، عدد القطع التقريبي، عدد الأحياء، عدد المخططات. */
    public static final Object[][] MUNICIPALITIES = {
            {"005036","الجبيل",26.83378,49.60958,27.02972,49.81974,27.21273,49.43250,24793,23,70},
            {"005039","الخبر",26.02950,50.09533,26.38687,50.24072,26.13330,50.17020,106719,48,628},
            {"005033","الخفجي",28.37958,48.41553,28.50017,48.51127,27.95398,48.72397,42097,34,54},
            {"005031","الدمام",26.11790,49.82164,26.52143,50.23698,26.46218,50.07919,211214,90,915},
            {"005003","الذيبية",27.70128,44.89017,28.27325,45.70044,27.78670,45.14532,6021,11,14},
            {"005035","الرفيعة",26.51582,47.00469,27.07607,47.34620,26.78957,47.82550,8231,19,16},
            {"005007","السعيرة",27.79493,47.02028,27.98050,47.53160,27.88144,47.59854,4125,3,11},
            {"005006","الصداوي",27.58140,46.30957,28.11991,46.91014,27.76734,46.62891,5078,6,12},
            {"005026","الصرار",26.36084,48.35851,27.01734,48.80414,26.82840,48.70419,5836,0,18},
            {"005040","الظهران",25.99021,49.98528,26.39410,50.17959,26.08871,50.02025,27941,14,109},
            {"005044","القديح",26.56088,49.96606,26.58369,50.00390,26.56723,49.97647,2922,4,110},
            {"005022","القطيف",26.51536,49.95382,26.62841,50.03297,26.56394,50.00999,27783,46,661},
            {"005025","القليب",26.56682,48.12388,26.82133,48.65131,26.79951,47.90582,3124,8,10},
            {"005004","القيصومة",27.83778,45.97184,28.31817,46.15300,28.18594,46.09145,17069,12,34},
            {"005027","اللهابة",27.09973,46.85869,27.62328,47.01991,27.47988,46.13418,6988,9,11},
            {"005009","النعيرية",27.39256,48.17117,27.87533,48.68375,27.58823,48.35648,18340,0,23},
            {"005032","بقيق",25.90574,49.58681,25.94508,49.66675,25.89525,49.88845,20095,14,40},
            {"005016","بلدية البطحاء",19.90666,50.17642,24.47868,55.45431,23.76317,52.41083,2687,0,5},
            {"005018","بلدية الجفر",25.27581,49.64937,25.40250,49.78305,25.35732,49.69863,54535,55,294},
            {"005012","بلدية العقير",25.68418,50.07664,25.79065,50.23475,25.57369,50.27666,716,19,13},
            {"005021","بلدية العمران",25.39448,49.64443,25.43268,49.73891,25.43211,49.68081,10239,25,513},
            {"005011","بلدية العيون",25.46101,49.54083,25.64450,49.64197,25.55001,49.47005,27219,33,157},
            {"005010","بلدية الغوار",24.21410,48.29743,25.36306,49.76905,25.13651,49.35294,4274,0,22},
            {"005020","بلدية المبرز",25.35333,49.45744,25.48615,49.62470,25.43483,49.57379,46086,46,230},
            {"005017","بلدية الهفوف",25.27196,49.50101,25.39519,49.69181,25.33779,49.62735,115512,101,350},
            {"005005","بلدية جنوب حفر الباطن",28.21323,45.80013,28.41486,46.01697,27.86819,45.88018,49515,22,109},
            {"005019","بلدية جواثا",25.37338,49.59634,25.49393,49.68062,25.43387,49.62961,14704,23,167},
            {"005013","بلدية سلوى",24.57501,49.87432,25.26095,50.79932,24.77977,50.73052,4573,0,5},
            {"005008","بلدية شرق حفر الباطن",28.38135,45.96645,29.02408,47.56908,28.73278,46.59382,40851,16,124},
            {"005045","بلدية عريعرة",25.15959,48.06315,26.09043,49.13901,25.39781,48.46556,4993,0,16},
            {"005002","بلدية غرب حفر الباطن",28.40314,45.21800,28.66281,45.97448,28.64534,45.55650,35505,12,58},
            {"005014","بلدية يبرين",23.28910,48.96098,23.31239,48.98645,21.64491,51.92563,10207,7,25},
            {"005001","تاروت",26.53793,50.02190,26.60491,50.09010,26.57322,50.06175,25304,27,260},
            {"005042","جوف بني هاجر",25.93960,49.43992,26.08581,49.50063,26.11784,49.39795,3725,5,9},
            {"005024","راس تنورة",26.69437,50.01995,26.72588,50.07747,26.71922,50.04407,6206,10,30},
            {"005038","سيهات",26.45919,49.98877,26.51404,50.06692,26.49135,50.03553,14173,18,80},
            {"005023","صفوى",26.50008,49.79413,26.67476,50.00944,26.62442,49.93760,26992,24,182},
            {"005037","عنك",26.49378,49.96905,26.53356,50.03567,26.51943,50.02603,7381,11,94},
            {"005043","عين دار",25.93541,49.28608,26.07736,49.44333,26.08466,49.34047,5873,23,7},
            {"005028","قرية العليا",27.51047,47.20319,27.59296,47.73521,27.31189,48.06856,8693,14,62},
            {"005030","مليجة",27.24806,48.41692,27.52727,48.55933,27.33772,48.25368,6425,18,16},
    };

    /* الحزم الجاهزة: أحياء محددة بظرفها */
    public static final Pack[] PACKS = {
            new Pack("dahiyat-qatif", "ضاحية القطيف", 26.5110, 49.8800, 26.5970, 49.9510, 3938),
            new Pack("abu-maen", "أبو معن", 26.6530, 49.8030, 26.6730, 49.8620, 3563),
            new Pack("khuzama", "خزامى القطيف", 26.5320, 49.8780, 26.5630, 49.9130, 1719),
            new Pack("ruwaiha", "الرويحة", 26.6380, 49.8150, 26.6530, 49.8310, 545),
            new Pack("gharb-nabiya", "غرب النابية", 26.4690, 49.9810, 26.4840, 50.0010, 1370),
            new Pack("dahiyat-malik-fahd", "ضاحية الملك فهد", 26.3760, 49.9670, 26.4710, 50.0150, 28743),
            new Pack("saihat", "سيهات", 26.4650, 50.0050, 26.5150, 50.0600, 13790),
            new Pack("safwa", "صفوى", 26.6250, 49.9200, 26.6750, 49.9850, 7078),
            new Pack("dana-rams", "دانة الرامس", 26.5810, 50.0010, 26.6300, 50.0230, 4991),
            new Pack("um-sahak", "أم الساهك", 26.6450, 49.9080, 26.6590, 49.9210, 638),
    };

    /**
     * Default zoom range for street and satellite tiles, equal to a Pack's starting osmMaxZ and
     * satMaxZ.
     */
    public static final int OSM_MIN_Z = 14, OSM_MAX_Z = 16, SAT_MIN_Z = 14, SAT_MAX_Z = 17;

    /**
     * Prefixes of the satellite (…/{z}/{y}/{x}) and street (…/{z}/{x}/{y}.png) tile servers,
     * used by download and by MapView.
     */
    public static String satTilesUrl = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/",
            osmTilesUrl = "https://tile.openstreetmap.org/";

    /**
     * Replaces each run of characters other than ASCII letters, digits, dot, underscore and hyphen
     * with one underscore, e.g. "muni 005/036" becomes "muni_005_036".
     */
    public static String safeId(String pid) {
        return pid.replaceAll("[^A-Za-z0-9._-]+", "_");
    }

    /**
     * Filled on the first municipalityPacks call and reused; later calls return the same list and
     * Pack objects, so a cached estTileBytes stays on them.
     */
    static List<Pack> muniCache = null;

    /**
     * Reads each MUNICIPALITIES row by index: 0 code, 1 name, 2–5 box, 6–7 centre, 8 parcel
     * estimate, 9 district count, 10 plan count. The casts need coordinates written with a decimal
     * point and counts as plain integers; a row mixing them fails with ClassCastException. The
     * MUNICIPALITY_ID where clause sends download down the paged query path.
     */
    public static List<Pack> municipalityPacks() {
        if (muniCache != null) return muniCache;
        List<Pack> r = new ArrayList<>();
        for (Object[] m : MUNICIPALITIES) {
            String code = (String) m[0];
            String name = (String) m[1];
            int parcels = (Integer) m[8];
            int districts = (Integer) m[9];
            int plans = (Integer) m[10];
            // With zero districts the subtitle mentions only the plan count and children are
            // labelled as plans; otherwise both counts are shown and children are districts.
            Pack p = new Pack("muni-" + code, name,
                    (Double) m[2], (Double) m[3], (Double) m[4], (Double) m[5],
                    parcels, "municipality", "MUNICIPALITY_ID='" + code + "'",
                    districts > 0 ? districts + " حياً • " + plans + " مخططاً"
                            : "لا أحياء مرسومة رسمياً • " + plans + " مخططاً",
                    districts > 0 ? "الأحياء" : "المخططات");
            // Uses the listed centre rather than the box midpoint, and the plain name as the path
            // that finishDownload saves.
            p.cLat = (Double) m[6]; p.cLng = (Double) m[7]; p.path = name;
            r.add(p);
        }
        muniCache = r;
        return r;
    }

    /* ======================= التخزين ======================= */

    public static File root(File dataDir) {
        // Every pack lives under this one "offline" folder, so listing it finds all downloaded
        // packs and deleting a pack is one tree removal.
        return new File(dataDir, "offline");
    }

    public static File packDir(File dataDir, Pack pk) {
        // The pack id is used directly as the folder name.
        return new File(root(dataDir), pk.id);
    }

    /**
     * Satellite tiles go under tiles/s as .jpg and street tiles under tiles/m as .png, each laid
     * out z/x/y, e.g. tiles/s/15/20935/13800.jpg.
     */
    public static File tileFile(File dataDir, Pack pk, boolean sat, int z, int x, int y) {
        return new File(packDir(dataDir, pk),
                "tiles/" + (sat ? "s" : "m") + "/" + z + "/" + x + "/" + y + (sat ? ".jpg" : ".png"));
    }

    /* ======================= البلاطات ======================= */

    static int tileX(double lng, int z) {
        // Web Mercator column: longitude mapped from -180..180 onto 2^z columns. Example: lng 50.0
        // at z 14 gives floor(230 / 360 × 16384) = floor(10467.56) = 10467.
        return (int) Math.floor((lng + 180) / 360 * Math.pow(2, z));
    }

    /**
     * Web Mercator row: the Mercator y of the latitude mapped onto 2^z rows with row 0 at the
     * north edge, so northern latitudes give smaller rows.
     */
    static int tileY(double lat, int z) {
        double r = Math.toRadians(lat);
        return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * Math.pow(2, z));
    }

    /**
     * Satellite entries (kind 1) come before street entries (kind 0), each as {kind, z, x, y}.
     * Levels start at 14, or at the maximum itself when adaptZoom pushed it below 14, so a pack
     * still gets its top level.
     */
    public static List<int[]> tileList(Pack pk) {
        List<int[]> r = new ArrayList<>();
        for (int z = Math.min(SAT_MIN_Z, pk.satMaxZ); z <= pk.satMaxZ; z++) addTiles(r, pk, 1, z);
        for (int z = Math.min(OSM_MIN_Z, pk.osmMaxZ); z <= pk.osmMaxZ; z++) addTiles(r, pk, 0, z);
        return r;
    }

    static void addTiles(List<int[]> r, Pack pk, int kind, int z) {
        // Rows run from maxLat (north, smaller y) to minLat (south, larger y); swapping them would
        // leave the inner loop empty.
        int x0 = tileX(pk.minLng, z), x1 = tileX(pk.maxLng, z);
        int y0 = tileY(pk.maxLat, z), y1 = tileY(pk.minLat, z);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                r.add(new int[]{kind, z, x, y});
    }

    /**
     * Approximates size as 20,000 bytes per satellite tile, 12,000 per street tile and 400 per
     * parcel; only the tile part is cached. Example: 100 satellite tiles, 60 street tiles and
     * 1,000 parcels give 2,000,000 + 720,000 + 400,000 = 3,120,000 bytes.
     */
    public static long estimateBytes(Pack pk) {
        if (pk.estTileBytes < 0) {
            pk.estTileBytes = pk.layerTiles(SAT_MIN_Z, pk.satMaxZ) * 20000L
                    + pk.layerTiles(OSM_MIN_Z, pk.osmMaxZ) * 12000L;
        }
        return pk.estTileBytes + pk.estParcels * 400L;
    }

    /**
     * Decimal units: 3,120,000 prints as "3.1" megabytes and 999,999 as "1000" kilobytes;
     * Locale.US keeps ASCII digits and a dot separator.
     */
    public static String fmtBytes(long b) {
        if (b >= 1000000) return String.format(Locale.US, "%.1f ميجابايت", b / 1e6);
        return String.format(Locale.US, "%.0f كيلوبايت", b / 1e3);
    }

    /**
     * Returns null when meta.json is missing or is not valid JSON; callers treat null as not
     * downloaded.
     */
    public static JSONObject meta(File dataDir, Pack pk) {
        File f = new File(packDir(dataDir, pk), "meta.json");
        if (!f.exists()) return null;
        try {
            return new JSONObject(readText(f));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * meta.json is written only after parcels, district names and enough tiles are stored, so an
     * interrupted or failed download reports the pack as not downloaded.
     */
    public static boolean isDownloaded(File dataDir, Pack pk) {
        return meta(dataDir, pk) != null;
    }

    /**
     * Recursive sum of file lengths; null, missing paths and directories that cannot be listed
     * count as 0.
     */
    public static long dirSize(File d) {
        if (d == null || !d.exists()) return 0;
        if (d.isFile()) return d.length();
        long sum = 0;
        File[] kids = d.listFiles();
        if (kids != null)
            for (File k : kids) sum += dirSize(k);
        return sum;
    }

    /**
     * Clears the merged parcel cache even when deletion fails part-way, so the next search rereads
     * whatever remains on disk.
     */
    public static boolean deletePack(File dataDir, Pack pk) {
        boolean ok = deleteTree(packDir(dataDir, pk));
        invalidateCache();
        return ok;
    }

    /**
     * Children go first because a directory must be empty before it can be deleted. Only the
     * result for f itself is returned; a child left behind makes that final delete fail, so false
     * still shows it.
     */
    static boolean deleteTree(File f) {
        if (!f.exists()) return true;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null)
                for (File k : kids) deleteTree(k);
        }
        return f.delete();
    }

    /**
     * readLine strips line endings, so lines are joined without newlines; the single-line JSON
     * this class writes is unaffected.
     */
    static String readText(File f) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String ln;
            while ((ln = br.readLine()) != null) sb.append(ln);
        }
        return sb.toString();
    }

    /**
     * Writes a .tmp sibling and renames it over the target, so a crash mid-write leaves the old
     * file instead of a truncated one; if the rename fails the temp file is removed and
     * IOException is thrown.
     */
    static void writeText(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
        try (OutputStream os = new FileOutputStream(tmp)) {
            os.write(s.getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(f)) {
            tmp.delete();
            throw new IOException("rename failed " + f);
        }
    }

    /* ======================= التنزيل ======================= */

    public interface Progress {
        /**
         * pct runs 0–100: download reports 0–45 for parcels, 45–50 for district names and 50–100
         * for tiles. Tile progress is reported from pool threads, so an implementation must accept
         * calls off the caller's thread.
         */
        void on(int pct, String stage);
    }

    /**
     * Fetches parcels by one of two paths, deduplicates them, then hands off to finishDownload,
     * which writes every file. An exception from OfficialClient ends the download before meta.json
     * exists, so the pack stays not downloaded and can be retried.
     */
    public static JSONObject download(File dataDir, Pack pk, Progress cb) throws Exception {
        File dir = packDir(dataDir, pk);
        dir.mkdirs();

        /* 1) قطع ArcGIS — باستعلام where إن وُجد، وإلا بمسح الظرف بشبكة
           خلايا من 0.01 درجة. */
        Map<String, JSONObject> uniq = new LinkedHashMap<>();
        // DISTRICT_ID values in first-seen order; finishDownload resolves them to names.
        Set<String> districtIds = new LinkedHashSet<>();
        if (pk.where != null) {
            // At least 1 so the progress division works when the estimate is 0.
            int est = Math.max(1, pk.estParcels);
            // Pages of 1000 from offset 0, at most 400 pages; the loop ends sooner on an empty
            // page or when the server no longer sets exceededTransferLimit.
            for (int off = 0; off < 400_000; off += 1000) {
                JSONObject env = OfficialClient.parcelsWhere(pk.where, off, 1000);
                JSONArray fs = env.optJSONArray("features");
                if (fs == null || fs.length() == 0) break;
                for (int i = 0; i < fs.length(); i++) {
                    JSONObject f = fs.getJSONObject(i);
                    JSONObject a = f.optJSONObject("attributes");
                    List<double[]> ring = OfficialClient.ringOf(f);
                    // Features without attributes or with fewer than three ring points are
                    // dropped, since no centroid or polygon can be built.
                    if (a == null || ring.size() < 3) continue;
                    double[] c = OfficialClient.centroid(ring);
                    // Key is plan id, parcel number and centroid at five decimals (about a metre),
                    // so a parcel returned twice collapses while different parcels sharing a
                    // number stay apart. Example: plan 123, parcel 45, centroid (26.500004,
                    // 50.000002) gives "123|45|26.50000,50.00000".
                    String key = a.optString("SUBDIVISIONPLAN_ID") + "|"
                            + a.optString("SUBDIVISIONPARCELNUMBER") + "|"
                            + String.format(Locale.US, "%.5f,%.5f", c[0], c[1]);
                    if (!uniq.containsKey(key)) {
                        uniq.put(key, compactFeature(a, ring));
                        String dpid = a.optString("DISTRICT_ID", "");
                        // Empty ids and the text "null" are not collected.
                        if (!dpid.isEmpty() && !dpid.equals("null")) districtIds.add(dpid);
                    }
                }
                // Progress scales by the estimate and is capped at 45 because the real count can
                // exceed it; 12,000 parcels against an estimate of 24,793 gives 12000 × 45 / 24793
                // = 21.
                if (cb != null)
                    cb.on(Math.min(45, uniq.size() * 45 / est),
                            "بيانات القطع الرسمية: " + uniq.size() + " قطعة حتى الآن");
                if (!env.optBoolean("exceededTransferLimit", false)) break;
            }
            return finishDownload(dataDir, pk, dir, uniq, districtIds, cb);
        }

        /* بلا استعلام where: مسح الظرف خلية خلية، وكل خلية على صفحات من
           1000 قطعة. */
        double step = 0.01;
        // Grid of 0.01° cells; ceil keeps a partial last row or column. Example: a box 0.045° tall
        // and 0.055° wide gives 5 rows and 6 columns, 30 cells.
        int rows = (int) Math.ceil((pk.maxLat - pk.minLat) / step);
        int cols = (int) Math.ceil((pk.maxLng - pk.minLng) / step);
        // At least 1 so the progress division never divides by zero.
        int totalCells = Math.max(1, rows * cols), cur = 0;
        for (int ry = 0; ry < rows; ry++) {
            for (int cx = 0; cx < cols; cx++) {
                double cellMinLat = pk.minLat + ry * step, cellMinLng = pk.minLng + cx * step;
                // The last row and column are clipped to the box edge so no query reaches beyond
                // it.
                double cellMaxLat = Math.min(pk.maxLat, cellMinLat + step), cellMaxLng = Math.min(pk.maxLng, cellMinLng + step);
                /* حد أقصى صريح: 20 ألف قطعة لكل خلية حتى لا تدور الحلقة بلا نهاية. */
                for (int off = 0; off < 20_000; off += 1000) {
                    JSONObject env = OfficialClient.parcelsEnvelope(cellMinLat, cellMinLng, cellMaxLat, cellMaxLng, off, 1000);
                    JSONArray fs = env.optJSONArray("features");
                    if (fs == null || fs.length() == 0) break;
                    for (int i = 0; i < fs.length(); i++) {
                        JSONObject f = fs.getJSONObject(i);
                        JSONObject a = f.optJSONObject("attributes");
                        List<double[]> ring = OfficialClient.ringOf(f);
                        if (a == null || ring.size() < 3) continue;
                        double[] c = OfficialClient.centroid(ring);
                        // Same key as the where path; a parcel crossing a cell border is returned
                        // by both cells and only its first copy is kept.
                        String key = a.optString("SUBDIVISIONPLAN_ID") + "|"
                                + a.optString("SUBDIVISIONPARCELNUMBER") + "|"
                                + String.format(Locale.US, "%.5f,%.5f", c[0], c[1]);
                        if (!uniq.containsKey(key)) {
                            uniq.put(key, compactFeature(a, ring));
                            String dpid = a.optString("DISTRICT_ID", "");
                            if (!dpid.isEmpty() && !dpid.equals("null")) districtIds.add(dpid);
                        }
                    }
                    // A page without exceededTransferLimit is the last one for this cell.
                    if (!env.optBoolean("exceededTransferLimit", false)) break;
                }
                // Progress advances once per finished cell, so a 30-cell scan moves in steps of
                // 45/30, rounded down by integer division.
                cur++;
                if (cb != null)
                    cb.on(cur * 45 / totalCells,
                            "بيانات القطع الرسمية: " + uniq.size() + " قطعة حتى الآن");
            }
        }
        return finishDownload(dataDir, pk, dir, uniq, districtIds, cb);
    }

    /**
     * Order matters: parcels.json, then districts.json, then tiles, then meta.json last, which
     * lets isDownloaded tell a finished pack from an interrupted one.
     */
    static JSONObject finishDownload(File dataDir, Pack pk, File dir,
                                     Map<String, JSONObject> uniq,
                                     Set<String> districtIds, Progress cb) throws Exception {
        JSONArray all = new JSONArray();
        // Parcels are saved in first-seen order inside {"features": [...]}, the shape allParcels
        // reads back.
        for (JSONObject f : uniq.values()) all.put(f);
        writeText(new File(dir, "parcels.json"), new JSONObject().put("features", all).toString());

        /* 1ب) أسماء الأحياء الرسمية للقطع الموجودة */
        JSONObject distMap = new JSONObject();
        int k = 0;
        for (String dpid : districtIds) {
            // One lookup per district id; empty names are left out, and an exception from a lookup
            // propagates and ends the download before any tile is fetched.
            String nm = OfficialClient.districtName(dpid);
            if (!nm.isEmpty()) distMap.put(dpid, nm);
            k++;
            // Example: with 8 district ids, after the fourth the bar shows 45 + 4 × 5 / 8 = 47.
            if (cb != null)
                cb.on(45 + k * 5 / Math.max(1, districtIds.size()),
                        "أسماء الأحياء الرسمية");
        }
        writeText(new File(dir, "districts.json"), distMap.toString());

        /* 2) خرائط الأقمار ثم الشوارع — بستة خيوط متوازية، وتُتخطى البلاطات الموجودة مسبقاً */
        List<int[]> tiles = tileList(pk);
        AtomicInteger done = new AtomicInteger(), failed = new AtomicInteger();
        // Six worker threads fetch tiles at once; each task counts its own failure instead of
        // throwing, so one bad tile does not stop the others.
        ExecutorService tp = Executors.newFixedThreadPool(6);
        List<Future<?>> futs = new ArrayList<>();
        for (int[] t : tiles) {
            boolean sat = t[0] == 1;
            int z = t[1], x = t[2], y = t[3];
            futs.add(tp.submit(() -> {
                File out = tileFile(dataDir, pk, sat, z, x, y);
                try {
                    // Existing non-empty tiles are skipped, so a retry after a failed run fetches
                    // only what is missing. Satellite URLs use z/y/x order while street URLs use
                    // z/x/y.
                    if (!out.exists() || out.length() <= 0)
                        downloadFile(sat
                                ? satTilesUrl + z + "/" + y + "/" + x
                                : osmTilesUrl + z + "/" + x + "/" + y + ".png", out);
                } catch (Exception e) {
                    failed.incrementAndGet();
                }
                // Every task counts as done whether it failed or not, so the last one to finish
                // reports the full 100.
                int d = done.incrementAndGet();
                if (cb != null && (d % 10 == 0 || d == tiles.size()))
                    cb.on(50 + d * 50 / tiles.size(), "بلاطات الخريطة: " + d + " من " + tiles.size());
                return null;
            }));
        }
        // shutdown still lets queued tasks run; the get loop then waits for each and rethrows
        // anything a task let escape, such as an exception from the callback.
        tp.shutdown();
        for (Future<?> f : futs) f.get();
        // Allows up to the larger of 10 tiles or a tenth of all tiles to fail; 3,000 tiles allow
        // 300 failures and 50 tiles allow 10. Beyond that no meta.json is written and the message
        // tells the user a retry resumes.
        if (failed.get() > Math.max(10, tiles.size() / 10))
            throw new IOException("تعذر تحميل " + failed.get() + " بلاطة من "
                    + tiles.size() + "، أعد المحاولة وسيستكمل من حيث توقف");

        JSONObject meta = new JSONObject();
        meta.put("id", pk.id);
        meta.put("name", pk.name);
        meta.put("kind", pk.kind);
        // null is saved as an empty string, which packFromMeta turns back into null.
        meta.put("where", pk.where == null ? "" : pk.where);
        meta.put("subtitle", pk.subtitle);
        // Falls back to the name so a pack rebuilt from this file has a path.
        meta.put("path", (pk.path == null || pk.path.isEmpty()) ? pk.name : pk.path);
        meta.put("childLabel", pk.childLabel);
        meta.put("minLat", pk.minLat);
        meta.put("minLng", pk.minLng);
        meta.put("maxLat", pk.maxLat);
        meta.put("maxLng", pk.maxLng);
        meta.put("estParcels", pk.estParcels);
        // The zoom maxima actually used are saved so a rebuilt pack lists the same tiles instead
        // of relying on adaptZoom again.
        meta.put("satMaxZ", pk.satMaxZ);
        meta.put("osmMaxZ", pk.osmMaxZ);
        if (!Double.isNaN(pk.cLat)) {
            meta.put("cLat", pk.cLat);
            meta.put("cLng", pk.cLng);
        }
        meta.put("downloadedAt", System.currentTimeMillis());
        meta.put("parcels", all.length());
        meta.put("tiles", tiles.size());
        meta.put("tilesFailed", failed.get());
        // Measured before meta.json exists, so the saved value leaves out meta.json itself; the
        // returned object is updated below to include it.
        meta.put("bytes", dirSize(dir));
        writeText(new File(dir, "meta.json"), meta.toString());
        meta.put("bytes", dirSize(dir)); // حجم مضبوط بعد كتابة البيانات الوصفية

        // Drops the merged parcel cache so the next search includes this pack.
        invalidateCache();
        if (cb != null) cb.on(100, "اكتملت حزمة " + pk.name);
        return meta;
    }

    /* يختزل القطعة: يحذف الحقول الفارغة أو التي قيمتها null، ويقرب
       إحداثيات المضلع. */
    static JSONObject compactFeature(JSONObject a, List<double[]> ring) throws Exception {
        // Skips keys holding JSON null and strings that are empty or the text "null"; numbers and
        // other values are kept as they are.
        JSONObject na = new JSONObject();
        for (Iterator<String> it = a.keys(); it.hasNext();) {
            String k = it.next();
            if (a.isNull(k)) continue;
            Object v = a.get(k);
            if (v instanceof String) {
                String s = (String) v;
                if (s.isEmpty() || s.equals("null")) continue;
            }
            na.put(k, v);
        }
        /* إحداثيات مقربة إلى ستة أرقام عشرية (نحو 11 سم)، بترتيب x,y كما في ArcGIS. */
        JSONArray r = new JSONArray();
        // Ring points arrive as {lat, lng} and are written as [lng, lat]; rounding to 1e-6 turns
        // 49.98765432 into 49.987654. Only this one outer ring is kept.
        for (double[] p : ring)
            r.put(new JSONArray().put(Math.round(p[1] * 1e6) / 1e6)   // x: طول
                    .put(Math.round(p[0] * 1e6) / 1e6));               // y: عرض
        JSONObject g = new JSONObject().put("rings", new JSONArray().put(r));
        return new JSONObject().put("attributes", na).put("geometry", g);
    }

    /**
     * Streams the body to a .tmp file and renames it into place only when non-empty, so a
     * half-written or empty tile never passes the skip check in finishDownload.
     */
    static void downloadFile(String urlStr, File out) throws Exception {
        out.getParentFile().mkdirs();
        File tmp = new File(out.getParentFile(), out.getName() + ".tmp");
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        // A fixed User-Agent identifies the client to the tile servers; waits are capped at 10 s
        // to connect and 20 s per read.
        c.setRequestProperty("User-Agent", "EasternPlans/32.0 (Android)");
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        int code = c.getResponseCode();
        // Any status of 400 or above is a failure and the body is not read.
        if (code >= 400) { c.disconnect(); throw new IOException("HTTP " + code + " " + urlStr); }
        try (InputStream in = c.getInputStream();
             OutputStream os = new FileOutputStream(tmp)) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        } finally {
            c.disconnect();
        }
        if (tmp.length() == 0) {
            tmp.delete();
            throw new IOException("empty tile " + urlStr);
        }
        if (!tmp.renameTo(out)) {
            tmp.delete();
            throw new IOException("rename tile failed");
        }
    }

    /* ======================= البحث المحلي (مجمع الحزم) ======================= */

    private static volatile List<JSONObject> cache = null;
    /**
     * Both caches are volatile so a reset by invalidateCache is seen by allParcels;
     * districtCache keeps the district id to name map from the last build.
     */
    private static volatile Map<String, String> districtCache = null;

    /**
     * Must run after anything changes the pack folders, or allParcels keeps returning the old
     * merged list. Takes allParcels' lock, so a build in progress is dropped, not published after.
     */
    public static synchronized void invalidateCache() {
        cache = null;
        districtCache = null;
    }

    /**
     * A preset id returns the shared PACKS instance, ignoring the saved values. Any other pack
     * needs a saved box (minLat) and is rebuilt from meta; null meta or a missing box gives null.
     */
    public static Pack packFromMeta(JSONObject meta) {
        if (meta == null)
            return null;
        String id = meta.optString("id", "");
        for (Pack preset : PACKS)
            if (preset.id.equals(id))
                return preset;
        if (!meta.has("minLat"))
            return null;
        // Built through the public constructor, so adaptZoom runs first; estParcels falls back to
        // the saved parcel count.
        Pack pack = new Pack(id, meta.optString("name", id),
                meta.optDouble("minLat"), meta.optDouble("minLng"),
                meta.optDouble("maxLat"), meta.optDouble("maxLng"),
                meta.optInt("estParcels", meta.optInt("parcels", 0)),
                meta.optString("kind", ""), meta.optString("where", "").isEmpty() ?
                        null : meta.optString("where"),
                meta.optString("subtitle", ""), meta.optString("childLabel", ""));
        // Saved zoom maxima override adaptZoom's result so tile paths match what was downloaded.
        if (meta.has("satMaxZ")) {
            pack.satMaxZ = meta.optInt("satMaxZ", SAT_MAX_Z);
            pack.osmMaxZ = meta.optInt("osmMaxZ", OSM_MAX_Z);
        }
        if (meta.has("cLat")) {
            pack.cLat = meta.optDouble("cLat");
            pack.cLng = meta.optDouble("cLng");
        }
        pack.path = meta.optString("path", "");
        // An empty saved path is derived from kind and subtitle.
        if (pack.path.isEmpty())
            pack.path = derivePath(pack);
        return pack;
    }

    /**
     * Builds a "parent / name" label from the subtitle. A district with subtitle "حي في الدمام"
     * and name X gives "الدمام / حي X"; a plan takes the first subtitle line starting "في "; a
     * part uses the "مجاورة في " prefix. Other kinds, or a subtitle without the expected prefix,
     * yield just the name.
     */
    static String derivePath(Pack pack) {
        String base = pack.subtitle == null ? "" : pack.subtitle.trim();
        final String districtPrefix = "حي في ";
        if (pack.kind.equals("district") && base.startsWith(districtPrefix))
            return base.substring(districtPrefix.length()) + " / حي " + pack.name;
        if (pack.kind.equals("plan")) {
            for (String line : base.split("\n"))
                if (line.startsWith("في "))
                    return line.substring(3) + " / " + pack.name;
            return pack.name;
        }
        if (pack.kind.equals("part")) {
            final String partPrefix = "مجاورة في ";
            if (base.startsWith(partPrefix))
                return base.substring(partPrefix.length()) + " / " + pack.name;
        }
        return pack.name;
    }

    /**
     * Reads each subfolder of the offline root that holds a meta.json; unreadable meta is skipped
     * and a repeated id keeps only the first pack found. Sorting uses String.compareTo on names,
     * which orders by character code rather than Arabic collation.
     */
    public static List<Pack> downloadedPacks(File dataDir) {
        List<Pack> packs = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        File[] dirs = root(dataDir).listFiles();
        if (dirs != null) {
            for (File d : dirs) {
                if (!d.isDirectory())
                    continue;
                File metaFile = new File(d, "meta.json");
                if (!metaFile.exists())
                    continue;
                try {
                    JSONObject meta = new JSONObject(readText(metaFile));
                    Pack pack = packFromMeta(meta);
                    if (pack != null && seen.add(pack.id))
                        packs.add(pack);
                } catch (Exception ignore) {}
            }
        }
        Collections.sort(packs, (a, b) -> a.name.compareTo(b.name));
        return packs;
    }

    /**
     * Synchronized so concurrent callers build the merged list once; later calls return the cached
     * list until invalidateCache. Packs are read in name order, and each parcel's attributes get
     * _DISTRICTNAME and _PACK added in place.
     */
    public static synchronized List<JSONObject> allParcels(File dataDir) {
        if (cache != null) return cache;
        List<JSONObject> merged = new ArrayList<>();
        // District names accumulate across packs; a pack's districts.json is read before its
        // parcels, and a later pack with the same district id overwrites the name.
        Map<String, String> distNames = new HashMap<>();
        Set<String> uniq = new HashSet<>();
        for (Pack pk : downloadedPacks(dataDir)) {
            try {
                File di = new File(packDir(dataDir, pk), "districts.json");
                if (di.exists()) {
                    JSONObject dm = new JSONObject(readText(di));
                    for (Iterator<String> it = dm.keys(); it.hasNext();) {
                        String k = it.next();
                        distNames.put(k, dm.optString(k));
                    }
                }
                JSONObject gj = new JSONObject(readText(new File(packDir(dataDir, pk), "parcels.json")));
                JSONArray fs = gj.optJSONArray("features");
                if (fs == null) continue;
                for (int i = 0; i < fs.length(); i++) {
                    JSONObject f = fs.getJSONObject(i);
                    JSONObject a = f.optJSONObject("attributes");
                    if (a != null) {
                        String nm = distNames.get(a.optString("DISTRICT_ID", ""));
                        if (nm != null) a.put("_DISTRICTNAME", nm);
                        a.put("_PACK", pk.name);
                        List<double[]> ring = OfficialClient.ringOf(f);
                        double[] c = ring.size() >= 3 ? OfficialClient.centroid(ring) : new double[]{0, 0};
                        // Same key as in download, so a parcel held by overlapping packs appears
                        // once, credited to the first pack in name order. Features without
                        // attributes bypass the key and are always added; rings with fewer than
                        // three points key on centroid (0, 0).
                        String key = a.optString("SUBDIVISIONPLAN_ID") + "|"
                                + a.optString("SUBDIVISIONPARCELNUMBER") + "|"
                                + String.format(Locale.US, "%.5f,%.5f", c[0], c[1]);
                        if (!uniq.add(key)) continue;
                    }
                    merged.add(f);
                }
            } catch (Exception e) {
                /* حزمة تالفة تتجاوز */
            }
        }
        // The list is published only after it is complete, so another reader of cache never sees a
        // partial one.
        districtCache = distNames;
        cache = merged;
        return merged;
    }

    /**
     * Only parcels whose centroid is within 0.01° of the point on both axes, about a kilometre,
     * are tested. A ring containing the point is returned at once; otherwise the nearest ring by
     * Geo.distToRingM is returned when within maxDistM, else null.
     */
    public static JSONObject parcelAt(File dataDir, double lat, double lng, double maxDistM) {
        double[] pt = new double[]{lat, lng};
        JSONObject best = null;
        // Starts far above any real distance so the first candidate becomes best; with no
        // candidate the result is null for any ordinary maxDistM.
        double bd = 1e18;
        for (JSONObject f : allParcels(dataDir)) {
            List<double[]> ring = OfficialClient.ringOf(f);
            if (ring.size() < 3) continue;
            double[] c = OfficialClient.centroid(ring);
            if (Math.abs(c[0] - lat) > 0.01 || Math.abs(c[1] - lng) > 0.01) continue;
            if (Geo.pointInRing(pt, ring)) return f;
            double d = Geo.distToRingM(pt, ring);
            if (d < bd) {
                bd = d;
                best = f;
            }
        }
        return bd <= maxDistM ? best : null;
    }

    /**
     * Folds spelling variants so district queries match: alef with hamza or madda becomes bare
     * alef, taa marbuta becomes haa and alef maqsura becomes yaa; null gives "".
     */
    static String normAr(String s) {
        return s == null ? "" : s.trim().replace("أ", "ا").replace("إ", "ا")
                .replace("آ", "ا").replace("ة", "ه").replace("ى", "ي");
    }

    /**
     * Passes an empty part number, which turns the part filter off.
     */
    public static JSONArray search(File dataDir, List<String> planIds, String number,
                                   boolean exact, String district) {
        return search(dataDir, planIds, number, exact, district, "");
    }

    /**
     * Walks the merged parcels in order and keeps those passing every filter, stopping at 30.
     * planIds is matched against SUBDIVISIONPLAN_ID as text, and number matches exactly or as a
     * prefix, so an empty number with exact false matches every parcel in those plans.
     */
    public static JSONArray search(File dataDir, List<String> planIds, String number,
                                   boolean exact, String district, String partNumber) {
        JSONArray out = new JSONArray();
        String distQ = normAr(district);
        for (JSONObject f : allParcels(dataDir)) {
            JSONObject a = f.optJSONObject("attributes");
            if (a == null) continue;
            if (!planIds.contains(a.optString("SUBDIVISIONPLAN_ID"))) continue;
            String num = a.optString("SUBDIVISIONPARCELNUMBER");
            if (exact ? !num.equals(number) : !num.startsWith(number)) continue;
            // The word for part, with or without the article and with either final letter, is
            // removed from both sides before comparing, so "مجاورة 3" matches "3". If nothing is
            // left of the query the filter is skipped.
            if (partNumber != null && !partNumber.trim().isEmpty()) {
                String wanted = partNumber.trim()
                        .replace("المجاورة", "").replace("مجاورة", "")
                        .replace("المجاوره", "").replace("مجاوره", "").trim();
                String actual = a.optString("SUBDIVISIONPLANPARTNUMBER", "").trim()
                        .replace("المجاورة", "").replace("مجاورة", "")
                        .replace("المجاوره", "").replace("مجاوره", "").trim();
                if (!wanted.isEmpty() && !actual.equals(wanted)) continue;
            }
            if (!distQ.isEmpty()) {
                String dn = normAr(a.optString("_DISTRICTNAME", ""));
                // Matches when either normalized name contains the other; a parcel without a
                // district name normalizes to "", which every query contains, so it passes this
                // filter.
                if (!dn.contains(distQ) && !distQ.contains(dn)) continue;
            }
            out.put(f);
            if (out.length() >= 30) break; // حد أقصى 30 نتيجة
        }
        return out;
    }

    /**
     * Downloaded packs are tried first, in name order, and the first whose box holds the point is
     * returned; with dl true the search stops there. Otherwise the smallest municipality box
     * holding the point wins, since those boxes overlap; null when none does.
     */
    public static Pack packContaining(File dataDir, double lat, double lng, boolean dl) {
        for (Pack pk : downloadedPacks(dataDir))
            if (pk.contains(lat, lng)) return pk;
        if (dl) return null;
        Pack best = null;
        for (Pack pk : municipalityPacks())
            if (pk.contains(lat, lng)
                    && (best == null || (pk.maxLat - pk.minLat) * (pk.maxLng - pk.minLng)
                    < (best.maxLat - best.minLat) * (best.maxLng - best.minLng)))
                best = pk;
        return best;
    }

    /* القطع التي يقع مركزها داخل الإطار المعطى (مع هامش 25%)، حتى الحد المطلوب */
    public static List<Object[]> viewportParcels(File dataDir, double minLat, double minLng,
                                                 double maxLat, double maxLng, int limit) {
        // Keeps parcels whose centroid falls in the view widened by a quarter of its height and
        // width on each side; a view from latitude 26.40 to 26.44 accepts centroids from 26.39 to
        // 26.45. Each entry is {ring, parcel number} in allParcels order.
        List<Object[]> out = new ArrayList<>();
        for (JSONObject f : allParcels(dataDir)) {
            List<double[]> ring = OfficialClient.ringOf(f);
            if (ring.size() < 3) continue;
            double[] c = OfficialClient.centroid(ring);
            double pad = (maxLat - minLat) * 0.25;
            double pl = (maxLng - minLng) * 0.25;
            if (c[0] < minLat - pad || c[0] > maxLat + pad) continue;
            if (c[1] < minLng - pl || c[1] > maxLng + pl) continue;
            JSONObject a = f.optJSONObject("attributes");
            out.add(new Object[]{ring, a == null ? "" : a.optString("SUBDIVISIONPARCELNUMBER", "")});
            // The size check follows the add, so a limit of 0 or less still returns one parcel
            // when any qualifies.
            if (out.size() >= limit) break;
        }
        return out;
    }
}
