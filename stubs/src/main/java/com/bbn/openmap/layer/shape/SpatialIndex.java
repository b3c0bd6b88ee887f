// Replacement for OpenMap's SpatialIndex, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.layer.shape;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the records of a shape file by bounding box. Works on the records the layer read from
 * its .shp file; no separate index file is used.
 */
public class SpatialIndex {

    private final List<ESRIRecord> records;

    SpatialIndex(List<ESRIRecord> records) {
        this.records = records;
    }

    /** All records whose bounding box meets the given box (decimal degrees). */
    public ESRIRecord[] locateRecords(double xmin, double ymin, double xmax, double ymax) throws IOException {
        List<ESRIRecord> found = new ArrayList<>();
        for (ESRIRecord rec : records) {
            if (rec.xmin <= xmax && rec.xmax >= xmin && rec.ymin <= ymax && rec.ymax >= ymin) {
                found.add(rec);
            }
        }
        return found.toArray(new ESRIRecord[0]);
    }
}
