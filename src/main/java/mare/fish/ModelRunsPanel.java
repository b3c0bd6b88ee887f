/*
 * Lists the model runs received so far in a table, one row per run, where the user can tick runs
 * for drawing and pick each run's color. The four lists data, include, colors and comments run in
 * parallel: row i of the table is element i of each. addLine appends to all four and Remove All
 * clears all four, so they stay the same length. The table model reads these lists directly, and
 * its setValueAt writes checkbox and color edits back into include and colors.
 */
package mare.fish;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import mare.Global;
import mare.MyAbstractTableModel;
import mare.MyJButton;
import mare.MyJTable;

public class ModelRunsPanel
    extends JPanel {
  /**
   * Holds one value for the whole panel: each addLine overwrites it, so it is the start year of
   * the most recently added run.
   */
  private int startYear;
  /**
   * Each element is the double[][] series of one run. It is appended and cleared together with
   * include, colors and comments so that indices match the table rows.
   */
  ArrayList data = new ArrayList();
  ArrayList include = new ArrayList();
  ArrayList colors = new ArrayList();
  ArrayList comments = new ArrayList();
  String[] columnName = new String[] {
      "ID", " ", "Color", "Comment"};
  final int[] columnWidth = new int[] {
      30, 20, 60, 1000};
  JTable table = new MyJTable();
  MyAbstractTableModel tableModel = new MyAbstractTableModel() {
    public String getUnitAt(int rowIndex, int columnIndex) {
      String res = "";
      switch (columnIndex) {
        case 0:
          res = "";
          break;
        case 1:
          res = "Check the box to include this modelling result in drawing set";
          break;
        case 2:
          res = "Click to change the color";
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
      return comments.size();
    }

    // The class is taken from the value in row 0, so JTable picks its renderer per column from it;
    // for example, Boolean gives the checkbox in the include column.
    public Class getColumnClass(int col) {
      return getValueAt(0, col).getClass();
    }

    public Object getValueAt(int row, int column) {
      Object res = null;
      switch (column) {
        case 0:
          // The ID is the row index and is not stored, so it always runs 0..n-1 and starts at 0
          // again after Remove All.
          res = new Integer(row);
          break;
        case 1:
          res = (Boolean) include.get(row);
          break;
        case 2:
          res = (Color) colors.get(row);
          break;
        case 3:
          res = (String) comments.get(row);
          break;
      }
      return res;
    }

    public boolean isCellEditable(int row, int column) {
      // Only the include checkbox and the color cell are editable; ID and comment are read-only.
      return (column == 1) || (column == 2);
    }

    public void setValueAt(Object value, int row, int column) {
      if (column == 1) {
        // Edits go straight into the backing lists, so getColor and the include list reflect them
        // immediately.
        include.set(row, (Boolean) value);
      }
      else if (column == 2) {
        colors.set(row, (Color) value);
      }
      fireTableCellUpdated(row, column);
    }
  };

  public ModelRunsPanel() {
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
        "fish.runs.clearSelection"));
    btClearSelection.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        btClearSelection_actionPerformed(e);
      }
    });
    MyJButton btRemoveAll = new MyJButton("Remove All");
    btRemoveAll.setToolTipText(Global.getTip("fish.runs.removeAll"));
    btRemoveAll.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        btRemoveAll_actionPerformed(e);
      }
    });
    JPanel pnBottom = new JPanel(new FlowLayout(FlowLayout.LEFT));
    pnBottom.add(btClearSelection);
    pnBottom.add(btRemoveAll);
    this.add(pnBottom, BorderLayout.SOUTH);
  }

  protected void btClearSelection_actionPerformed(ActionEvent e) {
    // Unticks every run but keeps the run data, colors and comments.
    for (int i = 0; i < include.size(); i++) {
      include.set(i, new Boolean(false));
    }
    tableModel.fireTableDataChanged();
  }

  protected void btRemoveAll_actionPerformed(ActionEvent e) {
    // All four lists are cleared together so getRowCount, which uses comments, stays consistent
    // with data, include and colors.
    data.clear();
    comments.clear();
    include.clear();
    colors.clear();
    tableModel.fireTableDataChanged();
  }

  public void addLine(int startYear, double[][] runData, String comment,
                      Color color) {
    // Each new run resets the panel-wide start year, so earlier runs are assumed to share it.
    setStartYear(startYear);
    data.add(runData);
    comments.add(comment);
    // A new run starts ticked. For example, after three addLine calls the table has rows 0, 1 and
    // 2, and all are included until the user unticks them.
    include.add(new Boolean(true));
    colors.add(color);
    tableModel.fireTableDataChanged();
  }

  public Color getColor(int row) {
    return (Color) colors.get(row);
  }

  public String getComment(int row) {
    return (String) comments.get(row);
  }

  public int getStartYear() {
    return startYear;
  }

  public void setStartYear(int startYear) {
    this.startYear = startYear;
  }
}
