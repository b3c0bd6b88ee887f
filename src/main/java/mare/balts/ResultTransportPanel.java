/*
 * Shows transport fluxes between regions as a square region-to-region table, one flux variable at
 * a time, chosen by tabs at the bottom. fluxes is indexed [variable][from region][to region]. The
 * table reads the slice at the selected tab's index, and each tab change fires a data change so
 * the cells are read again. The tab titles and tips come from flux codes, names and units, which a
 * ParseResults built at construction supplies first. setFluxes rebuilds the tabs from the current
 * arrays and then the table columns.
 */
package mare.balts;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import mare.Global;
import mare.MyAbstractTableModel;
import mare.MyJTabbedPane;
import mare.MyJTable;
import mare.MyNumberRenderer;

public class ResultTransportPanel extends JPanel
{

  private double[][][] fluxes = null;

  private String[] fluxCode = null;

  private String[] fluxName = null;

  private String[] fluxUnit = null;

  public ResultTransportPanel()
  {
    initPanel();
  }

  private void initPanel()
  {
    setLayout(new BorderLayout());
    table.setModel(tableModel);
    table.setDefaultRenderer(Double.class, new MyNumberRenderer("0"));
    scrollPane.getViewport().setBackground(Color.white);
    scrollPane.getViewport().add(table, null);
    tpVars.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        tpVars_stateChanged(e);
      }
    });
    // Tab labels are needed before any fluxes arrive, so they come from a ParseResults built
    // without a result.
    ParseResults dummyResult = new ParseResults(isExpertMode);
    fluxCode = dummyResult.getFluxCode();
    fluxName = dummyResult.getFluxName();
    fluxUnit = dummyResult.getFluxUnit();
    populateTabs();
    tpVars.setTabPlacement(JTabbedPane.BOTTOM);
    add(tpVars, BorderLayout.CENTER);
  }

  private void populateTabs()
  {
    // Tabs are rebuilt from the current fluxCode, fluxName and fluxUnit arrays, so those setters
    // must run before setFluxes for new labels to show.
    tpVars.removeAll();
    for (int i = 0; i < fluxCode.length; i++)
    {
      // Only the first tab holds the table's scroll pane; the others are added with no component.
      // Each tip joins name and unit with no space between.
      tpVars.addTab(fluxCode[i], null, (i == 0) ? scrollPane : null,
                    fluxName[i] + fluxUnit[i]);
    }
  }

  private JTabbedPane tpVars = new MyJTabbedPane();

  JScrollPane scrollPane = new JScrollPane();

  private boolean isExpertMode = false;

  JTable table = new MyJTable();

  MyAbstractTableModel tableModel = new MyAbstractTableModel()
  {

    public String getUnitAt(int rowIndex, int columnIndex)
    {
      // Uses the selected tab as the variable, the row as the source region and the column as the
      // target, e.g. row 0, column 2 reads "... from regionName[0] to regionName[1]".
      return (columnIndex == 0) ? " " :
          ("Flux of " + fluxName[tpVars.getSelectedIndex()] + " " +
           fluxUnit[tpVars.getSelectedIndex()] + " from " +
           Global.regionName[rowIndex] + " to " + Global.regionName[columnIndex - 1]
          );
    }

    public String getColumnName(int column)
    {
      return (column == 0) ? " " : Global.regionCode[column - 1];
    }

    public int getColumnCount()
    {
      // Rows and columns both come from fluxes[0].length, so a 4 by 4 slice gives 4 rows and 5
      // columns with the label column.
      return fluxes == null ? 0 : fluxes[0].length + 1;
    }

    public int getRowCount()
    {
      return fluxes == null ? 0 : fluxes[0].length;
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
        res = Global.regionCode[rowIndex];
      }
      else
      {
        // The selected tab index picks the flux variable, so tab count and the first dimension of
        // fluxes must match.
        res = fluxes[tpVars.getSelectedIndex()][rowIndex][columnIndex - 1];
      }
      return res;
    }
  };

  private void tpVars_stateChanged(ChangeEvent e)
  {
    // Only the data changes when the tab changes; the column layout is shared by all variables.
    tableModel.fireTableDataChanged();
  }

  public void setFluxes(double[][][] fluxes)
  {
    this.fluxes = fluxes;
    populateTabs();
    tableModel.fireTableStructureChanged();
  }

  public void setFluxCode(String[] fluxCode)
  {
    this.fluxCode = fluxCode;
  }

  public void setFluxName(String[] fluxName)
  {
    this.fluxName = fluxName;
  }

  public void setFluxUnit(String[] fluxUnit)
  {
    this.fluxUnit = fluxUnit;
  }

  public void setExpertMode(boolean isExpertMode)
  {
    this.isExpertMode = isExpertMode;
  }
}
