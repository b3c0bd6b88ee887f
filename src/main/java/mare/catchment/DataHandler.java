/*
 * Holds one data set as a grid of nx by ny cells matching CatchmentUtils, filled from a server
 * reply and read back at fractional cell indices. setData requests the text, and parseData
 * projects the latitude and longitude of each line to the nearest cell and stores the scaled value
 * there. getValue returns either that nearest cell or a bilinear blend of four cells. Empty cells,
 * lookups off the grid and any lookup before the first successful setData give NO_DATA.
 */
package mare.catchment;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JOptionPane;

import mare.Utilities;

public class DataHandler {
    
    /**
     * Marker for missing cells; tests use "greater than NO_DATA" to mean a value is present, and
     * parseData stores only values of zero or more.
     */
    static final double NO_DATA = -500.0;
    
    private final int   iBegin = 0;
    /**
     * Last valid indices, 193 and 235 for the grid in CatchmentUtils.
     */
    private final int   iEnd = CatchmentUtils.nx - 1;
    private final int   jBegin = 0;
    private final int   jEnd = CatchmentUtils.ny - 1;
    
    private double[][] data = null;
    private String dataName = "";
    private String dataUnits = "";
    private double dataCoef = 1;
    private double dataMin = 0;
    private double dataMax = 0;
    
    DataHandler() {
    }
    
    double[][] getData() {
        return data;
    }
    
    /**
     * x and y are fractional cell indices, such as those from CatchmentUtils.getIndices_LatLon,
     * not projected coordinates.
     */
    double getValue(double x, double y, boolean interpolate) {
        return (interpolate) ? getInterpolatedValue(x, y) : getValue(x, y);
    }
    
    private double getValue(double x, double y) {
        double res = NO_DATA;
        if (data != null) {
            // Nearest cell by rounding: (2.4, 7.6) reads data[2][8].
            int i = (int)Math.round(x);
            int j = (int)Math.round(y);
            if (i >= 0 && i <= iEnd && j >= 0 && j <= jEnd) {
                res = data[i][j];
            }
        }
        return res;
    }
    
    private double getInterpolatedValue(double x, double y) {
        double res = NO_DATA;
        if (data != null) {
            int i = (int)Math.floor(x);
            int j = (int)Math.floor(y);
            // The strict upper bounds keep i+1 and j+1 in range, so points in the top row or right
            // column give NO_DATA.
            if (i >= 0 && i < iEnd && j >= 0 && j < jEnd) {
                double sx = x - i;
                double sy = y - j;
                double f1 = interpolate(data[i][j], data[i][j+1], sy, 1.0);
                double f2 = interpolate(data[i+1][j], data[i+1][j+1], sy, 1.0);
                // Blends along y first, then along x. For x = 2.25, y = 7.5 with data[2][7] = 10,
                // data[2][8] = 20, data[3][7] = 30 and data[3][8] = 40: f1 = 15, f2 = 35, result
                // 15 + 0.25 * 20 = 20.
                res = interpolate(f1, f2, sx,  1.0);
            }
        }
        return res;
    }
    
    /**
     * Moves from f1 toward f2 by dx/step; if one end is missing the other is returned unchanged,
     * and if both are missing the result is NO_DATA.
     */
    private double interpolate(double f1, double f2, double dx, double step) {
        double res = NO_DATA;
        if (f1 > NO_DATA && f2 > NO_DATA) {
            res = f1 + (dx * (f2 - f1))/step; 
        }
        else if (f1 > NO_DATA) {
            res = f1;
        }
        else {
            res = f2;
        }
        return res;
    }

	void setData(String cgiScript, String dataName, String dataUnit, double dataCoef) throws IOException {
        this.dataName = dataName;
        this.dataUnits = dataUnit;
        // Set before parsing, because parseData scales every value by dataCoef. On a server error
        // the previous grid is kept, but name, units and coefficient already hold the new values, and
        // the error is thrown to the caller.
        this.dataCoef = dataCoef;
        // A reply starting with "Server error" is rejected as a whole; any other reply replaces
        // the grid.
        String response = Utilities.requestData(cgiScript);
        if ( ! response.startsWith("Server error")) {
             data = parseData(response);
        }
        else throw new IOException(response.trim());
    }
    
    private double[][] parseData(String text) {
        // Every cell starts as NO_DATA, so cells that no line maps to stay missing.
        double[][] res = new double[CatchmentUtils.nx][CatchmentUtils.ny];
        for (int i=0; i<res.length; i++) {
            Arrays.fill(res[i], NO_DATA);
        }
        
        String[] lines = text.split("\\n");
        String [] pieces = null;
        
        dataMin = Double.MAX_VALUE;
        dataMax = Double.MIN_VALUE;
        
        // Starts at 1 to skip the first line; lines beginning with '#' are skipped as well.
        for (int k=1; k<lines.length; k++) {
            if ( ! lines[k].trim().startsWith("#")) {
                try {
                    pieces = lines[k].split(",");
                    // Column order: id, latitude, longitude, value
                    double lat = Double.parseDouble(pieces[1].trim());
                    double lon = Double.parseDouble(pieces[2].trim());
                    double value = dataCoef * Double.parseDouble(pieces[3].trim());
                    // Negative values are treated as missing data
                    value = (value > -1e-10) ? value : NO_DATA;
                    
                    Point2D point = CatchmentUtils.getIndices_LatLon(lat, lon);
                    int i = (int)Math.round(point.getX());
                    // Rounding maps each point to its nearest cell; a later line that lands on the
                    // same cell overwrites the earlier value.
                    int j = (int)Math.round(point.getY());
                    if (value >= 0.0 && i >= 0 && i <= iEnd && j >= 0 && j <= jEnd) {
                        res[i][j] = value;
                        dataMin = Math.min(dataMin, value);
                        dataMax = Math.max(dataMax, value);
                    }
                }
                catch (Exception e) {
                    JOptionPane.showMessageDialog(null, "Error in line\n" + lines[k], "Parsing error", JOptionPane.ERROR_MESSAGE);
                    e.printStackTrace();
                }
            }
        }
        return res;
    }
    
    String getDataName() {
        return dataName;
    }   

    public String getDataUnits() {
        return dataUnits;
    }

    public double getDataCoef() {
        return dataCoef;
    }

    public double getDataMin() {
        return dataMin;
    }

    public double getDataMax() {
        return dataMax;
    }
}
