// Replacement for OpenMap's ESRIPoly, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.layer.shape;

/**
 * One ring (part) of a shape record.
 */
public abstract class ESRIPoly {

    /** Number of points, the closing point of a ring included. */
    public int nPoints;

    /** Longitude of point i, decimal degrees. */
    public abstract double getX(int i);

    /** Latitude of point i, decimal degrees. */
    public abstract double getY(int i);

    /**
     * Ring stored as float radians {lat0, lon0, lat1, lon1, ...}, so that getRadians() handed to
     * ESRIPolygonRecord.add(float[]) gives back exactly the same points.
     */
    public static class ESRIFloatPoly extends ESRIPoly {

        protected float[] radians;

        public ESRIFloatPoly(float[] radians) {
            this.radians = radians;
            nPoints = radians.length / 2;
        }

        public float[] getRadians() {
            return radians;
        }

        @Override
        public double getX(int i) {
            return Math.toDegrees(radians[2 * i + 1]);
        }

        @Override
        public double getY(int i) {
            return Math.toDegrees(radians[2 * i]);
        }
    }
}
