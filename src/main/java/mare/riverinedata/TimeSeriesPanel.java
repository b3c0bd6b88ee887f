/*
 * Sums records from every leaf under a tree node into a grid of load rows by time columns, shows
 * it in a JTable with a row header of checkbox and colour items, and hands the checked rows to a
 * TimeSeriesGraph. tableChanged is the entry point. It sizes the arrays and column names for the
 * date range, walks the leaves into consumeObject, then averages or keeps the sums and marks empty
 * cells. refreshTSTable rebuilds the table and redraws the graph, so setGraph must run first
 * because drawTimeSeries uses pnGraph without a check.
 */
package mare.riverinedata;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.tree.DefaultMutableTreeNode;

import loads.server.LoadsRecord;

import mare.Global;
import mare.MyAbstractTableModel;
import mare.MyJTable;
import mare.Utilities;

public class TimeSeriesPanel extends JPanel
{
  DefaultMutableTreeNode selectedNode = null;
  JScrollPane spTS = new JScrollPane();
  /**
   * Indexed [column][row]; ndata counts how many values went into each cell.
   */
  double[][] data;
  int[][] ndata;
  String[] dataName;
  RightItem[] jb = null;

  int nCol = 0;
  int nRow = 0;
  private VerticalAxisRangePanel pnVertAxisRange = null;
  int fromMonth;
  int fromYear;

  boolean isExpertMode = false;
  TimeSeriesGraph pnGraph = null;
  private boolean isConcentration = false;
  /**
   * Row colours cycle through this list, so row 7 gets index 1.
   */
  String[] colorName =
      {"goldenrod", "seagreen", "coral", "steelblue", "darkslateblue", "olivedrab"};

  private MyAbstractTableModel tbTSModel = new MyAbstractTableModel()
  {
    public int getColumnCount()
    {
      return nCol;
    }
    
    public int getRowCount()
    {
      return nRow;
    }
    
    public Class getColumnClass(int col)
    {
      // Always Double, since getValueAt boxes a double.
      return getValueAt(0, col).getClass();
    }
    
    public String getColumnName(int col)
    {
      return dataName[col];
    }

    public Object getValueAt(int row, int col)
    {
      double val = data[col][row];
      if (val > Global.Empty)
      {
        // Concentration divides each value by row 0 of the same column when that value is
        // positive, so 50 over 2 gives 25 and row 0 itself becomes 1.
        if (isConcentration && data[col][0] > 0)
          val = val/data[col][0];
      }
      else val = Double.NaN;
      return val;
    }
    
    public String getUnitAt(int row, int col)
    {
      String unit = "";
      if (isConcentration)
        unit = (row == 0) ? "Nothing funny. Concentration of water in water is equal to 1 " : 
        "Concentration of " + LoadsRecord.loadsColumnName[row] + " [mg/l]";
      else unit = (row == 0) ? "Runoff [10^6*m^3]" :
        "Amount of " + LoadsRecord.loadsColumnName[row] + " [ton]";
      return unit;
    }
    
};
  
  MyJTable tbTS = new MyJTable();
  JViewport rowHeader = new JViewport();
  BorderLayout borderLayout3 = new BorderLayout();
  JPanel pnRowHeader = new JPanel();
  BoxLayout boxRowsLayout = new BoxLayout(pnRowHeader,BoxLayout.Y_AXIS);

  public TimeSeriesPanel()
  {
    try
    {
      jbInit();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  int ColumnIndex(int month, int year)
  {
    int column;
    if (isExpertMode)
      column = year*12 + month - (fromYear*12+fromMonth);
    else
      column = year - fromYear;
    return column;
  }
  
  void consumeObject(NodeObject obj)
  {
    if (obj != null)
    {
      int n = ColumnIndex(obj.getMonth(), obj.getYear());
      // Records outside the column range are dropped.
      if (n >= 0 && n < nCol)
      {
        double val = 0;
        for (int j = 0; j < nRow; j++)
        {
          if (obj.getRecord() != null)
          {
            // Record entry j feeds row j. A null entry, or one at or below Global.Empty, neither
            // adds to the sum nor counts.
            Double dVal = (Double)obj.getRecord().get(j);
            if (dVal != null)
            {
              val = dVal.doubleValue();
              if (val > Global.Empty)
              {
                data[n][j] += val;
                ndata[n][j]++;
              }
            }
          }
        }
      }
    }
  }
  
  void extractPlainData(DefaultMutableTreeNode node)
  {
    // A node with no children is its own first leaf and has a leaf count of 1, so a single record
    // is still consumed.
    DefaultMutableTreeNode leaf = node.getFirstLeaf();
    int nLeaf = node.getLeafCount();
    for (int i = 0; i < nLeaf; i++)
    {
      consumeObject((NodeObject)leaf.getUserObject());
      leaf = leaf.getNextLeaf();
    }
  }
  
  void initDataArrays(int fromDate, int toDate)
  {
    // Dates are year*12 + month with months 1 to 12, so remainder 0 is December of the year
    // before. For example, 24012 gives year 2001 remainder 0, which becomes December 2000.
    fromYear = fromDate/12;
    fromMonth = fromDate - fromYear*12;
    if (fromMonth == 0)
    {
      fromYear--;
      fromMonth = 12;
    }
    int toYear = toDate/12;
    int toMonth = toDate - toYear*12;
    if (toMonth == 0)
    {
      toYear--;
      toMonth = 12;
    }
    // Plus one because the end month or year is included; an end before the start leaves nCol at 0
    // or below and allocates nothing.
    nCol = ColumnIndex(toMonth, toYear) + 1;
    if (nCol > 0)
    {
      dataName = new String[nCol];
      data = new double[nCol][nRow];
      ndata = new int[nCol][nRow];
      int curMonth = fromMonth;
      int curYear = fromYear;
      for (int i = 0; i < nCol; i++)
      {
        if (isExpertMode)
        {
          dataName[i] = Utilities.getShortMonthName(curMonth-1) + "-" + 
                        ((curYear % 100));
          if (++curMonth > 12)
          {
            curMonth = 1;
            curYear++;
          }
        }
        else
        {
          dataName[i] = Integer.toString(curYear);
          curYear++;
        }
        for (int j = 0; j < nRow; j++)
        {
          data[i][j] = 0;
          ndata[i][j] = 0;
        }
      }
    }
  }
  
  public void tableChanged(DefaultMutableTreeNode node, int fromDate, int toDate)
  {
    selectedNode = node;
    // nRow must be set before initDataArrays, which sizes the arrays by it.
    nRow = LoadsRecord.loadsColumnName.length;
    // Reset so a null node yields an empty table.
    nCol = 0;
    if (node != null)
    {
      initDataArrays(fromDate, toDate);
      if (nCol > 0)
      {
        extractPlainData(node);
      }
      NodeObject obj = (NodeObject) node.getUserObject();
      for (int i = 0; i < nCol; i++)
      {
        for (int j = 0; j < nRow; j++)
          if (ndata[i][j] > 0)
            data[i][j] /= (obj.isMean()) ? ndata[i][j] : 1;
          else data[i][j] = Global.Empty - 1;
      }
    }
    refreshTSTable();
  }
  
  private void refreshTSTable()
  {
    // The header items are built only on the first call, using nRow as it is then.
    if (jb == null)
    {
      // The huge width lets BoxLayout stretch each item; one pixel less than a table row, plus the
      // 1 px strut, keeps items level with their rows.
      Dimension dimButton = new Dimension(32768, tbTS.getRowHeight()-1);
      jb = new RightItem[nRow];
      for (int j = 0; j < nRow; j++)
      {
        jb[j] = new RightItem(LoadsRecord.loadsColumnName[j], Utilities.getHTMLColor(colorName[j % colorName.length]));
        jb[j].setMaximumSize(dimButton);
        pnRowHeader.add(jb[j]);
        pnRowHeader.add(Box.createVerticalStrut(1));
      }
      tbTS.setRowLabels(getRowHeaders());
    }
    // With no columns the header is hidden.
    pnRowHeader.setVisible(nCol > 0);
    tbTSModel.fireTableStructureChanged();
    // clearData first, so drawTimeSeries redraws with the new column count.
    if (pnGraph != null)
      pnGraph.clearData();
    drawTimeSeries();
  }
  
  private String[] getRowHeaders()
  {
    String[] str = new String[jb.length];
    for (int i = 0; i < jb.length; i++)
      str[i] = jb[i].getText();
    return str;
  }
  
  /**
   * One row header item: the checkbox toggles plotting of its row, and the button background holds
   * the row colour.
   */
  class RightItem extends JPanel
  {
    JCheckBox chkDraw = new JCheckBox();
    JButton btColor = new JButton();

    RightItem(String text, Color color)
    {
      setText(text);
      setColor(color);
      chkDraw.setFont(tbTS.getFont());
      setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
      setLayout(new BorderLayout());
      add(chkDraw, BorderLayout.WEST);
      add(btColor, BorderLayout.EAST);
      btColor.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          JColorChooser cc = new JColorChooser(getColor());
          if (JOptionPane.showConfirmDialog(Global.mainFrame, cc, "Color chooser", 
              JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
          {
            setColor(cc.getColor());
            // A colour change redraws only when the row is plotted.
            if (isSelected())
              drawTimeSeries();
          }
        }
      });
      chkDraw.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          drawTimeSeries();
        }
      });
    }
    
    void setText(String text)
    {
      chkDraw.setText(text);
    }
    
    String getText()
    {
      return chkDraw.getText();
    }
    
    void setColor(Color color)
    {
      btColor.setBackground(color);
    }
    
    Color getColor()
    {
      return btColor.getBackground();
    }
    
    boolean isSelected()
    {
      return chkDraw.isSelected();
    }
  }
  
  void drawTimeSeries()
  {
    // Parallel lists of row index and colour, which TimeSeriesGraph relies on.
    ArrayList selectedRows = new ArrayList();
    ArrayList selectedColors = new ArrayList();
    for (int i = 0; i < jb.length; i++)
    {
      if (jb[i].isSelected())
      {
        selectedRows.add(Integer.valueOf(i));
        selectedColors.add(jb[i].getColor());
      }
    }
    pnGraph.drawFunctions(this, tbTS, nCol, selectedColors, selectedRows, 
        getVerticalAxisRangePanel().getMinValue(), getVerticalAxisRangePanel().getMaxValue(), 
        getVerticalAxisRangePanel().isAutoScale());
  }

  
  private void jbInit() throws Exception
  {
    this.setLayout(new BorderLayout());
    spTS.setRowHeader(rowHeader);
    spTS.getRowHeader().setBackground(Color.white);
    spTS.setOpaque(true);
    spTS.setPreferredSize(new Dimension(100, 100));
    tbTS.setModel(tbTSModel);
    tbTS.setAutoResizeMode(tbTS.AUTO_RESIZE_OFF);
    rowHeader.setOpaque(true);
    pnRowHeader.setLayout(boxRowsLayout);
    pnRowHeader.setBackground(Color.white);
    this.setBackground(Color.white);
    this.setPreferredSize(new Dimension(100, 100));
    this.add(spTS, BorderLayout.CENTER);
    spTS.getViewport().setBackground(Color.white);
    spTS.getViewport().add(tbTS,null);
    rowHeader.add(pnRowHeader, BorderLayout.NORTH);
  }
  
  public void clearSelection()
  {
    pnGraph.clear();
  }
  
  public void setGraph(TimeSeriesGraph graph)
  {
    pnGraph = graph;
  }
  
  public void changeUnit(boolean isConcentration)
  {
    this.isConcentration = isConcentration;
    // Autoscale is turned back on because the values change scale between units.
    getVerticalAxisRangePanel().setAutoScale(true);
    refreshTSTable();
  }
  
  public void setExpertMode(boolean isExpertMode)
  {
    // Takes effect on the next tableChanged, where the column mapping and labels are built.
    this.isExpertMode = isExpertMode;
  }

  public VerticalAxisRangePanel getVerticalAxisRangePanel()
  {
    // Created on first use with autoscale on, so the first draw fits the data.
    if (pnVertAxisRange == null)
    {
      pnVertAxisRange = new VerticalAxisRangePanel();
      pnVertAxisRange.setAutoScale(true);
      pnVertAxisRange.addPropertyChangeListener(new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent evt)
        {
          String propName = evt.getPropertyName();
          if (propName == "apply_changes")
            refreshTSTable();
        }
      });
    }
    return pnVertAxisRange;
  }
}
