/*
 * Computes the surface and deposited amount inside a shapefile polygon record by projecting its
 * rings onto the EMEP grid and overlaying them with a 2D deposition array. A caller sets the
 * record, click position and name, then calls calculateDeposition. That method reads ring
 * orientation through isCCW, builds grid-space shapes with getEMEPPath, and sums per-cell results
 * from calcAreaDeposition, subtracting rings taken as holes. The totals, the rings used and the
 * display name stay in fields for the getters and toString. The coverage-warning flag is shared
 * between calculateDeposition and calcAreaDeposition so that at most one warning dialog appears
 * per calculation.
 */
package mare;

import com.bbn.openmap.layer.shape.ESRIPoly;
import com.bbn.openmap.layer.shape.ESRIPolygonRecord;
import com.bbn.openmap.layer.shape.ESRIRecord;
import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;

import javax.swing.JOptionPane;

import mare.atmosphere.EMEPUtils;

public class AreaProperties_origin {
    
    /**
     * Only ESRIPolygonRecord values are kept here; setRecord ignores any other record type.
     */
    private ESRIPolygonRecord record = null;
    /**
     * Must be set before calculateDeposition in both modes, because the click point is always
     * projected there.
     */
    private LatLonPoint clickLatLon = null;
    /**
     * -999.0 marks "not yet calculated"; calculateDeposition resets it and amount to 0 before
     * summing.
     */
    private double surface = -999.0;
    private double amount = -999.0;
    private String sourceName = "all";
    private String name = "";
    /**
     * Built during calculateDeposition from name plus, in clicked mode, the click coordinates; the
     * warning dialogs show it.
     */
    private String polygonName = "";
    /**
     * Holds, in radians, the rings that went into the last calculation, including subtracted
     * holes.
     */
    private ESRIPolygonRecord calculatedRecord = null;
    private String layerName = "";
    private String dataName = "";
    /**
     * Starts each calculation as the inverse of the verbose flag, so non-verbose runs never show
     * dialogs and verbose runs show at most one.
     */
    private boolean isDataCoverageWarningSent = false;
    private MouseEvent mouseEvent = null;
    
    /**
     * @return the clickLatLon
     */
    public LatLonPoint getClickLatLon() {
        return clickLatLon;
    }

    /**
     * @param aLatLon the clickLatLon to set
     */
    public void setClickLatLon(LatLonPoint aLatLon) {
        this.clickLatLon = aLatLon;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param aName the name to set
     */
    public void setName(String aName) {
        this.name = aName;
    }

    public ESRIRecord getRecord() {
        return record;
    }

    public void setRecord(ESRIRecord rec) {
        // A non-polygon record leaves the previous record in place and only prints a console
        // message.
        if (rec instanceof ESRIPolygonRecord) {
            record = (ESRIPolygonRecord) rec;
        } else {
            System.out.println("Parameter is not a ESRIPolygonRecord");
        }
    }

    public double getAmount() {
        return amount;
    }
    
    public double getSurface() {
        return surface;
    }
    
    /**
     * With clickedPolyOnly false, every ring is added, or subtracted if isCCW reports it
     * counterclockwise. With it true, only the outer ring containing the click counts, minus any
     * holes that overlap it. If no outer ring contains the click, amount and surface stay 0 and
     * calculatedRecord stays empty.
     */
    public void calculateDeposition(double[][] depositionData, boolean clickedPolyOnly, boolean isVerbose) {
        isDataCoverageWarningSent = !isVerbose;
        amount = 0;
        surface = 0;
        polygonName = name;
        calculatedRecord = new ESRIPolygonRecord();
        if (clickedPolyOnly) {
            polygonName += "(" + Utilities.latToStr(clickLatLon.getLatitude()) + " " + Utilities.lonToStr(clickLatLon.getLongitude()) + ")";
        }
        // The click is moved into EMEP grid coordinates so it can be tested against rings
        // projected the same way.
        Point2D p = (Point2D.Double) EMEPUtils.emepLatLon2XY(clickLatLon.getLatitude(), clickLatLon.getLongitude());
        int nPolys = record.polygons.length;
        SurfaceAmount calcResult = null;
        Area area = null;
        if (!clickedPolyOnly) {
            for (int k = 0; k < nPolys; k++) {
                ESRIPoly.ESRIFloatPoly poly = (ESRIPoly.ESRIFloatPoly) record.polygons[k];
                // A counterclockwise ring is treated as a hole, and its surface and amount are
                // subtracted from the totals.
                boolean hole = isCCW(poly);
                    area = new Area(getEMEPPath(poly));
                    calcResult = calcAreaDeposition(depositionData, area);
                    if (Global.isTestMode) {
                        if (Double.compare(calcResult.surface, 0.) <= 0) {
                            System.out.printf("Poly \"%s\" is hole= %b, area= %f, ammount= %f, %n", name, 
                                    hole, calcResult.surface, calcResult.amount);
                        }
                    }
                if (hole) {
                    amount -= calcResult.amount;
                    surface -= calcResult.surface;
                } else {
                    amount += calcResult.amount;
                    surface += calcResult.surface;
                }
                calculatedRecord.add(poly.getRadians());
            }
        } else {
            Area[] areas = new Area[nPolys];
            boolean[] holes = new boolean[nPolys];
            int iSelected = -1;
            for (int i = 0; i < nPolys; i++) {
                ESRIPoly.ESRIFloatPoly poly = (ESRIPoly.ESRIFloatPoly) record.polygons[i];
                areas[i] = new Area(getEMEPPath(poly));
                holes[i] = isCCW(poly);
                // When several outer rings contain the click, the last one in record order is
                // selected.
                if (areas[i].contains(p)) {
                    if (!holes[i]) {
                        iSelected = i;
                    } else {
                        JOptionPane.showMessageDialog(null, "Clicked polygon looks like a hole!", "Error",
                                JOptionPane.ERROR_MESSAGE);
                        if (Global.isTestMode) {
                            System.out.printf("emep.AreaProperties: nPolys= %d iSelected= %d isHole= %b  %n", nPolys, i, holes[i]);
                            for (int k = 0; k < poly.nPoints; k++) {
                                System.out.printf("%d, %f, %f %n", k, poly.getX(k), poly.getY(k));
                            }
                        }
                    }
                        
                }
            }
            if (iSelected >= 0) {
                calcResult = calcAreaDeposition(depositionData, areas[iSelected]);
                amount = calcResult.amount;
                surface = calcResult.surface;
                calculatedRecord = new ESRIPolygonRecord();
                calculatedRecord.add(((ESRIPoly.ESRIFloatPoly) record.polygons[iSelected]).getRadians());
                for (int i = 0; i < nPolys; i++) {
                    if (holes[i]) {
                        Area intersection = (Area) areas[iSelected].clone();
                        intersection.intersect(areas[i]);
                        // A hole is subtracted only when its overlap with the selected ring gives
                        // a positive calcArea, which rules out holes belonging to other outer
                        // rings.
                        if (calcArea(intersection) > 0) { // hole inside selected polygon
                            calcResult = calcAreaDeposition(depositionData, areas[i]);
                            amount -= calcResult.amount;
                            surface -= calcResult.surface;
                            calculatedRecord.add(((ESRIPoly.ESRIFloatPoly) record.polygons[i]).getRadians());
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Shapefile points hold longitude in X and latitude in Y, so they are passed to emepLatLon2XY
     * as (getY, getX). A ring with fewer than two points yields null.
     */
    private GeneralPath getEMEPPath(ESRIPoly.ESRIFloatPoly poly) {
        GeneralPath path = null;
        if (poly.nPoints > 1) {
            path = new GeneralPath();
            Point2D p = (Point2D.Double) EMEPUtils.emepLatLon2XY(poly.getY(0), poly.getX(0));
            path.moveTo((float)p.getX(), (float)p.getY());
            for (int k = 1; k < poly.nPoints; k++) {
                p = (Point2D.Double) EMEPUtils.emepLatLon2XY(poly.getY(k), poly.getX(k));
                path.lineTo((float)p.getX(), (float)p.getY());
            }
            path.closePath();
        }
        return path;
    }
        
    private boolean isCCW(ESRIPoly.ESRIFloatPoly poly) {
        // The signed-area test decides the result; the lowest-vertex test only runs in test mode
        // as a cross-check that prints the vertices when the two disagree.
        boolean usingArea = isCCW_area(poly);
        if (Global.isTestMode) {
            boolean usingMinY = isCCW_minY(poly);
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
        // Accumulates x_i times (y_next minus y_prev) over the vertices; n excludes the final
        // point, which closes the ring. A positive total is taken as counterclockwise.
        double area2 = 0.0; // area2 is doubled area
        int n = poly.nPoints - 1;
        for (int i = 1; i <= n; i++) {
            int in = (i + 1) % n;
            area2 += poly.getX(i) * (poly.getY(in) - poly.getY(i-1));
        }
        return area2 > 0;
    }
    
    private boolean isCCW_minY(ESRIPoly.ESRIFloatPoly poly) {
        int n = poly.nPoints - 1;
        double min = poly.getY(0);
        int minIndex = 0;
        // The strict comparison keeps the first vertex among equally low ones. A lowest vertex is
        // always a convex corner, so the turn there matches the orientation of the whole ring.
        for (int i = 1; i <= n; i++) {
            if (poly.getY(i) < min) {
                min = poly.getY(i);
                minIndex = i;
            }
        }
        int i = minIndex;
        int ib = (i - 1 + n) % n;
        int in = (i + 1) % n;
        return isCCW(poly.getX(ib), poly.getY(ib), poly.getX(i), poly.getY(i), poly.getX(in), poly.getY(in));
    }
    
    // vrati true pokud v1,v2,v3 jsou v protisensu hodinovych rucicek
    private boolean isCCW(double x1, double y1, double x2, double y2, double x3, double y3) {
        // Determinant of the rows (x, y, 1), which is twice the signed triangle area; for
        // (0,0),(1,0),(0,1) it is 1, so the result is true.
        double det = 0.;
        det += x2 * y3 - y2 * x3;
        det -= x1 * y3 - y1 * x3;
        det += x1 * y2 - y1 * x2;
        return (det > 0);
    }
    
    private class SurfaceAmount {
        double surface;
        double amount;
        SurfaceAmount(double aSurface, double aAmount) {
            surface = aSurface;
            amount = aAmount;
        }
    }
    
    /**
     * Clips the shape's integer bounds to the grid index range. Each cell (i, j) is a unit square
     * centred on the integers, so the overlapped fraction of a cell comes from calcArea and is
     * scaled by emepCellArea(i, j). Only cells with positive data add to the amount, as data times
     * 0.001 times surface; a value of 500 over 20 surface units adds 10. A null data array gives
     * the surface only.
     */
    private SurfaceAmount calcAreaDeposition(double[][] data, Area area) {
        double totAmount = 0.;
        double totSurface = 0.;
        double surfaceWithData = 0.;
        Rectangle bounds = area.getBounds();
        int iBegin = Math.max(bounds.x, EMEPUtils.getMinX());
        int iEnd = Math.min(bounds.x + bounds.width, EMEPUtils.getMaxX());
        int jBegin = Math.max(bounds.y, EMEPUtils.getMinY());
        int jEnd = Math.min(bounds.y + bounds.height, EMEPUtils.getMaxY());
        if (!isDataCoverageWarningSent) {
            if ((bounds.getMinX() < iBegin) || (bounds.getMaxX() > iEnd) 
            || (bounds.getMinY() < jBegin) || (bounds.getMaxY() > jEnd)) {
                JOptionPane.showMessageDialog(null, "Area \"" + polygonName + "\" exceeds EMEP grid coverage.\n"
                    + "Calculation performed for covered subarea only", "Warning", JOptionPane.INFORMATION_MESSAGE);
                isDataCoverageWarningSent = true;
            }
        }
        // This rectangle spans the outer edges of the clipped cells, from index minus 0.5 to index
        // plus 0.5, so parts of the shape beyond the grid add no surface.
        Area emepArea = new Area(new Rectangle2D.Double(iBegin - 0.5, jBegin - 0.5,
            iEnd + 0.5 - (iBegin - 0.5), jEnd + 0.5 - (jBegin - 0.5)));
        emepArea.intersect(area);
        double surface = 0.;
        Area cellArea = null;
        for (int i = iBegin; i <= iEnd; i++) {
            for (int j = jBegin; j <= jEnd; j++) {
                cellArea = new Area(new Rectangle2D.Double(i - 0.5, j - 0.5, 1., 1.));
                cellArea.intersect(emepArea);
                surface = EMEPUtils.emepCellArea(i, j) * calcArea(cellArea);
                totSurface += surface;
                if (data != null) {
                    if (data[i][j] > 0) {
                        totAmount += data[i][j] * 0.001 * surface;
                        surfaceWithData += surface;
                    }
                }
            }
        }
        if (!isDataCoverageWarningSent) {
            // A gap above 0.001 between the total surface and the surface with positive data means
            // some covered cells had no usable data.
            if ((totSurface - surfaceWithData) > 0.001) {
            JOptionPane.showMessageDialog(null, "Data do not cover \"" + polygonName + "\" completely.\n"
                    + "Calculation performed for covered subarea only", "Warning", JOptionPane.INFORMATION_MESSAGE);
            isDataCoverageWarningSent = true;
            }
        }
        return new SurfaceAmount(totSurface, totAmount);
    }
    
    /**
     * Sums 0.5 times (x2 minus x1) times (y2 plus y1) over every line segment, including the
     * closing one, giving a signed area per subpath. The unit square visited
     * (0,0),(1,0),(1,1),(0,1) gives -1, and the reverse order gives +1. Only move, line and close
     * segments are handled, which covers the line-only shapes built in this class.
     */
    private double calcArea(Area area) {
        double sum = 0;
        float xBegin = 0, yBegin = 0, xPrev = 0, yPrev = 0;
        float[] coords = new float[6]; // 3 points x 2 coords
        PathIterator iterator = area.getPathIterator(null);
        while (!iterator.isDone()) {
            switch (iterator.currentSegment(coords)) {
                case PathIterator.SEG_MOVETO :
                    xBegin = coords[0];
                    yBegin = coords[1];
                    break;
                case PathIterator.SEG_LINETO :
                    sum += 0.5 * (coords[0] - xPrev) * (coords[1] + yPrev);
                    break;
                case PathIterator.SEG_CLOSE :
                    sum += 0.5 * (xBegin - xPrev) * (yBegin + yPrev);
                    break;
                default: throw new InternalError();
            }
            xPrev = coords[0];
            yPrev = coords[1];
            iterator.next();
        }
        return sum;
    }
    
    @Override
    public String toString() {
        // Produces for example "Basin: Area = 12.3 km^2, Amount = 4.5 ton", with one decimal and
        // no name prefix when the name is empty.
        DecimalFormat df = new DecimalFormat("0.0");
        StringBuffer buf = new StringBuffer();
        if (name.length() > 0) buf.append(name + ": ");
        buf.append("Area = " + df.format(surface) + " km^2");
        buf.append(", Amount = " + df.format(amount) + " ton");
        return buf.toString();
    }

    /**
     * @return the polygonName
     */
    public String getPolygonName() {
        return polygonName;
    }

    /**
     * @param aLayerName the layerName to set
     */
    public void setLayerName(String aLayerName) {
        this.layerName = aLayerName;
    }

    /**
     * @return the layerName
     */
    public String getLayerName() {
        return layerName;
    }

    /**
     * @return the calculatedRecord
     */
    public ESRIPolygonRecord getCalculatedRecord() {
        return calculatedRecord;
    }

    /**
     * @return the dataName
     */
    public String getDataName() {
        return dataName;
    }

    /**
     * @param aDataName the dataName to set
     */
    public void setDataName(String aDataName) {
        this.dataName = aDataName;
    }

    /**
     * @return the sourceName
     */
    public String getSourceName() {
        return sourceName;
    }

    /**
     * @param sourceName the sourceName to set
     */
    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    /**
     * @return the mouseEvent
     */
    public MouseEvent getMouseEvent() {
        return mouseEvent;
    }

    /**
     * @param mouseEvent the mouseEvent to set
     */
    public void setMouseEvent(MouseEvent mouseEvent) {
        this.mouseEvent = mouseEvent;
    }
}
