// Replacement for OpenMap's DbfTableModel, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.dataAccess.shape;

import com.bbn.openmap.dataAccess.shape.input.DbfInputStream;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The rows and column descriptions of a dBase file, as read by DbfInputStream and written by
 * DbfOutputStream.
 */
public class DbfTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    private final String[] names;
    private final byte[] types;
    private final int[] lengths;
    private final int[] decimals;
    private final List<List<Object>> rows;

    public DbfTableModel(DbfInputStream in) {
        names = in.getColumnNames();
        types = in.getTypes();
        lengths = in.getLengths();
        decimals = in.getDecimalCounts();
        rows = new ArrayList<List<Object>>(in.getRecords());
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return names.length;
    }

    @Override
    public String getColumnName(int column) {
        return names[column];
    }

    @Override
    public Object getValueAt(int row, int column) {
        return rows.get(row).get(column);
    }

    /** Index of the column with this name (case ignored), -1 if none. */
    public int getColumnIndexForName(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Removes a row; the columns stay. */
    public List<Object> remove(int row) {
        List<Object> removed = rows.remove(row);
        fireTableRowsDeleted(row, row);
        return removed;
    }

    public void addRecord(List<Object> record) {
        rows.add(record);
        fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
    }

    /** dBase type letter of the column. */
    public byte getType(int column) {
        return types[column];
    }

    public int getLength(int column) {
        return lengths[column];
    }

    public int getDecimalCount(int column) {
        return decimals[column];
    }
}
