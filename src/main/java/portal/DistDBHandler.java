/*
 * Fetches comma-separated observation rows from a URL and keeps only the rows that fall inside a
 * region. It then turns the accumulated sums into averages, seasonal means, per-code extremes and
 * quantiles held in a Hydrography. The region is either a circle (centre latitude, longitude and a
 * radius in degrees of arc) or a polygon given as latitude/longitude pairs. getHydrography stores
 * its output in the shared result field, fills it through Hydrography.addValue and then calls
 * calculate, which reads and rewrites that same object. quickSort and getQuantity serve
 * calculate's quantile step.
 */
package portal;

import java.awt.geom.GeneralPath;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletContext;

/**
 * A class for retrieving hydrographical data from the portal server
 * 
 * 
 */
public class DistDBHandler {

    /**
     * Observation dates are parsed from the row's date and time tokens joined by a space; the
     * context constructor makes this parsing use GMT.
     */
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    double emptyCode = -98.0;
    
    Hydrography result=null;
    
    /**
     * Besides fixing the formatter's time zone, this constructor changes the JVM-wide default
     * locale and time zone.
     */
    public DistDBHandler(ServletContext context) throws ClassNotFoundException {
        // Default locale and timezone used for formatting on the server
        Locale.setDefault(Locale.UK);
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public DistDBHandler() {
    }
    
    /**
     * a function for calculating the angular (great-circle) distance in degrees
     */
    private double distanceDegree(double latA_d, double lonA_d, double latB_d, double lonB_d) {
        double latA = Math.toRadians(latA_d);
        double lonA = Math.toRadians(lonA_d);
        double latB = Math.toRadians(latB_d);
        double lonB = Math.toRadians(lonB_d);

        // This is the spherical law of cosines. For example, (0,0) and (0,90) give 1·1·cos(90°) +
        // 0 = 0, which is 90 degrees.
        double cosAOB = Math.cos(latA) * Math.cos(latB) * Math.cos(lonB - lonA)
                        + Math.sin(latA) * Math.sin(latB);
        // Rounding can push cosAOB slightly beyond ±1, and acos would then return NaN, so the
        // value is clamped first.
        double distance = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cosAOB))));

        return distance;
    }

    public Hydrography getHydrography(String url, String name, double[] llPoints, double[] vertBoundaries, double lastLayerBoundary, Date fromDate, Date toDate, double averagingPeriod, boolean includeCoast, boolean includeQuestionableData) {
        
        result=new Hydrography(name, llPoints, vertBoundaries, lastLayerBoundary, fromDate, toDate, averagingPeriod, includeCoast);
        
        double latCentre = 0.0;
        double lonCentre = 0.0;
        double radius = 0.0;
        // An array of three values is read as a circle (lat, lon, radius); more than six values
        // are read as a polygon of lat/lon pairs.
        boolean isPolygon = (llPoints.length > 6);
        GeneralPath path = null;
        if (isPolygon) {
            path = new GeneralPath();
            int nPoints = llPoints.length / 2;
            path = new GeneralPath();
            // The path uses x = longitude and y = latitude, which matches the contains(lon, lat)
            // test below. Its points run from pair 0 through pair nPoints-2.
            path.moveTo(llPoints[1], llPoints[0]);
            for (int i = 1; i < nPoints - 1; i++) {
                path.lineTo(llPoints[2 * i + 1], llPoints[2 * i]);
            }
            path.closePath();
        } else {
            latCentre = llPoints[0];
            lonCentre = llPoints[1];
            radius = llPoints[2];
        }

        List<String> dataList = Util.requestData(url);

        int server_id = -1;
        int id = -1;
        double lat = -99.9;
        double lon = -99.9;
        boolean isVerbose = url.contains("verbose");
        StringBuffer buffer = new StringBuffer();
        int index = 0;
        // In verbose mode, every line before the "*** The end ***" marker is collected into the
        // result's log.
        while (isVerbose && index < dataList.size() && (!dataList.get(index).trim().equalsIgnoreCase("*** The end ***"))) {
            buffer.append(dataList.get(index++)).append("\n");
        }
        result.log = buffer.toString();
        // This skips two lines: after a verbose log, the end marker and the line that follows it;
        // otherwise the first two lines of the response.
        index += 2;
        // Rows are read up to, but not including, the last line of the response.
        int listSize=dataList.size() -1 ;
        while (index < listSize ) {
            // The lookahead splits only at commas followed by an even number of double quotes, so
            // commas inside quoted fields stay in their token.
            String[] token = dataList.get(index++).trim().split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
            //clear from double quotes
            for (int i = 0; i < token.length; i++) {
                token[i] = token[i].replace("\"", "").trim();
            }
            // The row layout is server id, id, lat, lon, date, time, a text field passed to
            // addValue, depth, and then a value and quality flag for each code.
            server_id = Integer.valueOf(token[0]);
            id = Integer.valueOf(token[1]);
            lat = Double.valueOf(token[2]);
            lon = Double.valueOf(token[3]);
            // Circle membership is inclusive: a row exactly radius degrees from the centre is
            // kept.
            if (isPolygon ? path.contains(lon, lat) : distanceDegree(lat, lon, latCentre, lonCentre) <= radius) {
                try {
                    Date obsDate = df.parse(token[4] + " " + token[5]);
                    double depth = Double.valueOf(token[7]);
                    int iDataBegin = 8;
                    for (int i = 0; i < Hydrography.codeName.length; i++) {
                        // Code i takes its value from token 8+2i and its quality from 9+2i; for
                        // example, code 1 uses tokens 10 and 11.
                        int iToken = iDataBegin + i * 2;
                        double value = Double.valueOf(token[iToken]);
                        int quality = Integer.valueOf(token[iToken + 1]);
                        // A value is kept only if its quality is above qc_missedData and, unless
                        // questionable data is included, also below qc_Questionable.
                        if (quality > Util.qc_missedData && (includeQuestionableData || quality < Util.qc_Questionable)) {
                            result.addValue(server_id, id, lat, lon, obsDate, token[6], depth, i, value);
                        }
                    }
                } catch (ParseException ex) {
                    // A row whose date cannot be parsed is printed and skipped, but a malformed
                    // number throws out of this method.
                    ex.printStackTrace();
                }
            }


        }
        calculate();
        return result;
    }
    
    /**
     * Averages the collected data, computes the seasonal means,
     * the min. and max. values and the quantiles
     */
    private void calculate() {
        // The extremes start at ±MAX_VALUE, so a code without any data ends with min above max.
        result.minValue = new double[result.nCodes];
        result.maxValue = new double[result.nCodes];

        for (int i = 0; i < result.nCodes; i++) {
            result.minValue[i] = Double.MAX_VALUE;
            result.maxValue[i] = -Double.MAX_VALUE;
        }
        int columnsPerYear = result.getFrequency();
        // Observation counts are kept per code, layer and seasonal slot, so that each seasonal
        // mean is weighted by its observation count.
        int[][][] nSeason = new int[result.nCodes][result.nLayers][columnsPerYear];
        for (int i = 0; i < result.nCodes; i++) { // codes
            for (int j = 0; j < result.nLayers; j++) { // layers
                Arrays.fill(nSeason[i][j], 0);
                for (int k = 0; k < result.nColumns; k++) { // columns
                    
                    int n = result.nData[i][j][k]; // number of data in each column
                    if (n > 0) {
                        // Columns fold onto seasonal slots by index; with 12 columns per year,
                        // column 14 adds to slot 2.
                        int kSeason = k % columnsPerYear;
                        if (nSeason[i][j][kSeason] == 0) // the first value replaces the missing-value marker
                            result.season[i][j][kSeason] = 0.0;
                        result.season[i][j][kSeason] += result.data[i][j][k];
                        nSeason[i][j][kSeason] += n;
                        // Each column holds a sum of n values, and this turns it into their mean;
                        // min and max are then taken over these column means.
                        double value = result.data[i][j][k] / n;
                        result.data[i][j][k] = value;
                        // Check the min. and max. values
                        result.minValue[i] = Math.min(result.minValue[i], value);
                        result.maxValue[i] = Math.max(result.maxValue[i], value);
                    } else {
                        // A column with no data gets the value -99.9.
                        result.data[i][j][k] = -99.9;
                    }
                }
                for (int k = 0; k < nSeason[i][j].length; k++) {
                    if (nSeason[i][j][k] > 0) {
                        // A slot's accumulated raw sums are divided by its total count; slots with
                        // no data keep their earlier content.
                        result.season[i][j][k] /= (double) nSeason[i][j][k];
                    }
                }
                
                /*
                 * Calculate quantiles
                 */
                
                for (int k = 0; k < 12; k++) {
                    int l = 0;
                    int r = result.allData[i][j][k].size() - 1;
                    // getQuantity needs ascending order, so each list is sorted in place before
                    // the five quantiles are read.
                    quickSort(result.allData[i][j][k], l, r);
                    result.m0[i][j][k] = getQuantity(result.allData[i][j][k], 0);
                    result.m25[i][j][k] = getQuantity(result.allData[i][j][k], 25);
                    result.m50[i][j][k] = getQuantity(result.allData[i][j][k], 50);
                    result.m75[i][j][k] = getQuantity(result.allData[i][j][k], 75);
                    result.m100[i][j][k] = getQuantity(result.allData[i][j][k], 100);
                }
            }
        }
        // Dropping the raw lists means calculate can run only once for a given result.
        result.allData = null;
    }
    /**
     * a'la quick sort algorithm for ArrayList
     */
    void quickSort(ArrayList<Double> data, int l, int r) {
        int i;
        int j;
        // Each call uses Hoare partitioning around the middle element's value, swaps elements in
        // place, then recurses into both sides; lists of zero or one element return at once.
        if (l >= r) {
            return;
        }
        i = l;
        j = r;
        final double mid = data.get((l+r)/2);
        do {
            while (data.get(i) < mid) {
                i++;
            }
            while (data.get(j) > mid) {
                j--;
            }
            if (i <= j) {
                Double dp = data.get(i);
                data.set(i,data.get(j));
                data.set(j,dp);
                i++;
                j--;
            }
        } while (i <= j);
        if (l < j) {
            quickSort(data, l, j);
        }
        if (i < r) {
            quickSort(data, i, r);
        }
    }
    /**
     * a function for calculating a quantile of sorted data
     */
    double getQuantity(ArrayList<Double> data, double percentage){
        // Quantiles interpolate linearly between neighbours. For 4 values and 50%, coef = 3·0.5 =
        // 1.5, so the result is data[1] + 0.5·(data[2]−data[1]).
        int length=data.size()-1;
        // An empty list returns -999.9 for every percentage.
        if (length<0) return -999.9;
        double coef=(length*(0.01*percentage));
        int iBack=(int)Math.floor(coef);
        coef-=iBack;
        // At 100% iBack equals the last index, so iFront stays on it rather than running past the
        // end.
        int iFront=(iBack<length)?iBack+1:iBack;
        double value=data.get(iBack) + coef*(data.get(iFront)-data.get(iBack));
        return value;
    }
    
    class Pair{
        int index;
        double value;

        Pair(int index, double value) {
            this.index = index;
            this.value = value;
        }
        
    }
}
