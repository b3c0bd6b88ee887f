/*
 * Table model over a grid of Point3d values. Each cell shows the z of data[row][col], and each
 * column is headed by the date taken from the x of its point in row 0, read as days since the
 * epoch. setData replaces the grid and chooses the header format.
 */
package mare.marinedata;

import java.text.SimpleDateFormat;
import java.util.Date;

import mare.Global;
import mare.MyAbstractTableModel;
import mare.Point3d;

public class DataTableModel extends MyAbstractTableModel {
    Point3d[][] data = null;
    /**
     * 1 selects the seasonal header format without a year; any other value shows the full date.
     */
    int typeOfData = 0;

    public DataTableModel() {
    }

    public void setData(Point3d[][] data, int typeOfData) {
        this.data = data;
        this.typeOfData = typeOfData;
    }

    @Override
    public int getColumnCount() {
        // The column count comes from the first row, so all rows are taken to have the same
        // length.
        return data != null && data.length > 0? data[0].length : 0;
    }

    @Override
    public int getRowCount() {
        return data != null? data.length : 0;
    }

    @Override
    public Class getColumnClass(int col) {
        // getValueAt always returns a boxed Double, so every column reports Double.
        return getValueAt(0, col).getClass();
    }

    private boolean isSeason() {
        return typeOfData == 1;
    }

    @Override
    public String getColumnName (int col) {
        String res = " ";
        // x is in days: x = 1.0 gives 1000 × 3600 × 24 = 86,400,000 ms, one day after the epoch,
        // formatted in the default time zone.
        Date date = new Date(Math.round(1000.*3600.*24.*data[0][col].x));
        SimpleDateFormat df = null;
        df = new SimpleDateFormat(
                isSeason()? "MMM, dd" : "yyyy-MM-dd"
                );
        res = df.format(date);
        return res;
    }

    @Override
    public Object getValueAt(int row, int col) {
        double val = getDoubleValue(row, col);
        // Values at or below Global.Empty are shown as NaN, including the Empty − 1 that
        // getDoubleValue returns when no data is set.
        if(val <= Global.Empty)
            val = Double.NaN;
        return val;
    }

    /**
     * Returns a unit name of cell, if it has one, in row and col.
     * @param row
     * @param col
     * @return String with the name of the unit
     */
    @Override
    public String getUnitAt(int row, int col) {
        return " "; // units not known
    }

    private double getDoubleValue(int row, int col) {
        double res = Global.Empty - 1d;
        if(data != null)
            res = data[row][col].z;
        return res;
    }
}
