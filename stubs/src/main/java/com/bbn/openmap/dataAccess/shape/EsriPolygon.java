// Replacement for OpenMap's EsriPolygon, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.dataAccess.shape;

import com.bbn.openmap.omGraphics.OMPoly;

import java.awt.Shape;

/**
 * One ring (or line part) of a shape record, drawn with straight lines.
 */
public class EsriPolygon extends OMPoly {

    /**
     * @param radians {lat0, lon0, lat1, lon1, ...} in radians
     * @param isPolygon closed and fillable
     */
    public EsriPolygon(float[] radians, boolean isPolygon) {
        super(toDouble(radians), RADIANS, LINETYPE_STRAIGHT);
        setIsPolygon(isPolygon);
    }

    private static double[] toDouble(float[] f) {
        double[] d = new double[f.length];
        for (int i = 0; i < f.length; i++) {
            d[i] = f[i];
        }
        return d;
    }

    /** Screen shape of the last generate, null if not visible. */
    Shape getScreenShape() {
        return shape;
    }
}
