/*
 * Table model of per-row targets on top of MultiTableModel. It uses a transparency column named in
 * setData and a shared BudgetStuff to recompute values. Each edit keeps the Improvement column and
 * the row's nutrient reduction in BudgetStuff in step with the edited cells. The transparency
 * column itself cannot be edited, and outside expert mode only the first three columns are
 * reported.
 */
package mare.cost.img;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JOptionPane;

import mare.Global;
import mare.cost.BudgetStuff;
import mare.cost.MultiTableModel;

public class TargetsTableModel extends MultiTableModel{

    private String transparencyColName = "";
    boolean isExpertMode = false;
    BudgetStuff budgetStuff = null;

    /**
     * setValueAt finds the transparency column by this name, ignoring case.
     */
    public void setData(ArrayList[] lists, int[][] columns, String[] colName, String[] units, HashMap dictionary, String transparencyColName, BudgetStuff budgetStuff) {
        super.setData(lists, columns, colName, units, dictionary);
        this.transparencyColName = transparencyColName;
        this.budgetStuff = budgetStuff;
    }

    /**
     * Non-expert mode reports three columns whatever number is stored; with no columns set the
     * count is zero.
     */
    public  int  getColumnCount() {
        int res = 0;
        if (columns != null) {
            if (this.isExpertMode)
                res = columns.length;
            else
                res = 3;
        }
        return res;
    }

    public void setExpertMode(boolean isExpertMode) {
        this.isExpertMode = isExpertMode;
    }

    /**
     * Stores the value first, then recomputes derived cells for any column past 0 and fires an
     * update for the row.
     */
    public void setValueAt(Object obj, int row, int col) {
        super.setValueAt(obj, row, col);
        if (col > 0 && lists != null) {
            // Editing Improvement sets the row's nutrient reduction to the current transparency
            // plus the new value, e.g. transparency 4.0 and improvement 1.5 give 5.5.
            if (this.getColumnName(col).equalsIgnoreCase("Improvement")) {
                double trans = ((Double) this.getValueAt(row, getColumnIndex(this.transparencyColName))).doubleValue();
                this.budgetStuff.setNutrientReduction(row, trans + ((Double) obj).doubleValue());
            }
            else {
                // Any other edit recomputes transparency from the initial N and P concentrations
                // scaled by the remaining share, e.g. an N reduction of 20 scales initial N by
                // 0.8. Improvement becomes the new transparency minus the current transparency
                // column.
                double nReduction = ((Double) this.getValueAt(row, getColumnIndex("N reduction"))).doubleValue();
                double pReduction = ((Double) this.getValueAt(row, getColumnIndex("P reduction"))).doubleValue();
                double trans = ((Double) this.getValueAt(row, getColumnIndex(this.transparencyColName))).doubleValue();
                double secchi = Double.NaN;
                secchi = BudgetStuff.calcTransparency(row,  budgetStuff.getInitConcentration(0, row) * (1-nReduction/100.0), budgetStuff.getInitConcentration(1, row) * (1-pReduction/100.0));
                // Writes through super, so this update does not run the Improvement branch again.
                super.setValueAt(new Double(secchi - trans), row, getColumnIndex("Improvement"));
                // The edit is kept even when the new transparency is out of bounds; only a warning
                // is shown.
                if (!BudgetStuff.isTransparencyAcceptable(row, secchi))
                    JOptionPane.showMessageDialog(Global.mainFrame,"Transparency is out of bounds","",JOptionPane.WARNING_MESSAGE);
            }

            this.fireTableRowsUpdated(row, row);
        }
    }

    public boolean isCellEditable(int row, int col) {
        boolean res = false;
        if (this.getColumnName(col).equalsIgnoreCase(this.transparencyColName))
            res = false;
        else
            res = super.isCellEditable(row, col);

        return res;
    }

    /**
     * Case-insensitive linear search over the reported columns only, returning -1 when none match;
     * outside expert mode a column past index 2 is never found.
     */
    private int getColumnIndex(String columnName) {
        int col = 0;
        while (col < this.getColumnCount() && !getColumnName(col).equalsIgnoreCase(columnName))
            col++;
       if (col == this.getColumnCount())
            col = -1;
       return col;
    }
}
