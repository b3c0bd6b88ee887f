/*
 * Shows fishery rates as whole percentages in an editable Swing table, one row per region labelled
 * from Global.regionName and one column per variable, with edits written straight back into the
 * fisheryRate array. setFisheryRate copies values in and refreshes the table; setVarCode and
 * setVarName must already be set by then, because the headers index those arrays. getDataAsString
 * commits any open cell edit and then writes each rate as a fraction with three decimals.
 */
package mare.balts;

import java.awt.BorderLayout;
import java.awt.Color;
import java.text.DecimalFormat;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import mare.Global;
import mare.MyAbstractTableModel;
import mare.MyIntegerEditor;
import mare.MyJTable;

/**
 * Panel for editting of the fishery model parameters.
 *
 */
public class ForcesFisheryPanel extends JPanel {
  private int [][] fisheryRate = null;
  private String [] varCode = null;
  private String [] varName = null;
  /**
   * One fixed unit is appended to every variable name, so each value is read as a whole
   * percentage.
   */
  private String varUnit = "[% of biomass]";
  JScrollPane scrollPane = new JScrollPane();
  JTable table = new MyJTable();
  MyAbstractTableModel tableModel = new MyAbstractTableModel() {
    public String getUnitAt(int rowIndex, int columnIndex) {
      return (
          columnIndex == 0 ? " " :
              varName[columnIndex-1] + " " + varUnit
      );
    }

    public String getColumnName(int column) {
      return column==0 ? " " : varCode[column-1];
    }

    public int getColumnCount() {
      // The extra column 0 holds the region label, and the width comes from row 0, so a rate array
      // with no rows would throw here.
      return fisheryRate == null ? 0 : fisheryRate[0].length+1;
    }

    public int getRowCount() {
      return fisheryRate == null ? 0 : fisheryRate.length;
    }

    public Class getColumnClass(int col) {
      // Row 0 decides the class: String for the label and Integer for the rates, which selects the
      // Integer editor set up in initPanel.
      return getValueAt(0, col).getClass();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
      Object res = null;
      if(columnIndex == 0) {
        res = Global.regionName[rowIndex];
      } else {
        res = Integer.valueOf(fisheryRate[rowIndex][columnIndex-1]);
      }
      return res;
    }

    public boolean isCellEditable(int row, int col) {
      return col > 0;
    }

    public void setValueAt(Object value, int rowIndex, int columnIndex) {
      // The cast relies on the Integer editor handing back Integer values.
      fisheryRate[rowIndex][columnIndex-1] = ((Integer)value).intValue();
    }
  };

  /**
   * Gets the Fisher catch rates.
   * @return the Fisher catch rates.
   */
  public int [][] getFisheryRate() {
    return fisheryRate;
  }

  /**
   * Sets the Fisher catch rates.
   * @param newFisheryRate
   */
  public void setFisheryRate(int [][] newFisheryRate) {
    if(fisheryRate == null) {
      // The array is allocated only on the first call, with the first input's shape. Later calls
      // copy into it, so a larger input overflows the array, and every row is copied using row 0's
      // width.
      fisheryRate = new int[newFisheryRate.length][newFisheryRate[0].length];
    }
    for(int i=0; i<newFisheryRate.length; i++) {
      for(int j=0; j<newFisheryRate[0].length; j++) {
        fisheryRate[i][j] = newFisheryRate[i][j];
      }
    }
    // A structure change is needed so the column count and headers are read again from the new
    // data.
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
   * Constructor.
   */
  public ForcesFisheryPanel() {
    initPanel();
  }

  /**
   * Data as a string. The core function token out of the data as a plain
   * text.
   * @return A string containing data.
   */
  public String getDataAsString() {
    // Stopping the editor commits a value that is still being typed, so it appears in the output.
    if(table.getCellEditor() != null)
      table.getCellEditor().stopCellEditing();

    DecimalFormat df = new DecimalFormat("0.000");
    StringBuffer buf = new StringBuffer();
    for(int i=0; i<fisheryRate.length; i++) {
      for(int j=0; j<fisheryRate[i].length; j++) {
        // The percentage becomes a fraction, so 25 gives "0.250" and 7 gives "0.070".
        buf.append(
            df.format(fisheryRate[i][j]/100.)
        );
        buf.append(" ");
      }
      buf.append("\n");
    }
    return buf.toString();
  }  

  private void initPanel() {
    this.setLayout(new BorderLayout());
    table.setModel(tableModel);

    // Seven lower bounds of 0 and upper bounds of 100 keep the entered rates within the percentage
    // range.
    int [] minValues = {0, 0, 0, 0, 0, 0, 0};
    int [] maxValues = {100, 100, 100, 100, 100, 100, 100};
    // The cast assumes MyJTable's default editor for Integer is a MyIntegerEditor.
    MyIntegerEditor intEditor = (MyIntegerEditor)table.getDefaultEditor(Integer.class);
    intEditor.setLimitForRows(true);
    intEditor.setMinValues(minValues);
    intEditor.setMaxValues(maxValues);

    scrollPane.getViewport().setBackground(Color.white);
    scrollPane.getViewport().add(table, null);
    this.add(scrollPane, BorderLayout.CENTER);
  }
}
