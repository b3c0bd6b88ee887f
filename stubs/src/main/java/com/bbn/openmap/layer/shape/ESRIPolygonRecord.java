// Replacement for OpenMap's ESRIPolygonRecord, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.layer.shape;

import com.bbn.openmap.dataAccess.shape.EsriPolygon;
import com.bbn.openmap.dataAccess.shape.EsriPolygonList;
import com.bbn.openmap.omGraphics.DrawingAttributes;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A polygon (shape type 5) or polyline (3) record: one ESRIFloatPoly per part. Records of the
 * Z and M variants are read as 2-D.
 */
public class ESRIPolygonRecord extends ESRIRecord {

    public ESRIPoly[] polygons = new ESRIPoly[0];

    /** 5 = polygon, 3 = polyline. */
    public int shapeType = 5;

    public ESRIPolygonRecord() {
    }

    /**
     * Appends a part given as float radians {lat0, lon0, lat1, lon1, ...}, as returned by
     * ESRIFloatPoly.getRadians().
     */
    public void add(float[] radians) {
        polygons = Arrays.copyOf(polygons, polygons.length + 1);
        polygons[polygons.length - 1] = new ESRIPoly.ESRIFloatPoly(radians);
        updateBounds();
    }

    /**
     * Adds the record to the list as one graphic: an EsriPolygon for a single part, else an
     * EsriPolygonList of them. Returns the graphic added.
     */
    public OMGraphic addOMGraphics(OMGraphicList list, DrawingAttributes da) {
        OMGraphic omg;
        if (polygons.length == 1) {
            omg = new EsriPolygon(((ESRIPoly.ESRIFloatPoly) polygons[0]).getRadians(), shapeType == 5);
        } else {
            EsriPolygonList lst = new EsriPolygonList();
            for (ESRIPoly poly : polygons) {
                lst.addOMGraphic(new EsriPolygon(((ESRIPoly.ESRIFloatPoly) poly).getRadians(), shapeType == 5));
            }
            omg = lst;
        }
        if (da != null) {
            da.setTo(omg);
        }
        list.add(omg);
        return omg;
    }

    void updateBounds() {
        xmin = ymin = Double.POSITIVE_INFINITY;
        xmax = ymax = Double.NEGATIVE_INFINITY;
        for (ESRIPoly poly : polygons) {
            for (int i = 0; i < poly.nPoints; i++) {
                xmin = Math.min(xmin, poly.getX(i));
                xmax = Math.max(xmax, poly.getX(i));
                ymin = Math.min(ymin, poly.getY(i));
                ymax = Math.max(ymax, poly.getY(i));
            }
        }
        if (xmin > xmax) {
            xmin = ymin = xmax = ymax = Double.NaN;
        }
    }

    /**
     * Reads the content of a record of type 3, 5, 13, 15, 23 or 25 (after its shape type) from a
     * little-endian buffer. Z and M values are skipped.
     */
    static ESRIPolygonRecord read(int type, ByteBuffer buf) {
        ESRIPolygonRecord rec = new ESRIPolygonRecord();
        rec.shapeType = type % 10;
        rec.xmin = buf.getDouble();
        rec.ymin = buf.getDouble();
        rec.xmax = buf.getDouble();
        rec.ymax = buf.getDouble();
        int numParts = buf.getInt();
        int numPoints = buf.getInt();
        int[] parts = new int[numParts + 1];
        for (int i = 0; i < numParts; i++) {
            parts[i] = buf.getInt();
        }
        parts[numParts] = numPoints;
        rec.polygons = new ESRIPoly[numParts];
        for (int p = 0; p < numParts; p++) {
            float[] radians = new float[2 * (parts[p + 1] - parts[p])];
            for (int i = 0; i < radians.length; i += 2) {
                radians[i + 1] = (float) Math.toRadians(buf.getDouble());
                radians[i] = (float) Math.toRadians(buf.getDouble());
            }
            rec.polygons[p] = new ESRIPoly.ESRIFloatPoly(radians);
        }
        return rec;
    }

    @Override
    int getContentLength() {
        int numPoints = 0;
        for (ESRIPoly poly : polygons) {
            numPoints += poly.nPoints;
        }
        return 44 + 4 * polygons.length + 16 * numPoints;
    }

    @Override
    void writeContent(ByteBuffer buf) {
        updateBounds();
        buf.putInt(shapeType);
        buf.putDouble(polygons.length == 0 ? 0 : xmin);
        buf.putDouble(polygons.length == 0 ? 0 : ymin);
        buf.putDouble(polygons.length == 0 ? 0 : xmax);
        buf.putDouble(polygons.length == 0 ? 0 : ymax);
        buf.putInt(polygons.length);
        int numPoints = 0;
        for (ESRIPoly poly : polygons) {
            numPoints += poly.nPoints;
        }
        buf.putInt(numPoints);
        int start = 0;
        for (ESRIPoly poly : polygons) {
            buf.putInt(start);
            start += poly.nPoints;
        }
        for (ESRIPoly poly : polygons) {
            for (int i = 0; i < poly.nPoints; i++) {
                buf.putDouble(poly.getX(i));
                buf.putDouble(poly.getY(i));
            }
        }
    }
}
