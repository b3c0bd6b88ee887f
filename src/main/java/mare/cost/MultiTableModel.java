/*
 * Table model that builds each displayed column from a chosen column of one of several row lists.
 * Each list is an ArrayList of Object[] rows whose row 0 is the header. Cells in model column 0
 * are shown through the dictionary, and columns after the first can be edited with Double values.
 */
package mare.cost;

import java.util.ArrayList;
import java.util.HashMap;

import mare.MyAbstractTableModel;

public class MultiTableModel extends MyAbstractTableModel{
	public ArrayList[] lists = null;
        HashMap dictionary = null;
	Object[] colName = null;
        String[] units = null;
        /**
         * For example, {{0,0},{1,2}} shows the first field of list 0 and then the third field of
         * list 1.
         */
        public int[][] columns = null;  // for each column of the table [index of the list it presents][column which need to be presented]
	boolean isEditable = true;	
	public MultiTableModel(){

	}

	public MultiTableModel(boolean isEditable){
		this.isEditable = isEditable;
	}

	public void setData(ArrayList[] lists, int[][] columns, String[] colName, String[] units, HashMap dictionary){		
		this.lists = lists;
		this.columns = columns;
		this.colName = colName;
		this.units = units;
		this.dictionary = dictionary;
	}

	public void clearData(){
		lists = null;
		columns = null;
		colName = null;
		units = null;
		dictionary = null;
	}

	public int getColumnCount(){
		return columns != null ? columns.length : 0;
    	}

	public int getRowCount(){
		// Row 0 of the first list is the header, so it is not counted; all lists are expected to
		// have as many rows as the first.
		return lists != null ? lists[0].size() - 1 : 0;
    	}

	public Class getColumnClass(int col){
		// The class comes from the first data row, so getValueAt(0, col) must not be null.
		return getValueAt(0, col).getClass();
	}

	public String getColumnName(int col){
		String res = "";
		if(colName != null){
			res = colName[col].toString();
		}else{
			// Row -1 reaches the header row at index 0 through the row+1 offset in getValueAt.
			res = getValueAt(-1, col).toString();
		}
		return res;
	}

	public String getUnitAt(int row, int col){
		// The row argument is ignored; a blank unit gives an empty string, and otherwise the
		// result is the column name with the unit in brackets.
		if(units[col].trim().length() > 0){
			return  getColumnName(col) + " [" + units[col] + "]";
		}else{
			return "";
		}
	}

	public Object getValueAt(int row, int col){
		int column = getColumn(col);
		int listIndex = getListIndex(col);
		Object res = lists != null ? ((Object[])(lists[listIndex].get(row+1)))[column] : null;
		// A source field at index 0 holds a code; it is replaced by its dictionary name unless
		// that name is missing or blank.
		if(column == 0){
			Object name = dictionary.get(res);
			res = name != null && name.toString().trim().length() > 0 ? name : res;
		}
		return res;
	}

	public void setValueAt(Object obj, int row, int col){
		if(col > 0 && lists != null){
			int column = getColumn(col);
			int listIndex = getListIndex(col);
			((Object[])(lists[listIndex].get(row+1)))[column] = (Double)obj;
		}
	}

	public boolean isCellEditable(int row, int col){
		// The first table column holds the row names and is never editable; setValueAt also
		// ignores writes to it.
		return isEditable && col > 0;
	}

	public int getListIndex(int col){
		return columns[col][0];
	}

	public int getColumn(int col){
		return columns[col][1];
	}



}
