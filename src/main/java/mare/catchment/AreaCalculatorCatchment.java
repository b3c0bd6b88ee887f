/*
 * Computes the total deposition and covered surface for the polygons of one shape record against a
 * gridded data field. calculateDeposition projects each polygon into the catchment grid's XY plane
 * through CatchmentUtils and wraps it in a java.awt.geom Area. It hands that Area to
 * calcAreaDeposition, which intersects it cell by cell with the grid and sums data value times
 * covered km2. Polygons found counter-clockwise by isCCW count as holes and are subtracted. The
 * constructor takes the name and record from an AreaProperties, and calculateDeposition writes the
 * polygon name, surface, amount and record of used polygons back to it; the warning flag is shared
 * by both methods for the length of one call.
 */
package mare.catchment;

import com.bbn.openmap.layer.shape.ESRIPoly;
import com.bbn.openmap.layer.shape.ESRIPolygonRecord;
import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JOptionPane;

import mare.AreaProperties;
import mare.Global;
import mare.Utilities;

public class AreaCalculatorCatchment {
    
   
    /**
     * Package-visible, unlike the other fields; the constructor dereferences it at once, so it
     * must not be null.
     */
    AreaProperties areaProps = null;
    private ESRIPolygonRecord record = null;
    /**
     * Reset by each calculateDeposition call; once true, calcAreaDeposition shows no more coverage
     * dialogs, so at most one appears per call.
     */
    private boolean isDataCoverageWarningSent = false;
    private String name = ""; 
    private String polygonName = ""; 
    /**
     * Both hold -999 until the first calculateDeposition call, which resets them to 0 and
     * accumulates into them.
     */
    private double surface = -999;
    private double amount = -999;
 
    
    /**
     * Collects, in radians, each polygon that took part in the last calculation, holes included.
     */
    private ESRIPolygonRecord calculatedRecord  = null;
     
    public AreaCalculatorCatchment(AreaProperties areaProps) {
        // The record is cast to ESRIPolygonRecord, so any other record type throws
        // ClassCastException here.
        setAreaProps(areaProps);
        name = getAreaProps().getName();
        record = (ESRIPolygonRecord) getAreaProps().getRecord();
    }

    public void calculateDeposition(double[][] depositionData, boolean clickedPolyOnly , boolean isVerbose) {
        // A non-verbose call starts with the flag already set, which suppresses both coverage
        // dialogs in calcAreaDeposition.
        isDataCoverageWarningSent = !isVerbose;
        amount = 0.0;
        surface = 0.0;

        polygonName = name;
        calculatedRecord  = new ESRIPolygonRecord();

        LatLonPoint   clickLatLon = areaProps.getClickLatLon();

        // In clicked mode the click position is appended to the name, so results for different
        // polygons of one record can be told apart.
        if (clickedPolyOnly) {
            polygonName += "(" + Utilities.latToStr(clickLatLon.getLatitude()) + " "
                    + Utilities.lonToStr(clickLatLon.getLongitude()) + ")";
        }
        areaProps.setPolygonName(polygonName);

        // The click is projected with the same getXY used for the vertices (latitude first), so
        // Area.contains compares points in one plane.
        Point2D p = (Point2D.Double) CatchmentUtils.getXY(clickLatLon.getLatitude(), clickLatLon.getLongitude());
        
        int nPolys = record.polygons.length;

        SurfaceAmount calcResult = null;
        Area area = null; 
        // Whole-record mode: every ring contributes, with outer rings adding and holes subtracting
        // their full amount and covered surface.
        if (!clickedPolyOnly) {
            for (int k = 0; k < nPolys; k++) {
                ESRIPoly.ESRIFloatPoly poly = (ESRIPoly.ESRIFloatPoly) record.polygons[k];
                // What if multiple sub areas? pick up the clicked one or all at once?
                boolean hole = isCCW(poly);
                area = new Area(getPath(poly));
                calcResult = calcAreaDeposition(depositionData, area);
                if (hole) {
                    amount -= calcResult.amount;
                    surface -= calcResult.surfaceWithData;
                } else {
                    amount += calcResult.amount;
                    surface += calcResult.surfaceWithData;
                }
                // Holes are recorded too, so the stored record reproduces the whole shape.
                calculatedRecord.add(poly.getRadians());
            }
        } else {

            // Clicked mode builds all Areas first because the hole test below compares every hole
            // against the selected ring.
            Area[] areas = new Area[nPolys];
            boolean[] holes = new boolean[nPolys];
            int iSelected = -1;
            for (int i = 0; i < nPolys; i++) {
                ESRIPoly.ESRIFloatPoly poly = (ESRIPoly.ESRIFloatPoly) record.polygons[i];
                areas[i] = new Area(getPath(poly));
                holes[i] = isCCW(poly);
                // If several outer rings contain the click, the last one in record order is
                // selected. A click inside a hole raises the error dialog whatever isVerbose is,
                // and an outer ring that also contains the point can still be selected.
                if (areas[i].contains(p)) {
                    if (!holes[i]) {
                        iSelected = i;
                    } else {

                        JOptionPane.showMessageDialog(null, 
                                     "Clicked polygon looks like a hole!",
                                     "Error", JOptionPane.ERROR_MESSAGE);

                        if (Global.isTestMode) {
                            System.out.printf("emep.AreaProperties: nPolys= %d iSelected= %d isHole= %b  %n",nPolys,i,holes[i]);
                            for (int k=0;k<poly.nPoints;k++){
                                System.out.printf("%d, %f, %f %n",k, poly.getX(k), poly.getY(k));
                            }    
                        }
                    }    
                }


            }
            // With no selection, amount and surface stay 0 and the stored record stays empty.
            if (iSelected >= 0) {
                calcResult = calcAreaDeposition(depositionData, areas[iSelected]);
                amount = calcResult.amount;
                surface = calcResult.surfaceWithData;
                // start new calculated record
                calculatedRecord  = new ESRIPolygonRecord();
                calculatedRecord.add(((ESRIPoly.ESRIFloatPoly) record.polygons[iSelected]).getRadians());

                for (int i = 0; i < nPolys; i++) {
                    // A hole belongs to the selected ring if their intersection has positive area
                    // by calcArea; the hole's whole deposition is then subtracted, not just the
                    // overlapping part. Example: if the selected ring gives 50 and one overlapping
                    // hole gives 8, the stored amount is 42.
                    if (holes[i]) {
                        Area intersection = (Area) areas[iSelected].clone();
                        intersection.intersect(areas[i]);
                        if (calcArea(intersection) > 0.) {
                            // This is a hole of the clicked polygon
                            calcResult = calcAreaDeposition(depositionData, areas[i]);
                            amount -= calcResult.amount;
                            surface -= calcResult.surfaceWithData;
                            calculatedRecord.add(((ESRIPoly.ESRIFloatPoly) record.polygons[i]).getRadians());
                        }
                    }
                }
            }

        }

        // Results reach AreaProperties only here, after all holes are handled.
        getAreaProps().setSurface(surface);
        getAreaProps().setAmount(amount);
        getAreaProps().setCalculatedRecord(calculatedRecord);
    }
    
    private GeneralPath getPath(ESRIPoly.ESRIFloatPoly poly) {
        // Vertices are converted with getY as latitude and getX as longitude, then narrowed to
        // float; fewer than two points yields null instead of a path.
        GeneralPath path = null;
        if (poly.nPoints > 1) {
            path = new GeneralPath();
            Point2D p = (Point2D.Double) CatchmentUtils.getXY(poly.getY(0), poly.getX(0));
            path.moveTo((float) p.getX(), (float) p.getY());
            for (int k = 1; k < poly.nPoints; k++) {
                p = (Point2D.Double) CatchmentUtils.getXY(poly.getY(k), poly.getX(k));
                path.lineTo((float) p.getX(), (float) p.getY());
            }
            // closePath adds the closing edge, so the repeated first vertex of a ring only yields
            // a zero-length segment.
            path.closePath();
        }
        return path;
    }

    /**
     * Is polygon drawn in CC direction?
     *
     * @param poly the polygon to check
     * @return true if drawn counter-clockwise (treated as a hole), false otherwise
     */
    private boolean isCCW(ESRIPoly.ESRIFloatPoly poly) {
        // The area-based sign decides; the minimum-y test runs only in test mode and prints the
        // ring when the two disagree.
        boolean usingArea = isCCW_area(poly);
        if (Global.isTestMode) {
            boolean usingMinY = isCCW_minY(poly); // alternative check, used only for diagnostics
            if (usingArea != usingMinY) {
                System.out.printf("isCCW: using area=%b but using minY=%b %n", usingArea, usingMinY);
                for (int i = 0; i < poly.nPoints; i++) {
                    System.out.printf(" %5d %f %f %n", i, poly.getX(i), poly.getY(i));
                }
            }
        }
        return usingArea;
    }

    private boolean isCCW_area(ESRIPoly.ESRIFloatPoly poly) {
        double area2 = 0.;
        int n = poly.nPoints - 1; // The first point is repeated
        // Sums x_i times (y_next minus y_prev), which is twice the signed area by the shoelace
        // formula; in wraps modulo n, and the last term uses the repeated point n in place of
        // point 0. Example: the ring (0,0),(1,0),(1,1),(0,1),(0,0) gives n=4 and terms 1, 1, 0, 0,
        // so area2 is 2 and the ring is counter-clockwise.
        for (int i = 1; i <= n; i++) {
            int in = (i + 1) % n;
            area2 += poly.getX(i) * (poly.getY(in) - poly.getY(i - 1));
        }
        // Positive means counter-clockwise with x growing rightward and y upward; a ring with zero
        // area counts as clockwise.
        return (area2 > 0.);
    }

    private boolean isCCW_minY(ESRIPoly.ESRIFloatPoly poly) {
        // Iterates over points, checks for minimum y
        int n = poly.nPoints - 1; // The first point is repeated
        double min = poly.getY(0);
        int minIndex = 0;
        // Strict less-than keeps the first of several equal minima; point n equals point 0, so it
        // never replaces it.
        for (int i = 1; i <= n; i++) {
            if (poly.getY(i) < min) {
                min = poly.getY(i);
                minIndex = i;
            }
        }
        // The lowest vertex is convex, so the turn through it and its neighbours has the ring's
        // orientation; ib wraps from 0 to n-1, skipping the duplicate point n.
        int i = minIndex;  // point with minimum y
        int ib = (i - 1 + n) % n;  // point to the left
        int in = (i + 1) % n;      // point to the right
        return isCCW(poly.getX(ib), poly.getY(ib), poly.getX(i), poly.getY(i), poly.getX(in), poly.getY(in));
    }

    private boolean isCCW(double x1, double y1, double x2, double y2, double x3, double y3) {
        // Sums the terms of the determinant with rows (x, y, 1), twice the signed triangle area;
        // positive means a left turn. Example: (0,0), (1,0), (0,1) gives det 1, so true.
        double det = 0;
        det += x2 * y3 - y2 * x3;
        det -= x1 * y3 - y1 * x3;
        det += x1 * y2 - y1 * x2;
        return (det > 0.);
    }

    /**
     * Pairs the covered surface in km2 with the area-weighted deposition total for one Area.
     */
    private class SurfaceAmount {

        double surfaceWithData;
        double amount;

        SurfaceAmount(double surfaceWithData, double amount) {
            this.surfaceWithData = surfaceWithData;
            this.amount = amount;
        }
    }

    private SurfaceAmount calcAreaDeposition(double[][] data, Area area) {

        double totAmount = 0;    // total amount of deposition for the area
        double totSurface = 0;   // total surface of the area
        double surfaceWithData = 0;  // total surface of the area where we have data

        // Area bounds
        Rectangle2D bounds = area.getBounds2D();
        // Bounds are in the projected XY plane, the same plane as the CatchmentUtils extent, so
        // the two compare directly.
        double xBegin = bounds.getMinX() ;
        double xEnd = bounds.getMaxX() ;
        double yBegin = bounds.getMinY() ;
        double yEnd = bounds.getMaxY() ;

        // This warning and the one after the cell loop share the flag, so each calculateDeposition
        // call shows at most one of them.
        if (!isDataCoverageWarningSent
                && (xBegin < CatchmentUtils.getMinX() || xEnd > CatchmentUtils.getMaxX()
                || yBegin < CatchmentUtils.getMinY() || yEnd > CatchmentUtils.getMaxY())) {
            JOptionPane.showMessageDialog(null,
                    "Area \"" + polygonName + "\" exceeds catchment grid coverage.\nCalculation performed for covered subarea only",
                    "Warning", JOptionPane.INFORMATION_MESSAGE);
            isDataCoverageWarningSent = true;
        }

        // Catchmant coverage
        Area catchmantArea = new Area(new Rectangle2D.Double(xBegin, yBegin, xEnd - xBegin, yEnd - yBegin));
        // Clipping to the area's own bounding box leaves the shape unchanged; each cell square
        // below is intersected with this Area.
        catchmantArea.intersect(area);

        double gridStep = CatchmentUtils.getStep();

        Point2D pointLeftDown = CatchmentUtils.getIndices_XY(xBegin, yBegin);
        Point2D pointRightUp = CatchmentUtils.getIndices_XY(xEnd, yEnd);

        // Corner positions are rounded to the nearest cell index and clamped to 0..nx-1 and
        // 0..ny-1; parts of the area beyond the grid get no cells, which is what the coverage
        // warning reports.
        int iB = Math.min(CatchmentUtils.nx-1,Math.max(0, (int) Math.round(pointLeftDown.getX())));
        int iE = Math.max(0, Math.min(CatchmentUtils.nx-1, (int) Math.round(pointRightUp.getX())));
        int jB = Math.min(CatchmentUtils.ny-1,Math.max(0, (int) Math.round(pointLeftDown.getY())));
        int jE = Math.max(0, Math.min(CatchmentUtils.ny-1, (int) Math.round(pointRightUp.getY())));

        Area cellArea   = null;
        double surface = 0;
        for (int i = iB; i <= iE; i++) {
            double x = CatchmentUtils.getX(i);
            for (int j = jB; j <= jE; j++) {
                double y = CatchmentUtils.getY(j);
                // Each cell is a square of side gridStep centred on getX(i), getY(j); only its
                // overlap with the area counts.
                cellArea = new Area(new Rectangle2D.Double(x - 0.5 * gridStep, y - 0.5 * gridStep, gridStep, gridStep));
                cellArea.intersect(catchmantArea);
                surface = calcArea(cellArea) * 1.e-6; // m2 --> km2
                totSurface += surface;

                // Negative values mark cells without data: they add to totSurface but not to
                // surfaceWithData or the amount, and a null grid leaves both at 0. Example: a cell
                // overlapping 0.25 km2 and holding 4.0 adds 1.0 to totAmount.
                if (data != null && data[i][j] >= 0.) {
                    totAmount += data[i][j] * surface;
                    surfaceWithData += surface;
                }
            }
        }

        // check data coverage
        if (!isDataCoverageWarningSent && totSurface - surfaceWithData > 0.001) {
            JOptionPane.showMessageDialog(null,
                    "Data do not cover \"" + polygonName + "\" completely.\nCalculation performed for covered subarea only",
                    "Warning", JOptionPane.INFORMATION_MESSAGE);
            isDataCoverageWarningSent = true;
        }
        // Only surfaceWithData is returned, so the caller's surface excludes cells with missing
        // data.
        return new SurfaceAmount(surfaceWithData, totAmount);
    }

    private double calcArea(Area area) {
        // sum of trapezoids
        double sum = 0.;
        final int SEGCLOSE = PathIterator.SEG_CLOSE;
        final int SEGLINE = PathIterator.SEG_LINETO;
        final int SEGMOVE = PathIterator.SEG_MOVETO;
        float xBegin = 0.f, yBegin = 0.f;
        float xPrev = 0.f, yPrev = 0.f;

        float coords[] = new float[6];
        for (PathIterator iterator = area.getPathIterator(null); !iterator.isDone(); iterator.next()) {
            switch (iterator.currentSegment(coords)) {
                case SEGMOVE:
                    xBegin = coords[0];
                    yBegin = coords[1];
                    break;
                case SEGLINE:
                    sum += 0.5 * (coords[0] - xPrev) * (coords[1] + yPrev);
                    break;
                case SEGCLOSE:
                    sum += 0.5 * (xBegin - xPrev) * (yBegin + yPrev);
                    break;
                default:
                    // Every Area here is built from straight-edged paths and rectangles; a curve
                    // segment ends with InternalError.
                    throw new InternalError();
            }
            // For SEG_CLOSE, currentSegment fills no coords, so these keep stale values until the
            // next SEG_MOVETO resets the start point.
            xPrev = coords[0];
            yPrev = coords[1];
        }
        return sum;
    }

    /**
     * @return the areaProps
     */
    public AreaProperties getAreaProps() {
        return areaProps;
    }

    /**
     * @param areaProps the areaProps to set
     */
    public void setAreaProps(AreaProperties areaProps) {
        this.areaProps = areaProps;
    }
}
