/*
 * Shows model output as a table inside a tabbed pane and passes that table to a GraphicPanel for
 * plotting. setData copies the included variables and runs, with their colors and comments, from a
 * ModelRunsPanel and a VariablesPanel. changeTableView then rebuilds the tabs and installs one of
 * two table models: one has a tab per run and a row per variable, the other has a tab per variable
 * and a row per run. Both models read allData as per-run double[variable][time step] arrays and
 * show raw values or per cent of the first time step. setGraphicPanel must be called before
 * setData or any button or tab event, since each of these redraws through graphicPanel.
 */
package mare.fish;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

import mare.Global;
import mare.MyAbstractTableModel;
import mare.MyJButton;
import mare.MyJTabbedPane;
import mare.MyJTable;
import mare.Nest;

public class DataPanel extends JPanel {
    /**
     * First year label; data column c (c >= 1) is titled startYear + c - 1, so with 2000 column 1
     * reads "2000".
     */
    int startYear = 0;
    private GraphicPanel graphicPanel;
    MyJTable table = new MyJTable();
    JScrollPane scrollPane = null;

    MyJTabbedPane tpData = new MyJTabbedPane();//runs or variables

    /**
     * Indexed by run row of the runs panel table; each element is cast to double[][] indexed
     * [variable][time step].
     */
    ArrayList allData;
    /**
     * Row indices of included variables in the variables panel, in table order; runSelected holds
     * the same for runs, and runComment runs parallel to runSelected.
     */
    ArrayList varSelected = new ArrayList();
    ArrayList runSelected = new ArrayList();
    ArrayList runComment = new ArrayList();
    /**
     * Six lists, one per data column of the calibration file, picked by variable row index in
     * getCalibrationData.
     */
    ArrayList[] calibrationData = null;
    ArrayList runColors = new ArrayList();
    ArrayList varColors = new ArrayList();
    /**
     * Points to varColors in run view or to runColors in variable view, chosen in changeTableView.
     */
    ArrayList colors = null;

    String[] varNames = null;
    String[] varTips = null;

    /**
     * Both label arrays are indexed by the button's selected state: 0 when unselected, 1 when
     * selected.
     */
    String[] btChangeViewName = new String[]{"Show vars", "Show runs"};
    MyJButton btChangeView = new MyJButton(btChangeViewName[0]);
    String[] btAbsRelValuesName = new String[]{"Show abs. value", "Show rel. value"};
    /**
     * Selected means absolute values; unselected means per cent of the first time step.
     */
    MyJButton btAbsRelValues = new MyJButton(btAbsRelValuesName[0]);

    VerticalAxisRangePanel pnVertRange = new VerticalAxisRangePanel();

    /**
     * Installed when btChangeView is selected: the selected tab picks the run, rows are the
     * selected variables, column 0 holds their names.
     */
    MyAbstractTableModel tableModelRun = new MyAbstractTableModel() {
        public String getUnitAt(int rowIndex, int columnIndex) {
            String res = "";
                if (columnIndex > 0) {
                    res = btAbsRelValues.isSelected() ? "Value in tons" : "Relative to initial ("+startYear+") value in per cent";
                }
            return res;
        }

        public String getColumnName(int column) {
            return (column == 0 ? "Variable" : "" + (startYear+column-1));
        }

        public int getColumnCount() {
            // Number of time steps of the run on the selected tab plus the name column; zero when
            // either selection is empty, so nothing is shown.
            return (varSelected.size() == 0 || runSelected.size() == 0) ? 0 : ((double[][])allData.get(((Integer) runSelected.get(tpData.getSelectedIndex())).intValue()))[0].length + 1;
        }

        public int getRowCount() {
            return (runSelected.size() > 0) ? varSelected.size() : 0;
        }

        public Class getColumnClass(int col) {
            // The class comes from row 0: String for the name column, Double for data columns.
            return getValueAt(0, col).getClass();
        }

        public Object getValueAt(int row, int column) {
            Object res = null;
            int selectedRun = ((Integer) runSelected.get(tpData.getSelectedIndex())).intValue();
            int selectedVar = ((Integer) varSelected.get(row)).intValue();
            if (column == 0) { //names of variables
                res = varNames[selectedVar];
            } else {
                double value = ((double[][])allData.get(selectedRun))[selectedVar][column-1];
                double valueZero = ((double[][])allData.get(selectedRun))[selectedVar][0];
                // Relative mode gives 100 * value / first value, e.g. 75 against 50 yields 150; a
                // first value of 0 gives Infinity or NaN in double arithmetic.
                value = btAbsRelValues.isSelected() ? value : 100*value/valueZero;
                res = value;
            }
            return res;
        }

        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    /**
     * Installed when btChangeView is unselected: the selected tab picks the variable, rows are the
     * selected runs.
     */
    MyAbstractTableModel tableModelTime = new MyAbstractTableModel() {
        public String getUnitAt(int rowIndex, int columnIndex) {
            String res = "";
                if (columnIndex > 0) {
                    res = btAbsRelValues.isSelected() ? "Value in tons" : "Relative to initial ("+startYear+") value in per cent";
                }
            return res;
        }

        public String getColumnName(int column) {
            return (column == 0 ? "Run" : "" + (startYear+column-1));
        }

        public int getColumnCount() {
            // The width comes from the first selected run's array, whichever tab is selected.
            return (varSelected.size() == 0 || runSelected.size() == 0) ? 0 : ((double[][])allData.get(((Integer) runSelected.get(0)).intValue()))[0].length + 1;
        }

        public int getRowCount() {
            return (varSelected.size() > 0) ? runSelected.size() : 0;
        }

        public Class getColumnClass(int col) {
            return getValueAt(0, col).getClass();
        }

        public Object getValueAt(int row, int column) {
            Object res = null;
            int selectedRun = ((Integer) runSelected.get(row)).intValue();
            int selectedVar = ((Integer) varSelected.get(tpData.getSelectedIndex())).intValue();
            if (column == 0) { //names of runs
                // Same "# " plus run row label that the run view uses for tab titles.
                res = "# " + selectedRun;
            } else {
                double[][] values = (double[][]) allData.get(selectedRun);
                // A null entry in allData yields a text cell instead of a number.
                if (values != null) {
                    double value = values[selectedVar][column-1];
                    double valueZero = values[selectedVar][0];
                    value = btAbsRelValues.isSelected() ? value : 100*value/valueZero;
                    res = value;
                } else {
                    res = "something is going wrong";
                }
            }
            return res;
        }

        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    /**
     * The calibration file is loaded from the classpath once, through the Nest class, after the
     * widgets exist.
     */
    public DataPanel() {
        initPanel();
        calibrationData = setCalibrationData(Nest.class.getResourceAsStream("/props/fish_calibration.data"));
        setMinimumSize(new Dimension(20, 20));
    }

    private void initPanel() {
        setLayout(new BorderLayout());

        // With auto resize off, year columns keep their width and the scroll pane scrolls sideways
        // instead of squeezing them.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        scrollPane = new JScrollPane(table);
        scrollPane.getViewport().setBackground(Color.white);
        // Only this first tab carries a component; tabs added later are empty, and the selected
        // index just tells the models which run or variable to read.
        tpData.addTab("   ", null, scrollPane, "");
        add(tpData, BorderLayout.CENTER);

        //bottom ////////////
        btAbsRelValues.setToolTipText(Global.getTip("fish.data.absrelvalues"));
        btAbsRelValues.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The selected state is toggled by hand on each click; the label, the table values
                // and the graph all follow from it.
                btAbsRelValues.setSelected(!btAbsRelValues.isSelected());
                btAbsRelValues.setText(btAbsRelValuesName[btAbsRelValues.isSelected() ? 1 : 0]);
                ((AbstractTableModel)table.getModel()).fireTableDataChanged();
                // The vertical range is reset to auto because tons and per cent differ widely in
                // scale.
                pnVertRange.setAutoScale(true);
                graphicPanel.setData(table, colors, getCalibrationData(), pnVertRange.getMinValue(), pnVertRange.getMaxValue(), btAbsRelValues.isSelected());
            }
        });
        btChangeView.setToolTipText(Global.getTip("fish.data.changeView"));
        btChangeView.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                btChangeView.setSelected(!btChangeView.isSelected());
                btChangeView.setText(btChangeViewName[btChangeView.isSelected() ? 1 : 0]);
                // The model must be swapped before the graph reads the table.
                changeTableView();
                graphicPanel.setData(table, colors, getCalibrationData(), pnVertRange.getMinValue(), pnVertRange.getMaxValue(), btAbsRelValues.isSelected());
                // Listeners of this panel get the new view state under the name "btChangeView".
                firePropertyChange("btChangeView", null, btChangeView.isSelected());
            }
        });
        tpData.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // The models read the selected tab index, so the same table now yields another run
                // or variable and the graph is redrawn from it.
                graphicPanel.setData(table, colors, getCalibrationData(), pnVertRange.getMinValue(), pnVertRange.getMaxValue(), btAbsRelValues.isSelected());
            }
        });
        pnVertRange.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Only "apply_changes" events, matched ignoring case, redraw the graph.
                if (evt.getPropertyName().equalsIgnoreCase("apply_changes")) {
                    graphicPanel.setData(table, colors, getCalibrationData(), pnVertRange.getMinValue(), pnVertRange.getMaxValue(), btAbsRelValues.isSelected());
                }
            }
        });
        JPanel pnBottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnBottom.add(btAbsRelValues);
        pnBottom.add(btChangeView);
        ////////
        add(pnBottom, BorderLayout.SOUTH);
    }
    /**
     * Rebuilds the tab strip for the current view, points colors at the matching color list and
     * installs the matching table model.
     */
    protected void changeTableView() {
        // Tab 0 is selected before the other tabs are removed, so the tab change listener, which
        // redraws the graph, never sees an index past the lists that setData has just shrunk.
        tpData.setSelectedIndex(0);
        while (tpData.getTabCount() > 1) {
            tpData.remove(tpData.getTabCount() - 1);//keep only the first tab holding the main table
        }
        // Reset so that with an empty selection the lone tab shows a blank title.
        tpData.setTitleAt(0, "   ");
        tpData.setToolTipTextAt(0, "");
        if (btChangeView.isSelected()) { //runs
            for (int i=0; i < runSelected.size(); i++) {
                // Tab 0 already exists, so the first entry reuses it and only later entries add
                // tabs.
                if (i > 0) {
                    tpData.addTab(" ", null, null, "");
                }
                tpData.setTitleAt(i,"# "+runSelected.get(i));
                tpData.setToolTipTextAt(i, (String)runComment.get(i));
            }
            colors = varColors;
            table.setModel(tableModelRun);
            // A structure change is fired because column count and names differ between the two
            // models.
            tableModelRun.fireTableStructureChanged();

        } else { //variables
            for (int i=0; i < varSelected.size(); i++) {
                if (i > 0) {
                    tpData.addTab(" ",null,null,"");
                }
                tpData.setTitleAt(i,varNames[((Integer)varSelected.get(i)).intValue()]);
                tpData.setToolTipTextAt(i, varTips[((Integer)varSelected.get(i)).intValue()]);
            }
           colors = runColors;
            table.setModel(tableModelTime);
            tableModelTime.fireTableStructureChanged();
        }
    }

    /**
     * panels[0] must be a ModelRunsPanel and panels[1] a VariablesPanel, or the casts throw
     * ClassCastException. Selections are cleared and refilled on each call, so repeated calls do
     * not pile up duplicates.
     */
    public void setData(Object[] panels) {
        ModelRunsPanel pnRuns = (ModelRunsPanel) panels[0];
        VariablesPanel pnVars = (VariablesPanel) panels[1];

        //Run panel
        startYear = pnRuns.getStartYear();
        // Assigns the run panel's list itself, so the tables read whatever that list holds when
        // they repaint.
        allData = pnRuns.data;
        //Vars panel
        varNames = pnVars.getVariables();
        varTips = pnVars.getTips();
        
        //filling of selected variables
        varSelected.clear();
        varColors.clear();
        // Colors are added in the same loop as the indices, keeping varColors parallel to
        // varSelected.
        int nRows = pnVars.table.getRowCount();
        for (int row=0; row < nRows;  row++) {
            if (pnVars.include[row]) {
                varSelected.add(new Integer(row));
                varColors.add(pnVars.getColor(row));
            }
        }
        //filling of selected runs
        runSelected.clear();
        runComment.clear();
        runColors.clear();
        int nRuns = pnRuns.table.getRowCount();
        for (int row=0; row < nRuns;  row++) {
            if (((Boolean) pnRuns.include.get(row)).booleanValue()) {
                    runSelected.add(new Integer(row));
                    runColors.add(pnRuns.getColor(row));
                    runComment.add(pnRuns.getComment(row));
            }
        }
        // The tab strip and model are rebuilt before the graph is redrawn, so the graph sees the
        // new selection.
        changeTableView();
        graphicPanel.setData(table, colors, getCalibrationData(), pnVertRange.getMinValue(), pnVertRange.getMaxValue(), btAbsRelValues.isSelected());
    }

    public void setGraphicPanel(GraphicPanel pnGraphic) {
        this.graphicPanel = pnGraphic;
    }

    /**
     * Returns calibration values only in absolute mode with the variable view shown and a tab
     * within varSelected. The selected tab's variable row picks the list: row 2 gives
     * calibrationData[2], and row 7 gives null, since there are six lists. Any other state gives
     * null.
     */
    private ArrayList getCalibrationData() {
        ArrayList res = null;
        int selectedVar;
        int selectedTab = tpData.getSelectedIndex();
        if (btAbsRelValues.isSelected() && !btChangeView.isSelected() && selectedTab < varSelected.size()) {
            selectedVar = ((Integer) varSelected.get(selectedTab)).intValue();
            res = (selectedVar < calibrationData.length ? calibrationData[selectedVar] : null);
        }
        return res;
    }
    /**
     * Reads numbers with StreamTokenizer, skipping // comments. Line breaks are not tracked: every
     * seven tokens form one record whose first value is dropped. For the record "1990 a b c d e
     * f", a goes to res[0] and f to res[5].
     */
    private ArrayList[] setCalibrationData(InputStream inpStream) {
        int nColumns = 7;
        ArrayList[] res = new ArrayList[nColumns-1];
        // The lists are created before any reading, so the result is never null and holds whatever
        // was read before a failure.
        try {
            for (int i=0; i < res.length; i++) {
                res[i] = new ArrayList();
            }
            InputStreamReader inp = new InputStreamReader(inpStream);
            StreamTokenizer token = new StreamTokenizer(inp);
            token.slashSlashComments(true);
            boolean isEOF = (token.nextToken() == StreamTokenizer.TT_EOF);
            // the first column of each line is skipped, the rest go to res[column - 1]
            while (!isEOF) {
                for (int i=0; i < nColumns; i++) {
                    if (i > 0) {
                        res[i-1].add(new Double(token.nval));
                    }
                    isEOF = (token.nextToken() == StreamTokenizer.TT_EOF);
                }
            }

        } catch (Exception ex) {
            // Any exception, including a missing resource stream, ends reading with an error
            // dialog.
            JOptionPane.showMessageDialog(Global.mainFrame, "Error. Check file with fish calibration data", "", JOptionPane.ERROR_MESSAGE);
        } finally {
            try {
                // The stream is closed whether or not parsing succeeded, and a failed close is
                // ignored.
                if (inpStream != null) {
                    inpStream.close();
                }
            } catch (IOException ignored) {
            }
        }
        return res;
    }


}
