package mare.databases.topography;

import com.bbn.openmap.layer.dted.DTEDFrameCache;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.StreamTokenizer;

/** Java application that reads in bathymetry from different sources,
 * unifies them into one bathymetry file and writes it into binary
 * output file.
 */
public class TopographyPreparation {

    /**
     * The first index runs over longitude and the second over latitude. The grid spans 8 to about
     * 38.47 degrees east (914 steps of 2 minutes) and 49 to about 69.48 degrees north (1229 steps
     * of 1 minute).
     */
    static int iLength = 915; //Domain size
    static int jLength = 1230; //Domain size
    static float latBegin = 49; //lower left latitude
    static float lonBegin = 8; //lower left longitude
    static float latStep = 1.0f / 60.0f; //Step in latitude
    static float lonStep = 2.0f / 60.0f; //Step in longitude
    /**
     * DTED elevations equal to this value are not stored.
     */
    static int NO_DATA = -500;

    /** The main program.
     */
    public static void main(String[] args) {
        // Files read and written; arguments, when given, replace them in this order
        String[] file = {"C:/MyFiles/Bathymetry/test.grd", "C:/MyFiles/dted", "C:/MyFiles/Bathymetry/Bathymetry.baza", "c:/temp/elevation.dat"};
        System.arraycopy(args, 0, file, 0, Math.min(args.length, file.length));
        try {
            //Unified bathymetry matrix
            short[][] depth = new short[iLength][jLength];

            // Initialize matrix 
            for (int i = 0; i < iLength; i++) {
                for (int j = 0; j < jLength; j++) {
                    // Zero marks a cell as still empty. Each later source fills only cells that
                    // are still zero, so sources take priority in reading order. A true elevation
                    // of exactly zero counts as empty.
                    depth[i][j] = 0;
                }
            }

            // Read in gridded bathymetry as (lon, lat, value) triples; only negative values are kept
            FileReader inp = new FileReader(file[0]);
            // Tokens are grouped in threes by count, not by line, so one missing or extra number
            // shifts every later triple.
            StreamTokenizer token = new StreamTokenizer(inp); //Input stream tokenizer
            float lat = 0;
            float lon = 0;
            short val = 0;

            int n = 0;

            try {
            while (token.nextToken() != StreamTokenizer.TT_EOF) {

                int i = n++ % 3;
                if (i == 0) {
                    lon = (float) token.nval;
                } else if (i == 1) {
                    lat = (float) token.nval;
                } else {
                    val = (short) Math.round(token.nval);

                    // Only values below sea level are kept; land cells stay empty for DTED.
                    if (val < 0) {
                        // Rounded to the nearest cell, e.g. lon 8.5 gives (8.5 - 8) / (2/60) = 15.
                        // A point outside the grid throws and ends the run before anything is
                        // written.
                        depth[xIndex(lat, lon)][yIndex(lat, lon)] = val;
                    }
                }

            }
            } finally {
                inp.close();
            }

            // Fill cells still empty with DTED elevation
            String[] dtedPath = {file[1]};

            DTEDFrameCache dfc = new DTEDFrameCache(dtedPath, 10);

            for (int i = 0; i < iLength; i++) {
                for (int j = 0; j < jLength; j++) {
                    if (depth[i][j] == 0) {
                        val = (short) dfc.getElevation(getLat(i, j), getLon(i, j));
                        if (val != NO_DATA) {
                            depth[i][j] = val;
                        }
                    }
                }
            }

            // Read in additional depths (positive downwards) for cells still empty
            inp = new FileReader(file[2]);
            token = new StreamTokenizer(inp);
            n = 0;
            try {
            while (token.nextToken() != StreamTokenizer.TT_EOF) {
                int i = n++ % 3;
                if (i == 0) {
                    lon = (float) token.nval;
                } else if (i == 1) {
                    lat = (float) token.nval;
                } else {
                    // These depths are positive downwards and are negated to match the
                    // negative-below-sea-level convention, e.g. 37.6 becomes -38. Zero and
                    // negative values are ignored.
                    float depthValue = Math.round(token.nval);
                    if (depthValue > 0) {
                        int iIndex = xIndex(lat, lon);
                        int jIndex = yIndex(lat, lon);
                        val = (short)Math.round(-depthValue);
                        if (depth[iIndex][jIndex] == 0) {
                            depth[iIndex][jIndex] = val;
                        }
                    }
                }
            }
            } finally {
                inp.close();
            }

            //Write to binary file
            FileOutputStream out = new FileOutputStream(file[3]); //Binary output stream
            DataOutputStream outs = new DataOutputStream(out);
            try {

            // Layout: two ints (iLength, jLength), four floats (latBegin, latStep, lonBegin,
            // lonStep), then iLength * jLength big-endian shorts with the longitude index
            // outermost. That is 24 header bytes plus 2250900 data bytes.
            outs.writeInt(iLength);
            outs.writeInt(jLength);
            outs.writeFloat(latBegin);
            outs.writeFloat(latStep);
            outs.writeFloat(lonBegin);
            outs.writeFloat(lonStep);

            for (int i = 0; i < iLength; i++) {
                for (int j = 0; j < jLength; j++) {
                    outs.writeShort(depth[i][j]);
                }
            }
            } finally {
                outs.close();
            }
            out.close();

        } catch (Exception e) {
            System.err.println("Something wrong with files");
            e.printStackTrace();
        }

    }

    /**
     * Maps longitude to the first index, rounded to the nearest cell. lat is unused and there is
     * no range check.
     */
    private static int xIndex(float lat, float lon) {
        int index = -1;
        index = Math.round((lon - lonBegin) / lonStep);
        return index;
    }

    private static int yIndex(float lat, float lon) {
        int index = -1;
        index = Math.round((lat - latBegin) / latStep);
        return index;
    }

    /**
     * Inverse of xIndex; only x is used.
     */
    private static float getLon(int x, int y) {
        return lonBegin + x * lonStep;
    }

    private static float getLat(int x, int y) {
        return latBegin + y * latStep;
    }
}
