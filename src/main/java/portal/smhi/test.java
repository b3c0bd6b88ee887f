/*
 * Fetches a delimited text export over HTTP and prints each line of it, and also holds a parser
 * that turns a JSON-like sample table into one separator-joined line per depth horizon. main calls
 * getData, which builds the request URL, has requestData read the response line by line, then
 * prints the URL followed by the lines. parseStationsList works on text alone: it slices values
 * out with indexOf rather than a JSON parser, groups rows into horizons and stations, then writes
 * one header line and one value line per horizon.
 */
package portal.smhi;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class test {
    public static void main(String[] args) throws Exception {
        test handler = new test();
        handler.getData();
    }

    private void getData() {
        // Each base address can be replaced through a system property; the query string is
        // appended after a literal "?", so the property must hold only the address part.
        String stationsScript = System.getProperty("portal.smhi.sharkweb.url", "http://produkter.smhi.se/sharkweb/shark_php.php") + "?" +
                "action=get_sample_table&" +
                "bounds=21,58,23,60&" +
                "year_from=2000&" +
                "year_to=2011&" +
                "month=&" +
                "datatype=Hydrography&" +
                "sample_table_view=sample_std&" +
                "limit=0&" +
                "headerlang=en";

        String strURL = System.getProperty("portal.smhi.pshark.url", "http://produkter.smhi.se/pshark/getdata.php") + "?" +
                "selectedstation=BY15++GOTLANDSDJ" +
                "&paramselect[]=all" +
                "&currentstncode=BPEX21" +
                "&yearselect[]=2008" +
                "&monthselect[]=2" +
                "&monthselect[]=4" +
                "&monthselect[]=6" +
                "&missingvalue=Null" +
                "&email=user@mail.example" +
                "&delim=comma" +
                "&dataformat=plain";

        // The URL in strURL is the one sent; the result is either the response lines or error
        // text, never a thrown exception.
        List<String> stations = requestData(strURL);

        System.out.println(strURL);
        for(String str : stations)
            System.out.println(str);
    }


    /**
     * Returns the response body as lines without terminators. The list starts with the single
     * entry "Server error", which is cleared once the stream opens; if opening fails, the
     * exception message (possibly null) is appended after that entry, and if reading fails midway
     * it follows the lines read so far.
     */
    private List<String> requestData(String urlString) {
        List<String> res = new ArrayList<>();
        res.add("Server error");
        try {
            URL url = new URL(urlString);
            URLConnection con = url.openConnection();

            try (InputStream stream = con.getInputStream();
                 InputStreamReader reader = new InputStreamReader(stream);
                 BufferedReader in = new BufferedReader(reader)) {

                String str = "";
                res.clear();
                // readLine returns null at end of stream, and that null is not added.
                do {
                    str = in.readLine();
                    if (str != null)
                        res.add(str);
                } while (str != null);

                reader.close();
            }
        }
        catch(Exception e) {
            res.add(e.getMessage());
        }
        return res;
    }

    /**
     * Expects str to contain the keys row_count, row_limit, headers, "data": and used_columns,
     * each followed by a number or a bracketed array; every header and cell must carry one
     * delimiter character on each side, since the first and last characters are cut off after
     * trimming.
     */
    private List<String> parseStationsList(
            String str,
            String valueSeparator,
            boolean showMetadataOnEachHorizon)
    {
        // Takes the text between the first ':' and the first ',' after the key, e.g. "row_count":
        // 3, yields " 3", trimmed to 3; non-numeric text throws NumberFormatException.
        int row_count = Integer.valueOf(str.substring(str.indexOf(':', str.indexOf("row_count")) + 1, str.indexOf(',', str.indexOf("row_count"))).trim());
        int row_limit = Integer.valueOf(str.substring(str.indexOf(':', str.indexOf("row_limit")) + 1, str.indexOf(',', str.indexOf("row_limit"))).trim());

        String[] headers = str.substring(str.indexOf('[', str.indexOf("headers")) + 1, str.indexOf(']', str.indexOf("headers"))).split(",");
        int column_count = headers.length;
        for (int i=0; i<column_count; i++)
            headers[i] = headers[i].trim().substring(1,headers[i].trim().length()-1).trim();

        // Exactly row_count rows are read, so that count must not exceed the row arrays present in
        // the text.
        String[][] data = new String[row_count][];

        // dataBegin starts just inside the outer "data" array; each pass takes the text between
        // the next '[' and the next ']', so rows must be flat arrays, then moves dataBegin past
        // that ']'.
        int dataBegin = str.indexOf('[', str.indexOf("\"data\":")) + 1;
        for (int row=0; row<row_count; row++) {
            data[row] = str.substring(str.indexOf('[', dataBegin) + 1, str.indexOf(']', dataBegin)).split(",");
            for (int col=0; col<data[row].length; col++)
                data[row][col] = data[row][col].trim().substring(1,data[row][col].trim().length()-1).trim();
            dataBegin = str.indexOf(']', dataBegin) + 1;
        }

        String[] used_columns_str = str.substring(str.indexOf('[', str.indexOf("used_columns")) + 1, str.indexOf(']', str.indexOf("used_columns"))).split(",");
        String[] neededVariables = {"TEMP_BOTTLE","TEMP_CTD","SAL_BOTTLE","SAL_CTD","DOXY_WINKLER","H2S","NO2-N","NO2+3-N","PO4-P","NH4-N","TOT-N","TOT-P","SIO3-SI"};
        // Indices into each row's cells, so every row needs at least 34 cells because index 33 is
        // read; the first five of these columns identify a station and all seven identify a
        // horizon.
        int[] metaColumns = {4, 8, 9, 5, 33, 13, 14};
        List<String> neededVars = Arrays.asList(neededVariables);


        // The cell at colVarName is matched against neededVariables, and the cell at colVarValue
        // is stored as that variable's value.
        int colVarName = 22;
        int colVarValue = 23;

        Map<String, LinkedHashMap<String,String>> allHorizons = new LinkedHashMap<>();
        for (int row=0; row<data.length; row++) {
            String varName = data[row][colVarName];
            // Rows whose variable is not in neededVariables are dropped before any grouping.
            if (neededVars.contains(varName)) {
                // У каждой станции свой набор горизонтов с измерениями
                String keyHorizon = "";
                for (int col : metaColumns)
                    keyHorizon += data[row][col];

                // The first row of a horizon stores its seven metadata cells under their header
                // names, so these keys lead the map's insertion order; a later row with the same
                // variable in the same horizon overwrites the value.
                if (!allHorizons.containsKey(keyHorizon)) {
                    allHorizons.put(keyHorizon, new LinkedHashMap<>());
                    for (int col : metaColumns)
                        allHorizons.get(keyHorizon).put(headers[col], data[row][col]);
                }

                String varValue = data[row][colVarValue];
                allHorizons.get(keyHorizon).put(varName, varValue);
            }
        }

        Map<String, List<LinkedHashMap<String, String>>> allStations = new LinkedHashMap<>();
        for (String key : allHorizons.keySet()) {
            for (String name : neededVars) {
                // Removing and then re-inserting moves each needed variable to the end, so every
                // horizon ends with all thirteen variables in neededVariables order.
                String value = allHorizons.get(key).remove(name);
                if (value == null) // проставляем значение по умолчанию для тех данных которых нет
                    value = "-99";
                allHorizons.get(key).put(name, value);
            }

            // добавляем текущий горизонт на свою станцию
            String keyStation = "";
            // Only the first five metadata values form the station key, so horizons that differ
            // just in the last two metadata columns join the same station, in first-seen order.
            for (int i = 0; i < metaColumns.length-2; i++) {
                int col = metaColumns[i];
                keyStation += allHorizons.get(key).get(headers[col]);
            }
            if (!allStations.containsKey(keyStation))
                allStations.put(keyStation, new ArrayList<>());
            allStations.get(keyStation).add(allHorizons.get(key));
        }

        List<String> res = new ArrayList<>();

        // isFirstStation allows a single header line, built from the keys of the very first
        // horizon; it fits the rest because each horizon holds the same metadata header names
        // followed by the same variables in the same order.
        boolean isFirstStation = true;
        boolean isFirstHorizon = true;
        boolean isFirstValue   = true;

        for (String key : allStations.keySet()) {
            isFirstHorizon = true;
            for (Map<String, String> horizon : allStations.get(key)) {

                // str, the input text, is reused from here on as the line being built.
                str = "";

                if (isFirstStation) {
                    isFirstValue = true;
                    for (String name : horizon.keySet()) {
                        if (!isFirstValue)
                            str += valueSeparator;
                        isFirstValue = false;
                        str += String.format("%s", name);
                    }
                    res.add(str);
                    isFirstStation = false;
                }

                str = "";
                int i = 0;
                isFirstValue = true;
                for (String value : horizon.values()) {
                    if (!isFirstValue)
                        str += valueSeparator;
                    isFirstValue = false;

                    // With showMetadataOnEachHorizon false, every horizon after a station's first
                    // leaves its first five values empty but keeps their separators, e.g. with ","
                    // a second horizon starts ",,,,," followed by the last two metadata values and
                    // the variables.
                    if (showMetadataOnEachHorizon)
                        str += String.format("%s", value);
                    else
                        if (isFirstHorizon)
                            str += String.format("%s", value);
                        else
                            if (i >= metaColumns.length-2)
                                str += String.format("%s", value);
                    i++;
                }
                res.add(str);
                isFirstHorizon = false;
            }
        }

        return res;
    }
}
