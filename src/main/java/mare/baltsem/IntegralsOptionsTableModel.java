/*
 * Table model behind the variable list: each row shows one variable chosen through indices, with
 * an editable include flag, an editable colour and a read-only name. The selection and colour
 * arrays are sized to all variables and indexed by variable number rather than row, so every
 * access first maps the row through indices.
 */
package mare.baltsem;

import java.awt.Color;
import java.util.Arrays;

import mare.MyAbstractTableModel;
import mare.Utilities;

public class IntegralsOptionsTableModel extends MyAbstractTableModel {

  private IntegralsData data = null;
  final String[] colName = { "Include", "Color", "Variable" };

  /**
   * Row r shows variable indices[r], and the row count is its length once data is set.
   */
  int[] indices = null;
  
  boolean[] varSelected = null;
  Color[] varColor = null;
  boolean isNormalised = false;

  public void setData(IntegralsData lbData) {
    data = lbData;
    varSelected = new boolean[data.name.length];
    Arrays.fill(varSelected, false);
    varColor = new Color[data.name.length];
    // Colours come from DialogIntegralsData.allColour, paired by position with allIndices;
    // variables absent from allIndices keep a null colour.
    for(int i = 0; i < DialogIntegralsData.allColour.length; i++){
      varColor[DialogIntegralsData.allIndices[i]] = Utilities.getHTMLColor(DialogIntegralsData.allColour[i]);
    }
    fireTableDataChanged();
  }
  
  public void setNormalised(boolean isNormalised) {
    this.isNormalised = isNormalised;
  }

  public int getRowCount() {
    return data != null ? indices.length : 0;
  }

  @Override
  public Class getColumnClass(int columnIndex) {
    // Column types are taken from row 0's values (Boolean, Color, String), which the table uses to
    // pick renderers and editors.
    return getValueAt(0, columnIndex).getClass();
  }

  @Override
  public String getColumnName(int columnIndex) {
    return colName[columnIndex];
  }

  public int getColumnCount() {
    return colName.length;
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    switch (columnIndex) {
    case 0:
      return varSelected[indices[rowIndex]];
    case 1:
      return varColor[indices[rowIndex]];
    default:
      return data.name[indices[rowIndex]];
    }
  }

  public String getUnitAt(int rowIndex, int columnIndex) {
    String res = "";
    if (data != null) {
      res = data.unit[indices[rowIndex]].trim();
       // переводим в г/м2/год
      if(isNormalised){
        // Drops the first two characters and everything from the first slash on, then wraps the
        // rest: "ab X/c" becomes "g X m-2/year".
        res = "g" + res.substring(2, res.indexOf("/")) + " m-2/year";
      }
    }
    return res;
  }

  public boolean isCellEditable(int row, int column) {
    return (column < 2) ? true : false;
  }

  @Override
  public void setValueAt(Object value, int rowIndex, int column) {
    if (column == 0) {
      varSelected[indices[rowIndex]] = (boolean) value;
    }
    else if (column == 1) {
      varColor[indices[rowIndex]] = (Color) value;
    }
    fireTableCellUpdated(rowIndex, column);

  }
}
