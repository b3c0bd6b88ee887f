/*
 * Shows deep-water property results as a Swing table inside a white scroll pane. Each row of
 * deepWaterProps becomes one table row, and a leading label column shows its name from
 * deepWaterPropsName. The header codes come from deepWaterVarsCode, and the cell descriptions
 * combine deepWaterVarsName and deepWaterVarsUnit with per-row wording. setDeepWaterProps is the
 * only call that makes the table rebuild its columns.
 */
package mare.balts;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import mare.MyAbstractTableModel;
import mare.MyJTable;

public class ResultDeepWaterPanel extends JPanel
{

  private double[][] deepWaterProps = null;

  private String[] deepWaterPropsName = null;

  private String[] deepWaterVarsCode = null;

  private String[] deepWaterVarsName = null;

  private String[] deepWaterVarsUnit = null;

  /**
   * prefix and suffix are paired by row index, so for row 0 the cell text reads "Change of <var
   * name> in deep layer due to mixing with surface layer <unit>".
   */
  private final String[] prefix = {"Change of ", "Upwelling of ",
      "Inflow of "};

  private final String[] suffix =
      { " in deep layer due to mixing with surface layer ",
      " from deep to surface layer ", " from Danish Straits to deep layer "};

  /**
   * The other setters fire nothing, so set the code, name and unit arrays before this one if the
   * rebuilt headers and texts are to use them.
   */
  public void setDeepWaterProps(double[][] deepWaterProps)
  {
    this.deepWaterProps = deepWaterProps;
    tableModel.fireTableStructureChanged();
  }

  public void setDeepWaterPropsName(String[] deepWaterPropsName)
  {
    this.deepWaterPropsName = deepWaterPropsName;
  }

  public void setDeepWaterVarsCode(String[] deepWaterVarsCode)
  {
    this.deepWaterVarsCode = deepWaterVarsCode;
  }

  public void setDeepWaterVarsName(String[] deepWaterVarsName)
  {
    this.deepWaterVarsName = deepWaterVarsName;
  }

  public void setDeepWaterVarsUnit(String[] deepWaterVarsUnit)
  {
    this.deepWaterVarsUnit = deepWaterVarsUnit;
  }

  public ResultDeepWaterPanel()
  {
    initPanel();
  }

  private void initPanel()
  {
    setLayout(new BorderLayout());
    // table, scrollPane and tableModel are field initializers, which run before the constructor
    // body, so they already exist here.
    table.setModel(tableModel);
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
      String res = " ";
      // Column 0 is the row-label column and gets a single space as its text.
      if (columnIndex > 0)
      {
        res = prefix[rowIndex] + deepWaterVarsName[columnIndex - 1] +
            suffix[rowIndex] + deepWaterVarsUnit[columnIndex - 1];
      }
      return res;
    }

    public String getColumnName(int column)
    {
      return column == 0 ? " " : deepWaterVarsCode[column - 1];
    }

    // Row 0's length plus one label column, so a 3 by 4 array gives 5 columns; a non-null array
    // must have at least one row.
    public int getColumnCount()
    {
      return deepWaterProps == null ? 0 : deepWaterProps[0].length + 1;
    }

    public int getRowCount()
    {
      return deepWaterProps == null ? 0 : deepWaterProps.length;
    }

    // Reads row 0, so column 0 reports String and data columns report Double, because getValueAt
    // autoboxes the doubles.
    public Class getColumnClass(int col)
    {
      return getValueAt(0, col).getClass();
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
      Object res = null;
      if (columnIndex == 0)
      {
        res = deepWaterPropsName[rowIndex];
      }
      else
      {
        res = deepWaterProps[rowIndex][columnIndex - 1];
      }
      return res;
    }
  };
}
