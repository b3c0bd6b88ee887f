package mare.atmosphere;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import javax.swing.JOptionPane;

import mare.Global;

public class DataHandler {

    public static final double NO_DATA = -500;         // No value transmitted by DEHM model

    private final int iBegin = EMEPUtils.getMinX();    // x index (upmost west)
    private final int iEnd = EMEPUtils.getMaxX();      // x index (bottommost east)
    private final int jBegin = EMEPUtils.getMinY();    // y index (upmost north)
    private final int jEnd = EMEPUtils.getMaxY();      // y index (bottommost south)
    private double data[][] = null;                    // Data array
    private String dataName = "";                      // Name of data array

    public double[][] getData() {
        return data;
    }

    public double getValue(double x, double y, boolean interpolate) {
        return interpolate ? getInterpolatedValue(x, y) : getValue(x, y);
    }

    // Returns data cell value. The coordinates are rounded to the nearest integer value
    private double getValue(double x, double y) {
        double res = DataHandler.NO_DATA;  // Value returned for out of Europe cells

        if (data != null) {
            int i = (int) Math.round(x);
            int j = (int) Math.round(y);
            if ((i >= this.iBegin) && (i <= this.iEnd) && (j >= this.jBegin) && (j <= this.jEnd)) {
                res = this.data[i][j];
            }
        }

        return res;
    }

    // Returns spatially interpolated data cell value. 
    private double getInterpolatedValue(double x, double y) {
        double res = DataHandler.NO_DATA;     // Value returned for out of Europe cells

        if (data != null) {
            int i = (int) Math.floor(x);   // lowest integer less or equal to x
            int j = (int) Math.floor(y);   // lowest integer less or equal to y
            if ((i >= this.iBegin) && (i < this.iEnd) && (j >= this.jBegin) && (j < this.jEnd)) {
                double sx = x - i;       // Interpolation factor in x direction (0 <= sx <= 1)
                double sy = y - j;       // Interpolation factor in y direction (0 <= sy <= 1)
                double f1 = interpolate(data[i][j], data[i][j + 1], sy, 1);
                double f2 = interpolate(data[i + 1][j], data[i + 1][j + 1], sy, 1);
                res = interpolate(f1, f2, sx, 1);
            }
        }

        return res;
    }

    // Linear interpolation. Returned value is:
    // f1 + dx*(f2-f1)/step if f1>NO_DATA && f2>NO_DATA 
    // f1 if f1>NO_DATA && f2<=NO_DATA
    // f2 if f1<=NO_DATA
    private double interpolate(double f1, double f2, double dx, double step) {
        double res = DataHandler.NO_DATA;  // Value returned for out of Europe cells
        if ((f1 > NO_DATA) && (f2 > NO_DATA)) {
            res = f1 + dx * (f2 - f1) / step;
        } else {
            if (f1 > NO_DATA) {
                res = f1;
            } else {
                res = f2;
            }
        }
        return res;
    }

    // Sets data. If string returned by requestData() does not start with "Server error", then
    // calls parseData() to fill data array
    public void setData(String cgiScript, String dataName, int iIndex, int jIndex, int valueIndex,
                        String separator, boolean isDEHM, boolean isEmission) {
        String text = this.requestData(cgiScript);
        if (!text.startsWith("Server error")) {
            this.data = parseData(text, iIndex, jIndex, valueIndex, separator, isDEHM, isEmission);
            this.dataName = dataName;
        }
    }

    // Gets data text from EMEP server and transfers to a StringBuffer
    private String requestData(String cgiScript) {
        StringBuffer res = new StringBuffer(512000);

        // URL and connection definitions
        res.append("Server error");
        try {
            URL url = new URL(cgiScript);
            java.net.URLConnection con = url.openConnection();
            try (InputStream stream = con.getInputStream()) {
                InputStreamReader reader = new InputStreamReader(stream);
                BufferedReader in = new BufferedReader(reader);
                String line = "";
                res.setLength(0);
                do {
                    line = in.readLine();
                    if (line != null) {
                        res.append(line);
                        res.append("\n");
                    }
                } while (line != null);
                reader.close();
            }
        } catch (java.lang.Exception e) {
            JOptionPane.showMessageDialog(Global.mainFrame,
                    "The requested data could not be retrieved \n" +
                            (Global.isTestMode ? e.getMessage() : ""),
                    "Server error", JOptionPane.ERROR_MESSAGE);
        }
        return res.toString();
    }

    // ONLY FOR DEHM METADATA !!!!
    // Gets data text from EMEP server and transfers to a StringBuffer
    public String requestDEHMmetaData(String cgiScript) {
        StringBuffer res = new StringBuffer(512000);

        // URL and connection definitions
        res.append("Server error");
        try {
            URL url = new URL(cgiScript);
            java.net.URLConnection con = url.openConnection();
            try (InputStream stream = con.getInputStream()) {
                InputStreamReader reader = new InputStreamReader(stream);
                BufferedReader in = new BufferedReader(reader);
                String line = "";
                res.setLength(0);
                do {
                    line = in.readLine();
                    if (line != null) {
                        res.append(line);
                        res.append("\n");
                    }
                } while (line != null);
                reader.close();
            }
        } catch (java.lang.Exception e) {
            JOptionPane.showMessageDialog(Global.mainFrame,
                    "The requested data could not be retrieved \n" +
                            (Global.isTestMode ? e.getMessage() : ""),
                    "Server error", JOptionPane.ERROR_MESSAGE);
        }
        return res.toString();
    }

    // Takes a string text, splits it into lines and then into tokens using the separator.
    // Fills and returns a data(double) array with the values of the lines that are
    // not headed by a '#'. Values of repeated cells are summed up.
    private double[][] parseData(String text, int iIndex, int jIndex, int valueIndex,
                                 String separator, boolean isDEHM, boolean isEmission) {

        // Data array initialization
        double res[][] = new double[iEnd + 1][jEnd + 1];  // data(double) to be returned
        for (int i = 0; i < res.length; i++) {
            java.util.Arrays.fill(res[i], DataHandler.NO_DATA);
        }

        // Parses text into lines and lines into tokens
        String[] lines = text.split("\\n");
        String[] pieces = null;
        int i = 0, j = 0;
        for (int k = 0; k < lines.length; k++) {
            if (!lines[k].trim().startsWith("#")) {
                try {
                    pieces = lines[k].split(separator);
                    if (iIndex < pieces.length
                            && jIndex < pieces.length
                            && valueIndex < pieces.length) {
                        i = Integer.parseInt(pieces[iIndex].trim());
                        j = Integer.parseInt(pieces[jIndex].trim());
                        double value = Double.parseDouble(pieces[valueIndex].trim());

                        if (isEmission) {
                            // Emission values are divided by the cell area
                            value = value * 1000.0 / EMEPUtils.emepCellArea(i, j);
                        }

                        if ((value >= 0) &&
                                (i >= this.iBegin) && (i <= this.iEnd) &&
                                (j >= this.jBegin) && (j <= this.jEnd)) {
                            res[i][j] = (res[i][j] > DataHandler.NO_DATA) ? res[i][j] + value : value;
                        }
                    }
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(null, "Error in line\n" + (lines[k]),
                            "Parsing error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        return res;
    }

    public String getDataName() {
        return dataName;
    }
}
