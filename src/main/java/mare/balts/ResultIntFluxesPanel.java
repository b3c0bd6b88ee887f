/*
 * Shows integrated flux results as a table with one row per region and one column per flux. The
 * first column carries region labels from regionName, and headers and cell texts come from the
 * code, name and unit arrays. Setting intFluxes makes the table rebuild its columns, and
 * setExpertMode picks fixed-width scrolling columns or columns fitted to the view. When there are
 * fewer flux rows than region names, row 2 is labelled "Baltic proper" in place of its region
 * name.
 */
package mare.balts;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import mare.MyAbstractTableModel;
import mare.MyJTable;

public class ResultIntFluxesPanel extends JPanel
{

  private double[][] intFluxes = null;

  private String[] intFluxesCode = null;

  private String[] intFluxesName = null;

  private String[] intFluxesUnit = null;

  private String[] regionName = null;

  /**
   * Only this setter fires a structure change, so set regionName and the code, name and unit
   * arrays before it.
   */
  public void setIntFluxes(double[][] intFluxes)
  {
    this.intFluxes = intFluxes;
    tableModel.fireTableStructureChanged();
  }

  public void setIntFluxesCode(String[] intFluxesCode)
  {
    this.intFluxesCode = intFluxesCode;
  }

  public void setIntFluxesName(String[] intFluxesName)
  {
    this.intFluxesName = intFluxesName;
  }

  public void setIntFluxesUnit(String[] intFluxesUnit)
  {
    this.intFluxesUnit = intFluxesUnit;
  }

  public ResultIntFluxesPanel()
  {
    initPanel();
  }

  private void initPanel()
  {
    setLayout(new BorderLayout());
    table.setModel(tableModel);
    scrollPane.getViewport().setBackground(Color.white);
    scrollPane.getViewport().add(table, null);
    add(scrollPane, BorderLayout.CENTER);
  }

  JScrollPane scrollPane = new JScrollPane();

  JTable table = new MyJTable();

  MyAbstractTableModel tableModel = new MyAbstractTableModel()
  {
    public String getUnitAt(int row, int column)
    {
      // Data columns are shifted by one for the label column, so column 1 joins intFluxesName[0]
      // and intFluxesUnit[0].
      return (column == 0) ? " " :
          (intFluxesName[column - 1] + " " + intFluxesUnit[column - 1]);
    }

    public String getColumnName(int column)
    {
      return (column == 0) ? " " : intFluxesCode[column - 1];
    }

    public int getColumnCount()
    {
      // Width comes from row 0 plus the label column, so a non-null array needs at least one row.
      return intFluxes == null ? 0 : intFluxes[0].length + 1;
    }

    public int getRowCount()
    {
      return intFluxes == null ? 0 : intFluxes.length;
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
        // Example: with 5 region names and 4 flux rows, row 2 reads "Baltic proper" and rows 0, 1
        // and 3 use regionName[0], [1] and [3]; with equal counts every row uses its own name.
        if (rowIndex == 2 && intFluxes.length < regionName.length)
        {
          res = "Baltic proper";
        }
        else
        {
          res = regionName[rowIndex];
        }
      }
      else
      {
        res = intFluxes[rowIndex][columnIndex - 1];
      }
      return res;
    }
  };

  public void setRegionName(String[] regionName)
  {
    this.regionName = regionName;
  }

  public void setExpertMode(boolean isExpertMode)
  {
    // AUTO_RESIZE_OFF keeps column widths and scrolls sideways; the other mode makes JTable fit
    // all columns into the viewport.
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
