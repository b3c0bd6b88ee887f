// Replacement for OpenMap's ESRIRecord, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.layer.shape;

import java.nio.ByteBuffer;

/**
 * A record of an ESRI .shp file.
 */
public abstract class ESRIRecord {

    /** Record number as in the .shp file, starting at 1. */
    public int recordNumber;

    /** Bounding box in decimal degrees (x = longitude, y = latitude). */
    public double xmin = Double.NaN, ymin = Double.NaN, xmax = Double.NaN, ymax = Double.NaN;

    public int getRecordNumber() {
        return recordNumber;
    }

    /** Length of the record content in bytes (without the 8-byte record header). */
    abstract int getContentLength();

    /** Writes the record content (little-endian buffer, positioned). */
    abstract void writeContent(ByteBuffer buf);
}
