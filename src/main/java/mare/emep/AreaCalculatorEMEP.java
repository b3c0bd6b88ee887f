/*
 * Loads one time slice of an EMEP grid field through Opendap_emep and answers value and
 * time-series queries in grid coordinates. setData must run first: it picks the time index from
 * the MetaDataRow's period (yearly, monthly or daily), fills the 2-D array and keeps the row as
 * metadata for later time-series calls. Point lookups either round to the nearest cell or
 * interpolate bilinearly between the four neighbouring cells, returning NO_DATA outside the fixed
 * 1200 x 520 index range. Cells at or below NO_DATA count as missing, and interpolation falls back
 * to the valid neighbour.
 */
package mare.emep;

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

/**
 * Integrates EMEP-grid deposition over the area of a polygon shape record and stores the covered
 * surface, the summed amount and the contributing rings back into the AreaProperties given at
 * construction. calculateDeposition is the entry point: it projects each ring to grid coordinates
 * with getEMEPPath and labels it outer or hole by its orientation (isCCW). It then passes each
 * ring to calcAreaDeposition, which clips the ring against every grid cell and weights the overlap
 * fraction from calcArea by the cell's surface. Either every ring counts, with holes subtracted,
 * or only the clicked outer ring minus the holes it overlaps. The per-call fields (warning flag,
 * polygon name, totals) are reset on each calculateDeposition call and read by calcAreaDeposition.
 */
public class AreaCalculatorEMEP {

	AreaProperties areaProps = null;
	private ESRIPolygonRecord record = null;
	/**
	 * Set at the start of every calculateDeposition call, and set to true there when not verbose,
	 * which silences both dialogs. Both warnings in calcAreaDeposition test and set this one flag,
	 * so a single calculation shows at most one coverage dialog.
	 */
	private boolean isDataCoverageWarningSent = false; // true after the (first) warning was sent to avoid sending duplicates

	private String name = ""; // name of the AreaProperties
	private String polygonName = "";
	/**
	 * Stays -999 until the first calculateDeposition call. After that it holds the covered surface
	 * of the outer rings minus that of the holes.
	 */
	private double surface = -999.0; 
	private double amount  = -999.0;
	/**
	 * Rings, in radians, that went into the last result; handed to areaProps when
	 * calculateDeposition finishes.
	 */
	private ESRIPolygonRecord calculatedRecord = null;

	public AreaCalculatorEMEP(AreaProperties areaProps) {
		this.setAreaProps(areaProps);
		name = getAreaProps().getName();
		record = (ESRIPolygonRecord) getAreaProps().getRecord();
	}

	/**
	 * Resets all per-call state, computes the totals in one of two modes and writes surface,
	 * amount and calculatedRecord into areaProps. Values below zero in depositionData are treated
	 * as missing by calcAreaDeposition.
	 */
	public void calculateDeposition(double[][] depositionData, boolean clickedPolyOnly, boolean isVerbose) {
		// A non-verbose run starts with the flag already set, so calcAreaDeposition never opens a
		// coverage dialog.
		isDataCoverageWarningSent = !isVerbose;
		amount = 0;
		surface = 0;
		polygonName = name;
		calculatedRecord = new ESRIPolygonRecord();
		LatLonPoint clickLatLon = areaProps.getClickLatLon();
		if ( clickedPolyOnly )
			polygonName += "("+Utilities.latToStr(clickLatLon.getLatitude())
					+" "+Utilities.lonToStr(clickLatLon.getLongitude())+")";
		areaProps.setPolygonName(polygonName);
		// Calculation by Areas
		SurfaceAmount calcResult;
		// The click point in grid coordinates; only the clicked-polygon branch tests rings against
		// it.
		Point2D p = (Point2D.Double)EMEPUtils.emepLatLon2XY(clickLatLon.getLatitude(), clickLatLon.getLongitude() );
		int nPolys = record.polygons.length;
		Area area = null;
		if ( !clickedPolyOnly ) {
			for (int k = 0; k < nPolys; k++) {
				ESRIFloatPoly poly = (ESRIFloatPoly )record.polygons[k];
				// Orientation is judged on the raw longitude/latitude ring, before projection; a
				// counter-clockwise ring is taken as a hole.
				boolean hole = isCCW(poly);
				area = new Area(getEMEPPath(poly));
				calcResult = calcAreaDeposition(depositionData, area, hole);
				if (hole) {
					amount  -= calcResult.amount;
					surface -= calcResult.surfaceWithData;
				} else {
					amount  += calcResult.amount;
					surface += calcResult.surfaceWithData;
				}
				// Every ring is recorded, holes included, so the stored record reproduces the full
				// shape.
				calculatedRecord.add(poly.getRadians());
			}
		} // if not clickedPolyOnly
		else { // clickedPolyOnly
			Area[] areas = new Area[nPolys];
			boolean[] holes = new boolean[nPolys];
			int iSelected = -1;
			for (int i = 0; i < nPolys; i++) {
				ESRIFloatPoly poly = (ESRIFloatPoly )record.polygons[i];
				areas[i] = new Area(getEMEPPath(poly));
				holes[i] = isCCW(poly);
				if ( areas[i].contains(p)) {
					if ( !holes[i] ) { // simple area
						// If several outer rings contain the click, the last one in record order
						// wins.
						iSelected = i;
					}
					else {
						// A hole under the click is not selected. If no outer ring contains the
						// point, amount and surface stay 0 and the empty calculatedRecord is
						// stored.
						JOptionPane.showMessageDialog(null, "Clicked polygon looks like a hole!", "Error", JOptionPane.ERROR_MESSAGE);
						if ( Global.isTestMode ) {
							System.out.printf("emep.AreaProperties: nPolys= %d iSelected= %d isHole= %b  %n", nPolys, i, holes[i]);
							for (int k = 0; k < poly.nPoints; k++) {
								System.out.printf("%d, %f, %f %n", k, poly.getX(k), poly.getY(k));
							}
						}
					}
				}
			}
			if (iSelected >= 0) {
				// Passing true as the hole flag only changes the text of the empty-bounds log
				// line; it does not change the totals.
				calcResult = calcAreaDeposition(depositionData, areas[iSelected], true);
				amount  = calcResult.amount;
				surface = calcResult.surfaceWithData;
				calculatedRecord = new ESRIPolygonRecord();
				calculatedRecord.add(((ESRIFloatPoly )record.polygons[iSelected]).getRadians());
				// Now we must subtract the holes within the clicked area
				for (int i = 0; i < nPolys; i++) {
					if ( holes[i] ) {
						// intersect works in place, so the selected area is cloned to keep it
						// intact for the next hole.
						Area intersection = (Area )areas[iSelected].clone(); // This is a copy that we like to modify
						intersection.intersect(areas[i]);
						// A hole ring counts when it overlaps the selected ring by a positive
						// calcArea. In that case, the deposition of the whole hole ring is
						// subtracted, not only the overlapping part.
						if (calcArea(intersection) > 0) {
							calcResult = calcAreaDeposition(depositionData, areas[i], holes[i]);
							amount  -= calcResult.amount;
							surface -= calcResult.surfaceWithData;
							calculatedRecord.add(((ESRIFloatPoly )record.polygons[i]).getRadians());
						}
					}
				}
			} // if ( iSelected >= 0 )
		} // if ? else ( clickedPolyOnly )
		getAreaProps().setSurface(surface);
		getAreaProps().setAmount(amount);
		getAreaProps().setCalculatedRecord(calculatedRecord);
	}

	/**
	 * Builds a closed path in grid units, passing getY as latitude and getX as longitude to the
	 * projection, with coordinates narrowed to float. Returns null for rings with fewer than two
	 * points.
	 */
	private GeneralPath getEMEPPath(ESRIFloatPoly poly) {
		GeneralPath path = null;
		if ( poly.nPoints > 1 ) {
			path = new GeneralPath();
			Point2D p = (Point2D.Double)EMEPUtils.emepLatLon2XY(poly.getY(0), poly.getX(0));
			path.moveTo((float )p.getX(), (float )p.getY());
			for (int k = 1; k < poly.nPoints; k++) {
				p = (Point2D.Double)EMEPUtils.emepLatLon2XY(poly.getY(k), poly.getX(k));
				path.lineTo((float )p.getX(), (float )p.getY());
			}
			path.closePath();
		}
		return path;
	}

	//---------------------------------------------------
	//  Orientation of a polygon ring (counter-clockwise means hole)
	//---------------------------------------------------
	private boolean isCCW(ESRIFloatPoly poly) {
		// The area method gives the result; in test mode the minimum-Y method is also run, and any
		// disagreement is printed together with the ring's vertices.
		boolean usingArea  = isCCW_area(poly);
		if ( Global.isTestMode) {
			boolean usingMinY  = isCCW_minY(poly);
			if ( usingArea != usingMinY ) {
				System.out.printf("isCCW: using area=%b but using minY=%b %n", usingArea, usingMinY);
				for (int i = 0; i < poly.nPoints; i++) {
					System.out.printf(" %5d %f %f %n", i, poly.getX(i), poly.getY(i) );
				}
			}
		}
		return usingArea;
	}
	//---------------------------------------------------
	private boolean isCCW_area(ESRIFloatPoly poly) {
		// Sign of the doubled area of the closed ring (last point equals the first one)
		double area2 = 0;
		// The ring repeats its first point at the end, so n distinct vertices are indexed 0..n-1
		// and index n aliases 0. For the square (0,0),(1,0),(1,1),(0,1),(0,0), n=4 and the terms
		// are 1,1,0,0, so area2=2, which is positive, meaning counter-clockwise.
		int n = poly.nPoints-1;
		for (int i = 1; i <= n; i++) {
			int in = (i+1)%n;
			area2 += poly.getX(i)*( poly.getY(in) - poly.getY(i-1) ) ;
		}
		return area2 > 0;
	}
	//---------------------------------------------------
	private boolean isCCW_minY(ESRIFloatPoly poly) {
		// Find a southern most point and compute isCCW from it and its two adjacent points.
		int n = poly.nPoints-1;
		// No vertex can replace index 0 by being equal to it, because the comparison is strict.
		// The closing duplicate at index n therefore never becomes minIndex.
		double min = poly.getY(0);
		int minIndex = 0;
		for (int i = 1; i <= n; i++) {
			if ( poly.getY(i) < min) {
				min = poly.getY(i);
				minIndex = i;
			}
		}
		int i = minIndex;
		// Neighbours wrap modulo n; at minIndex 0 the previous vertex is n-1, because index n is
		// only the repeated start point.
		int ib = (i-1+n)%n;
		int in = (i+1)%n;
		return isCCW(poly.getX(ib), poly.getY(ib), poly.getX(i), poly.getY(i), poly.getX(in), poly.getY(in));
	}
	//---------------------------------------------------
	private boolean isCCW(double x1, double y1, double x2, double y2, double x3, double y3) {
		// Determinant of the 3x3 matrix with rows (1, x, y). For (0,0),(1,0),(0,1) it is 1, a left
		// turn, so counter-clockwise.
		double det = 0;
		det += x2*y3 - y2*x3;
		det -= x1*y3 - y1*x3;
		det += x1*y2 - y1*x2;
		return det > 0;
	}




	//==========================================================================
	//	calcAreaDeposition
	//==========================================================================
	private class SurfaceAmount {
		double surfaceWithData;
		double amount;
		SurfaceAmount(double surfaceWithData, double amount) {
			this.surfaceWithData = surfaceWithData;
			this.amount = amount;
		}
	}

	private SurfaceAmount calcAreaDeposition(double[][] data, Area area, boolean isHole) {
		double totAmount = 0;
		double surfaceWithData = 0;

		// Integer bounds in grid units that enclose the area; an empty rectangle means a
		// degenerate ring, which adds nothing.
		Rectangle bounds = area.getBounds();
		if ( bounds.isEmpty() ) {
			System.out.printf("%s (%b) is empty\n", polygonName, isHole);
		}
		else {
			// Clamps the cell index range to the grid extent. For bounds x=10 with width 3 and
			// xMin at or below 10, the range is cells 10..13.
			int iBegin = Math.max(bounds.x, EMEPUtils.xMin);
			int iEnd   = Math.min(bounds.x + bounds.width , EMEPUtils.xMax);
			int jBegin = Math.max(bounds.y, EMEPUtils.yMin);
			int jEnd   = Math.min(bounds.y + bounds.height, EMEPUtils.yMax);
			// Warns once if the ring reaches outside the clamped grid range.
			if ( !isDataCoverageWarningSent
					&& (bounds.getMinX() < iBegin || bounds.getMaxX() > iEnd
							|| bounds.getMinY() < jBegin || bounds.getMaxY() > jEnd) ) {
				JOptionPane.showMessageDialog(null, "Area \""+polygonName+"\" exceeds EMEP grid coverage.\nCalculation performed for covered subarea only", "Warning", JOptionPane.INFORMATION_MESSAGE);
				isDataCoverageWarningSent = true;
			}
			//-------------------------------------------------------------------------
			// first compute the  overall intersecting area
			Area emepArea = new Area( new Rectangle2D.Double((double )iBegin-0.5, (double )jBegin-0.5, iEnd+0.5 - (iBegin-0.5) , jEnd+0.5 - (jBegin-0.5)) );
			emepArea.intersect(area);
			//-------------------------------------------------------------------------
			// Now compute emep cell gridded stuff
			double totSurface = 0;
			double surface = 0;
			Area cellArea = null;
			for (int i = iBegin; i <= iEnd; ++i) { // sum by rows (lon) i
				for (int j = jBegin; j <= jEnd; ++j) { // sum by columns (lat) j
					// Unit square of cell (i,j), spanning i-0.5..i+0.5 and j-0.5..j+0.5.
					cellArea = new Area(new Rectangle2D.Double((double)i-0.5, (double )j-0.5, 1.0, 1.0));			
					cellArea.intersect(emepArea);
					// calcArea returns the overlap as a fraction of the cell in grid units, and
					// emepCellArea scales it to that cell's surface.
					surface = EMEPUtils.emepCellArea(i, j) * calcArea(cellArea);
					totSurface += surface;
					// A negative value marks a cell without data. Its surface still counts toward
					// totSurface, so the gap shows up in the coverage check below.
					if ( data != null && (data[i][j] >= 0) ) {
						totAmount += data[i][j] * 1e-3 * surface;
						surfaceWithData += surface;
					}
				} // end of sum by columns (lat) j
			} // end of sum by rows (lon) i
			// Warns when more than 1e-3 of the clipped surface has no data.
			if ( !isDataCoverageWarningSent && (totSurface - surfaceWithData > 1e-3) ) {
				JOptionPane.showMessageDialog(null, "Data do not cover \""+polygonName+"\" completely.\nCalculation performed for covered subarea only", "Warning", JOptionPane.INFORMATION_MESSAGE);
				isDataCoverageWarningSent = true;
			}
		} // if ?else ( bounds.isEmpty() )
		return new SurfaceAmount(surfaceWithData, totAmount);
	}
	/*==========================================================================
	 |  calcArea (area) -- Compute area                                                         
	 |                                                               
	 |	Signed area enclosed by the outline of the given Area object,
	 |	summed up segment by segment with the trapezoid rule.
	 |                                                                        
	 | Parameters:                                                            
	 |      (input) area  -- Area object                                                                                               
	 |                                                                        
	 | Returns:             area in grid cell units                                             
	 *=========================================================================*/
	private double calcArea(Area area) {
		double sum = 0;
		float xBegin = 0;
		float yBegin = 0;
		float xPrev = 0;
		float yPrev = 0;
		float coords[] = new float[6];

		PathIterator iterator = area.getPathIterator(null);

		while (!iterator.isDone()) {
			switch (iterator.currentSegment(coords)) {
			case PathIterator.SEG_MOVETO:
				xBegin = coords[0];
				yBegin = coords[1];
				break;
			case PathIterator.SEG_LINETO:
				// Trapezoid rule for one straight edge. The square (0,0)→(1,0)→(1,1)→(0,1) gives
				// 0, 0, -1 and, on close, 0, so -1; a counter-clockwise outline in y-up axes comes
				// out negative and a clockwise one positive.
				sum += 0.5 * (coords[0] - xPrev) * (coords[1] + yPrev);
				break;
			case PathIterator.SEG_CLOSE:
				sum += 0.5 * (xBegin - xPrev) * (yBegin + yPrev);
				break;
			default:
				// only straight segments are expected
				throw new InternalError();
			}
			// currentSegment writes no points for SEG_CLOSE, so after a close the previous point
			// stays at the last vertex, and the next MOVETO resets both begin and previous.
			xPrev = coords[0];
			yPrev = coords[1];
			iterator.next();
		}
		return sum;
	}

	public AreaProperties getAreaProps() {
		return areaProps;
	}

	public void setAreaProps(AreaProperties areaProps) {
		this.areaProps = areaProps;
	}



}
