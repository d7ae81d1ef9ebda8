package com.garravik.land;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

/** Test helper: runs stubs/StandIn.java in its own JVM and points the library at it. */
final class StandInServer {
    static Process process;

    static void start() throws Exception {
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandIn.java", "0")
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        String url = line.substring(line.indexOf("http"));
        OfficialClient.baseUrl = url + "/parcels/MapServer";
        Offline.satTilesUrl = url + "/sat/tile/";
        Offline.osmTilesUrl = url + "/osm/";
    }

    static void stop() {
        if (process != null) process.destroy();
    }

    /** A new data folder holding the given packs, each fetched from the stand-in by download. */
    static File download(Offline.Pack... packs) throws Exception {
        File dir = Files.createTempDirectory("land").toFile();
        for (Offline.Pack p : packs) Offline.download(dir, p, null);
        return dir;
    }

    static Offline.Pack pack(String id) {
        for (Offline.Pack p : Offline.PACKS) if (p.id.equals(id)) return p;
        for (Offline.Pack p : Offline.municipalityPacks()) if (p.id.equals(id)) return p;
        throw new IllegalArgumentException(id);
    }
}
