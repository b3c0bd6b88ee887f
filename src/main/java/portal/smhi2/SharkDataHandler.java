/*
 * Queries a table of samples for a latitude/longitude box, a date range and a seasonal window, and
 * turns the ordered rows into two comma-separated datasets. requestData builds and runs the SQL,
 * then walks the result set: each new visit adds a station line to metadata, and each change of
 * visit or depth flushes a RowData line into data. The lines come back as metadata header, station
 * lines, an end marker, data header, depth lines and a second end marker; main runs one example
 * query and prints them.
 */
package portal.smhi2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import portal.Util;

/**
 * Handler for requests from SHARK database
 *
 * Produces a station metadata dataset and a data dataset in DAS-like format,
 * where every variable after OBSDEP is followed by a quality flag column (Q + variable name).
 */
public class SharkDataHandler {
    /**
     * Column names for the data header; the order after OBSDEP must match the value order written
     * by RowData.toString.
     */
    private final String[] dasVarNames = new String[]
            { "ID", "OBSDEP", "TEMP", "SALIN", "TOTOXY", "PO4P", "TOTP", "SIO4", "NO3N", "NO2N", "NO23N", "NH4N", "TOTN", "CHL"};

    /**
     * metadata maps each visit key to its station line in first-seen order, and data holds
     * finished depth rows; both are cleared and refilled by each requestData call that gets a
     * result set.
     */
    Map<Integer, String> metadata = new LinkedHashMap<>();
    List<String> data     = new ArrayList<>();

    public static void main(String[] args) {
        String pg_driver   = "org.postgresql.Driver";
        String pg_url      = "jdbc:postgresql://localhost:5432/smhi_shark";
        String pg_username = "DB_USERNAME";
        String pg_password = "DB_PASSWORD";

        try {
            // Loading the driver class registers it with DriverManager before a connection is
            // requested.
            Class.forName(pg_driver);

            SharkDataHandler handler = new SharkDataHandler();
            Connection con = DriverManager.getConnection(pg_url, pg_username, pg_password);

            List<String> res = handler.requestData(con, 
                    60.00, 63.00,       //lat begin/end
                    18.00, 22.00,       //lon begin/end
                    "2000-02-01",     //date begin
                    "2017-02-28",     //date end
                    365,            //seasonTimeWindow
                    false);         //exclude coastal stations

            for (String str : res)
                System.out.println(str);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create result datasets for the part of SQL query related to area and time window
     *
     * The first dataset is the stations metadata:
     *    ID, LAT, LON, OBSDATE, OBSTIME, SHIP
     *
     * The second one is the data rows, one per station and observation depth:
     *    ID, OBSDEP, TEMP, QTEMP, SALIN, QSALIN, ... , CHL, QCHL
     * Where ID links to the corresponding station in the metadata dataset.
     * Each dataset ends with a "*** The end ***" line.
     *
     * @param con           - SQL connection to the database
     * @param latBegin      - latitude range begin
     * @param latEnd        - latitude range end
     * @param lonBegin      - longitude range begin
     * @param lonEnd        - longitude range end
     * @param dateBegin     - the first date (view 1970-01-01)
     * @param dateEnd       - the last date (view 1970-01-01)
     * @param timeWindow    - observation is included if its day offset from dateBegin, modulo a year, is less than this
     * @param excludeCoastal - not used
     * @return              list of strings with data as mentioned above
     * @throws Exception if something going wrong
     */
    public List<String> requestData(
            Connection con,
            double latBegin,
            double latEnd,
            double lonBegin,
            double lonEnd,
            String dateBegin,
            String dateEnd,
            int timeWindow,
            boolean excludeCoastal
    ) throws Exception
    {
        // Parsing both dates up front makes a date not in yyyy-MM-dd form fail with ParseException
        // before any SQL runs.
        List<String> result = new ArrayList<>();

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calFrom = new GregorianCalendar();
        Calendar calTo   = new GregorianCalendar();
        calFrom.setTime(df.parse(dateBegin));
        calTo.setTime(df.parse(dateEnd));

        // Coordinates and timeWindow are formatted into the SQL with Locale.ROOT so decimals use
        // '.', while the dates go in as bind parameters. The escaped %% becomes SQL modulo on the
        // day difference from dateBegin: with dateBegin 2000-02-01, a visit on 2001-03-01 is 394
        // days, 394 % 365.25 = 28.75, which passes a timeWindow of 60.
        String sql = String.format(Locale.ROOT,
                        "select * from data" +
                        " where (sample_latitude_dd between %.5f and %.5f)" +
                        " and (sample_longitude_dd between %.5f and %.5f)" +
                        " and (visit_date between cast(? as date) and cast(? as date))" +
                        " and ((visit_date - cast(? as date)) %% 365.25) < %d" +
                        " order by visit_year, visit_id, visit_date, sample_time, sample_depth_m;",
                        latBegin, latEnd, lonBegin, lonEnd, timeWindow );

        PreparedStatement stmt = con.prepareStatement(sql);
        try {
        // Parameters 1 and 2 bound the date range and parameter 3 is the base date of the season
        // offset, so dateBegin is bound twice.
        stmt.setString(1, dateBegin);
        stmt.setString(2, dateEnd);
        stmt.setString(3, dateBegin);

        // If execute reports no result set, result stays empty and the fields keep their earlier
        // contents.
        if (stmt.execute())
        {
            ResultSet rs = stmt.getResultSet();
            metadata.clear();
            data.clear();

            RowData rowData = null;

            // The ORDER BY keeps each visit's rows together and sorted by depth, which the loop
            // relies on to close a row when the visit or depth changes.
            while (rs.next()) {
                int    visitYear    = rs.getInt   ("visit_year");
                String platformCode = rs.getString("platform_code");
                String visitID      = rs.getString("visit_id");
                // Coordinates, depth and value are read as float and widened to double, so they
                // carry only float precision.
                double lat          = rs.getFloat ("sample_latitude_dd");
                double lon          = rs.getFloat ("sample_longitude_dd");
                String date         = rs.getString("visit_date");
                String time         = rs.getString("sample_time");
                String ship         = rs.getString("platform_code");
                double obsDep       = rs.getFloat ("sample_depth_m");
                String paramName    = rs.getString("parameter");
                double value        = rs.getFloat ("value");
                String unit         = rs.getString("unit");

                // Get unique key for the routine station
                int keyID = (platformCode + visitYear + visitID).hashCode();

                // If it is first data in row from the routine station
                if (!metadata.containsKey(keyID)) {
                    // Station metadata comes from the visit's first row; a new visit flushes the
                    // previous visit's last depth row before starting its own.
                    metadata.put(keyID, getStrStation(keyID, lat, lon, date, time, ship));
                    if (rowData != null)
                        data.add(rowData.toString());
                    rowData = new RowData (keyID, obsDep);
                }

                // If depth of observation has changed to new row
                if ( Math.abs(obsDep - rowData.obsDep) > 0.001) {
                    data.add(rowData.toString());
                    rowData = new RowData (keyID, obsDep);
                }

                rowData.addValue(paramName, value, unit);
            }

            // Flushes the final row, which no later visit or depth change would emit; with no
            // rows, rowData stays null and only headers and end markers are returned.
            if (rowData != null)
                data.add(rowData.toString());

            result.addAll(getMetadataHeader());
            result.addAll(metadata.values());
            result.add("*** The end ***");
            result.addAll(getDataHeader(dasVarNames));
            result.addAll(data);
            result.add("*** The end ***");
        }

        } finally {
            // Runs even when reading fails; closing the statement also closes its result set,
            // while the connection stays open for the caller.
            stmt.close();
        }

        return result;
    }

    /**
     * Builds one metadata line in getMetadataHeader's column order: id, both coordinates passed
     * through Util.degreeToDDMM and printed with five decimals and a '.' point, then date, time
     * and ship as given.
     */
    private String getStrStation(int id, double lat, double lon, String date, String time, String ship) {
        StringBuffer res = new StringBuffer();

        res.append(id)                                            .append(",");
        res.append(String.format(Locale.ROOT, "%.5f", Util.degreeToDDMM(lat))) .append(",");
        res.append(String.format(Locale.ROOT, "%.5f", Util.degreeToDDMM(lon))) .append(",");
        res.append(date) .append(",");
        res.append(time).append(",");
        res.append(ship);

        return res.toString();
    }

    private List<String> getMetadataHeader() {
        List<String> res = new ArrayList<>();
        res.add("ID,LAT,LON,OBSDATE,OBSTIME,SHIP");
        res.add("INTEGER,FLOAT,FLOAT,TIMESTAMP,VARCHAR(5),VARCHAR(25)");
        return res;
    }

    /**
     * Writes a names line and a types line: index 0 is INTEGER and the rest FLOAT, and each name
     * after the first two also gets a Q column of type SMALLINT, e.g. ID,OBSDEP,TEMP,QTEMP,...
     * over INTEGER,FLOAT,FLOAT,SMALLINT,..., giving 26 columns from the 14 names.
     */
    private List<String> getDataHeader(String[] headerNames) {
        List<String> res = new ArrayList<>();
        StringBuffer header1 = new StringBuffer();
        StringBuffer header2 = new StringBuffer();

        for (int i=0; i<headerNames.length; i++) {
            if (i>0) { header1.append(","); header2.append(","); }
            header1.append(headerNames[i]);
            header2.append((i==0)?"INTEGER":"FLOAT");
            if (i>1) { header1.append(","); header1.append("Q"); header1.append(headerNames[i]); header2.append(","); header2.append("SMALLINT"); }
        }

        res.add(header1.toString());
        res.add(header2.toString());

        return res;
    }

    /**
     * Collects one visit's values at one depth; each variable field stays null until a matching
     * parameter arrives.
     */
    private class RowData {
        int    id;
        double obsDep;
        Double temp    = null;
        Double salin   = null;
        Double totOxy  = null;
        Double po4p    = null;
        Double totP    = null;
        Double sio4    = null;
        Double no3n    = null;
        Double no2n    = null;
        Double no23n   = null;
        Double nh4n    = null;
        Double totN    = null;
        Double chl     = null;

        public RowData(int id, double obsDep) {
            this.id = id;
            this.obsDep = obsDep;
        }

        /**
         * CTD and bottle variants share one field, so whichever arrives last at this depth wins;
         * parameter names not listed are ignored.
         */
        public void addValue(String paramName, double value, String unit) {
            switch (paramName) {
                case "Temperature CTD":     case "Temperature bottle":                  temp = value; break;
                case "Salinity CTD":        case "Salinity bottle":                     salin = value; break;
                case "Dissolved oxygen O2 CTD":   case "Dissolved oxygen O2 bottle":    totOxy = value; break;
                case "Phosphate PO4-P":                                                 po4p = value; break;
                case "Total phosphorus Tot-P":                                          totP = value; break;
                case "Silicate SiO3-Si":                                                sio4 = value; break;
                case "Nitrate NO3-N":                                                   no3n = value; break;
                case "Nitrite NO2-N":                                                   no2n = value; break;
                case "Nitrite+Nitrate NO2+NO3-N":                                       no23n = value; break;
                case "Ammonium NH4-N":                                                  nh4n = value; break;
                case "Total Nitrogen Tot-N":                                            totN = value; break;
                case "Chlorophyll-a bottle":                                            chl = value; break;
                default:                                                                break;
            }

        }

        /**
         * Writes id and depth with one decimal, then each variable as a value and flag pair:
         * "%.3f, 1" when set and "null, 0" when not, e.g. 12345,5.0,3.200, 1,null, 0,... in
         * dasVarNames order, 26 fields to match the data header.
         */
        @Override
        public String toString() {
            StringBuffer res = new StringBuffer();

            res.append(id).append(",");
            res.append(String.format(Locale.ROOT, "%.1f", obsDep)).append(",");

            res.append((temp   == null)?"null, 0":String.format(Locale.ROOT, "%.3f, 1", temp        )).append(",");
            res.append((salin  == null)?"null, 0":String.format(Locale.ROOT, "%.3f, 1", salin       )).append(",");
            res.append((totOxy == null)?"null, 0":String.format(Locale.ROOT, "%.3f, 1", totOxy      )).append(",");
            res.append((po4p   == null)?"null, 0":String.format(Locale.ROOT, "%.3f, 1", po4p        )).append(",");
            res.append((totP   == null)?"null, 0":String.format(Locale.ROOT, "%.3f, 1", totP        )).append(",");
            res.append((sio4   == null)?"null, 0":String.format(Locale.ROOT, "%.3f, 1", sio4        )).append(",");
            res.append((no3n   == null)?"null, 0":String.format(Locale.ROOT, "%.3f, 1", no3n        )).append(",");
            res.append((no2n   == null)?"null, 0":String.format(Locale.ROOT, "%.3f, 1", no2n        )).append(",");
            res.append((no23n  == null)?"null, 0":String.format(Locale.ROOT, "%.3f, 1", no23n       )).append(",");
            res.append((nh4n   == null)?"null, 0":String.format(Locale.ROOT, "%.3f, 1", nh4n        )).append(",");
            res.append((totN   == null)?"null, 0":String.format(Locale.ROOT, "%.3f, 1", totN        )).append(",");
            res.append((chl    == null)?"null, 0":String.format(Locale.ROOT, "%.3f, 1", chl         ));

            return res.toString();
        }
    }
}
