package mare;

import javax.swing.table.AbstractTableModel;

public abstract class MyAbstractTableModel extends AbstractTableModel {
  /**
   * Returns the unit of column if exists
   * @param rowIndex the index of row
   * @param columnIndex the index of column
   * @return the unit of column
   */
  public String getUnitAt(int rowIndex, int columnIndex) {
    // By default no column has a unit; subclasses override this to give one.
    return null;
  }
}
