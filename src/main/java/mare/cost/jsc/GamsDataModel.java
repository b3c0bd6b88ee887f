package mare.cost.jsc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import mare.MyAbstractTableModel;

/**
 * Table model for GAMS parameters. The purpose of this class is to display GAMS data in JTable.
 */
public class GamsDataModel extends MyAbstractTableModel {
	ArrayList list = null;
	HashMap gamsSets = null;
	String[] colName = null;
	String[] units = null;
	boolean isEditable = false;

	public GamsDataModel(boolean isEditable) {
		this.isEditable = isEditable;
	}

	/**
	 * Sets data into model.
	 * 
	 * @param colNames
	 *            Array of column names.
	 * @param gamsList
	 *            List of GAMS parameter values.
	 */
	public void setData(String[] colNames, String[] units, ArrayList gamsList,
			HashMap gamsSets) {
		this.colName = colNames;
		this.units = units;
		this.list = gamsList;
		this.gamsSets = gamsSets;

		if (colNames == null && list != null) { // set default column names
			// With no column names given, the first list entry is the header row and its values
			// become the column names. Data rows start at index 1. An empty list fails here.
			Object[] header = (Object[]) list.get(0);
			this.colName = new String[header.length];
			for (int i = 0; i < header.length; i++)
				this.colName[i] = header[i].toString();
		}
	}

	public void clearData() {
		this.colName = null;
		this.units = null;
		this.list = null;
		this.gamsSets = null;
	}

	/**
	 * Gets column count.
	 * 
	 * @return The number columns in the model.
	 */
	public int getColumnCount() {
		return colName != null ? colName.length : 0;
	}

	public Class getColumnClass(int col) {
		// The column class is the runtime class of the cell in the first data row, so each column
		// must hold one type in every row.
		return getValueAt(0, col).getClass();
	}

	public String getColumnName(int col) {
		return colName != null ? colName[col].toString() : " ";
	}

	/**
	 * Gets unit at a given cell location.
	 * 
	 */
	public String getUnitAt(int row, int col) {
		if (units != null && units[col].trim().length() > 0)
			return getColumnName(col) + " [" + units[col] + "]";
		else
			return "";
	}

	/**
	 * Gets value at a given cell location.
	 * 
	 * @param row
	 *            The row index (0-based).
	 * @param col
	 *            The column index (0-based).
	 * @return Value at cell.
	 */
	public Object getValueAt(int row, int col) {
		// The row is shifted by one because list entry 0 is the header row.
		Object res = list != null ? ((Object[]) list.get(row + 1))[col] : null;
		if (col == 0 && res != null && gamsSets != null) { // Region name?
			// find set element's name
			Object name = null;
			boolean isOK = false;
			// Searches each set map in turn and stops at the first one that maps the cell value to
			// a name. isOK is updated after each lookup.
			for (Iterator it = gamsSets.values().iterator(); !isOK
					&& it.hasNext(); isOK = name != null) {
				name = ((HashMap) it.next()).get(res);
			}
			// A missing or blank name keeps the raw code from the data row.
			res = (name == null || name.toString().trim().length() == 0) ? res
					: name;
		}
		return res;
	}

	public boolean isCellEditable(int row, int col) {
		return isEditable && col > 0; // non-editable 0th column - region names
	}

	public void setValueAt(Object obj, int row, int col) {
		if (col > 0 && list != null) { // region names are protected
			((Object[]) list.get(row + 1))[col] = (Double) obj;
		}
	}

	/**
	 * Gets row count.
	 * 
	 * @return The number rows in the model.
	 */
	public int getRowCount() {
		// The header row is not counted as a data row.
		return list != null ? list.size() - 1 : 0;
	}
}
