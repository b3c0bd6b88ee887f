/*
 * Parses a forcing string into per-region land loads, atmospheric deposition, horizontal exchange,
 * vertical and Skagerrak exchange, and Skagerrak boundary loads. It then gives per-nutrient totals
 * by adding two columns per region, or by summing boundary fractions into the last region. If the
 * input is null, every array stays zero.
 */
package mare.balts;

import java.util.Arrays;

import mare.Global;

public class ParseForces {


    int nRegions = Global.regionCode.length;
    /**
     * Each region's land and boundary loads have this many variables, taken from ForcesPanel.
     */
    int nVars    = ForcesPanel.landLoadVarCode.length;
    int nAtmVars = ForcesPanel.atmLoadVarCode.length;
    private double[][] landLoads = new double[nRegions][nVars];
    private double[][] atmDeposition = new double[nRegions][nAtmVars];
    private double[][] horizontalExchange =  new double[nRegions][nRegions];
    private double[] verticalExchange = new double[2];
    private double[] skagerrakLoads = new double[nVars];
    private double[] skagerrakExchange = new double[2];


    public ParseForces(String forces) {

        if (forces != null) {
            readVariables(forces);
        }
    }

    public double[] getLandLoads(int nutrient) {

        double[] res = new double[nRegions];
        // Nutrient n sums columns 2n and 2n+1. For example, phosphorus (n = 1) adds columns 2 and
        // 3.
        int varShift = 2 * nutrient;
        for (int i=0;i<nRegions;i++) {
            res[i] = landLoads[i][0+varShift] + landLoads[i][1+varShift];
        }
        return res;
    }

    public double[] getAtmosphereLoads(int nutrient) {

        double[] res = new double[nRegions];
        int varShift = 2 * nutrient;
        for (int i=0;i<nRegions;i++) {
            res[i] = atmDeposition[i][0+varShift] + atmDeposition[i][1+varShift];
        }
        return res;
    }

    public double[] getBoundaryLoads(int nutrient) {

        // The boundary vector is split in half, one half per nutrient. For example, with 4
        // variables, nutrient 1 sums entries 2 and 3.
        int numberOfFractions = ForcesPanel.landLoadVarCode.length/2;

        double[] res = new double[nRegions];
        int varShift = numberOfFractions * nutrient;
        Arrays.fill(res, 0d);

        for (int i=0;i<numberOfFractions;i++) {
            // Only the last region carries the boundary load. All other entries stay zero.
            res[nRegions-1] += skagerrakLoads[i+varShift];
        }
        return res;
    }

    // reads whitespace-separated values in the order of the fields above
    private void readVariables(String forces) {

        // The input needs nRegions × (nVars + nAtmVars + nRegions) + nVars + 4 numbers. If there
        // are fewer, the read throws ArrayIndexOutOfBoundsException, and a token that is not
        // numeric throws NumberFormatException.
        String[] items = forces.trim().split("\\s+");
        int index = 0;

        for (int i=0;i<nRegions;i++) {
            for (int j=0;j<nVars;j++) {
                landLoads[i][j] = Double.parseDouble(items[index++]);
            }
        }

        for (int i=0;i<nRegions;i++) {
            for (int j=0;j<nAtmVars;j++) {
                atmDeposition[i][j] = Double.parseDouble(items[index++]);
            }
        }

        for (int i=0;i<nRegions;i++) {
            for (int j=0;j<nRegions;j++) {
                // Entry [i][j] is read in row-major order, so all of region i's values come before
                // those of region i+1.
                horizontalExchange[i][j] = Double.parseDouble(items[index++]);
            }
        }

        verticalExchange[0] = Double.parseDouble(items[index++]);
        verticalExchange[1] = Double.parseDouble(items[index++]);

        for (int i=0;i<nVars;i++) {
            skagerrakLoads[i] = Double.parseDouble(items[index++]);
        }

        skagerrakExchange[0] = Double.parseDouble(items[index++]);
        skagerrakExchange[1] = Double.parseDouble(items[index++]);
    }
}
