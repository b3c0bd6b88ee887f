package mare.fish;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import mare.Global;
import mare.MyJButton;
import mare.MyJTabbedPane;
import mare.Utilities;

/**
 * Shows received runs and their variables in two tabs and asks listeners to draw them.
 * addRunResult unpacks a result list in the layout built by getFishResult plus the comment:
 * element 0 the start year, 1 the variable names, 2 the tips, 3 the data, 4 the comment. The data
 * are multiplied in place by Global.fishModelArea, given a cycling color, and added as a row of
 * pnRuns, while the variable names and tips replace those in pnVariables. Draw fires btDrawClicked
 * with both panels, and switching tabs fires tpResult with the new index.
 */
public class ResultPanel
    extends JPanel {
  VariablesPanel pnVariables = new VariablesPanel();
  ModelRunsPanel pnRuns = new ModelRunsPanel();
  MyJTabbedPane tpResult = new MyJTabbedPane();
  String[] colorName = new String[] {
      "goldenrod", "seagreen", "coral", "steelblue", "darkslateblue",
      "olivedrab"};

  public ResultPanel() {
    initPanel();
  }

  public void addRunResult(ArrayList result) {
    int startYear = ( (Integer) result.get(0)).intValue();
    String[] variables = (String[]) result.get(1);
    String[] tips = (String[]) result.get(2);
    double[][] data = (double[][]) result.get(3);
    double modelArea = Global.fishModelArea;
    // Scaling changes the received arrays themselves, so the stored run holds values multiplied by
    // the model area.
    for (int i = 0; i < data.length; i++) {
      double[] d = data[i];
      for (int j = 0; j < d.length; j++) {
        d[j] *= modelArea;
      }
    }
    String comment = (String) result.get(4);
    // The color cycles through the six names by the current row count. For example, with 6 rows
    // already present, 6 % 6 = 0 gives goldenrod again.
    Color color = Utilities.getHTMLColor(colorName[pnRuns.table.getRowCount() %
                                         colorName.length]);
    pnRuns.addLine(startYear, data, comment, color);
    // Tips are set before the variables, because setVariables refreshes the table and its tooltips
    // read tips.
    pnVariables.setTips(tips);
    pnVariables.setVariables(variables);
  }

  private void initPanel() {
    this.setLayout(new BorderLayout());
    MyJButton btDraw = new MyJButton("Draw");
    btDraw.setToolTipText(Global.getTip("fish.result.btdraw"));
    btDraw.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        btDraw_actionPerformed(e);
      }
    });
    tpResult.addTab("Runs", null, pnRuns, Global.getTip("fish.result.runs"));
    tpResult.addTab("Variables", null, pnVariables,
                    Global.getTip("fish.result.variables"));
    tpResult.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        firePropertyChange("tpResult", null, tpResult.getSelectedIndex());
      }
    });
    this.setBorder(BorderFactory.createTitledBorder("Result"));
    this.add(tpResult, BorderLayout.CENTER);
    JPanel pnBottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    pnBottom.add(btDraw);
    this.add(pnBottom, BorderLayout.SOUTH);
  }

  protected void btDraw_actionPerformed(ActionEvent e) {
    Object[] panels = new Object[] {
        pnRuns, pnVariables};
    // Listeners receive both panels so they can read the ticked runs and variables and their
    // colors.
    firePropertyChange("btDrawClicked", null, panels);
  }
}
