/*
 * Shared helpers that fetch line-based server responses and split them at endMarker into metadata
 * and data. They also read typed request parameters with defaults and convert coordinates, times
 * and date ranges. The column name, unit and type arrays are parallel by position, and the
 * hydrochem columns after OBSDEP follow the order of Hydrography.codeName. The list from
 * requestData is what getMetaData and getData take apart.
 */
package portal;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

public class Util
{
    public final static String strNull = "null";
    public final static String serverError = "Server error";
    public final static String valueSeparator = ",";

    public final static String endMarker = "*** The end ***"; // separates metadata and data
                                                              // in the received lines

    public final static int qc_missedData = 0;
    public final static int qc_OK = 1;
    public final static int qc_Calculated = 8;
    public final static int qc_Questionable = 9;

    /**
     * Parallel with stationColType by index.
     */
    public final static String stationColName[] =
            { "server_id", "id", "latitude", "longitude", "obsDate", "obsTime", "ship" };
    public final static String stationColType[] =
            { "integer", "integer", "float", "float", "timestamp", "varchar(8)", "varchar(25)" };
    public final static String hydrochemColName[] =
            { "server_id", "id", "OBSDEP", "TEMP", "SALIN", "TOTOXY", "PO4P", "TOTP", "SIO4",
                    "NO3N", "NO2N", "NO23N", "NH4N", "TOTN", "CHL" };
    public final static String hydrochemColUnit[] =
            { "", "", "m", "°C", "PSU", "ml/l", "µmol/l", "µmol/l", "µmol/l", "µmol/l", "µmol/l",
                    "µmol/l", "µmol/l", "µmol/l", "µg/l" };
    public final static String hydrochemColType[] =
            { "integer", "integer", "float", "float", "float", "float", "float", "float", "float",
                    "float", "float", "float", "float", "float", "float" };

    /**
     * reads all lines from the given URL; returns an empty list on error
     */
    public static List<String> requestData(String urlString)
    {
        return requestData(urlString, -1, -1);
    }

    /**
     * Timeouts are in seconds, converted to milliseconds, and applied only when positive. Gzip is
     * requested, but decompression happens only if the response's Content-Encoding mentions gzip;
     * text is decoded as UTF-8.
     */
    public static List<String> requestData(String urlString, int conTimeout, int readTimeout)
    {
        List<String> res = new ArrayList<>();
        try
        {
            URL url = new URL(urlString);
            URLConnection con = url.openConnection();
            con.setRequestProperty("Accept-Encoding", "gzip");

            if (conTimeout > 0)
                con.setConnectTimeout(conTimeout * 1000);
            if (readTimeout > 0)
                con.setReadTimeout(readTimeout * 1000);

            try (InputStream stream = con.getInputStream())
            {
            String encoding = con.getContentEncoding();
            InputStreamReader reader = null;
            if (encoding != null && encoding.contains("gzip"))
            {
                reader = new InputStreamReader(new GZIPInputStream(stream), "UTF8");
            }
            else
            {
                /* no encoding, just use input stream */
                reader = new InputStreamReader(stream, "UTF8");
            }

            BufferedReader in = new BufferedReader(reader);
            String str = "";
            res.clear();
            while ((str = in.readLine()) != null)
            {
                res.add(str);
            }

            reader.close();
            }
        }
        catch (Exception e)
        {
            // Discards lines read before the failure, so callers get all lines or an empty list
            // and cannot tell an error from an empty response.
            res.clear();
            System.out.println(e.getMessage());
        }
        return res;
    }

    public static List<String> getMetaData(List<String> receivedData)
    {
        int from = 0;
        // Lines before the first endMarker; with no marker, indexOf gives -1, clamped to 0, so the
        // result is empty. The result is a subList view of the given list.
        int to = Math.max(0, receivedData.indexOf(endMarker));
        return receivedData.subList(from, to);
    }
    
    public static List<String> getData(List<String> receivedData)
    {
        // Lines between the first and last endMarker: [m1, m2, END, d1, d2, END] gives from 3 and
        // to 5, so d1 and d2. With one marker, to clamps to from; with none, both are 0. Either
        // way the result is empty.
        int from = receivedData.indexOf(endMarker) + 1;
        int to = Math.max(from, receivedData.lastIndexOf(endMarker));
        return receivedData.subList(from, to);
    }
    
    public static double getDoubleValue( HttpServletRequest request, String name, double defaultValue){
        double result = defaultValue;
        String value = request.getParameter(name);
        // Quotes and surrounding spaces are stripped, so "\" 12.5\"" gives 12.5; a missing, empty
        // or unparsable value gives defaultValue.
        if ((value != null) && (!value.isEmpty())){
            try {
                result = Double.valueOf( value.replace( "\"", "" ).trim() );
            } catch (NumberFormatException e) {
                result = defaultValue;
            }
        }
        return result;
    }
    
    public static int getIntValue( HttpServletRequest request, String name, int defaultValue){
        int result = defaultValue;
        String value = request.getParameter(name);
        if ((value != null) && (!value.isEmpty())){
            try {
                // Same rules as getDoubleValue; a value such as 3.0 fails Integer parsing and
                // gives defaultValue.
                result = Integer.valueOf( value.replace( "\"", "" ).trim() );
            } catch (NumberFormatException e) {
                result = defaultValue;
            }
        }
        return result;
    }

    public static LocalDate getDateValue(HttpServletRequest request, String name, String defaultValue) {
        String value = request.getParameter(name);
        LocalDate result = null;
        // Expects ISO yyyy-MM-dd. defaultValue is used only when the parameter is missing or
        // empty; an unparsable value, request or default, returns null rather than falling back.
        try {
            if ((value != null) && (!value.isEmpty())){
                result = LocalDate.parse( value.replace( "\"", "" ).trim() );
            } else {
                result = LocalDate.parse( defaultValue );
            }
        } catch (DateTimeParseException e) {
        }
        return result;
    }
    
    public static double distanceDegree(double latA_d, double lonA_d, double latB_d, double lonB_d) {
        final double latA = Math.toRadians( latA_d );
        final double lonA = Math.toRadians( lonA_d );
        final double latB = Math.toRadians( latB_d );
        final double lonB = Math.toRadians( lonB_d );

        // Spherical law of cosines, giving the central angle between the two points; (0,0) to
        // (0,90) gives 0, so 90 degrees.
        double cosAOB = Math.cos( latA ) * Math.cos( latB ) * Math.cos( lonB - lonA )
                + Math.sin( latA ) * Math.sin( latB );

        // Clamping keeps acos inside its domain when rounding pushes the cosine past ±1, so
        // identical points give 0 rather than NaN.
        double distance = Math.toDegrees( Math.acos( Math.max( -1.0, Math.min( 1.0, cosAOB ) ) ) );
        return distance;
     }
    
    /**
     * How many days are requested given dateBegin, dateEnd and number of days around day of year
     * 
     * @param dateBegin starting date of the timeWindow
     * @param dateEnd end date of the timeWindow
     * @param timeWindow number of days around day of year 
     * @return total number of days to be requested from dateBegin until dateEnd for periods of timeWindow days around day of year 
     */
    public static int requestedNumberOfDays( LocalDate dateBegin, LocalDate dateEnd, int timeWindow){
        // The end day is not counted. With 800 days and a 10-day window: 2 whole years give 20
        // days, plus min(10, 70), so 30.
        int totalDays = ((Long)( dateEnd.toEpochDay() - dateBegin.toEpochDay() ) ).intValue(); //total number of days in requested period
        int nYears = Math.floorDiv(totalDays, 365); //number of years in requested period
        int res = timeWindow * nYears + Math.min( timeWindow, totalDays - 365 * nYears ); //number of days from all periods window
        return res;
    }

    public static String obsTime(String strTime){
        String result = "12:00";
        int hours = 12;
        int minutes = 0;
        // Accepts HMM or HHMM: the last two characters are minutes. "930" gives 09:30; "2575"
        // resets hour 25 to 12 and minute 75 to 0, giving 12:00. Input of two characters or fewer,
        // or non-digits, returns "12:00".
        int length = strTime.length();
        try {
            if( length > 2 ) {
                minutes = Integer.valueOf( strTime.substring( length-2 ) );
                if( length < 4) // single-digit hour
                    hours = Integer.valueOf( strTime.substring( 0, 1 ) );
                else
                    hours = Integer.valueOf( strTime.substring( 0, 2 ) );

                if( ( hours < 0 ) || ( hours > 23 ) ) hours = 12;
                if( ( minutes < 0 ) || ( minutes > 59 ) ) minutes = 0;
                result = String.format( "%02d:%02d", hours, minutes );
            }
        }catch( NumberFormatException e) {}

        return result;
    }
    
    public static String ddmmToDegree( String value ) {
        final double ddmm = Double.valueOf( value );
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale.
        return String.format(Locale.ROOT, "%.5f", ddmmToDegree( ddmm ) );
    }
    
    public static double ddmmToDegree( double ddmm ) {
        // DDMM.mmm to decimal degrees: 5506.000 gives 55 + 6/60 = 55.1, and 1543.008 gives about
        // 15.7168.
        final double dd = Math.floor( ddmm / 100 );
        final double mm = ddmm - dd * 100;

        return dd + mm / 60;
    }
    
    public static String degreeToDDMM( String value ) {
        final double degree = Double.valueOf( value );
        // Three decimals of minutes, with a dot separator through Locale.ROOT.
        return String.format(Locale.ROOT, "%.3f", degreeToDDMM( degree ) );
    }
    
    public static double degreeToDDMM( double degree ) {
        double dd = Math.floor( degree );
        double mm = ( degree - dd ) * 60;
        // Guards against rounding producing 60 minutes; 55.1 gives 55 and 6, so 5506.0.
        if ( mm >= 60 ) { dd += 1; mm -= 60; }

        return dd * 100 + mm;
    }

}
