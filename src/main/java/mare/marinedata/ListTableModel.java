/*
 * Shows the stations of a Hydrography as a flat table of master records, one row per record.
 * setData copies the records of every station collection into one array and sets the row count.
 * The table methods then read cell text from that array by row and column, and column names come
 * from the static field-name list of HydrographyMasterRecord. SortStations reorders the same array
 * in place, so later reads follow the new order.
 */
package mare.marinedata;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;

import mare.MyAbstractTableModel;

import portal.Hydrography;
import portal.HydrographyMasterRecord;

/**
 * Table model for JTable to show station list
 */
public class ListTableModel extends MyAbstractTableModel {

    /**
     * Flat list of every record passed to setData; row indexes point into it, and SortStations
     * reorders it.
     */
    HydrographyMasterRecord[] masterRecords = null;

    int nCol = HydrographyMasterRecord.fieldName.length;
    int nRow = 0;

    /**
     * Set data to show. If parameter is null the Hydrography will be empty.
     *
     * @param hydroData Hydrography data
     */
    public void setData(Hydrography hydroData) {

        // Reset first so that null input gives zero rows; the previous array is kept but no row
        // reaches it.
        nRow = 0;

        if (hydroData != null) {

            // First pass only counts records so the array has exact size, e.g. collections of 3
            // and 5 records give 8 rows.
            for (int i = 0; i < hydroData.stations.length; i++) {
                nRow += hydroData.stations[i].size();
            }

            nCol = HydrographyMasterRecord.fieldName.length;
            masterRecords = new HydrographyMasterRecord[nRow];

            int k = 0;

            // Second pass copies records in collection order, so k runs from 0 to nRow - 1.
            for (int i = 0; i < hydroData.stations.length; i++) {
                for (Enumeration<HydrographyMasterRecord> e = hydroData.stations[i].elements(); e.hasMoreElements();) {
                    masterRecords[k++] = e.nextElement();
                }
            }
        }
    }

    @Override
    public String getUnitAt(int row, int col) {
        return "";
    }

    @Override
    public int getColumnCount() {
        return nCol;
    }

    @Override
    public int getRowCount() {
        return nRow;
    }

    @Override
    public Class getColumnClass(int col) {
        if (getRowCount() == 0)
            return Object.class;
        // The column class is taken from the first row's value, so every row is assumed to hold
        // the same type in that column.
        return getValueAt(0, col).getClass();
    }

    @Override
    public String getColumnName(int col) {
        return HydrographyMasterRecord.fieldName[col];
    }

    @Override
    public Object getValueAt(int row, int col) {
        return masterRecords[row].fieldValue[col];
    }

    /**
     * Comparator for sorting stations
     */
    class SortComparator implements Comparator {

        int col;

        SortComparator(int col) {
            super();
            this.col = col;
        }

        @Override
        public int compare(Object arg1, Object arg2) {
            String str1 = ((HydrographyMasterRecord) arg1).fieldValue[col];
            String str2 = ((HydrographyMasterRecord) arg2).fieldValue[col];
            Double val1 = null, val2 = null;
            // Double.valueOf throws on text that is not a number and on null; the empty catch
            // leaves the unparsed value null.
            try {
                val1 = Double.valueOf(str1);
                val2 = Double.valueOf(str2);
            } catch (Exception ex) {
            }
            // Numbers compare by value only when both parse, e.g. "10" > "9"; if either fails,
            // such as "abc" against "9", plain string order is used, where "10" < "9".
            return (val1 != null && val2 != null) ? val1.compareTo(val2) : str1.compareTo(str2);
        }
    }

    public void SortStations(int nColumn) {
        // Sorts the shared array in place, and this object-array sort is stable, so rows with
        // equal values keep their relative order.
        Arrays.sort(masterRecords, new SortComparator(nColumn));
    }
}
