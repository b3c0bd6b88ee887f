/*
 * Displays a table with one row per region and one column per result variable, each value
 * formatted as text with its own number of decimals. The owner must set codes, names, units,
 * region names and accuracy before calling setVariables. setVariables fires a structure change,
 * and the table then reads all of them through the model. setVariables also works out, for each
 * basin, whether the nitrogen-based transparency exceeds the phosphorus-based one, and hands these
 * flags to a TransparencyCellRenderer on column 3.
 */
package mare.balts;

import java.awt.BorderLayout;
import java.awt.Color;
import java.text.DecimalFormat;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import mare.MyAbstractTableModel;
import mare.MyJTable;
import mare.MyStringRenderer;
import mare.cost.BudgetStuff;

/**
 * Shows the result variables for each region.
 */
@SuppressWarnings("serial")
public class ResultVariablesPanel extends JPanel {

    /**
     * Indexed [region][variable]; table column c shows variables[row][c - 1] because column 0
     * holds the region name.
     */
    private double[][] variables = null;
    private String[] varCode = null;
    private String[] varName = null;
    private String[] varUnit = null;
    /**
     * Decimal places per variable, used as both minimum and maximum, so accuracy 2 turns 3.14159
     * into 3.14 and accuracy 0 turns it into 3.
     */
    private int[] accuracy = null;
    private String[] regionName = null;


    JScrollPane scrollPane = new JScrollPane();
    JTable table = new MyJTable();

    Color[][] background = null;

    public void setVarCode(String[] varCode) {
       this.varCode = varCode;
    }

    public void setVarName(String[] varName) {
       this.varName = varName;
    }

    public void setVarUnit(String[] varUnit) {
       this.varUnit = varUnit;
    }

    MyAbstractTableModel tableModel = new MyAbstractTableModel() {

         public String getUnitAt(int rowIndex, int columnIndex) {
             String str = "";
             if(columnIndex == 0) str = " ";
             else str = varName[columnIndex - 1] + " " + varUnit[columnIndex - 1];
             return str;
         }

         public String getColumnName(int columnIndex) {
             String str = "";
             if(columnIndex == 0) str = " ";
             else str = varCode[columnIndex - 1];
             return str;
         }

         public int getColumnCount() {
             // One extra column for the region names; the width is taken from the first row, so
             // every row is expected to have the same length.
             return (variables == null) ? 0 : variables[0].length + 1;
         }

         public int getRowCount() {
             return (variables == null) ? 0 : variables.length;
         }

         public Class getColumnClass(int col) {
             // Every value comes back as a String (region names and DecimalFormat output), so each
             // column reports String and gets the String renderer installed in initPanel.
             return getValueAt(0, col).getClass();
         }

         public Object getValueAt(int rowIndex, int columnIndex) {

             DecimalFormat df = new DecimalFormat();
             Object res = null;

             if(columnIndex == 0)
                res = regionName[rowIndex];
             else {
                df.setMinimumFractionDigits(accuracy[columnIndex - 1]);
                df.setMaximumFractionDigits(accuracy[columnIndex - 1]);
                // Without grouping, a value prints as 1234.5 with no separator, which keeps the
                // text parseable by the Double.valueOf in TransparencyCellRenderer.
                df.setGroupingUsed(false);
                res = df.format(variables[rowIndex][columnIndex - 1]);
             }
             return res;
         }

    };

   
    public void setVariables(double[][] variables) {
        this.variables = variables;
        // Fired before the renderers are installed, since a structure change can rebuild the
        // table's columns and would drop renderers set earlier.
        tableModel.fireTableStructureChanged();

        if(this.variables != null) {
            boolean[] transparencyRules = new boolean[ParseResults.nBasins];
            // The flag of the final basin stays false and is never read, because the renderer
            // draws no bar on the last row.
            for(int i = 0; i < ParseResults.nBasins -1 ; i++) { // the last basin is not included
                Map<String, Double> map = BudgetStuff.calcBothTransparencies(i, variables[i][0], variables[i][1]);
                // Columns 0 and 1 of each basin's row are the two inputs; true means the N-based
                // transparency is larger, which the renderer shows in plain rather than bold.
                transparencyRules[i] = (map.get("N_Transparency") > map.get("P_Transparency"));
            }

            // Column 3 gets the transparency bar, and column 0 gets a plain renderer in place of
            // the String default.
            if(table.getColumnCount() > 0) table.getColumnModel().getColumn(3).setCellRenderer(new TransparencyCellRenderer(transparencyRules));

            if(table.getColumnCount() > 0) table.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer());
            
        }

    }

    public ResultVariablesPanel() {
        initPanel();
    }

    private void initPanel() {

        setLayout(new BorderLayout());
         
        table.setModel(tableModel);

        table.setDefaultRenderer(String.class, new MyStringRenderer());

        scrollPane.getViewport().setBackground(Color.white);
        scrollPane.getViewport().add(table, null);
        add(scrollPane, BorderLayout.CENTER);

    }


    public void setRegionName(String[] regionName) {
        this.regionName = regionName;
    }


    public void setAccuracy(int[] varAccuracy) {
        this.accuracy = varAccuracy;
    }

    /**
     * Expert mode keeps column widths fixed so the table scrolls sideways; otherwise all columns
     * are fitted to the viewport width.
     */
    public void setExpertMode(boolean isExpertMode) {
        if(isExpertMode) {
            table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        } else {
            table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        }
    }

    
}
