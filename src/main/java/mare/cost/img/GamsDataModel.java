/*
 * Swing table model over a list of Object arrays whose element 0 is a header row, so table row r
 * reads list element r+1. Callers fill it with setData and empty it with clearData, and until
 * setData runs the column and row counts are zero. Values in column 0 are shown through the label
 * maps in gamsSets when one matches. Only columns past 0 can be edited, and they hold Double
 * values.
 */
package mare.cost.img;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import mare.MyAbstractTableModel;

public class GamsDataModel extends MyAbstractTableModel{
	
	ArrayList list = null;
	HashMap gamsSets = null;
    String colName[] = null;
    String units[] = null;
    boolean isEditable = false;
	
	public GamsDataModel(boolean isEditable) {
	    this.isEditable = isEditable;
	}

    public void setData(String colNames[], String[] units, ArrayList gamsList, HashMap gamsSets) {
        this.colName = colNames;
        this.units = units;
        this.list = gamsList;
        this.gamsSets = gamsSets;
    }

    public void clearData() {
        this.colName = null;
        this.units = null;
        this.list = null;
        this.gamsSets = null;
    }

    public int getColumnCount() {
        return (colName != null) ? colName.length : 0;
    }

    public Class getColumnClass(int col) {
        // Reads the class from the first data row, so a data row after the header must exist with
        // a non-null value in that column.
        return getValueAt(0, col).getClass();
    }

    public String getColumnName(int col) {
        return (colName != null) ? colName[col].toString() : " ";
    }

    /**
     * Joins the column name and unit, e.g. name "Cost" and unit "EUR" give "Cost [EUR]". A blank
     * unit gives an empty string, and the row is ignored.
     */
    public String getUnitAt(int row, int col) {
        if (this.units[col].trim().length() > 0)
            return this.getColumnName(col) + " [" + this.units[col] + "]";
        else
            return "";
    }

    public Object getValueAt(int row, int col) {
        // Adds one to skip the header row at list index 0.
        Object res = (list != null) ? ((Object[]) list.get(row + 1))[col] : null;
        if (col == 0 && res != null && gamsSets != null) {
            Object name = null;

            boolean isOK = false;
            // Looks the raw code up in each inner map and stops at the first hit; a missing or
            // blank label leaves the raw code shown.
            Iterator it = gamsSets.values().iterator();
            while (!isOK && it.hasNext()) {
                name = (((HashMap) it.next()).get(res));
                isOK = name != null;
            }
            res = (name != null && name.toString().trim().length() > 0) ? name : res;
        }
        return res;
	}
    
    public boolean isCellEditable(int row, int col) {
        return this.isEditable && col > 0;
    }

    public void setValueAt(Object obj, int row, int col) {
        // The Double cast makes any other value type fail with a ClassCastException.
        if (col > 0 && list != null)
               ((Object[])list.get(row+1))[col] = (Double) obj;
    }

    public int getRowCount() {
        //header already accounted (data row 0 - header ; row n - data)
        return (list != null) ? list.size() - 1 : 0;
    }
    
}
