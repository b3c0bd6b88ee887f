/*
 * Lists the variables of the received results in a table with an include checkbox and a color per
 * variable. Before setVariables the table has no rows; afterwards it shows the first
 * initVariablesLength rows, or every variable once setExpertMode(true) is called. The include and
 * color arrays are sized and filled only on the first setVariables call, so later calls keep the
 * user's ticks and colors. The table model reads and writes these arrays directly, and tips
 * supplies the per-row tooltip of the variable column.
 */
package mare.fish;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import mare.Global;
import mare.MyAbstractTableModel;
import mare.MyJButton;
import mare.MyJTable;
import mare.Utilities;

public class VariablesPanel
    extends JPanel {
  /**
   * Number of rows shown outside expert mode, and also how many variables start ticked.
   */
  final int initVariablesLength = 9;
  private boolean expertMode = false;
  private String[] variables = null;
  private String[] tips = null;
  /**
   * Indexed by variable position; null until the first setVariables call.
   */
  Boolean[] include = null;
  Color[] color = null;
  /**
   * One entry per variable position: variable i gets colorName[i], lower-cased before lookup
   * because some names are in capitals.
   */
  public static final String[] colorName = new String[] {
      "BLACK", "mediumblue", "BLUE", "teal", "mediumspringgreen",
      "deepskyblue", "lime",
      "aqua", "darkgreen",
      "lightseagreen", "forestgreen", "steelblue", "darkolivegreen", "olive",
      "YELLOWGREEN", "sienna", "peru",
      "khaki"};
  final String[] columnName = new String[] {
      " ", "Color", "Variable"};
  final int[] columnWidth = new int[] {
      20, 60, 1000};
  MyJTable table = new MyJTable();
  MyAbstractTableModel tableModel = new MyAbstractTableModel() {
    public String getUnitAt(int rowIndex, int columnIndex) {
      String res = "";
      switch (columnIndex) {
        case 0:
          res = "Check the box to include this variable in drawing set";
          break;
        case 1:
          res = "Click to change the color";
          break;
        case 2:
          // The variable column shows that variable's own tip, so tips must be set for the rows
          // being shown.
          res = tips[rowIndex];
          break;
        default:
          res = "";
          break;
      }
      return res;
    }

    public String getColumnName(int column) {
      return columnName[column];
    }

    public int getColumnCount() {
      return columnName.length;
    }

    public int getRowCount() {
      // For example, with 20 variables the table shows 9 rows normally and all 20 in expert mode.
      return variables == null ? 0 :
          expertMode ? variables.length : initVariablesLength;
    }

    public Class getColumnClass(int col) {
      return getValueAt(0, col).getClass();
    }

    public Object getValueAt(int row, int column) {
      Object res = null;
      if (column == 0) {
        res = include[row];
      }
      else if (column == 1) {
        res = color[row];
      }
      else {
        res = variables[row];
      }
      return res;
    }

    public boolean isCellEditable(int row, int column) {
      // Only the checkbox and the color columns are editable; the variable name is read-only.
      return (column <= 1);
    }

    public void setValueAt(Object value, int row, int column) {
      if (column == 0) {
        include[row] = (Boolean) value;
      }
      else if (column == 1) {
        color[row] = (Color) value;
      }
      fireTableCellUpdated(row, column);
    }
  };

  public VariablesPanel() {
    initPanel();
  }

  private void initPanel() {
    this.setLayout(new BorderLayout());
    table.setModel(tableModel);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
    for (int i = 0; i < table.getColumnCount(); i++) {
      table.getColumn(columnName[i]).setPreferredWidth(columnWidth[i]);
    }
    JScrollPane scrollPane = new JScrollPane(table);
    scrollPane.getViewport().setBackground(Color.white);
    this.add(scrollPane, BorderLayout.CENTER);
    MyJButton btClearSelection = new MyJButton("Clear selection");
    btClearSelection.setToolTipText(Global.getTip(
        "fish.variables.clearSelection"));
    btClearSelection.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        btClearSelection_actionPerformed(e);
      }
    });
    JPanel pnBottom = new JPanel(new FlowLayout(FlowLayout.LEFT));
    pnBottom.add(btClearSelection);
    this.add(pnBottom, BorderLayout.SOUTH);
  }

  protected void btClearSelection_actionPerformed(ActionEvent e) {
    // Nothing happens before the first setVariables, since include is still null.
    if (include != null) {
      for (int i = 0; i < include.length; i++) {
        include[i] = new Boolean(false);
      }
      tableModel.fireTableDataChanged();
    }
  }

  public Color getColor(int row) {
    return color[row];
  }

  public void setExpertMode(boolean b) {
    // Toggling only changes how many rows getRowCount reports; selections and colors of hidden
    // rows are kept.
    expertMode = b;
    tableModel.fireTableDataChanged();
  }

  public void setVariables(String[] variables) {
    this.variables = variables;
    // selection and colors are only initialised on the first call
    if (include == null) {
      // Sized from the first variables array only; later arrays reuse these entries by index.
      include = new Boolean[variables.length];
      color = new Color[variables.length];
      for (int i = 0; i < include.length; i++) {
        // Only the first 9 variables start ticked. For example, index 8 is true and index 9 is
        // false.
        include[i] = new Boolean(i < initVariablesLength);
        color[i] = Utilities.getHTMLColor(colorName[i].toLowerCase());
      }
    }
    tableModel.fireTableDataChanged();
  }

  public void setTips(String[] tips) {
    this.tips = tips;
  }

  public String[] getVariables() {
    return variables;
  }

  public String[] getTips() {
    return tips;
  }
}
