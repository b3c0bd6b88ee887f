/*
 * Reads the 30-arc-second IOW depth grid for the Belt Sea area into a double matrix and writes the
 * whole domain out as a text grid. Each input line is placed in the cell whose column comes from
 * longitude and whose row comes from latitude. The result is printed as a header followed by rows
 * from north to south, with depths written as positive values. Cells that never get a negative
 * value are written as 0.0. Any exception, including a point outside the grid or a short line, is
 * caught at the end and only printed.
 */
package mare.databases.topography;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

public class TopographyPreparation_BeltSea {

    /**
     * The first index i runs over longitude, 370 columns, and the second index j runs over
     * latitude, 360 rows.
     */
    static int iLength = 370; //Domain size
    static int jLength = 360; //Domain size
    static float latBegin = 53.5f; //lower left latitude
    static float lonBegin = 9; //lower left longitude
    /**
     * 30/60/60 gives 1/120 degree, so latitude rows are half as far apart as the 1/60-degree
     * longitude columns.
     */
    static float latStep = 30.0f / 60.0f / 60.0f; //Step in latitude
    static float lonStep = 1.0f / 60.0f; //Step in longitude

    public static void main(String[] args) {
        // Files read and written; arguments, when given, replace them in this order
        String[] file = {"C:/MyFiles/Bathymetry_new/iowtopo1.dat", "C:/MyFiles/Bathymetry_new/belt926.rgn"};
        // Only as many names as arguments given are replaced, and extra arguments are ignored.
        System.arraycopy(args, 0, file, 0, Math.min(args.length, file.length));

        System.out.println("Depth preparation");
        try {
            //Unified bathymetry matrix
            double[][] depth = new double[iLength][jLength];

            // Initialize matrix 
            for (int i = 0; i < iLength; i++) {
                for (int j = 0; j < jLength; j++) {
                    depth[i][j] = 0.0;
                }
            }

            System.out.println("IOW Baltic Sea Topography");
            FileInputStream inpStream = new FileInputStream(file[0]);
            InputStreamReader inp = new InputStreamReader(inpStream);
            BufferedReader reader = new BufferedReader(inp);
            String line = "";
            StringTokenizer token = null;

            float lat = 0;
            float lon = 0;
            float z_water = 0;

            try {
            //skip two header lines
            reader.readLine();

            reader.readLine();

            // A later line that falls in an already filled cell overwrites the earlier value.
            do {
                line = reader.readLine();
                if (line != null) {
                    token = new StringTokenizer(line, " ");
                    lon = Float.valueOf(token.nextToken());
                    lat = Float.valueOf(token.nextToken());
                    // The third column is skipped, and the fourth one is the value stored.
                    token.nextToken();
                    z_water = Float.valueOf(token.nextToken());

                    // Example: lon 9.5 gives (0.5)/(1/60) = 30, and lat 53.6 gives 0.1*120 = 12,
                    // so the value lands in depth[30][12].
                    int ix = xIndex(lat, lon);
                    int jy = yIndex(lat, lon);
                    depth[ix][jy] = z_water;
                }

            } while (line != null);
            } finally {
                inp.close();
            }

            // The bounds cover the full domain here, so the header counts come out as 370 and 360.
            int iB = 0;
            int iE = iLength - 1;
            int jB = 0;
            int jE = jLength - 1;

            FileWriter fileWriter = new FileWriter(file[1]);
            PrintWriter printWriter = new PrintWriter(new BufferedWriter(fileWriter));
            printWriter.print(iE - iB + 1);
            printWriter.print(' ');
            printWriter.print(jE - jB + 1);
            printWriter.print(' ');
            printWriter.print(1);
            printWriter.print(' ');
            printWriter.print(926);
            printWriter.print(' ');
            lat = getLat(iB, jB);
            lon = getLon(iB, jB);
            // The origin as DDMM: whole degrees * 100 plus the minutes of the fraction, e.g. 53.5
            // gives 5330.0.
            printWriter.print((int) lat * 100.0f + (lat - (int) lat) * 60.0f);
            printWriter.print(' ');
            printWriter.print((int) lon * 100.0f + (lon - (int) lon) * 60.0f);
            printWriter.println();

            DecimalFormat df = new DecimalFormat(" 0.0");
            // Rows run from the largest j (north) down to jB, and each row lists every i from west
            // to east.
            for (int j = jE; j >= jB; j--) {
                for (int i = iB; i <= iE; i++) {
                    double val = depth[i][j];
                    // Negative (water) values are written with their sign flipped, e.g. -12.34
                    // prints as " 12.3".
                    if (val < 0) {
                        printWriter.print(df.format(-val));
                    } else {
                        printWriter.print(df.format(0.0));
                    }
                    printWriter.print(' ');
                }
                printWriter.println();
            }
            printWriter.close();
            fileWriter.close();

        } catch (Exception e) {
            System.err.println("Something wrong with files");
            e.printStackTrace();
        }
        System.out.println("Done");

    }

    /**
     * The cast truncates toward zero, so any longitude less than one step west of lonBegin still
     * maps to column 0.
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
     * This is the inverse of xIndex without the truncation: column 30 gives 9 + 30/60 = 9.5.
     */
    private static float getLon(int x, int y) {
        return lonBegin + x * lonStep;
    }

    private static float getLat(int x, int y) {
        return latBegin + y * latStep;
    }

}
