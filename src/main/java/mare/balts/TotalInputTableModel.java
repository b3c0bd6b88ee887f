/*
 * Table model of nutrient inputs per region. It has one row per input source plus a Total row, and
 * one column per region after a label column. Numeric cells come from a matrix filled by setData,
 * and the Total row sums them column by column on each read. Until setData is called, or after
 * clearData, the model reports no rows and no columns.
 */
package mare.balts;

import mare.Global;
import mare.MyAbstractTableModel;

@SuppressWarnings("serial")
public class TotalInputTableModel extends MyAbstractTableModel {

    /**
     * The last entry, nitrogen fixation, is shown only when the model is built with nutrient 0.
     */
    private String[] variableName = {"Land loads", "Atmospheric deposition", "Inflow from neighboring regions", "Inflow from Skagerrak", "Nitrogen fixation"};

    private int numRegions = Global.regionCode.length;
    private int numVariables = variableName.length;

    private double[][] externalLoads = null;

    public TotalInputTableModel(int nutrient) {
       // nutrient 0 gives five source rows; any other value gives four.
       numVariables = (nutrient == 0) ? variableName.length: variableName.length - 1; // depends on the nutrient
    }

    public int getColumnCount() {
       return (externalLoads == null) ? 0 : numRegions + 1;
    }

    public String getColumnName(int columnIndex) {
       return (columnIndex > 0) ? Global.regionCode[columnIndex - 1] : " ";
    }

    public int getRowCount() {
       return (externalLoads == null) ? 0 : numVariables + 1;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {

        Object res = null;

        if(columnIndex == 0) {
            res = (rowIndex < numVariables) ? " " + variableName[rowIndex] : " Total";
        } else {
            if(rowIndex < numVariables)
               res = externalLoads[rowIndex][columnIndex - 1];
            else {  // summary
                // Example: land loads 10, deposition 2, neighbors 3 and Skagerrak 1 in one region
                // give a Total of 16 for that column.
                double sum = 0.0;
                for(int i = 0; i < numVariables; i++)
                    sum += externalLoads[i][columnIndex - 1];
               res = sum;
            }
        }

        return res;
    }

    public String getUnitAt(int row, int col) {

        // Indexed by row; the last entry belongs to the Total row.
        String[] preposition = {" to ", " on ", " into ", " into ", " in ", " to "};
        String landLoadsExplanation = " = Terrestrial loads * (1 - Coastal retention)";

        // The Total row always uses the last preposition, at index variableName.length (five),
        // whatever the nutrient. The land-load explanation appears only on the label cell of row
        // 0, and the last region column is named without "the".
        return ((row < numVariables) ? variableName[row] + ((row == 0 && col == 0) ? landLoadsExplanation : "") : "Total loads ") +
               ((col > 0) ? preposition[(row < numVariables) ? row : variableName.length] + ((col < numRegions) ? "the " : "") + Global.regionName[col - 1] : "") + " [ton/year]";
    }

    public Class getColumnClass(int col) {
       if(col == 0) return String.class;
       else return Double.class;
    }

    public void clearData() {
        externalLoads = null;
    }

    public void setData(double[] landLoads, double[] atmDeposition, double[] neighborInput, double[] boundary) {

        if(externalLoads == null) {
            // Allocated once and reused; clearData drops it so the next call allocates again.
            externalLoads = new double[numVariables][numRegions];
        }

        for(int i = 0; i < numRegions; i++) {
            externalLoads[0][i] = landLoads[i];
            externalLoads[1][i] = atmDeposition[i];
            externalLoads[2][i] = neighborInput[i];
            externalLoads[3][i] = boundary[i];
        }
    }

    /**
     * Writes row 4, so it needs a model built with nutrient 0; the four-argument call fills rows 0
     * to 3 first.
     */
    public void setData(double[] landLoads, double[] atmDeposition, double[] neighborInput, double[] boundary, double[] nitrogenFixation) {
        setData(landLoads, atmDeposition, neighborInput, boundary);
        for(int i = 0; i < numRegions; i++) {
            externalLoads[4][i] = nitrogenFixation[i];
        }
    }

}
