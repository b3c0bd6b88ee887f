/*
 * Table model of nutrient losses per region, laid out like the input model. It has source rows
 * plus a computed Total row, and one column per region after a label column. The model stays empty
 * until setData fills the matrix.
 */
package mare.balts;

import mare.Global;
import mare.MyAbstractTableModel;

@SuppressWarnings("serial")
public class TotalOutputTableModel extends MyAbstractTableModel {

    private double[][] output = null;
    private String[] variableName = {"Outflow to neighboring regions", "Outflow to Skagerrak", "Burial", "Denitrification"};

    private int numRegions = Global.regionCode.length;
    private int numVariables = variableName.length;

    public TotalOutputTableModel(int nutrient) {
       // nutrient 0 adds the denitrification row; other values stop at burial.
       numVariables = (nutrient == 0) ? variableName.length : variableName.length - 1;
    }

    public int getColumnCount() {
       return (output == null) ? 0 : numRegions + 1;
    }

    public String getColumnName(int columnIndex) {
       return (columnIndex > 0) ? Global.regionCode[columnIndex - 1] : " ";
    }

    public int getRowCount() {
       return (output == null) ? 0 : numVariables + 1;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {

        Object res = null;

        if(columnIndex == 0) {
            res = (rowIndex < numVariables) ? " " + variableName[rowIndex] : " Total";
        } else {
            if(rowIndex < numVariables)
               res = output[rowIndex][columnIndex - 1];
            else {  // summary
                double sum = 0.0;
                // Sums only the rows in use, so for any nutrient other than 0 denitrification
                // never enters the total.
                for(int i = 0; i < numVariables; i++)
                    sum += output[i][columnIndex - 1];
               res = sum;
            }
        }

        return res;
    }

    public String getUnitAt(int row, int col) {

        String[] preposition = {" from ", " from ", " in ", " in ", " in "};

        // Prepositions are indexed by row, including the Total row. With four source rows the
        // Total row takes index 4, and with three it takes index 3; both give " in ".
        return ((row < numVariables) ? variableName[row]: "Total losses") +
               ((col > 0) ? preposition[row] + ((col < numRegions) ? "the " : "") + Global.regionName[col - 1] : "") + " [ton/year]";
    }

    public Class getColumnClass(int col) {
       if(col == 0) return String.class;
       else return Double.class;
    }

    public void clearData() {
        output = null;
    }


    /**
     * Each array needs at least one entry per region in Global.regionCode.
     */
    public void setData(double[] neighborOutput, double[] boundaryOutput, double[] burial) {

        if(output == null) {
            output = new double[numVariables][numRegions];
        }

        for(int i = 0; i < numRegions; i++) {
            output[0][i] = neighborOutput[i];
            output[1][i] = boundaryOutput[i];
            output[2][i] = burial[i];
        }

    }

    /**
     * Fills row 3, so it requires a model built with nutrient 0.
     */
    public void setData(double[] neighborOutput, double[] boundaryOutput, double[] burial, double[] denitrification) {
        setData(neighborOutput, boundaryOutput, burial);
        for(int i = 0; i < numRegions; i++) {
            output[3][i] = denitrification[i];
        }
    }

}
