/*
 * Computes how much surface a shape's polygons cover on the EMEP grid and how much deposition
 * falls on it, and writes the results into the AreaProperties passed to the constructor.
 * calculateDeposition drives the work. getEMEPPath projects each ring to grid coordinates, isCCW
 * classifies it as outer ring or hole by its winding, and calcAreaDeposition measures it cell by
 * cell, using calcArea for the ring's overlap with each unit cell. Hole results are subtracted
 * from outer-ring results. polygonName and the once-per-run warning flag are set at the start of
 * calculateDeposition and read by calcAreaDeposition, so that helper only works inside a
 * calculation.
 */
package mare.atmosphere;

import com.bbn.openmap.layer.shape.ESRIPoly;
import com.bbn.openmap.layer.shape.ESRIPoly.ESRIFloatPoly;
import com.bbn.openmap.layer.shape.ESRIPolygonRecord;
import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JOptionPane;

import mare.AreaProperties;
import mare.Global;
import mare.Utilities;

public class AreaCalculatorEMEP {

    /**
     * Supplies the area name, shape record and click point, and receives the computed surface,
     * amount, polygon name and calculated record.
     */
    AreaProperties areaProps = null;
    /**
     * The shape's rings in lon/lat: getEMEPPath reads X as longitude and Y as latitude. Every
     * element of polygons is cast to ESRIFloatPoly.
     */
    private ESRIPolygonRecord record = null;
    /**
     * Once a coverage dialog has been shown in a run, this flag suppresses further ones; it is
     * preset to true when the run is not verbose.
     */
    private boolean isDataCoverageWarningSent = false;
    private String name = "";
    private String polygonName = "";
    /**
     * Running totals in km² and tons, reset to zero by every calculateDeposition call before any
     * ring is measured.
     */
    private double surface = -999.;
    private double amount = -999.;

    /**
     * The record with only efectively used polygons (minus those which fell
     * into holes of the original shape).
     */
    private ESRIPolygonRecord calculatedRecord = null;

    public AreaCalculatorEMEP(AreaProperties areaProps) {
        setAreaProps(areaProps);
        name = getAreaProps().getName();
        record = (ESRIPolygonRecord) getAreaProps().getRecord();
    }

    /**
     * Calculates surface area and total deposition within the polygon.
     *
     * @param depositionData deposition data
     * @param clickedPolyOnly if true calculation is performed for one clicked
     * polygon, else for all polygons included
     * @param isVerbose generate warnings
     */
    public void calculateDeposition(double[][] depositionData, boolean clickedPolyOnly, boolean isVerbose) {
        // Non-verbose runs start with the flag already set, so calcAreaDeposition shows neither
        // coverage dialog.
        isDataCoverageWarningSent = !isVerbose;
        amount = 0.;
        surface = 0.;
        polygonName = name;
        // A fresh record per run collects, in radians, the rings that actually entered the totals.
        calculatedRecord = new ESRIPolygonRecord();
        LatLonPoint clickLatLon = areaProps.getClickLatLon();
        if (clickedPolyOnly) {
            // The formatted latitude and longitude of the click are appended in parentheses, so
            // each clicked polygon gets its own row label.
            polygonName += "(" + Utilities.latToStr(clickLatLon.getLatitude()) + " " + Utilities.lonToStr(clickLatLon.getLongitude()) + ")";
        }
        areaProps.setPolygonName(polygonName);
        // Click point in grid coordinates; only the clicked-polygon branch uses it, for its
        // containment test.
        Point2D p = (Point2D.Double) EMEPUtils.emepLatLon2XY(clickLatLon.getLatitude(), clickLatLon.getLongitude());
        int nPolys = record.polygons.length;
        SurfaceAmount calcResult = null;
        Area area = null;
        // In the all-polygons branch each ring is measured on its own and then added, or
        // subtracted if it winds counterclockwise, so a hole cancels the part of its outer ring
        // that it covers.
        if (!clickedPolyOnly) {
            for (int k = 0; k < nPolys; k += 1) {
                ESRIFloatPoly poly = (ESRIFloatPoly) record.polygons[k];
                // Check if polygon counterclockwise
                boolean hole = isCCW(poly);
                area = new Area(getEMEPPath(poly));
                calcResult = calcAreaDeposition(depositionData, area, hole);
                if (hole) {
                    amount -= calcResult.amount;
                    surface -= calcResult.surfaceWithData;
                } else {
                    amount += calcResult.amount;
                    surface += calcResult.surfaceWithData;
                }
                // Every ring, hole or not, is recorded in this branch.
                calculatedRecord.add(poly.getRadians());
            }
        } else {
            // Look for the polygon containing the selected point and its holes (if any)
            Area[] areas = new Area[nPolys];
            // The first pass builds every grid-space area and winding flag and keeps the last
            // non-hole ring containing the click. A containing hole only raises an error dialog,
            // plus a vertex dump in test mode.
            boolean[] holes = new boolean[nPolys];
            int iSelected = -1;
            for (int i = 0; i < nPolys; i += 1) {
                ESRIPoly.ESRIFloatPoly poly = (ESRIFloatPoly) record.polygons[i];
                areas[i] = new Area(getEMEPPath(poly));
                holes[i] = isCCW(poly);
                if (areas[i].contains(p)) {
                    if (!holes[i]) {
                        iSelected = i;
                    } else {
                        JOptionPane.showMessageDialog(null, "Clicked polygon looks like a hole!", "Error", JOptionPane.ERROR_MESSAGE);
                        if (Global.isTestMode) {
                            System.out.printf("emep.AreaProperties: nPolys= %d iSelected= %d isHole= %b  %n", nPolys, i, holes[i]);
                            for (int k = 0; k < poly.nPoints; k += 1) {
                                System.out.printf("%d, %f, %f %n", k, poly.getX(k), poly.getY(k));
                            }
                        }
                    }
                }
            }
            // If no outer ring contains the click, iSelected stays -1, the totals stay zero and
            // the calculated record stays empty.
            if (iSelected >= 0) {
                // Calculate for the selected polygon
                calcResult = calcAreaDeposition(depositionData, areas[iSelected], true);
                amount = calcResult.amount;
                surface = calcResult.surfaceWithData;
                calculatedRecord = new ESRIPolygonRecord();
                calculatedRecord.add(((ESRIPoly.ESRIFloatPoly) record.polygons[iSelected]).getRadians());
                // Adjust for the selected polygon inner holes (if any)
                for (int i = 0; i < nPolys; i += 1) {
                    if (holes[i]) {
                        Area intersection = (Area) areas[iSelected].clone();
                        intersection.intersect(areas[i]);
                        if (calcArea(intersection) > 0.) {
                            // Subtract hole
                            calcResult = calcAreaDeposition(depositionData, areas[i], holes[i]);
                            amount -= calcResult.amount;
                            surface -= calcResult.surfaceWithData;
                            calculatedRecord.add(((ESRIFloatPoly) record.polygons[i]).getRadians());
                        }
                    }
                }
            }
        }
        // Results are written back on every path, including zeros when nothing was selected.
        getAreaProps().setSurface(surface);
        getAreaProps().setAmount(amount);
        getAreaProps().setCalculatedRecord(calculatedRecord);
    }

    /**
     * Projects each vertex (latitude from getY, longitude from getX) into EMEP grid coordinates
     * and joins the vertices with straight lines; a ring of fewer than two points yields null.
     */
    private GeneralPath getEMEPPath(ESRIPoly.ESRIFloatPoly poly) {
        GeneralPath path = null;
        if (poly.nPoints > 1) {
            path = new GeneralPath();
            Point2D p = (Point2D.Double) EMEPUtils.emepLatLon2XY(poly.getY(0), poly.getX(0));
            path.moveTo((float) p.getX(), (float) p.getY());
            for (int k = 1; k < poly.nPoints; k += 1) {
                p = (Point2D.Double) EMEPUtils.emepLatLon2XY(poly.getY(k), poly.getX(k));
                path.lineTo((float) p.getX(), (float) p.getY());
            }
            //Destination polygon needs to be closed!!
            path.closePath();
        }
        return path;
    }

    /**
     * The signed-area test decides the winding. In test mode the lowest-vertex test also runs and
     * any disagreement is printed with the vertices, but the signed-area answer is the one
     * returned.
     */
    private boolean isCCW(ESRIFloatPoly poly) {
        boolean usingArea = isCCW_area(poly);
        if (Global.isTestMode) {
            boolean usingMinY = isCCW_minY(poly);
            if (usingArea != usingMinY) {
                System.out.printf("isCCW: using area=%b but using minY=%b %n", usingArea, usingMinY);
                for (int i = 0; i < poly.nPoints; i += 1) {
                    System.out.printf(" %5d %f %f %n", i, poly.getX(i), poly.getY(i));
                }
            }
        }
        return usingArea;
    }

    /**
     * Whether polygon is counterclockwise determined by positiveness of area.
     */
    private boolean isCCW_area(ESRIFloatPoly poly) {
        // Sums x_i·(y_{i+1} − y_{i−1}), twice the signed area, assuming the last point repeats the
        // first; n counts the distinct vertices and indices wrap modulo n. For
        // (0,0),(1,0),(1,1),(0,1),(0,0): n = 4, the terms are 1, 1, 0, 0, area2 = 2 > 0, so the
        // ring is counterclockwise.
        double area2 = 0.;
        final int n = poly.nPoints - 1;
        for (int i = 1; i <= n; i += 1) {
            int in = (i + 1) % n;
            area2 += poly.getX(i) * (poly.getY(in) - poly.getY(i - 1));
        }
        return area2 > 0.;
    }

    /**
     * Whether polygon is counterclockwise determined by orientation of vertices
     * with min Y.
     */
    private boolean isCCW_minY(ESRIFloatPoly poly) {
        // The lowest vertex is an extreme point, so the turn there gives the ring's orientation.
        // The strict < keeps the first of equal minima, so the repeated closing point at index n
        // is never picked; neighbours wrap modulo n.
        int n = poly.nPoints - 1;
        double min = poly.getY(0);
        int minIndex = 0;
        for (int i = 1; i <= n; i += 1) {
            if (poly.getY(i) < min) {
                min = poly.getY(i);
                minIndex = i;
            }
        }
        int i = minIndex;
        int ib = (i - 1 + n) % n;
        int in = (i + 1) % n;
        return isCCW(poly.getX(ib), poly.getY(ib),
                poly.getX(i), poly.getY(i),
                poly.getX(in), poly.getY(in));
    }

    /**
     * Determinant of the rows (x, y, 1), twice the triangle's signed area; positive means a left
     * turn from point 1 through 2 to 3. For (0,0),(1,0),(0,1): 1 − 0 + 0 = 1, so true.
     */
    private boolean isCCW(double x1, double y1, double x2, double y2, double x3, double y3) {
        double det = 0.;
        det += x2 * y3 - y2 * x3;
        det -= x1 * y3 - y1 * x3;
        det += x1 * y2 - y1 * x2;
        return det > 0.;
    }

    /**
     * Calculates surface area and total amount within the area
     *
     * @param data deposition
     * @param area Java AWT Area in EMEP coordinates
     * @param isHole the Area is inner Hole of the shape (its amount should be
     * subtracted)
     * @return surface area and amount in the Area within cells containing data
     */
    private SurfaceAmount calcAreaDeposition(double[][] data, Area area, boolean isHole) {
        double totAmount = 0.;
        double surfaceWithData = 0.;
        // Integer bounding box in grid units. Cells are unit squares centred on integer indices,
        // so cell i spans i−0.5 to i+0.5.
        Rectangle bounds = area.getBounds();
        if (bounds.isEmpty()) {
            System.out.printf("%s (%b) is empty\n", polygonName, isHole);
        } else {
            // Make sure that indices do not exceed EMEP grid boundaries
            int iBegin = Math.max(bounds.x, EMEPUtils.getMinX());
            int iEnd = Math.min(bounds.x + bounds.width, EMEPUtils.getMaxX());
            int jBegin = Math.max(bounds.y, EMEPUtils.getMinY());
            int jEnd = Math.min(bounds.y + bounds.height, EMEPUtils.getMaxY());
            // The unclipped bounds are compared with the clipped range, so the dialog appears once
            // per run when the shape reaches past the grid.
            if (!isDataCoverageWarningSent && (bounds.getMinX() < iBegin || bounds.getMaxX() > iEnd || bounds.getMinY() < jBegin || bounds.getMaxY() > jEnd)) {
                JOptionPane.showMessageDialog(null,
                        "Area \"" + polygonName + "\" exceeds EMEP grid coverage.\n"
                        + "Calculation performed for covered subarea only", "Warning",
                        JOptionPane.INFORMATION_MESSAGE);
                isDataCoverageWarningSent = true;
            }
            // This rectangle runs from edge to edge of the clipped cells; intersecting with it
            // first confines the area to the grid before the per-cell loop.
            Area emepArea = new Area(new Rectangle2D.Double(
                    iBegin - 0.5, jBegin - 0.5, iEnd + 0.5 - (iBegin - 0.5), jEnd + 0.5 - (jBegin - 0.5)));
            emepArea.intersect(area);
            double totSurface = 0.;
            double surface = 0.;
            Area cellArea = null;
            // Iterate over EMEP cells to calculate surface area and total amount within the Area
            for (int i = iBegin; i <= iEnd; i += 1) {
                for (int j = jBegin; j <= jEnd; j += 1) {
                    // Intersect with cell [i j]
                    cellArea = new Area(new Rectangle2D.Double(i - 0.5, j - 0.5, 1.0, 1.0));
                    cellArea.intersect(emepArea);
                    // Contribution of the cell [i j] into our area in square km
                    surface = EMEPUtils.emepCellArea(i, j) * calcArea(cellArea);
                    totSurface += surface;
                    // A negative value, or no data array at all, marks the cell as uncovered. Its
                    // surface then enters totSurface but neither surfaceWithData nor the amount.
                    if (data != null && data[i][j] >= 0.) {
                        // Depo is in mg/m2
                        totAmount += data[i][j] * 1E-3 * surface;
                        surfaceWithData += surface;
                    }
                }
            }
            // Fires when more than 1E-3 km² of the clipped area lacks data, unless a dialog was
            // already shown this run.
            if (!isDataCoverageWarningSent && (totSurface - surfaceWithData) > 1.0E-3) {
                JOptionPane.showMessageDialog(null,
                        "Data do not cover \"" + polygonName + "\" completely.\n"
                        + "Calculation performed for covered subarea only", "Warning",
                        JOptionPane.INFORMATION_MESSAGE);
                isDataCoverageWarningSent = true;
            }
        }
        // Only the data-covered part is returned; an empty bounding box yields zeros.
        return new SurfaceAmount(surfaceWithData, totAmount);
    }

    /**
     * Returns the area of the Area object
     *
     * @return the area of the area in square units
     */
    private double calcArea(Area area) {
        // Sums trapezoids 0.5·(x − xPrev)·(y + yPrev) over every edge of every subpath, including
        // the closing edge back to the subpath's start. The sign follows the traversal direction:
        // (0,0),(1,0),(1,1),(0,1) gives 0 + 0 − 1 + 0 = −1.
        double sum = 0.;
        float xBegin = 0.f;
        float yBegin = 0.f;
        float xPrev = 0.f;
        float yPrev = 0.f;
        float[] coords = new float[6];
        for (PathIterator iterator = area.getPathIterator(null); !iterator.isDone();) {
            switch (iterator.currentSegment(coords)) {
                case PathIterator.SEG_MOVETO:
                    xBegin = coords[0];
                    yBegin = coords[1];
                    break;
                case PathIterator.SEG_LINETO:
                    sum += 0.5 * (coords[0] - xPrev) * (coords[1] + yPrev);
                    break;
                case PathIterator.SEG_CLOSE:
                    sum += 0.5 * (xBegin - xPrev) * (yBegin + yPrev);
                    break;
                // Quadratic and cubic segments are rejected because the trapezoid sum handles
                // straight edges only.
                default:
                    throw new InternalError();
            }
            // Each segment's end point becomes the start of the next edge.
            xPrev = coords[0];
            yPrev = coords[1];
            iterator.next();
        }
        return sum;
    }

    /**
     * Bundles the data-covered surface (km²) and the amount (tons) returned by calcAreaDeposition.
     */
    private class SurfaceAmount {

        double surfaceWithData;
        double amount;

        SurfaceAmount(double surfaceWithData, double amount) {
            this.surfaceWithData = surfaceWithData;
            this.amount = amount;
        }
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
