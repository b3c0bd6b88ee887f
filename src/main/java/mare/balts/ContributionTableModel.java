/*
 * Presents a square matrix of contributions between the regions in Global.regionCode as a table,
 * with a label column and an extra Total row holding each column's sum. The model reports no rows
 * or columns until setContribution supplies the matrix, which must be at least regionCode.length
 * on each side; totals are summed on every read rather than stored.
 */
package mare.balts;

import mare.Global;
import mare.MyAbstractTableModel;

public class ContributionTableModel extends MyAbstractTableModel {
    private double[][] contribution = null;
    /**
     * Matrix size taken from the region code list; each table dimension adds one to it, for the
     * labels or the totals.
     */
    private int dim = Global.regionCode.length;

    public int getColumnCount() {
        return (contribution == null ? 0 : 1 + dim);
    }

    public String getColumnName(int columnIndex) {
        return (columnIndex > 0 ? Global.regionCode[columnIndex - 1] : " ");
    }

    public int getRowCount() {
        return (contribution == null ? 0 : dim + 1);
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        Object res = null;

        if (columnIndex == 0) {
            res = (rowIndex < dim ? " " + Global.regionCode[rowIndex] : " Total");
        } else {
            if (rowIndex < dim) {
                res = contribution[rowIndex][columnIndex - 1];
            } else {
                // last row holds the column total
                double sum = 0;
                // With three regions, row 3 column 2 returns contribution[0][1] +
                // contribution[1][1] + contribution[2][1].
                for (int i = 0; i < dim; i++) {
                    sum += contribution[i][columnIndex - 1];
                }

                res = sum;
            }
        }
        return (res);
    }

    /**
     * Builds a description for a cell: the row names the region the load goes to and the column
     * the region it reaches, with "the" dropped before the last region name; the Total row speaks
     * of the entire Baltic and the label column omits the second part.
     */
    public String getUnitAt(int row, int col) {
        int i = row;
        int j = col - 1;

        String res = "Amount of external load of nutrients";
        String from = (row < dim
                ? " to " + (i < dim - 1 ? "the " : "") + Global.regionName[i]
                : " to the entire Baltic");
        String to = (col > 0
                ? " which reaches " + (j < dim - 1 ? "the " : "") + Global.regionName[j]
                : "");
        String unit = " [ton/year]";

        return (res + from + to + unit);
    }

    public Class getColumnClass(int col) {
        if (col == 0) {
            return (String.class);
        }

        return (Double.class);
    }

    public void setContribution(double[][] contributions) {
        contribution = contributions;
    }

}
