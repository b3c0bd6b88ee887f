/*
 * Shows a biomass table with one row per region and one column per variable, plus a leading column
 * of region names from Global.regionName. The varCode and varName arrays set the column headers
 * and the cell texts, and every variable uses the same fixed unit string. setBiomass swaps in new
 * data and makes the table rebuild its columns. setExpertMode switches between scrolling
 * fixed-width columns and columns squeezed to fit the view.
 */
package mare.balts;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import mare.Global;
import mare.MyAbstractTableModel;
import mare.MyJTable;
import mare.MyNumberRenderer;

public class ResultFishPanel extends JPanel
{
  private double[][] biomass = null;

  private String[] varCode = null;

  private String[] varName = null;

  private String varUnit = "[10^3 tonnes]";

  public void setVarCode(String[] varCode)
  {
    this.varCode = varCode;
  }

  public void setVarName(String[] varName)
  {
    this.varName = varName;
  }

  /**
   * Only this setter fires a structure change, so call setVarCode and setVarName first for the
   * rebuilt columns to use them.
   */
  public void setBiomass(double[][] newBiomass)
  {
    biomass = newBiomass;
    tableModel.fireTableStructureChanged();
  }

  public ResultFishPanel()
  {
    initPanel();
  }

  private void initPanel()
  {
    setLayout(new BorderLayout());
    table.setModel(tableModel);
    // The renderer is keyed on Double, which is the class getColumnClass reports for the data
    // columns, so those cells use the "0.00" pattern.
    table.setDefaultRenderer(Double.class, new MyNumberRenderer("0.00"));
    scrollPane.getViewport().setBackground(Color.white);
    scrollPane.getViewport().add(table, null);
    add(scrollPane, BorderLayout.CENTER);
  }

  JScrollPane scrollPane = new JScrollPane();

  JTable table = new MyJTable();

  MyAbstractTableModel tableModel = new MyAbstractTableModel()
  {

    public String getUnitAt(int rowIndex, int columnIndex)
    {
      String str = "";
      // Data columns are shifted by one because column 0 holds the region label; column 3 uses
      // varName[2].
      if (columnIndex == 0)
        str = " ";
      else
        str = varName[columnIndex - 1] + " " + varUnit;
      return str;
    }

    public String getColumnName(int columnIndex)
    {
      String str = "";
      if (columnIndex == 0)
        str = " ";
      else
        str = varCode[columnIndex - 1];
      return str;
    }

    public int getColumnCount()
    {
      // Needs at least one row when non-null, since the width comes from row 0; a 9 by 4 array
      // gives 5 columns.
      return biomass == null ? 0 : biomass[0].length + 1;
    }

    public int getRowCount()
    {
      return biomass == null ? 0 : biomass.length;
    }

    public Class getColumnClass(int col)
    {
      return getValueAt(0, col).getClass();
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
      Object res = null;
      if (columnIndex == 0)
      {
        // Row labels come from Global.regionName, so biomass rows must follow the same region
        // order and not outnumber it.
        res = Global.regionName[rowIndex];
      }
      else
      {
        res = biomass[rowIndex][columnIndex - 1];
      }
      return res;
    }
  };

  public void setExpertMode(boolean isExpertMode)
  {
    // With AUTO_RESIZE_OFF columns keep their widths and the scroll pane scrolls sideways;
    // otherwise JTable resizes all columns to fit the viewport width.
    if (isExpertMode)
    {
      table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    }
    else
    {
      table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    }
  }
}
