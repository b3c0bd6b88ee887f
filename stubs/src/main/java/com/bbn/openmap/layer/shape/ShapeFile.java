// Replacement for OpenMap's ShapeFile, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.layer.shape;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * An ESRI .shp file, read record by record or appended to. The .shx index is rewritten on close
 * when records were added.
 */
public class ShapeFile {

    private final String path;
    private final RandomAccessFile raf;
    private int shapeType;
    private double xmin, ymin, xmax, ymax;
    private boolean empty = true;
    private long readPos = 100;
    private boolean modified;

    public ShapeFile(String path) throws IOException {
        this.path = path;
        File file = new File(path);
        raf = new RandomAccessFile(file, !file.exists() || file.canWrite() ? "rw" : "r");
        if (raf.length() < 100) {
            writeHeader();
        } else {
            byte[] header = new byte[100];
            raf.readFully(header);
            ByteBuffer buf = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            shapeType = buf.getInt(32);
            xmin = buf.getDouble(36);
            ymin = buf.getDouble(44);
            xmax = buf.getDouble(52);
            ymax = buf.getDouble(60);
            empty = raf.length() <= 100;
        }
    }

    public void setShapeType(int type) throws IOException {
        shapeType = type;
        writeHeader();
    }

    /** Next record from the start of the file on; null at its end. */
    public ESRIRecord getNextRecord() throws IOException {
        if (readPos + 8 > raf.length()) {
            return null;
        }
        raf.seek(readPos);
        int recNum = raf.readInt();
        byte[] content = new byte[raf.readInt() * 2];
        raf.readFully(content);
        readPos += 8 + content.length;
        return parseRecord(recNum, content);
    }

    /** Appends the record under its own recordNumber. */
    public void add(ESRIRecord rec) throws IOException {
        int length = rec.getContentLength();
        ByteBuffer buf = ByteBuffer.allocate(8 + length);
        buf.putInt(rec.recordNumber);
        buf.putInt(length / 2);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        rec.writeContent(buf);
        raf.seek(raf.length());
        raf.write(buf.array());
        if (!Double.isNaN(rec.xmin)) {
            extend(rec.xmin, rec.ymin, rec.xmax, rec.ymax);
        }
        modified = true;
        writeHeader();
    }

    /**
     * Checks the header's file length and bounding box against the records. Returns true when
     * they agree; with repair the header is rewritten from the records.
     */
    public boolean verify(boolean repair, boolean verbose) throws IOException {
        raf.seek(0);
        byte[] header = new byte[100];
        raf.readFully(header);
        ByteBuffer hdr = ByteBuffer.wrap(header);
        long headerLength = hdr.getInt(24) * 2L;
        hdr.order(ByteOrder.LITTLE_ENDIAN);
        double[] headerBox = { hdr.getDouble(36), hdr.getDouble(44), hdr.getDouble(52), hdr.getDouble(60) };

        double oldXmin = xmin, oldYmin = ymin, oldXmax = xmax, oldYmax = ymax;
        empty = true;
        long pos = 100;
        boolean ok = true;
        while (pos + 8 <= raf.length()) {
            raf.seek(pos);
            raf.readInt();
            int length = raf.readInt() * 2;
            if (pos + 8 + length > raf.length()) {
                if (verbose) {
                    System.out.println("ShapeFile " + path + ": record at " + pos + " runs past the end of the file");
                }
                ok = false;
                break;
            }
            byte[] content = new byte[Math.min(length, 36)];
            raf.readFully(content);
            ByteBuffer buf = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);
            if (content.length == 36 && buf.getInt(0) != 0) {
                extend(buf.getDouble(4), buf.getDouble(12), buf.getDouble(20), buf.getDouble(28));
            }
            pos += 8 + length;
        }
        if (headerLength != raf.length()) {
            if (verbose) {
                System.out.println("ShapeFile " + path + ": header file length " + headerLength + ", actual " + raf.length());
            }
            ok = false;
        }
        if (!empty && (headerBox[0] != xmin || headerBox[1] != ymin || headerBox[2] != xmax || headerBox[3] != ymax)) {
            if (verbose) {
                System.out.println("ShapeFile " + path + ": header bounding box differs from the records' bounds");
            }
            ok = false;
        }
        if (repair) {
            writeHeader();
        } else {
            xmin = oldXmin;
            ymin = oldYmin;
            xmax = oldXmax;
            ymax = oldYmax;
        }
        return ok;
    }

    public void close() throws IOException {
        if (modified) {
            writeIndex();
        }
        raf.close();
    }

    private void extend(double x0, double y0, double x1, double y1) {
        if (empty) {
            xmin = x0;
            ymin = y0;
            xmax = x1;
            ymax = y1;
            empty = false;
        } else {
            xmin = Math.min(xmin, x0);
            ymin = Math.min(ymin, y0);
            xmax = Math.max(xmax, x1);
            ymax = Math.max(ymax, y1);
        }
    }

    private ByteBuffer header(long fileLength) {
        ByteBuffer buf = ByteBuffer.allocate(100);
        buf.putInt(0, 9994);
        buf.putInt(24, (int) (fileLength / 2));
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(28, 1000);
        buf.putInt(32, shapeType);
        buf.putDouble(36, xmin);
        buf.putDouble(44, ymin);
        buf.putDouble(52, xmax);
        buf.putDouble(60, ymax);
        return buf;
    }

    private void writeHeader() throws IOException {
        raf.seek(0);
        raf.write(header(Math.max(100, raf.length())).array());
    }

    private void writeIndex() throws IOException {
        List<long[]> entries = new ArrayList<>();
        for (long pos = 100; pos + 8 <= raf.length();) {
            raf.seek(pos + 4);
            int words = raf.readInt();
            entries.add(new long[] { pos / 2, words });
            pos += 8 + words * 2L;
        }
        ByteBuffer buf = ByteBuffer.allocate(100 + 8 * entries.size());
        buf.put(header(100 + 8L * entries.size()));
        for (long[] e : entries) {
            buf.putInt((int) e[0]);
            buf.putInt((int) e[1]);
        }
        String shx = path.matches("(?s).*\\.[sS][hH][pP]") ? path.substring(0, path.length() - 1)
                + (path.endsWith("p") ? "x" : "X") : path + ".shx";
        try (RandomAccessFile out = new RandomAccessFile(shx, "rw")) {
            out.setLength(0);
            out.write(buf.array());
        }
    }

    /** Parses the content of one record (shape type first, little-endian). */
    static ESRIRecord parseRecord(int recNum, byte[] content) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);
        int type = buf.getInt();
        ESRIPolygonRecord rec;
        if (type == 0) {
            rec = new ESRIPolygonRecord();
        } else if (type == 3 || type == 5 || type == 13 || type == 15 || type == 23 || type == 25) {
            rec = ESRIPolygonRecord.read(type, buf);
        } else {
            // Point and multipoint records end here with an IOException, unlike OpenMap's
            // ShapeFile, which reads them as point records.
            throw new IOException("Unsupported shape type " + type + " in record " + recNum);
        }
        rec.recordNumber = recNum;
        return rec;
    }

    /** All records of a whole .shp file held in memory. */
    static List<ESRIRecord> readAll(byte[] data) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(data);
        if (data.length < 100 || buf.getInt(0) != 9994) {
            throw new IOException("Not a shape file");
        }
        List<ESRIRecord> records = new ArrayList<>();
        int pos = 100;
        while (pos + 8 <= data.length) {
            int recNum = buf.getInt(pos);
            int length = buf.getInt(pos + 4) * 2;
            byte[] content = new byte[length];
            System.arraycopy(data, pos + 8, content, 0, length);
            records.add(parseRecord(recNum, content));
            pos += 8 + length;
        }
        return records;
    }
}
