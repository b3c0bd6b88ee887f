/*
 * Builds a two-tab Swing options panel for plotting yearly integral series: one tab lists
 * variables with include flags and colours from an IntegralsOptionsTableModel, the other sets the
 * year range, averaging interval and Y-axis bounds. Components are created lazily by getters, so
 * each is built on first request and later calls return the same instance. setData must be called
 * after construction to pass the data to the table model, bound the year spinners and fill the Y
 * fields. The real min/max, selected-only and area-normalisation checkboxes each rerun
 * setMinMaxValues, which reads the year spinners and the model's selection flags, so those must be
 * current before it runs.
 */
package mare.baltsem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import mare.MyJTable;
import mare.Utilities;

@SuppressWarnings("serial")
public class IntegralsOptionsPanel extends JPanel {

  /**
   * Null until setData; the same object is handed to the table model, so the panel and the table
   * read the same values.
   */
  private IntegralsData data = null;
  
  // tableVariables
  private JPanel panelVariables = null;
  private MyJTable table;
  private IntegralsOptionsTableModel tableModel = null;
  private JButton buttonTools = null;
  private JPopupMenu menuTools = null;

  // Axes
  private JPanel panelAxes = null;
  /**
   * Package-visible, but the code here reaches these only through their lazy getters, which create
   * the spinners and attach their listeners on first use.
   */
  JSpinner spinnerYearBegin = null;
  JSpinner spinnerYearEnd = null;
  JSpinner spinnerAveragingPeriod = null;
  private JCheckBox chckbxUseMovingAverage;
  private Box vertBoxXaxis;
  private Box vertBoxYaxis;
  private JPanel pnMinMax;
  private JLabel lblMinmaxValues;
  private JFormattedTextField tfMinValue;
  private JLabel lblMinMaxDash;
  private JFormattedTextField tfMaxValue;
  /**
   * Shared by both Y fields to show values with three decimals, and used by StrToDouble as the
   * fallback parser; it follows the default locale's symbols.
   */
  private DecimalFormat df = new DecimalFormat("0.000");
  private JCheckBox chkUseRealMinMax;
  private JCheckBox chkForSelected;
  private JPanel pnRealMinMax;
  private Component verticalGlue;
  private JCheckBoxMenuItem chkNormalised;

  /**
   * Both tabs are built here through their getters, while the Tools popup is built only on the
   * first click of its button.
   */
  public IntegralsOptionsPanel() {
    setLayout(new BorderLayout(0, 0));
    JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
    add(tabbedPane, BorderLayout.CENTER);
    tabbedPane.addTab("Variables", null, getPanelVariables(), null);
    tabbedPane.addTab("Axes", null, getPanelAxes(), null);
  }
  
  public void setData(IntegralsData lbData)  {
    data = lbData;
    getTableModel().setData(lbData);
    // The first and last keys in the key set's iteration order become the year bounds, so allData
    // must be non-empty and iterate in ascending year order for these to be the real range; an
    // empty map makes the index 0 lookup throw.
    int minYear = (int) lbData.allData.keySet().toArray()[0];
    int maxYear = (int) lbData.allData.keySet().toArray()[lbData.allData.size()-1];
    // Bounds are set before values, and begin before end: for keys 1970..2010 the begin spinner
    // goes from its default 0 to 1970, its listener sees 1970 above the end spinner's 0 and lifts
    // end to 1970, then end is set to 2010.
    setMinMaxYears(minYear, maxYear);
    getSpinnerYearBegin().setValue(minYear);
    getSpinnerYearEnd().setValue(maxYear);
    // Runs last because it reads the year range set just above and the selection flags the model
    // reset in its own setData.
    setMinMaxValues();
  }

  //---------------TableVariables-------------------------------------------
  private JPanel getPanelVariables() {
    if (panelVariables == null) {
      panelVariables = new JPanel(new BorderLayout());
      JScrollPane scrollPane = new JScrollPane(getTable());
      scrollPane.getViewport().setBackground(Color.white);
      scrollPane.setPreferredSize(new Dimension(100, 100));
      panelVariables.add(scrollPane, BorderLayout.CENTER);
      //South
      JPanel pnSouth = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 3));
      pnSouth.add(getButtonTools());
      panelVariables.add(pnSouth, BorderLayout.SOUTH);
    }
    return panelVariables;
  }
  
  private JButton getButtonTools() {
    if (buttonTools == null) {
      buttonTools = new JButton("Tools");
      buttonTools.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Places the popup directly under the button by offsetting it by the button's height.
          getMenuTools().show(buttonTools, 0, buttonTools.getBounds().height);
        }
      });
    }
    return buttonTools;
  }

  private JPopupMenu getMenuTools() {
    if (menuTools == null) {
      menuTools = new JPopupMenu();
      JMenuItem itemSelectAll = new JMenuItem("Select all");
      itemSelectAll.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Loops over indices, so only variables shown as rows change; flags of variables without
          // a row are left as they are.
          for (int i : getTableModel().indices) {
            getTableModel().varSelected[i] = true;
          }
          // The flag arrays are written directly, bypassing setValueAt, so the model must announce
          // a full data change for the checkboxes to repaint.
          getTableModel().fireTableDataChanged();
        }
      });
      JMenuItem itemClearAll = new JMenuItem("Clear all");
      itemClearAll.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          for (int i : getTableModel().indices) {
            getTableModel().varSelected[i] = false;
          }
          getTableModel().fireTableDataChanged();
        }
      });
      JMenuItem itemRestoreColours = new JMenuItem("Restore colours");
      itemRestoreColours.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          for(int i : getTableModel().indices){
            // Each shown variable gets the entry of DialogIntegralsData.allColour at the same
            // position as its variable index.
            getTableModel().varColor[i] = Utilities.getHTMLColor(DialogIntegralsData.allColour[i]);
          }
          getTableModel().fireTableDataChanged();
        }
      });
      menuTools.add(itemSelectAll);
      menuTools.add(itemClearAll);
      menuTools.add(itemRestoreColours);
      // The checkbox item lives in this popup, so isNormalised reports whatever the user last
      // toggled here.
      menuTools.add(getChkNormalised());
    }
    return menuTools;
  }

  public MyJTable getTable() {
    if (table == null) {
      table = new MyJTable();
      table.setModel(getTableModel());
      // With last-column resizing, the very large preferred width on the Variable column lets it
      // take the spare space while Include and Color stay narrow; columns are found by the names
      // in colName, which the model also returns as headers.
      table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
      table.getColumn(getTableModel().colName[0]).setPreferredWidth(20); 
      table.getColumn(getTableModel().colName[1]).setPreferredWidth(60); 
      table.getColumn(getTableModel().colName[2]).setPreferredWidth(1000);
    }
    return table;
  }

  public IntegralsOptionsTableModel getTableModel() {
    if (tableModel == null) {
      tableModel = new IntegralsOptionsTableModel();
    }
    return tableModel;
  }
  
  //-------------Axes------------------------------------------------------
  private JPanel getPanelAxes() {
    if (panelAxes == null) {
      panelAxes = new JPanel(new BorderLayout());
      Box boxCenter = Box.createVerticalBox();
      boxCenter.add(getBoxXaxis());
      boxCenter.add(getBoxYaxis());
      // The boxes sit at NORTH of the panel, so they keep their preferred height instead of
      // stretching to fill the tab.
      boxCenter.add(getVerticalGlue());
      panelAxes.add(boxCenter, BorderLayout.NORTH);
    }
    return panelAxes;
  }

  private Box getBoxXaxis() {
    if (vertBoxXaxis == null) {
      vertBoxXaxis = Box.createVerticalBox();
      vertBoxXaxis.setBorder(BorderFactory.createTitledBorder("X-axis"));
      // years to draw
      JPanel pnDateRange = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      pnDateRange.add(new JLabel("Time period for drawing"));
      pnDateRange.add(getSpinnerYearBegin());
      pnDateRange.add(new JLabel(" - "));
      pnDateRange.add(getSpinnerYearEnd());
      // averaging
      JPanel pnAveraging = new JPanel(new GridLayout(0, 1));
      FlowLayout fl_panel = new FlowLayout(FlowLayout.LEFT, 0, 5);
      JPanel panel = new JPanel(fl_panel);
      panel.add(new JLabel(" Averaging interval (years) "));
      panel.add(getSpinnerAveragingPeriod());
      panel.add(Box.createHorizontalGlue());
      Box box = Box.createHorizontalBox();
      box.add(Box.createHorizontalStrut(20));
      box.add(getChckbxUseMovingAverage());
      pnAveraging.add(panel);
      pnAveraging.add(box);
      vertBoxXaxis.add(pnDateRange);
      vertBoxXaxis.add(pnAveraging);
    }
    return vertBoxXaxis;
  }

  private JSpinner getSpinnerYearBegin() {
    if (spinnerYearBegin == null) {
      SpinnerNumberModel spinnerModelYearBegin = new SpinnerNumberModel();
      spinnerYearBegin = new JSpinner(spinnerModelYearBegin);
      spinnerYearBegin.setEditor(new JSpinner.NumberEditor(spinnerYearBegin, "#"));
      ((JSpinner.NumberEditor) spinnerYearBegin.getEditor()).getTextField().setColumns(3);
      spinnerYearBegin.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          // Keeps begin no later than end by pulling end up: with end at 2000, choosing begin 2005
          // sets end to 2005, and the end spinner's listener then finds end equal to begin and
          // changes nothing, so the two listeners do not loop.
          int year = getSpinnerValue(getSpinnerYearBegin());
          if (year > getSpinnerValue(getSpinnerYearEnd())) {
            getSpinnerYearEnd().setValue(year);
          }
        }
      });
    }
    return spinnerYearBegin;
  }

  public int getYearBegin() {
    // Reads the model value directly and casts it to Integer, so text still being typed is not
    // committed, unlike getSpinnerValue.
    return (int) getSpinnerYearBegin().getValue();
  }

  public int getYearEnd() {
    return (int) getSpinnerYearEnd().getValue();
  }

  private JSpinner getSpinnerYearEnd() {
    if (spinnerYearEnd == null) {
      SpinnerNumberModel spinnerModelYearEnd = new SpinnerNumberModel();
      spinnerYearEnd = new JSpinner(spinnerModelYearEnd);
      spinnerYearEnd.setEditor(new JSpinner.NumberEditor(spinnerYearEnd, "#"));
      ((JSpinner.NumberEditor) spinnerYearEnd.getEditor()).getTextField().setColumns(3);
      spinnerYearEnd.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          // Mirror of the begin listener: lowering end below begin drags begin down to the same
          // year.
          int year = getSpinnerValue(getSpinnerYearEnd());
          if (year < getSpinnerValue(getSpinnerYearBegin())) {
            getSpinnerYearBegin().setValue(year);
          }
        }
      });
    }
    return spinnerYearEnd;
  }

  /**
   * Gives both spinners the same bounds, which limits what their editors accept as typed input;
   * the values already in the models are not changed here.
   */
  private void setMinMaxYears(int minYear, int maxYear) {
    ((SpinnerNumberModel) getSpinnerYearBegin().getModel()).setMinimum(minYear);
    ((SpinnerNumberModel) getSpinnerYearEnd().getModel()).setMinimum(minYear);
    ((SpinnerNumberModel) getSpinnerYearBegin().getModel()).setMaximum(maxYear);
    ((SpinnerNumberModel) getSpinnerYearEnd().getModel()).setMaximum(maxYear);
  }
  
  private JSpinner getSpinnerAveragingPeriod() {
    if (spinnerAveragingPeriod == null) {
      // Starts at 1 and allows 1 to 50 years in steps of 1.
      SpinnerNumberModel spinnerModelAveraging = new SpinnerNumberModel(1, 1, 50, 1);
      spinnerAveragingPeriod = new JSpinner(spinnerModelAveraging);
      spinnerAveragingPeriod.setEditor(new JSpinner.NumberEditor(spinnerAveragingPeriod, "#"));
      ((JSpinner.NumberEditor) spinnerAveragingPeriod.getEditor()).getTextField().setColumns(2);
    }
    return spinnerAveragingPeriod;
  }

  public int getAveragingPeriod() {
    return getSpinnerValue(getSpinnerAveragingPeriod());
  }

  /**
   * Lets the year listeners and getAveragingPeriod count a value that was typed but not yet
   * confirmed with Enter or focus loss.
   */
  private int getSpinnerValue(JSpinner spinner) {
    try {
      // Pushes the editor's text into the model; if the text does not parse, the field is reset to
      // the model's current value, and that value is returned.
      spinner.commitEdit();
    } catch (ParseException pe) {
      JComponent editor = spinner.getEditor();
      if (editor instanceof JSpinner.DefaultEditor) {
        ((JSpinner.DefaultEditor) editor).getTextField().setValue(spinner.getValue());
      }
    }
    // Going through Number converts whatever numeric type the model holds to int.
    return ((Number) spinner.getValue()).intValue();
  }

  /**
   * Standalone preview without data: setData is never called, so the table has no rows and the Y
   * fields stay empty.
   */
  public static void main(String[] args) {
    JFrame frame = new JFrame();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    try {
      UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
    } catch (Exception e) {
      e.printStackTrace();
    }
    final IntegralsOptionsPanel integralsOption = new IntegralsOptionsPanel();
    frame.setTitle("Test");
    frame.getContentPane().add(integralsOption);
    frame.pack();
    frame.setLocation(200, 200);
    frame.setVisible(true);
  }

  private JCheckBox getChckbxUseMovingAverage() {
    if (chckbxUseMovingAverage == null) {
      chckbxUseMovingAverage = new JCheckBox("Use moving average");
    }
    return chckbxUseMovingAverage;
  }

  public boolean isMovingAverage() {
    return getChckbxUseMovingAverage().isSelected();
  }
  
  private Box getBoxYaxis() {
    if (vertBoxYaxis == null) {
      vertBoxYaxis = Box.createVerticalBox();
      vertBoxYaxis.setBorder(BorderFactory.createTitledBorder("Y-axis"));
      vertBoxYaxis.add(getPnMinMax());
      vertBoxYaxis.add(getPnRealMinMax());
    }
    return vertBoxYaxis;
  }

  private JPanel getPnRealMinMax() {
    if (pnRealMinMax == null) {
      pnRealMinMax = new JPanel(new GridLayout(0, 1));
      pnRealMinMax.add(getChkUseRealMinMax());
      Box box = Box.createHorizontalBox();
      box.add(Box.createHorizontalStrut(20));
      box.add(getChkForSelected());
      pnRealMinMax.add(box);
    }
    return pnRealMinMax;
  }

  private JPanel getPnMinMax() {
    if (pnMinMax == null) {
      pnMinMax = new JPanel();
      FlowLayout flowLayout = (FlowLayout) pnMinMax.getLayout();
      flowLayout.setAlignment(FlowLayout.RIGHT);
      pnMinMax.add(getLblMinmaxValues());
      pnMinMax.add(getTfMinValue());
      pnMinMax.add(getLblMinMaxDash());
      pnMinMax.add(getTfMaxValue());
    }
    return pnMinMax;
  }

  private JLabel getLblMinmaxValues() {
    if (lblMinmaxValues == null) {
      lblMinmaxValues = new JLabel("Min/Max values ");
    }
    return lblMinmaxValues;
  }

  private JFormattedTextField getTfMinValue() {
    if (tfMinValue == null) {
      // setTextFieldParams builds a field only when passed null, which holds here because the
      // getter calls it only while the field is unset.
      tfMinValue = setTextFieldParams(tfMinValue);
    }
    return tfMinValue;
  }

  private JLabel getLblMinMaxDash() {
    if (lblMinMaxDash == null) {
      lblMinMaxDash = new JLabel(" - ");
    }
    return lblMinMaxDash;
  }

  private JFormattedTextField getTfMaxValue() {
    if (tfMaxValue == null) {
      tfMaxValue = setTextFieldParams(tfMaxValue);
    }
    return tfMaxValue;
  }

  /**
   * Both fields share df, so they show and parse numbers alike; four columns, right aligned.
   */
  private JFormattedTextField setTextFieldParams(JFormattedTextField ftf) {
    if (ftf == null) {
      ftf = new JFormattedTextField(df);
      ftf.setColumns(4);
      ftf.setHorizontalAlignment(SwingConstants.RIGHT);
    }
    return ftf;
  }

  /**
   * When real min/max is on, the range is computed from the data and the fields are filled and
   * locked. When it is off, the fields stay editable and keep their last values. Without data, only
   * the enabled state of the fields changes.
   */
  public void setMinMaxValues() {
    if (getChkUseRealMinMax().isSelected() && data != null) {
      // Start from opposite extremes so the first qualifying value replaces both; if no value
      // qualifies, the fields receive these extremes.
      double min = Double.MAX_VALUE;
      double max = -min;
      if (getChkForSelected().isSelected()) {
        int xMin = getYearBegin();
        int xMax = getYearEnd();
        for (Integer year : data.allData.keySet()) {
          // Only years inside the chosen range, both ends included, and only variables flagged in
          // the model count; val is indexed by variable number, the same index varSelected uses.
          if (xMin <= year && year <= xMax) {
            double[] val = data.allData.get(year);
            for (int i = 0; i < val.length; i++) {
              if (getTableModel().varSelected[i]) {
                min = Math.min(min, val[i]);
                max = Math.max(max, val[i]);
              }
            }
          }
        }
      } else {
        // Every value of every year and variable counts, regardless of the year range or the
        // selection.
        for (double[] val : data.allData.values()) {
          for (double d : val) {
            min = Math.min(min, d);
            max = Math.max(max, d);
          }
        }
      }
   // переводим в г/ м2 /год
      if(isNormalised()){
        // The scaling by 1.0e9 / data.basinArea comes after the search, so min and max are found
        // on raw values; a positive area keeps their order.
        min = min*1.0e9/data.basinArea;
        max = max*1.0e9/data.basinArea;
      }
      getTfMinValue().setValue(min);
      getTfMaxValue().setValue(max);
    }
   // Runs whether or not data is set, locking the fields exactly while the real min/max checkbox
   // is on.
   setEnabledMinMaxValues(!getChkUseRealMinMax().isSelected());
  }
  
  private void setEnabledMinMaxValues(boolean val){
    getTfMinValue().setEnabled(val);
    getTfMaxValue().setEnabled(val);
  }

  public double getYmin() {
    // The text is parsed with Double.valueOf, then with df. Any text both reject, including empty
    // text, yields 0.0.
    return StrToDouble(getTfMinValue().getText());
  }

  public double getYmax() {
    return StrToDouble(getTfMaxValue().getText());
  }

  /**
   * Double.valueOf expects a dot decimal; df then takes text in the default locale's form and
   * reads only its leading number, so "1.5abc" in a dot-decimal locale yields 1.5.
   */
  private double StrToDouble(String str) {
    double val;
    try {
      val = Double.valueOf(str);
    } catch (NumberFormatException ex) {
      try {
        val = df.parse(str).doubleValue();
      } catch (ParseException pe) {
        val = 0.0;
      }
    }
    return val;
  }

  private JCheckBox getChkUseRealMinMax() {
    if (chkUseRealMinMax == null) {
      chkUseRealMinMax = new JCheckBox(
          "Use real Min/Max values");
      // On by default, so after setData the fields show the computed range and are locked.
      chkUseRealMinMax.setSelected(true);
      chkUseRealMinMax.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          setMinMaxValues();
        }
      });
    }
    return chkUseRealMinMax;
  }

  private JCheckBox getChkForSelected() {
    if (chkForSelected == null) {
      chkForSelected = new JCheckBox("for selected variables only");
      // On by default, so the computed range covers only the chosen years and the selected
      // variables.
      chkForSelected.setSelected(true);
      chkForSelected.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          setMinMaxValues();
        }
      });
    }
    return chkForSelected;
  }
  private Component getVerticalGlue() {
    if (verticalGlue == null) {
      verticalGlue = Box.createVerticalGlue();
    }
    return verticalGlue;
  }
  private JCheckBoxMenuItem getChkNormalised() {
    if (chkNormalised == null) {
      chkNormalised = new JCheckBoxMenuItem("Use area normalised values");
      chkNormalised.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          setMinMaxValues();
          // setMinMaxValues reads the checkbox rather than the model, so calling it before
          // setNormalised still uses the new state.
          getTableModel().setNormalised(chkNormalised.isSelected());
        }
      });
    }
    return chkNormalised;
  }
  public boolean isNormalised() {
    return getChkNormalised().isSelected();
  }
}
