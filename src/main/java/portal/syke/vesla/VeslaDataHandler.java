/*
 * Requests CSV for a latitude/longitude box and date range from an HTTP endpoint. It loads the
 * rows that fall inside a yearly time window into a private in-memory H2 table and groups
 * consecutive rows into stations. It then writes a metadata section and a data section, each
 * closed by "*** The end ***". createDatabase must run on a connection before getMetaData and
 * getData, which query its data table, and that table lasts only while the connection is open.
 */
package portal.syke.vesla;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

import portal.Util;

public class VeslaDataHandler {

	/**
	 * Loads the H2 driver so DriverManager can resolve the jdbc:h2 URL. A failure is only printed,
	 * so getConnection fails later.
	 */
	public VeslaDataHandler() {
		try {
			Class.forName("org.h2.Driver");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Converts the ddmm bounds to degrees and passes an empty or error response through unchanged.
	 * An SQL or I/O failure returns an empty list.
	 */
	public List<String> getVeslaStations(String latBegin, String latEnd, String lonBegin, String lonEnd,
			String dateBegin, String dateEnd, String timeWindow) throws ParseException {

		List<String> res = new ArrayList<String>();

		List<String> receivedData = requestData(Util.ddmmToDegree(latBegin), Util.ddmmToDegree(latEnd), 
				                                Util.ddmmToDegree(lonBegin), Util.ddmmToDegree(lonEnd),
				                                dateBegin, dateEnd, timeWindow);

		if (receivedData == null || receivedData.isEmpty() || receivedData.contains("Server error")) {
			res.addAll(receivedData);
		} else {

			// store received data into memory database
			// A private in-memory database lives as long as its connection is open.
			// createDatabase drops and recreates its table on every call.
			try (Connection con = DriverManager.getConnection("jdbc:h2:mem:", "sa", "")) {
				con.setAutoCommit(true);

				// dateBegin must be ISO yyyy-MM-dd and timeWindow an integer. Their parse
				// exceptions are unchecked and are not caught by the catch below.
				createDatabase(con, receivedData, LocalDate.parse(dateBegin), Integer.valueOf(timeWindow));
				
				// get data from the database
				res.addAll(getMetaData(con)); // csv header + types + end of line
				res.add("*** The end ***");
				res.addAll(getDataHeader(con)); // two dummy lines to ajax complete the header row and to postformat it: csv header2 + types + data types
		        res.addAll(getData(con));
				res.add("*** The end ***");

			} catch (SQLException | IOException e) {
				e.printStackTrace();
				res.clear();
			}
		} // if
		
		return res;

	} // getVeslaStations

	/**
	 * Drops and recreates the data table, then inserts every CSV row inside the time window along
	 * with its whole raw line. Afterwards it assigns each row a station id by scanning the rows in
	 * time and position order.
	 */
	private void createDatabase(Connection con, List<String> receivedData, LocalDate date_begin, int timeWindow) throws SQLException, IOException {
	   
		if ((receivedData != null) && !receivedData.isEmpty()) {
	
			Statement stmt = con.createStatement();
			stmt.execute("drop index if exists lat_lon_date;");
			stmt.execute("drop table if exists data;");

			// create table
			String sql = "create table data" + 
					     "(st_id integer, id integer, lat float, lon float, obsdate varchar, " +
					     " obstime varchar, ship varchar, obsdepth float, obsdatetime timestamp, data varchar);";
			stmt.execute(sql);

			// insert data, create index
			sql = "insert into data (id, lat, lon, obsdate, obstime, ship, obsdepth, obsdatetime, data) "
					+ " values(?, ?, ?, ?, ?, ?, ?, ?, ?);";
			PreparedStatement prep_stmt = con.prepareStatement(sql);

			int count = 0;
			for (String str : receivedData) {
				if (count > 0) { //line 0 is headerline
					CSVParser parser = CSVParser.parse(str, CSVFormat.DEFAULT);
					List<CSVRecord> records = parser.getRecords();
					for (CSVRecord rec : records) {
						// 0 id, 1 lat, 2 lon, 3 date, 4 time, 5 ship, 6 sample depth
						// vars
						int id = Integer.valueOf(rec.get(0));
						double lat = Double.valueOf(rec.get(1));
						double lon = Double.valueOf(rec.get(2));
						String str_obsdate = rec.get(3);
						String obstime = rec.get(4);
						String ship = rec.get(5);

						double obsdepth = Double.valueOf(rec.get(6));

						// derived vars						
						LocalDate obs_date = LocalDate.parse(str_obsdate);
						LocalDateTime obs_datetime = LocalDateTime.of(obs_date, LocalTime.parse(obstime));
						// Keeps a row when its day offset from date_begin, taken modulo 365, is at
						// most timeWindow. For example, from 2019-08-01, the date 2020-08-10 is
						// 375 days away, 375 % 365 = 10, so the row is kept if timeWindow is at
						// least 10. Earlier dates give a negative remainder and pass whenever
						// timeWindow is not negative.
						long duration = ChronoUnit.DAYS.between(date_begin, obs_date);
						boolean inTimeWindow = duration % 365 <= timeWindow;

						if (inTimeWindow) {

							// insert into database
							prep_stmt.setInt(1, id);
							prep_stmt.setFloat(2, (float) lat);
							prep_stmt.setFloat(3, (float) lon);
							prep_stmt.setString(4, str_obsdate);
							prep_stmt.setString(5, obstime);
							prep_stmt.setString(6, ship);
							prep_stmt.setFloat(7, (float) obsdepth);
							prep_stmt.setTimestamp(8, Timestamp.valueOf(obs_datetime));
							// The raw line is stored so getData can later output its measurement
							// fields.
							prep_stmt.setString(9, str);
							prep_stmt.execute();
						} // if in time-window		
					} // for rec
				} // if count > 0
				
				count++;
			} // for str

			stmt.execute("create index lat_lon_date on data (lat, lon, obsdatetime);");

			// retrieve values from data and fill station id

			Statement stmt2 = con.createStatement();
			ResultSet rs = null;
			sql = "select id, lat, lon, obsdatetime, ship, obsdepth, data from data "
					+ " order by obsdatetime, lat, lon, obsdepth";
			// Sorting by time, lat, lon and depth puts the rows of one cast next to each other
			// with depth not decreasing.
			rs = stmt.executeQuery(sql);

			// Tolerance of about 9.0e-5 degrees for latitude; longitude allows twice that.
			double delta = 0.01 / 111.12; // 0.01 km in degrees
			int station_id = -1;
			double old_lat = -1;
			double old_lon = -1;
			double old_depth = -999.0;
			String old_date = "";
			String old_ship = "";
			while (rs.next()) {
				int id = rs.getInt("id");
				double lat = rs.getDouble("lat");
				double lon = rs.getDouble("lon");
				double depth = rs.getDouble("obsdepth");
				String date = rs.getTimestamp("obsdatetime").toString();
				String ship = rs.getString("ship");
				// A new station starts on the first row, or when the timestamp or ship changes,
				// the position moves past the tolerance, or the depth decreases. The station takes
				// the id of its first row, so rows 7 (depth 0) and 9 (depth 5) of one cast both
				// get st_id 7.
				if ((station_id < 0) || !date.equals(old_date) || (Math.abs(lat - old_lat) > delta)
						|| (Math.abs(lon - old_lon) > 2 * delta) || (depth < old_depth) || !ship.equals(old_ship)) {
					station_id = id;
				} // if

				// The update runs through stmt2 because executing on stmt would close the
				// ResultSet rs that is still being read.
				stmt2.executeUpdate(String.format("update data set st_id=%d" + " where id = %d", station_id, id));
				old_lat = lat;
				old_lon = lon;
				old_depth = depth;
				old_date = date;
				old_ship = ship;
			} // while rs

		} // if

	} // createDatabase
	
	
	private List<String> requestData(String latBegin, String latEnd, String lonBegin, String lonEnd, 
	   				                 String dateBegin, String dateEnd, String timeWindow) {

		    // timeWindow is not sent; the window is applied locally in createDatabase. The system
		    // property portal.vesla.url overrides the built-in base address.
		    String urlScript = System.getProperty("portal.vesla.url", "http://rajapinnat.ymparisto.fi/api/VeslaBNIRajapinta/1.0/csv");
		    
		    String stationsScript = String.format("%s?latBegin=%s&latEnd=%s&lonBegin=%s&lonEnd=%s&dateBegin=%s&dateEnd=%s&submit", 
		   		                                   urlScript, encodeParam(latBegin), encodeParam(latEnd), encodeParam(lonBegin), 
		   		                                   encodeParam(lonEnd), encodeParam(dateBegin), encodeParam(dateEnd));
		   
		    return (Util.requestData(stationsScript));
		    
	} //requestData	   

	private static String encodeParam(String value) {
		if (value == null) return null;
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	} // encodeParam
	
	
	/**
	 * The first element holds the header and type lines joined by a newline. One line follows per
	 * distinct station tuple, ordered by st_id, with lat and lon converted to ddmm. Locale.ROOT
	 * keeps dot decimals. Rows of one station whose position differs within the tolerance produce
	 * separate lines with the same st_id.
	 */
	private List<String> getMetaData(Connection con) throws SQLException {

		List<String> res = new ArrayList<String>();

		res.add("ID,LAT,LON,OBSDATE,OBSTIME,SHIP \n"
		        + "INTEGER,FLOAT,FLOAT,TIMESTAMP,VARCHAR(5),VARCHAR(25)");
		
		
		Statement stmt = con.createStatement();
		ResultSet rs = stmt.executeQuery("select distinct st_id, lat, lon, obsdate, obstime, ship "
				+ "from data order by st_id;");

		while (rs.next()) {
			
		    // units have to be converted to format LATDMM LONDMM
			double lat = Util.degreeToDDMM(rs.getFloat("lat"));
			double lon = Util.degreeToDDMM(rs.getFloat("lon"));
			
			res.add(String.format(Locale.ROOT, "%d,%f,%f,\"%s\",\"%s\",\"%s\"", 
					rs.getInt("st_id"), lat, lon, rs.getString("obsdate"), rs.getString("obstime"), rs.getString("ship")));
		
		} // while
		
		return res;

	} // getMetaData

    /**
     * Returns two placeholder lines and does not use the connection.
     */
    private List<String> getDataHeader(Connection con) {
    	List<String> res = new ArrayList<String>();
    	// just two dummy lines to ajax complete the header row and to postformat it
    	res.add("first dummy header");
    	res.add("second dummy header");
    	
    	return res;
    } //getDataHeader
	
	/**
	 * Outputs each stored raw line without its first six fields, prefixed by st_id and ordered by
	 * station, then depth. For example, '12,59.5,24.1,2019-08-05,10:00,"A, B",5.0,7.1' with st_id
	 * 7 gives "7,5.0,7.1".
	 */
	private List<String> getData(Connection con) throws SQLException, IOException {

		List<String> res = new ArrayList<String>();

		Statement stmt = con.createStatement();
		ResultSet rs = stmt.executeQuery("select st_id, data from data "
				+ "order by st_id, obsdepth;");

		while (rs.next()) {

			String str = rs.getString("data");

			// find data part: skip six first fields, ignoring commas inside quotes
			str = str.substring(skipFields(str, 6));
			
			res.add(String.format("%d,%s", rs.getInt("st_id"), str));

		} // while rs

		return res;

	} // getData

	/**
	 * Returns the index just past the n-th comma that is outside quotes; each double quote toggles
	 * the quoted state. For 'a,"b,c",d' with 2 fields the result is 8, which leaves "d". With
	 * fewer commas it returns the string length, so the substring is empty.
	 */
	private static int skipFields(String str, int fields) {
		boolean quoted = false;
		int i = 0;
		for (; i < str.length() && fields > 0; i++) {
			char c = str.charAt(i);
			if (c == '"') quoted = !quoted;
			else if (c == ',' && !quoted) fields--;
		}
		return i;
	} // skipFields

	/**
	 * Manual run with ddmm bounds for one month and a 366-day window.
	 */
	public static void main(String[] args) throws Exception {

		// for test
		VeslaDataHandler handler = new VeslaDataHandler();

		// request station data
		List<String> res =  handler.getVeslaStations("5930", "6000", "2400", "2500", "2019-08-01", "2019-08-31", "366");

		for (String str : res) {
			System.out.println(str);

		}
	} // main

} // VeslaDataHandler
