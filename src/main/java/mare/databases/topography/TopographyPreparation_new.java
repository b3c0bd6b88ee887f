/*
 * Builds a unified elevation grid in several passes over one short matrix in which negative values
 * mean water and zero means not yet set. It first places IOW Baltic water depths, then trims the
 * land-only edges and writes those water cells as a positive-depth text grid. Only after that
 * write does it fill the remaining cells from DTED and ETOPO elevations. Finally it writes the
 * whole, untrimmed matrix to a binary file. The text output therefore holds only IOW water, while
 * the binary output also holds the filled land and sea values.
 */
package mare.databases.topography;

import com.bbn.openmap.layer.dted.DTEDFrameCache;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;

/** Java application that reads in bathymetry from different sources,
 * unifies them into one bathymetry file and writes it into binary
 * output file.
 */
public class TopographyPreparation_new {

    /**
     * i indexes longitude (1021 columns of 2 minutes) and j indexes latitude (1369 rows of 1
     * minute) from the lower-left corner.
     */
    static int iLength = 1021; //Domain size
    static int jLength = 1369; //Domain size
    static float latBegin = 48.45f; //lower left latitude
    static float lonBegin = 4.5f; //lower left longitude
    static float latStep = 1.0f / 60.0f; //Step in latitude
    static float lonStep = 2.0f / 60.0f; //Step in longitude

    /** The main program.
     */
    public static void main(String[] args) {
        // Files read and written; arguments, when given, replace them in this order
        String[] file = {"C:/MyFiles/Bathymetry_new/iowtopo2.dat", "C:/MyFiles/Bathymetry_new/bs1852new.rgn", "C:/MyFiles/dted", "C:/MyFiles/nest2/misc/gis_work/etopo", "C:/MyFiles/nest2/gis/elevation.dat"};
        System.arraycopy(args, 0, file, 0, Math.min(args.length, file.length));

        System.out.println("Depth preparation");
        try {
            //Unified bathymetry matrix
            short[][] depth = new short[iLength][jLength];

            // Initialize matrix 
            for (int i = 0; i < iLength; i++) {
                for (int j = 0; j < jLength; j++) {
                    depth[i][j] = 0;
                }
            }

            // Read in IOW Baltic Sea bathymetry
            System.out.println("IOW Baltic Sea Topography");
            FileInputStream inpStream = new FileInputStream(file[0]);
            InputStreamReader inp = new InputStreamReader(inpStream);
            BufferedReader reader = new BufferedReader(inp);
            String line = "";
            StringTokenizer token = null;

            //skip two header lines
            reader.readLine();

            reader.readLine();

            float lat = 0;
            float lon = 0;
            float z_topo = 0;
            // Points north of 62 and west of 14 are dropped from the IOW input.
            float lat_corner = 62;
            float lon_corner = 14;

            try {
            do {
                line = reader.readLine();
                if (line != null) {
                    token = new StringTokenizer(line, " ");
                    lon = Float.valueOf(token.nextToken());
                    lat = Float.valueOf(token.nextToken());
                    z_topo = Float.valueOf(token.nextToken());

                    // keep water points, except those north-west of the corner
                    if (z_topo <= 0 && !(lat > lat_corner && lon < lon_corner)) {
                        int ix = xIndex(lat, lon);
                        int jy = yIndex(lat, lon);
                        // Only the first water value that falls into a cell is kept, because later
                        // points for an already negative cell are skipped.
                        if(depth[ix][jy] >= 0) 
                        {
                            // A z_topo of exactly 0 is stored as 0, so that cell stays open for
                            // the DTED/ETOPO fill.
                            depth[ix][jy] = (short) Math.round(z_topo);
                        }
                    }
                }

            } while (line != null);

            } finally {
                inp.close();
            }

            // Trim rows and columns that contain only land from each side
            int iB = 0;
            int iE = iLength - 1;
            int jB = 0;
            int jE = jLength - 1;
            boolean isLand = true;

            // This loop counts leading columns that hold no negative value. It stops at the first
            // column with water, so iB becomes the index of that column.
            for (int i = 0; i < iLength && isLand; i++) {
                for (int j = 0; j < jLength; j++) {
                    // The assignment records whether this cell is land, and the loop breaks at the
                    // first water cell, leaving isLand false for the outer check.
                    if (!(isLand = depth[i][j] >= 0)) {
                        break;
                    }
                }
                // If the grid holds no water at all, iB ends at iLength and iE at -1.
                iB += (isLand) ? 1 : 0;
            }

            isLand = true;
            // The same scan is run from the east, then from the south and from the north, so that
            // iE, jB and jE close in on the water area.
            for (int i = iLength - 1; i >= 0 && isLand; i--) {
                for (int j = 0; j < jLength; j++) {
                    if (!(isLand = depth[i][j] >= 0)) {
                        break;
                    }
                }
                iE -= (isLand) ? 1 : 0;
            }

            isLand = true;
            for (int j = 0; j < jLength && isLand; j++) {
                for (int i = 0; i < iLength; i++) {
                    if (!(isLand = depth[i][j] >= 0)) {
                        break;
                    }
                }
                jB += (isLand) ? 1 : 0;
            }

            isLand = true;
            for (int j = jLength - 1; j >= 0 && isLand; j--) {
                for (int i = 0; i < iLength; i++) {
                    if (!(isLand = depth[i][j] >= 0)) {
                        break;
                    }
                }
                jE -= (isLand) ? 1 : 0;
            }

            // The header gives the trimmed column and row counts, then 1 and 1852, and then the
            // trimmed lower-left corner in DDMM form.
            FileWriter fileWriter = new FileWriter(file[1]);
            PrintWriter printWriter = new PrintWriter(new BufferedWriter(fileWriter));
            printWriter.print(iE - iB + 1);
            printWriter.print(' ');
            printWriter.print(jE - jB + 1);
            printWriter.print(' ');
            printWriter.print(1);
            printWriter.print(' ');
            printWriter.print(1852);
            printWriter.print(' ');
            lat = getLat(iB, jB);
            lon = getLon(iB, jB);
            // The corner as DDMM: whole degrees * 100 plus the minutes of the fraction, e.g. 48.45
            // gives about 4827.
            printWriter.print((int) lat * 100.0f + (lat - (int) lat) * 60.0f);
            printWriter.print(' ');
            printWriter.print((int) lon * 100.0f + (lon - (int) lon) * 60.0f);
            printWriter.println();

            // Rows run from jE (north) down to jB, and depths are printed as positive integers,
            // with 0 for land or empty cells.
            for (int j = jE; j >= jB; j--) {
                for (int i = iB; i <= iE; i++) {
                    short val = depth[i][j];
                    if (val < 0) {
                        printWriter.print(-val);
                    } else {
                        printWriter.print(0);
                    }
                    printWriter.print(' ');
                }
                printWriter.println();
            }
            printWriter.close();
            fileWriter.close();

            System.out.println("ETOPO and DTED");

            //Read in DTED
            String[] dtedPath = {file[2]};

            // Both sources are queried by the latitude and longitude of the cell centre, which
            // come from getLat and getLon.
            DTEDFrameCache dfc = new DTEDFrameCache(dtedPath, 10);

            ETOPOBuffer etopo = new ETOPOBuffer(file[3], 5);

            // Cells that already hold an IOW water depth are left unchanged, and only cells with a
            // value of zero or more are filled.
            for (int i = 0; i < iLength; i++) {
                for (int j = 0; j < jLength; j++) {
                    if (depth[i][j] >= 0) {
                        int valDted = dfc.getElevation(getLat(i, j), getLon(i, j));
                        // use DTED if it has data of at least 5m
                        if (valDted != -500 && valDted >= 5) {
                            depth[i][j] = (short) valDted;
                        } else // otherwise check ETOPO
                        {
                            // Example: DTED 3 and ETOPO -2 gives -2, while DTED 3 and ETOPO 10
                            // gives 3. DTED -500 with ETOPO 10 leaves the cell at its earlier
                            // value.
                            int valEtopo = etopo.getElevation(getLat(i, j), getLon(i, j));
                            // if ETOPO shows water use it, else fall back to DTED when it has data
                            if (valEtopo < 0) {
                                depth[i][j] = (short) valEtopo;
                            } else if (valDted != -500) {
                                depth[i][j] = (short) valDted;
                            }
                        }
                    }
                }
            }

            //Write to binary file
            FileOutputStream out = new FileOutputStream(file[4]); //Binary output stream
            // The header is two ints and four floats, written big-endian by DataOutputStream,
            // followed by iLength*jLength shorts.
            DataOutputStream outs = new DataOutputStream(out);
            try {

            outs.writeInt(iLength);
            outs.writeInt(jLength);
            outs.writeFloat(latBegin);
            outs.writeFloat(latStep);
            outs.writeFloat(lonBegin);
            outs.writeFloat(lonStep);

            // The values are written i-major, with all j for each longitude column in turn, over
            // the whole domain rather than the trimmed bounds.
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
        System.out.println("Done");

    }

    /**
     * Truncating the quotient means lon 5.5 gives 1.0/(2/60) = 30, and a point just below a step
     * boundary falls into the lower column.
     */
    private static int xIndex(float lat, float lon) {
        int index = -1;
        index = (int) ((lon - lonBegin) / lonStep);
        return index;
    }

    private static int yIndex(float lat, float lon) {
        int index = -1;
        index = (int) ((lat - latBegin) / latStep);
        return index;
    }

    /**
     * Maps a grid index back to degrees, e.g. column 30 gives 4.5 + 30*2/60 = 5.5.
     */
    private static float getLon(int x, int y) {
        return lonBegin + x * lonStep;
    }

    private static float getLat(int x, int y) {
        return latBegin + y * latStep;
    }

}
