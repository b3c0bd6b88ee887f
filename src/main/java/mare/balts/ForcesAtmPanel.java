package mare.balts;

import java.awt.BorderLayout;
import java.awt.Color;
import java.text.DecimalFormat;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import mare.Global;
import mare.MyAbstractTableModel;
import mare.MyJTable;
import mare.MyNumberRenderer;

/**
 * Panel for editting of the atmospheric deposition model parameters.
 *
 */
public class ForcesAtmPanel extends JPanel {
  /**
   * Rows are regions and columns are variables. Table column 0 holds the region name, so table
   * column c maps to array column c-1.
   */
  private double [][] atmLoads = null;
  private String [] varCode = null;
  private String [] varName = null;
  private String [] varUnit = null;
  JScrollPane scrollPane = new JScrollPane();
  JTable table = new MyJTable();
  MyAbstractTableModel tableModel = new MyAbstractTableModel() {
    public String getUnitAt(int rowIndex, int columnIndex) {
      return (
          columnIndex == 0 ? " " :
              varName[columnIndex-1] + " " + varUnit[columnIndex-1]
      );
    }

    public String getColumnName(int column) {
      return column==0 ? " " : varCode[column-1];
    }

    public int getColumnCount() {
      // Adds one column for the region names. The width is read from row 0, so a loaded array
      // needs at least one row.
      return atmLoads == null ? 0 : atmLoads[0].length+1;
    }

    public int getRowCount() {
      return atmLoads == null ? 0 : atmLoads.length;
    }

    public Class getColumnClass(int col) {
      // Row 0 decides the class: String for column 0 and Double elsewhere. This picks the Double
      // renderer set in initPanel.
      return getValueAt(0, col).getClass();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
      Object res = null;
      if(columnIndex == 0) {
        res = Global.regionName[rowIndex];
      } else {
        res = Double.valueOf(atmLoads[rowIndex][columnIndex-1]);
      }
      return res;
    }

    public boolean isCellEditable(int row, int col) {
      return col > 0;
    }

    public void setValueAt(Object value, int rowIndex, int columnIndex) {
      atmLoads[rowIndex][columnIndex-1] = ((Double)value).doubleValue();
    }
  };

  /**
   * Gets the atmospheric loads.
   * @return the atmospheric loads.
   */
  public double [][] getAtmLoads() {
    return atmLoads;
  }

  /**
   * Sets the atmospheric loads.
   * @param newAtmLoads
   */
  public void setAtmLoads(double [][] newAtmLoads) {
    // The array is allocated only on the first call. Later calls copy into it in place, so data
    // passed later must fit the first size.
    if(atmLoads == null) {
      atmLoads = new double[newAtmLoads.length][newAtmLoads[0].length];
    }
    for(int i=0; i<newAtmLoads.length; i++) {
      for(int j=0; j<newAtmLoads[0].length; j++) {
        atmLoads[i][j] = newAtmLoads[i][j];
      }
    }
    // Fired before the data change so column count and headers are rebuilt.
    tableModel.fireTableStructureChanged();
    tableModel.fireTableDataChanged();
  }

  /**
   * Sets the variables codes array.
   * @param varCode Code array.
   */
  public void setVarCode(String [] varCode) {
    this.varCode = varCode;
  }

  /**
   * Sets the variables names array.
   * @param varName Variables names array.
   */
  public void setVarName(String [] varName) {
    this.varName = varName;
  }

  /**
   * Sets the variables dimensions.
   * @param varUnit Variables dimensions.
   */
  public void setVarUnit(String [] varUnit) {
    this.varUnit = varUnit;
  }

  /**
   * Constructor.
   */
  public ForcesAtmPanel() {
    initPanel();
  }

  /**
   * Data as a string. The core function token out of the data as a plain
   * text.
   * @return A string containing data.
   */
  public String getDataAsString() {
    // Commits a value still being typed so it reaches atmLoads before export.
    if(table.getCellEditor() != null)
      table.getCellEditor().stopCellEditing();    

    // One decimal, space after each value, newline after each region: 12.34 becomes "12.3 ".
    DecimalFormat df = new DecimalFormat("0.0");
    StringBuffer buf = new StringBuffer();
    for(int i=0; i<atmLoads.length; i++) {
      for(int j=0; j<atmLoads[i].length; j++) {
        buf.append(df.format(atmLoads[i][j]));
        buf.append(" ");
      }
      buf.append("\n");
    }
    return buf.toString();
  }

  private void initPanel() {
    this.setLayout(new BorderLayout());
    table.setModel(tableModel);
    // Cells show whole numbers, while export keeps one decimal.
    table.setDefaultRenderer(Double.class, new MyNumberRenderer("0"));
    scrollPane.getViewport().setBackground(Color.white);
    scrollPane.getViewport().add(table, null);
    this.add(scrollPane, BorderLayout.CENTER);
  }
}
