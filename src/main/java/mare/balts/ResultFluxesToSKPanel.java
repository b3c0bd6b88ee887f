/*
 * Shows one row of flux values as a table, with one column per entry of fluxesToSK and no label
 * column. The column headers come from fluxesCode, and the cell texts join fluxesName and
 * fluxesUnit at the same index. Setting the values makes the table rebuild its columns, and Double
 * cells use a one-decimal renderer.
 */
package mare.balts;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import mare.MyAbstractTableModel;
import mare.MyJTable;
import mare.MyNumberRenderer;

public class ResultFluxesToSKPanel extends JPanel
{

  private double[] fluxesToSK = null;

  private String[] fluxesCode = null;

  private String[] fluxesName = null;

  private String[] fluxesUnit = null;

  public void setFluxesCode(String[] fluxesCode)
  {
    this.fluxesCode = fluxesCode;
  }

  public void setFluxesName(String[] fluxesName)
  {
    this.fluxesName = fluxesName;
  }

  /**
   * Only this setter fires a structure change, so set the code, name and unit arrays before it.
   */
  public void setFluxesToSK(double[] fluxesToSK)
  {
    this.fluxesToSK = fluxesToSK;
    tableModel.fireTableStructureChanged();
  }

  public void setFluxesUnit(String[] fluxesUnit)
  {
    this.fluxesUnit = fluxesUnit;
  }

  public ResultFluxesToSKPanel()
  {
    initPanel();
  }

  private void initPanel()
  {
    setLayout(new BorderLayout());
    table.setModel(tableModel);
    table.setDefaultRenderer(Double.class, new MyNumberRenderer("0.0"));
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
      // Each column index maps straight onto the name and unit arrays, since no label column
      // shifts it.
      return fluxesName[columnIndex] + " " + fluxesUnit[columnIndex];
    }

    public String getColumnName(int column)
    {
      return fluxesCode[column];
    }

    public int getColumnCount()
    {
      // A five-entry array gives five columns, and with fluxesToSK set there is exactly one row.
      return fluxesToSK == null ? 0 : fluxesToSK.length;
    }

    public int getRowCount()
    {
      return fluxesToSK == null ? 0 : 1;
    }

    public Class getColumnClass(int col)
    {
      return getValueAt(0, col).getClass();
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
      // The row index is ignored, because there is only ever one row.
      return fluxesToSK[columnIndex];
    }
  };
}
