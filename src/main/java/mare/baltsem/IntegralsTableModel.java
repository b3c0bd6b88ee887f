/*
 * Transposed view of all the data: one row per variable name and one column per year key, titled
 * by that year, in the key set's iteration order.
 */
package mare.baltsem;

import mare.MyAbstractTableModel;

public class IntegralsTableModel extends MyAbstractTableModel {

  private IntegralsData data = null;

  public void setData(IntegralsData lbData) {
    data = lbData;
  }

  public int getRowCount() {
    return data != null ? data.name.length : 0;
  }

  @Override
  public Class getColumnClass(int columnIndex) {
    return getValueAt(0, columnIndex).getClass();
  }

  @Override
  public String getColumnName(int columnIndex) {
    return data != null ? String.valueOf(data.allData.keySet().toArray()[columnIndex]) : "";
  }

  public int getColumnCount() {
    return data != null ? data.allData.keySet().size() : 0;
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    // Converts the key set to an array on each call to turn the column number into a year, then
    // reads that year's value for the row's variable.
    return data != null ? data.allData.get(data.allData.keySet().toArray()[columnIndex])[rowIndex] : null;
  }

  public String getUnitAt(int rowIndex, int columnIndex) {
    return data != null ? data.unit[rowIndex] : "";
  }

}
