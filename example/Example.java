/*
 * The library's one short example: Offline used as an app would, against the stand-in server.
 * Args: <stand-in address> <pack id> <plan id> <parcel number> <lat> <lng>
 */
import com.garravik.land.OfficialClient;
import com.garravik.land.Offline;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sets the service and tile addresses from the arguments, then lists the municipality packs with
 * their estimated download sizes and picks the one whose id matches. It downloads that pack into
 * target/example-data, printing progress as it goes. It then runs the offline queries against the
 * downloaded files: search by plan and number, the parcel at a point, the pack covering that
 * point, and the parcels in a small box around it.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String server = args[0], packId = args[1];
        double lat = Double.parseDouble(args[4]), lng = Double.parseDouble(args[5]);
        // These static addresses are read when the requests go out, so they must be set before the
        // catalogue is used or any download starts.
        OfficialClient.baseUrl = server + "/parcels/MapServer";
        Offline.satTilesUrl = server + "/sat/tile/";
        Offline.osmTilesUrl = server + "/osm/";
        File dataDir = new File("target/example-data");

        Offline.Pack pack = null;
        // Each municipality pack is printed and may match; the second loop over PACKS runs
        // afterwards, so a match there replaces one found here.
        for (Offline.Pack p : Offline.municipalityPacks()) {
            System.out.println(p.id + "  " + p.name + "  " + Offline.fmtBytes(Offline.estimateBytes(p)));
            if (p.id.equals(packId)) pack = p;
        }
        for (Offline.Pack p : Offline.PACKS)
            if (p.id.equals(packId)) pack = p;
        if (pack == null) {
            System.err.println("No pack has the id " + packId);
            System.exit(1);
        }

        // The callback gets a percentage and a stage name; the returned meta object carries the
        // parcel and tile counts printed next.
        JSONObject meta = Offline.download(dataDir, pack, (pct, stage) -> System.out.println(pct + "% " + stage));
        System.out.println("downloaded: " + meta.getInt("parcels") + " parcels, " + meta.getInt("tiles") + " tiles");
        for (Offline.Pack p : Offline.downloadedPacks(dataDir))
            System.out.println("pack " + p.id + "  " + p.path + "  " + Offline.fmtBytes(Offline.dirSize(Offline.packDir(dataDir, p))));

        JSONArray found = Offline.search(dataDir, Collections.singletonList(args[2]), args[3], true, "");
        System.out.println("search plan " + args[2] + " number " + args[3] + ": " + found);
        // parcelAt gives null when no parcel is taken for the point, hence the "none" branch
        // below.
        JSONObject at = Offline.parcelAt(dataDir, lat, lng, 15);
        System.out.println("parcel at " + lat + "," + lng + ": " + (at == null ? "none" : at.getJSONObject("attributes")));
        Offline.Pack covering = Offline.packContaining(dataDir, lat, lng, false);
        System.out.println("pack containing it: " + (covering == null ? "none" : covering.name));
        // Adding and subtracting 0.002° on each side gives a 0.004° box; at most 500 parcels come
        // back.
        List<Object[]> inView = Offline.viewportParcels(dataDir, lat - 0.002, lng - 0.002, lat + 0.002, lng + 0.002, 500);
        System.out.println("parcels in a 0.004° box around it: " + inView.size());
    }
}
