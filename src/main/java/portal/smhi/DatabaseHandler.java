package portal.smhi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class handles requests to the SHARK database,
 * and provides the result as a List of Strings.
 * Basic usage is shown in the main method of this class.
 * <p>
 * The TimeWindow parameter is not implemented.
 *
 */

public class DatabaseHandler {

    public static void main(String[] args) throws Exception {
        DatabaseHandler handler = new DatabaseHandler();
        List<String> stations = handler.requestData("57.1667","57.5000","19.5000","20.5000","2000-01-01","2005-12-31","366");
        for (String station : stations) { System.out.println(station); }
    }

    /**
     * This is the main method used for communication on SHARK.
     * The intention is to handle communication transparently behind
     * the scenes, providing back data at requests with a minimum of
     * input parameters.
     *
     * @param latBegin south border
     * @param latEnd north border
     * @param lonBegin west border
     * @param lonEnd east border
     * @param dateBegin start date of information
     * @param dateEnd end date of information
     * @param timeWindow This variable is not implemented yet
     * @return The parsed data from the database, provided as a list of answer strings
     * @throws ParseException in date handling
     */

    private List<String> requestData(String latBegin, String latEnd, String lonBegin, String lonEnd, String dateBegin, String dateEnd, String timeWindow) throws ParseException {
        // Each request gets this base URL plus a query string that selects one month of
        // hydrography samples.
        String urlScript = System.getProperty("portal.smhi.sharkweb.url", "http://produkter.smhi.se/sharkweb/shark_php.php");
        List<String> allStations = new ArrayList<String>();

// Need the first day and last day of month/year in order to set up the monthly requests
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calFrom = new GregorianCalendar();
        Calendar calTo = new GregorianCalendar();
        calFrom.setTime(df.parse(dateBegin));
        calTo.setTime(df.parse(dateEnd));
        String stationsScript = "";

        Calendar cal = new GregorianCalendar(); // working variable

// The parse of data is done for each month to be sure that not too much data is parsed
// inside each request
        cal.setTime(calFrom.getTime());
        // One request is made per calendar month, keeping the start date's day. 2000-01-01 to
        // 2005-12-31 gives 72 requests. The month of dateEnd is always requested, and equal
        // dates give an empty list.
        while(calFrom.before(calTo) && cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH) <= calTo.get(Calendar.YEAR) * 12 + calTo.get(Calendar.MONTH)) {
          // Bounds go as west, south, east, north. year_from and year_to are the same year and
          // month is two digits, so each request covers exactly one month.
          stationsScript = String.format("%s?action=get_sample_table&datatype=Hydrography&sample_table_view=sample_std&limit=0&headerlang=en&bounds=%s,%s,%s,%s&year_from=%tY&year_to=%tY&month=%tm",
              urlScript, lonBegin, latBegin, lonEnd, latEnd, cal, cal, cal);
          System.out.println(stationsScript);
          // The header row comes from the first month that yields rows, while allStations is
          // still empty. The response lines are joined by the list's toString before parsing.
          allStations.addAll(parseStationsList(requestData(stationsScript).toString(), ", ", true, allStations.isEmpty()));
          cal.add(Calendar.MONTH, 1);
        }

        return allStations;
    }

/**
 * Low level request to the SHARK database, providing back the
 * result as a List of Strings.
 *
 * @param urlString The url to the SHARK database
 * @return The data from the request, provided as a string list
 */
    private List<String> requestData(String urlString) {
        InputStream stream = null;
        List<String> res = new ArrayList<String>();
        // If the connection or stream cannot be opened, this marker stays first and the exception
        // message follows it.
        res.add("Server error");

        try {
            URL url;
            url = new URL( urlString );
            URLConnection con = url.openConnection();
            stream = con.getInputStream();
            InputStreamReader reader = new InputStreamReader(stream);
            BufferedReader in = new BufferedReader(reader);
            String line = "";
            // From here on, a failure while reading leaves the lines read so far, followed by the
            // exception message.
            res.clear(); // Data was recieved, so clear marker text
            do {
                 line = in.readLine();
                 if (line != null) { res.add(line); }
            } while (line != null);
            reader.close();
        } catch ( Exception e ) {
            res.add(e.getMessage());
        } finally {
            if (stream != null) {
                try { stream.close(); } catch (IOException e) { }
            }
        }
        return res;
    }

/**
 * This routine takes the result from the query to the database and parses the contents.
 * The parsing is specially written for Json return values. The method only extracts
 * the variables listed in neededVariables and groups identical horizons together.
 * The other column names are taken from the table headers as given back from the query.
 *
 * @param text The result from the database
 * @param valueSeparator The separator placed between values
 * @param showMetadataOnEachHorizon if the metadata should be shown first on each line
 * @param includeHeader if the parsed answer should return the row with column headers
 * @return station data, one string for each horizon at each station
 */

    private List<String> parseStationsList(String text, String valueSeparator, boolean showMetadataOnEachHorizon, boolean includeHeader) {

// Extract components (row_count, headers, data) from the input text string
// Note -- the contents of the metadata fields are hard-coded for a Json return value
// from SHARK, so any Json code changes must be incorporated here
        int row_count = Integer.valueOf(text.substring(text.indexOf(':',text.indexOf("row_count")) + 1, text.indexOf(',',text.indexOf("row_count"))).trim());
        // Headers are the text between the first '[' after "headers" and the next ']', split on
        // commas. Each entry is trimmed and loses its first and last character, its quotes, so a
        // header name must not contain a comma.
        String [] headers = text.substring(text.indexOf('[',text.indexOf("headers")) + 1, text.indexOf(']',text.indexOf("headers"))).split(",");
        for (int i = 0; i < headers.length; i++) {
            headers[i] = headers[i].trim().substring(1,headers[i].trim().length()-1).trim();
        }

        // row_count must match the number of bracketed rows after "data", since each pass takes
        // the next [...] pair.
        String[][] data = new String[row_count][];
        int dataBegin = text.indexOf('[',text.indexOf("\"data\":")) + 1;
        for (int row = 0; row < row_count; row++) {
            // Each value is split on commas and stripped of its quotes, so ["A", "B"] gives A and
            // B. A comma or bracket inside a value shifts the columns.
            data[row] = text.substring(text.indexOf('[',dataBegin) + 1, text.indexOf(']',dataBegin)).split(",");
            for (int col = 0; col < data[row].length; col++) {
                data[row][col] = data[row][col].trim().substring(1,data[row][col].trim().length()-1).trim();
            }
            // Move past this row's closing bracket so the next pass finds the next row.
            dataBegin = text.indexOf(']',dataBegin) + 1;
        }

        // These are fixed column positions for the variable name and its value, so they hold only
        // for this header layout.
        final int variable = 22;
        final int values = 23;

        // The order matters. The first five columns identify a station, and the last two also
        // separate horizons within it.
        final int[] metaColumns           = {4,      8,         9,   5,     33,   13,                 14};
        final String[] neededVariables = {"TEMP_BOTTLE","TEMP_CTD","SAL_BOTTLE","SAL_CTD","DOXY_WINKLER","H2S","NO2-N","NO2+3-N","PO4-P","NH4-N","TOT-N","TOT-P","SIO3-SI"};

        List<String> neededVars = Arrays.asList(neededVariables);

        int colVarName = variable;
        int colVarValue = values;

// If the database contains more than one measured variable for a given horizon,
// the values are merged. The horizons are identified by the values of the
// metadata columns. Information from each separate horizon
// is in allHorizons, emerged as:
// allHorizons -> <horizonID, <headere, value>>
        Map<String,LinkedHashMap<String,String>> allHorizons = new LinkedHashMap<String,LinkedHashMap<String,String>>();
        for (int row = 0; row < row_count; row++) {
            String varName = data[row][colVarName];
            if (neededVars.contains(varName)) {
// generate the horizon key
                String keyHorizon = "";
                for (int col: metaColumns) {
                    keyHorizon += data[row][col];
                }
                // Metadata is stored once, when a horizon is first seen. The LinkedHashMap keeps
                // it ahead of the variables, which follow in the order their rows appear.
                if (!allHorizons.containsKey(keyHorizon)) {
                    allHorizons.put(keyHorizon, new LinkedHashMap<String,String>());
                    for (int col: metaColumns){
                        allHorizons.get(keyHorizon).put(headers[col], data[row][col]);
                    }
                }
                String varValue = data[row][colVarValue];
                // A repeated variable for the same horizon overwrites the earlier value.
                allHorizons.get(keyHorizon).put(varName, varValue);
            }
        }

// To have uniform ordering and content, set any null or missing value to -99,
// Story the result in allStations, with time series for each station:
// allStations -> <stationID, horizons> -> horizons -> <headere, value>
        Map<String,List<LinkedHashMap<String,String>>> allStations = new LinkedHashMap<String,List<LinkedHashMap<String,String>>>();
        for (String key: allHorizons.keySet()) {
            for (String name: neededVars) {
                // Variables are re-appended in neededVars order, missing ones as -99, so every
                // horizon has the same variable order.
                if (allHorizons.get(key).get(name) == null) {
                    allHorizons.get(key).put(name,"-99");
                } else {
                    allHorizons.get(key).put(name, allHorizons.get(key).remove(name));
                }
            }
            String keyStation = "";
            // Only the first five metadata columns form the station key. Horizons of one station
            // keep their first-seen order.
            for (int i = 0; i < metaColumns.length-2; i++) {
                int col = metaColumns[i];
                keyStation += allHorizons.get(key).get(headers[col]);
            }
            if (!allStations.containsKey(keyStation)) {
                allStations.put(keyStation, new ArrayList<LinkedHashMap<String,String>>());
            }
            allStations.get(keyStation).add(allHorizons.get(key));
        }

// Finally, rearrange the values and separate them with valueSeparator and include headers if required
        boolean isFirstStation = includeHeader;
        boolean isFirstHorizon = true;
        boolean isFirstValue = true;
        List<String> res = new ArrayList<String>();
        for (String key: allStations.keySet()) {
            isFirstHorizon = true;
            for (Map<String,String> horizon: allStations.get(key) ) {
                String line = "";
                if (isFirstStation) {
                    isFirstValue =  true;
                    for (String name: horizon.keySet()) {
                        if (!isFirstValue) {line += valueSeparator;}
                        isFirstValue = false;
                        line += String.format("%s",name);
                    }
                    res.add(line);
                    isFirstStation = false;
                }
                line = "";
                int i = 0;
                isFirstValue = true;
                for (String value : horizon.values()) {
                    if (!isFirstValue) {line += valueSeparator;}
                    isFirstValue = false;
                    if (showMetadataOnEachHorizon) {
                        line += String.format("%s",value);
                    } else {
                        if (isFirstHorizon) {
                            line += String.format("%s",value);
                        } else {
                            // Later horizons of a station leave the first five metadata fields
                            // empty but keep their separators. With ", " a line starts ", , , , ,
                            // " and stays aligned with the header.
                            if (i >= metaColumns.length-2) {
                                line += String.format("%s",value);
                            }
                        }
                    }
                    i++;
                }
                res.add(line);
                isFirstHorizon = false;
            }
        }
        return res;
    }// end of parsestationslist
}
