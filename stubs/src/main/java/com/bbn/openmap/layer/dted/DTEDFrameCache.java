// Replacement for OpenMap's DTEDFrameCache, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.layer.dted;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Elevations from DTED level 0/1/2 cells, files DIR/[dted/]{e|w}LLL/{n|s}LL.dt{2,1,0} (lower or
 * upper case), the last numFrames cells kept in memory.
 */
public class DTEDFrameCache {

    /** Elevation returned where there is no data. */
    private static final int NO_DATA = -500;

    private final String[] dirs;
    private final Map<String, Frame> frames;

    /** One cell: posts by longitude line, each south to north. */
    private static class Frame {
        int nLon, nLat;
        short[] posts;
    }

    public DTEDFrameCache(String[] dtedDirPaths, final int numFrames) {
        dirs = dtedDirPaths;
        frames = new LinkedHashMap<String, Frame>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Frame> eldest) {
                return size() > numFrames;
            }
        };
    }

    /** Elevation in metres of the nearest post, -500 when there is no data. */
    public synchronized int getElevation(float lat, float lon) {
        int la = (int) Math.floor(lat), lo = (int) Math.floor(lon);
        String key = la + "/" + lo;
        Frame f = frames.get(key);
        if (f == null && !frames.containsKey(key)) {
            f = load(la, lo);
            frames.put(key, f);
        }
        if (f == null) {
            return NO_DATA;
        }
        int col = Math.round((lon - lo) * (f.nLon - 1));
        int row = Math.round((lat - la) * (f.nLat - 1));
        int v = f.posts[col * f.nLat + row];
        if (v == -32767) {
            return NO_DATA;
        }
        return v;
    }

    private Frame load(int lat, int lon) {
        String dir = String.format(Locale.ROOT, "%s%03d", lon < 0 ? "w" : "e", Math.abs(lon));
        String file = String.format(Locale.ROOT, "%s%02d", lat < 0 ? "s" : "n", Math.abs(lat));
        for (String base : dirs) {
            for (String sub : new String[] { "", "dted/", "DTED/" }) {
                for (String level : new String[] { "2", "1", "0" }) {
                    String name = sub + dir + "/" + file + ".dt" + level;
                    for (File f : new File[] { new File(base, name), new File(base, name.toUpperCase()) }) {
                        if (f.isFile()) {
                            try {
                                return read(f);
                            } catch (IOException e) {
                                System.err.println("DTEDFrameCache: cannot read " + f + ": " + e);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Reads a cell: UHL (80 bytes), DSI (648), ACC (2700), then one record per longitude line. */
    private static Frame read(File file) throws IOException {
        byte[] b = Files.readAllBytes(file.toPath());
        int uhl = new String(b, 0, Math.min(b.length, 400), "ISO-8859-1").indexOf("UHL");
        if (uhl < 0) {
            throw new IOException("no UHL record");
        }
        Frame f = new Frame();
        f.nLon = Integer.parseInt(new String(b, uhl + 47, 4, "ISO-8859-1").trim());
        f.nLat = Integer.parseInt(new String(b, uhl + 51, 4, "ISO-8859-1").trim());
        f.posts = new short[f.nLon * f.nLat];
        int recordLength = 12 + 2 * f.nLat;
        for (int c = 0; c < f.nLon; c++) {
            int o = uhl + 3428 + c * recordLength + 8;
            for (int r = 0; r < f.nLat; r++) {
                int raw = ((b[o + 2 * r] & 0xFF) << 8) | (b[o + 2 * r + 1] & 0xFF);
                // signed magnitude
                f.posts[c * f.nLat + r] = (short) ((raw & 0x8000) != 0 ? -(raw & 0x7FFF) : raw);
            }
        }
        return f;
    }
}
