/*
 * Derives per-region nutrient budget terms and a source-to-receiver contribution matrix from two
 * whitespace-separated text inputs: forcing data read by ParseForces and model results read by
 * ParseResults. Each getter takes a nutrient index, 0 for nitrogen and 1 for phosphorus (as the
 * fixation and burial branches show), and returns one value per region in Global.regionCode order.
 * getExternalContribution is built from most of the other getters: it adds external loads to the
 * inflow from other regions, scales the flux matrix by that total, and inverts the result.
 */
package mare.balts;

import java.util.Arrays;

import mare.Global;
import mare.Matrix;

public class NetworkAnalysis {

    /**
     * Every per-region array built here has this length. It is fixed when the object is created.
     */
    private int nRegions = Global.regionCode.length;
    private ParseResults parserResults = null;
    private ParseForces parserForces   = null;

    /**
     * Both strings must be non-null. Otherwise both parsers stay null, and every public getter
     * throws NullPointerException when it dereferences them.
     */
    public NetworkAnalysis(String forces, String results) {

        if (forces != null && results != null) {
            parserForces = new ParseForces(forces);
            parserResults = new ParseResults(results, true);
        }
    }

    private double[][] getFluxes(int nutrient) {

        // In the returned matrix, entry [i][j] is the flux from region i to region j. getOutflow
        // sums its rows and getInflow sums its columns.
        return parserResults.getFluxes()[nutrient];
    }

    private double[][] calculateFluxes(int nutrient) {

        double[] atomicWeight = new double[]{14d,31d};
        double[][] waterFlow = ForcesWaterFlows.getHorizontalExchange();
        double[][] variables = parserResults.getVariables();
        double[][] fluxes = new double[nRegions][nRegions];

        for (int i=0;i<nRegions;i++) {
            for (int j=0;j<nRegions;j++) {
                fluxes[i][j] = waterFlow[i][j] * variables[i][nutrient] * atomicWeight[nutrient];
            }
        }
        return fluxes;
    }

    // returns nitrogen fixation flow, or zeros for phosphorus
    public double[] getNitrogenFixation(int nutrient) {

        double[] res = new double[nRegions];

        if (nutrient == 0) {
            // The integrated-flux table has nRegions + 1 rows, since the last row is read at index
            // nRegions. Column 1 is scaled by 1000 for each row.
            double[][] intFluxes = parserResults.getIntFluxes();
            for (int i=0;i<nRegions;i++) {
                res[i] = 1000d * intFluxes[i][1];
            }
            // the extra last row is added to region 2
            res[2] += 1000d * intFluxes[nRegions][1];
        } else {
            Arrays.fill(res, 0d);
        }
        return res;
    }

    public double[] getDenitrification() {

        double[] res = new double[nRegions];
        double[][] intFluxes = parserResults.getIntFluxes();
        Arrays.fill(res, 0d);

        // The bound is inclusive so the loop reaches the extra row at index nRegions. Each row's
        // loss is the sum of columns 9 and 11, times 1000.
        for (int i=0;i<=nRegions;i++) {
            double loss = 1000d * (intFluxes[i][9]+intFluxes[i][11]);
            if (i<nRegions) {
                res[i] = loss;
            } else {
                res[2] += loss; // extra last row -> regions[2]
            }
        }
        return res;
    }

    public double[] getOutflow(int nutrient) {

        double[][] flux = getFluxes(nutrient);
        double[] outflow = new double[nRegions];

        // Row sums include the diagonal. For example, a flux row of [0, 5, 2] gives an outflow of
        // 7.
        for(int i=0;i<nRegions;i++) {
            outflow[i] = 0;
            for(int j=0;j<nRegions;j++) {
                outflow[i] += flux[i][j];
            }
        }
        return outflow;
    }

    public double[] getFlowToSkagerrak(int nutrient) {

        double[] res = new double[nRegions];
        Arrays.fill(res, 0d);
        // Only the last region receives the value. Every other entry stays zero.
        res[nRegions-1] = parserResults.getFluxesToSK()[nutrient];
        return res;
    }

    public double[] getFlowFromSkagerrak(int nutrient) {

        return parserForces.getBoundaryLoads(nutrient);
    }


    // nutrient -> (0,1)
    public double[] getBurial(int nutrient) {

        double[] res = new double[nRegions];
        Arrays.fill(res, 0d);

        double[][] intFluxes = parserResults.getIntFluxes();
        for (int i=0;i<=nRegions;i++) {
            // Column 17 is used for nitrogen. Any nonzero nutrient index reads column 18.
            double loss = 1000d*((nutrient==0)? intFluxes[i][17] : intFluxes[i][18]);
            if (i<nRegions) {
                res[i] = loss;
            } else {
                res[2] += loss; // extra last row -> regions[2]
            }
        }
        return res;
    }

    public double[] getLandLoads(int nutrient) {

        return parserForces.getLandLoads(nutrient);
    }

    public double[] getLandLoadsAfterRetention(int nutrient) {

        return parserResults.getLandLoads(nutrient);
    }

    public double[] getAtmLoads(int nutrient) {

        return parserForces.getAtmosphereLoads(nutrient);
    }

    public double[] getInflow(int nutrient) {

        double[][] flux = getFluxes(nutrient);
        double[] inflow = new double[nRegions];

        // Inflow to region j is the column sum. For example, fluxes of 5 and 2 into j from two
        // regions give 7.
        for(int j=0;j<nRegions;j++) {
            inflow[j] = 0;
            for(int i=0;i<nRegions;i++) {
                inflow[j] += flux[i][j];
            }
        }
        return inflow;
    }

    public double[][] getExternalContribution(int nutrient) {

        double[][] flux = getFluxes(nutrient);
        double[] land = getLandLoadsAfterRetention(nutrient);
        double[] atmosphere = getAtmLoads(nutrient);
        double[] inflow = getInflow(nutrient);
        double[] boundary = getFlowFromSkagerrak(nutrient);
        double[] nitrogenFixation = getNitrogenFixation(nutrient);

        double[] externalLoad = new double[nRegions];
        double[] totalInflow = new double[nRegions];
        for (int i=0;i<nRegions;i++) {
            // Inflow from other regions is left out of externalLoad but included in totalInflow,
            // which is used to normalise the fluxes below.
            externalLoad[i] = land[i] + atmosphere[i] + boundary[i] + nitrogenFixation[i];
            totalInflow[i] = externalLoad[i] + inflow[i];
        }

        double[][] toInvert = new double[nRegions][nRegions];
        double[][] identity = Matrix.identity(nRegions);
        for (int i=0;i<nRegions;i++) {
            for (int j=0;j<nRegions;j++) {
                toInvert[i][j] = identity[i][j] - flux[i][j]/totalInflow[i];
            }
        }
        double[][] result = new double[nRegions][nRegions];
        // If inversion throws, the stack trace is printed and a result filled with NaN is returned.
        try {
            // Example with two regions: externalLoad [10, 0], inflow [0, 5], only flux[0][1] = 5.
            // Then totalInflow is [10, 5], toInvert is [[1, -0.5], [0, 1]] and its inverse is [[1,
            // 0.5], [0, 1]]. Row 0 of the result becomes [10, 5], meaning region 0's load ends up
            // 10 in itself and 5 in region 1.
            double[][] leontiefMatrix = Matrix.invert(toInvert);

            for (int i=0;i<nRegions;i++) {
                for (int j=0;j<nRegions;j++) {
                    result[i][j] = leontiefMatrix[i][j] * externalLoad[i];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            for (double[] row : result) {
                Arrays.fill(row, Double.NaN);
            }
        }
        return result;
    }
}
