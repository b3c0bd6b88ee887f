/*
 * Mirrors station records from a remote data service into local H2 tables and serves filtered text
 * extracts from them. createTables must run first: it rebuilds the station list from a CSV file
 * and creates empty stations and hydrochem tables. mirrorSharkDatabase then fetches each listed
 * station, learns column positions from the header line of the first non-empty response, and
 * inserts one stations row per distinct position/date/time/ship and one hydrochem row per data
 * line. requestData selects stations by box, date range and seasonal window and gathers their
 * hydrochem rows. codeToIndex, indexForDas and shipCodeToName carry state between these steps, and
 * metadata and data are refilled on each query.
 */
package portal.smhi;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import portal.Util;

public class SharkDataHandler {
	
	/**
	 * Marks the header line of a response; getHeader and getData both locate it, and the data rows
	 * follow it.
	 */
	static final String strHeaderStartWith = "Ship Code, Hemisphere,";
	/**
	 * Ends the data rows and begins the ship code legend that setShipCodeToName parses.
	 */
	static final String strShipCodeExplanation = "Explanation of ship codes:";
	/**
	 * Column names for hydrochem and for the output header, index-aligned with dasVarCodes. From
	 * index 2 on, each name also gets a q-prefixed quality column.
	 */
	private final String[] dasVarNames = {"ID", "OBSDEP", "TEMP", "SALIN", "TOTOXY", "PO4P", "TOTP", "SIO4", "NO3N", "NO2N", "NO23N", "NH4N", "TOTN", "CHL"};
	/**
	 * Header labels expected in the remote response, at the same index as their dasVarNames entry;
	 * setIndexForDas looks them up from index 1.
	 */
	private final String[] dasVarCodes = {"ID", "Depth",  "Temperature", "Salinity", "Oxygen", "Phosphate", "Total Phosphorus", "Silicate", "Nitrate", "Nitrite", "Missed", "Ammonium", "Total Nitrogen", "Chlorophyll a"};
	/**
	 * indexForDas[i] is the response column of dasVarCodes[i], or -1 when the header lacks that
	 * label; index 0 is never set or read.
	 */
	private int[] indexForDas = new int[dasVarCodes.length];
	private Map<String,Integer> codeToIndex = new HashMap<String,Integer>();
	private Map<Integer,String> shipCodeToName = new HashMap<Integer,String>();
	/**
	 * Station id to output line; the linked map keeps the order in which the query returned the
	 * stations.
	 */
	Map<Integer,String> metadata= new LinkedHashMap<Integer,String>();
	List<String> data = new ArrayList<String>();
	
	/**
	 * Runs a sample query against a database path taken from the first argument, or a default
	 * path, and prints the result.
	 */
	public static void main(String[] args) {
		String dbShark = args.length > 0 ? args[0] : "/Library/Tomcat/webapps/smhi/shark2014";
		try {
			Class.forName("org.h2.Driver");
			SharkDataHandler handler = new SharkDataHandler();
			Connection conn = DriverManager.getConnection("jdbc:h2:" + dbShark, "sa", "");
			// A 366-day window lets every date pass, because the remainder of a day count mod
			// 365.25 is always below 366.
			List<String> res = handler.requestData(conn, 6200, 6300, 1800, 1900, "1960-01-01", "2000-12-31", 366, false);
			for(String str : res){
				System.out.println(str);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes an H2 backup zip into dbPath, named with the current time in milliseconds so that
	 * each backup gets its own file.
	 */
	public void backupDatabase(Connection conn, String dbPath, PrintWriter out) throws SQLException {
		Statement st = conn.createStatement();
		st.execute(
			String.format(
				"BACKUP TO '%s/backup%d.zip'",
				dbPath, System.currentTimeMillis()
			)
		);
		st.close();
		out.println("Backup: done");
	}

	/**
	 * Drops and recreates every table, so previously mirrored data is lost; sharkstations is
	 * filled from a CSV file under servletPath.
	 */
	public void createTables(Connection conn, String servletPath, PrintWriter out) throws SQLException, ClassNotFoundException {
		Statement st = conn.createStatement();
		//create station table
		st.execute("drop table if exists sharkstations");		
		st.execute("create table if not exists sharkstations(code varchar(10), name varchar(255), latitude float, longitude float, coastal boolean) as select * from csvread('" + servletPath + "/smhiStations2014_MRM.csv', null, 'utf-8', ',')");
		st.execute("drop table if exists stations");		
		st.execute("create table if not exists stations(stName varchar(255), stCode varchar(10), id integer, latitude float, longitude float, obsDate timestamp, obsTime varchar(5), ship varchar(25), coastal boolean);");
		st.execute("create index if not exists stationsIndices on stations(latitude, longitude, obsDate)");
		//create hydro-chem table
		st.execute("drop table if exists hydrochem");		
		StringBuffer sql = new StringBuffer();
		sql.append("create table if not exists hydrochem(ID integer, ObsDep float");
		// Starts at 2 because ID and ObsDep are already added; each variable becomes a float value
		// plus an integer quality column, e.g. TEMP float, qTEMP integer. getStrHorizon depends on
		// this value/flag pair order.
		for(int i = 2; i < dasVarNames.length; i++) {
			sql.append(", " + dasVarNames[i] + " float, q" + dasVarNames[i] + " integer");
		}
		sql.append(");");
		st.execute(sql.toString());
		st.execute("create index if not exists hydrochemIndices on hydrochem(id)");
		
		st.close();
		out.println("New tables: done");
	}

	public void mirrorSharkDatabase(Connection conn, String eMail, PrintWriter out) throws Exception {
		// Separate statements are needed because the result set of st stays open while the inserts
		// run on the other two.
		Statement st = conn.createStatement();
		Statement stStation = conn.createStatement();
		Statement stHydroChem = conn.createStatement();
		try {
		String sql = String.format("select * from sharkstations");
		if(st.execute(sql)) {
			ResultSet rs = st.getResultSet();
			boolean isFirst = true;
			// Maps a station metadata string to its id across all stations, so ids start at 1 and
			// each distinct string is inserted once.
			Map<String,Integer> mapID = new LinkedHashMap<String,Integer>(10000);
			int id = 0;
			while(rs.next()) {
				String stCode = rs.getString("Code");
				String stName = rs.getString("Name");
				boolean coastal = rs.getBoolean("coastal");
				out.println("Station: " + stName);
				String strURL = String.format(
					"%s?yearselect[]=all&monthselect[]=all&paramselect[]=all&missingvalue=Null&delim=comma&dataformat=plain&currentstncode=%s&selectedstation=%s&email=%s&Submit=Get+Data",
					System.getProperty("portal.smhi.pshark.url", "http://produkter.smhi.se/pshark/getdata.php"), URLEncoder.encode(stCode, "UTF-8"), URLEncoder.encode(stName, "UTF-8"), URLEncoder.encode(eMail, "UTF-8")
				);
				List<String> receivedData = Util.requestData(strURL);
				if(receivedData != null && !receivedData.isEmpty()) {
					if(isFirst) { // header is read from the first non-empty response
						// Column positions are set only once, so all later responses are parsed
						// with the first response's layout.
						setCodeToIndex(getHeader(receivedData));
						setIndexForDas();
						isFirst = false; 
					}
					// The legend is reread for each response, because ship codes are resolved per
					// station.
					setShipCodeToName(receivedData);
					for(String line : getData(receivedData)) {
						if(line.startsWith(strShipCodeExplanation)) {
							break;
						}
						if(line.trim().isEmpty()) {
							continue;
						}
						// Rows that share position, date, time and ship, such as several depths of
						// one cast, get the same id and one stations row.
						String stMetadata = getMetadataForDas(line);
						if(!mapID.containsKey(stMetadata)) {
							id++;
							mapID.put(stMetadata, id);
							// Column order is name, code, id, then lat, lon, date, time, ship from
							// the metadata string, then coastal, matching the stations table.
							stStation.execute("insert into stations values('" + stName.replace("'", "''") + "', '" + stCode + "', " + String.format("%d, %s", id, stMetadata) + "," + coastal + ");");
						}
						// Unparseable values become SQL null, with the missed-data flag.
						sql = "insert into hydrochem values(" + getDataForDas(mapID.get(stMetadata), line, "null") + ")";
						stHydroChem.execute(sql);
					}
				}
			}
		}
		} finally {
		stHydroChem.close();
		stStation.close();
		st.close();
		}
	}

	/**
	 * Returns two metadata header lines, one line per station, an end marker, two data header
	 * lines, the data lines and a second end marker. With no match, only the headers and markers
	 * are returned.
	 */
	public List<String> requestData(
		Connection conn,
		double latBegin, double latEnd,  
		double lonBegin, double lonEnd, 
		String dateBegin, String dateEnd, 
		int timeWindow,	//in days 
		boolean excludeCoastal
	) throws Exception {
		List<String> result = new ArrayList<String>();
		Statement stStations = conn.createStatement();
		Statement stHydroChem = conn.createStatement();
		try {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calFrom = new GregorianCalendar();
		Calendar calTo = new GregorianCalendar();
		// SimpleDateFormat.parse throws ParseException when a date does not fit yyyy-MM-dd.
		calFrom.setTime(df.parse(dateBegin));
		calTo.setTime(df.parse(dateEnd));
		// only the re-formatted parsed dates go into the query
		String sql = String.format(Locale.ROOT,
			"select * from stations where latitude >= %.5f and latitude <= %.5f and longitude >= %.5f and longitude <= %.5f and (obsDate between '%s' and '%s') and mod(Datediff('day', '%s', obsDate), 365.25) < %d",
			latBegin, latEnd, lonBegin, lonEnd, df.format(calFrom.getTime()), df.format(calTo.getTime()), df.format(calFrom.getTime()), timeWindow
		);
		// The seasonal filter keeps dates whose day count since dateBegin, mod 365.25, is below
		// timeWindow. For example, with dateBegin 1960-01-01 and a window of 30, 1961-01-10 is 375
		// days, giving 9.75, so it is kept; 1961-03-01 is 425 days, giving 59.75, so it is
		// dropped.
		if(excludeCoastal) {
			sql += " and coastal = false";
		}	
		if(stStations.execute(sql)) {
			ResultSet rsStations = stStations.getResultSet();
			// Clearing stops the lines of an earlier call on this instance from showing up in this
			// result.
			metadata.clear();
			data.clear();
			while(rsStations.next()) {
				int id = rsStations.getInt("id");
				if(!metadata.containsKey(id)) {
					metadata.put(id, getStrStation(rsStations));
				}
				// Issues one hydrochem query per selected station row.
				sql = String.format(
					"select * from hydrochem where id = %d", id
				);
				stHydroChem.execute(sql);
				ResultSet rsHydroChem = stHydroChem.getResultSet();
				while(rsHydroChem.next()) {
					data.add(getStrHorizon(rsHydroChem));
				}
			}
			result.addAll(getMetadataHeader());
			result.addAll(metadata.values());
			result.add("*** The end ***");
			result.addAll(getDataHeader(dasVarNames));
			result.addAll(data);
			result.add("*** The end ***");
		}
		} finally {
		stHydroChem.close();
		stStations.close();
		}
		return result;
	}

	/**
	 * Produces id,lat,lon,'date','time','ship' in the order of getMetadataHeader.
	 */
	private String getStrStation(ResultSet rs) throws SQLException {
		StringBuffer res = new StringBuffer();
		res.append(rs.getInt("id"));
		res.append(",");
		res.append(rs.getFloat("latitude"));
		res.append(",");
		res.append(rs.getFloat("longitude"));
		res.append(",");
		res.append("'" + rs.getDate("ObsDate") + "'");
		res.append(",");
		res.append("'" + rs.getString("obsTime") + "'");
		res.append(",");
		res.append("'" + rs.getString("ship") + "'");
		return res.toString();
	}
	
	/**
	 * Column 1 is id and column 2 is ObsDep, then value/flag pairs. With 26 columns, i runs 3, 5,
	 * …, 25, and the last pair read is columns 25 and 26.
	 */
	private String getStrHorizon(ResultSet rs) throws SQLException {
		StringBuffer res = new StringBuffer();
		res.append(rs.getInt("id"));
		res.append(",");
		res.append(rs.getFloat("ObsDep"));
		int columnCount = rs.getMetaData().getColumnCount();
		for(int i = 3; i < columnCount; i += 2) {
			res.append(",");
			// A null value prints as null; the flag comes from getInt, which returns 0 for SQL
			// null.
			double value = rs.getFloat(i); 
			if(rs.wasNull()) {
				res.append("null");
			} else {
				// Locale.ROOT keeps the decimal separator a dot, so the comma-separated output
				// stays parseable.
				res.append(String.format(Locale.ROOT, "%.3f", value));
			}
			res.append(",");
			res.append(rs.getInt(i + 1));
		}
		return res.toString();
	}

	/**
	 * Labels are trimmed; if a label appears twice, the later position wins.
	 */
	private void setCodeToIndex(String header) {
		codeToIndex.clear();
		String[] codes = header.split(",");
		for(int i = 0; i < codes.length; i++) {
			codeToIndex.put(codes[i].trim(), i);
		}
	}
	
	private String[] splitDataRow(String dataRow) {
		// String.split drops trailing empty strings, so a row ending in commas yields fewer fields
		// than the header has.
		String[] words = dataRow.split(",");
		for(int i = 0; i < words.length; i++) {
			words[i] = words[i].trim();
		}
		return words;
	}
	
	/**
	 * The first line holds column names and the second their SQL types.
	 */
	private List<String> getMetadataHeader() {
		List<String> res = new ArrayList<String>();
		res.add("ID,LAT,LON,OBSDATE,OBSTIME,SHIP");
		res.add("INTEGER,FLOAT,FLOAT,TIMESTAMP,VARCHAR(5),VARCHAR(25)");
		return res;
	}
	
	private String getMetadataForDas(String dataRow) {
		String[] words = splitDataRow(dataRow);
		// Degrees plus minutes/60: 57 and 30 give 57.5; the stored value is that number passed
		// through Util.degreeToDDMM.
		double latDegree = Double.valueOf(words[codeToIndex.get("Latitude (D)")]) + Double.valueOf(words[codeToIndex.get("Latitude (M)")].trim()) / 60;
		double lonDegree = Double.valueOf(words[codeToIndex.get("Longitude (D)")]) + Double.valueOf(words[codeToIndex.get("Longitude (M)")].trim()) / 60;
		// Month is 1-based in the data and 0-based in Calendar; the fixed noon time prints as
		// '12:00'.
		Calendar cal = new GregorianCalendar(
			Integer.valueOf(words[codeToIndex.get("Year")]), 
			Integer.valueOf(words[codeToIndex.get("Month")]) - 1,
			Integer.valueOf(words[codeToIndex.get("Day")]),
			12, 0
		);
		// An unknown ship code gives null, which String.valueOf renders as the text null; single
		// quotes are doubled for the SQL literal.
		String ship = shipCodeToName.get(Integer.valueOf(words[codeToIndex.get("Ship Code")]));
		return String.format(
			"%.2f, %.2f, '%tY-%<tm-%<td', '%<tH:%<tM', '%s'", 
			Util.degreeToDDMM(latDegree), Util.degreeToDDMM(lonDegree), cal, String.valueOf(ship).replace("'", "''")
		);
	}

	private Calendar getObsDate(String dataRow) {
		String[] words = splitDataRow(dataRow);
		return new GregorianCalendar(
			Integer.valueOf(words[codeToIndex.get("Year")]), 
			Integer.valueOf(words[codeToIndex.get("Month")]) - 1,
			Integer.valueOf(words[codeToIndex.get("Day")]),
			12, 0
		);
	}
	
	/**
	 * For ID, OBSDEP, TEMP this yields "ID,OBSDEP,TEMP,QTEMP" and "INTEGER,FLOAT,FLOAT,SMALLINT".
	 */
	private List<String> getDataHeader(String[] headerNames) {
		List<String> res = new ArrayList<String>();
		StringBuffer header1 = new StringBuffer();
		StringBuffer header2 = new StringBuffer();
		for(int i = 0; i < headerNames.length; i++) {
			if(i > 0) {
				header1.append(",");
				header2.append(",");
			}
			header1.append(headerNames[i]);
			header2.append(i == 0 ? "INTEGER" : "FLOAT");
			if(i > 1) {
				header1.append(",");
				header1.append("Q");
				header1.append(headerNames[i]);
				header2.append(",");
				header2.append("SMALLINT");
			}
		}
		res.add(header1.toString());
		res.add(header2.toString());
		return res;
	}
	
	/**
	 * Must run after setCodeToIndex; starts at 1 because ID is not a response column.
	 */
	private void setIndexForDas() {
		Integer index = null;
		for(int i = 1; i < dasVarCodes.length; i++) {
			index = codeToIndex.get(dasVarCodes[i]);
			if(index != null) {
				indexForDas[i] = index;
			} else {
				indexForDas[i] = -1;
			}
		}
	}
	
	/**
	 * Builds id, depth, then one value/flag pair per dasVarNames entry from index 2. A value is
	 * only checked to be numeric and is appended as its original text, e.g. "12.3" with qc_OK or
	 * "Null" replaced by missedValue with qc_missedData.
	 */
	private String getDataForDas(int id, String dataRow, String missedValue) {
		StringBuffer res = new StringBuffer();
		String[] words = splitDataRow(dataRow);
		res.append(id);
		res.append(",");
		// A depth that does not parse becomes missedValue.
		String depth = missedValue;
		try {
			depth = String.valueOf(Double.valueOf(words[indexForDas[1]]));
		} catch (NumberFormatException e) {
			depth = missedValue;
		}
		res.append(depth); //depth
		for(int i = 2; i < indexForDas.length; i++) {
			String val = missedValue;
			int qc = Util.qc_missedData;
			int k = indexForDas[i];
			if(k >= 0) {
				val = words[k];
				try {
					Double.valueOf(val);
					qc = Util.qc_OK;
				} catch (Exception e) {
					val = missedValue;
					qc	= Util.qc_missedData;
				}
			}
			res.append(",");
			res.append(val);
			res.append(",");
			res.append(qc);
		}
		return res.toString();
	}

	/**
	 * Finds the legend line; the text after the marker is the first entry, and the following lines
	 * are read until a blank one. Each entry is split on spaces, and only the first two tokens are
	 * used: "77 XYZ" maps 77 to "XYZ".
	 */
	private void setShipCodeToName(List<String> receivedData) {
		shipCodeToName.clear();
		int iExplanation = -1;
		for(int i = 0; (iExplanation == -1) && (i < receivedData.size()); i++) {
			if(receivedData.get(i).startsWith(strShipCodeExplanation)) {
				iExplanation = i;
			}
		}
		
		if(iExplanation >= 0) {
			String str = receivedData.get(iExplanation);
			str = str.substring(str.indexOf(strShipCodeExplanation) + strShipCodeExplanation.length()).trim();
			for(int i = iExplanation; !str.isEmpty(); str = receivedData.get(++i).trim()) {
				String[] words = str.split(" +");
				if(words.length >= 2) {
					shipCodeToName.put(Integer.valueOf(words[0].trim()), words[1].trim());
				}
			}
		}
	}

	/**
	 * Returns the first line starting with the header marker, or null when there is none.
	 */
	private String getHeader(List<String> receivedData) {
		String res = null;
		int iHeader = -1;
		for(int i = 0; (iHeader == -1) && (i < receivedData.size()); i++) {
			if(receivedData.get(i).startsWith(strHeaderStartWith)) {
				iHeader = i;
			}
		}
		if(iHeader >= 0) {
			res = receivedData.get(iHeader);
		}
		return res;
	}

	/**
	 * Returns a subList view of the lines after the header, or null when there is no header.
	 */
	private List<String> getData(List<String> receivedData) {
		List<String> res = null;
		int iHeader = -1;
		for(int i = 0; (iHeader == -1) && (i < receivedData.size()); i++) {
			if(receivedData.get(i).startsWith(strHeaderStartWith)) {
				iHeader = i;
			}
		}
		if(iHeader >= 0) {
			res = receivedData.subList(iHeader + 1, receivedData.size());
		}
		return res;
	}

	// ****************************************
	// Attempt to get right coordinates of SMHI stations
	// ****************************************

	private void printSMHIstationsCoordinate() {
		// Reads code/name pairs from a file, queries one month of data per station and prints each
		// distinct code, name, lat, lon line; getCoordinates uses codeToIndex, which must already
		// be filled.
		Map<String,String> allSMHIstations = getAllSMHIstations("src/portal/smhi/allStations.txt");
		List<String> allSMHIstationMetadata = new ArrayList<String>();
		try {
			for(String str : allSMHIstations.keySet()) {
				String code = str.trim();
				String name = allSMHIstations.get(code);
				System.out.printf("Station name=%s, code=%s %n", name, code);
				// Spaces in the name are replaced by %20 for the query string.
				String strURL = String.format("http://produkter.smhi.se/pshark/getdata.php?selectedstation=%s&paramselect[]=all&currentstncode=%s&yearselect[]=2000&monthselect[]=5&missingvalue=Null&email=user@mail.example&delim=comma&dataformat=plain", name.replaceAll(" ", "%20"), code);
				List<String> receivedData = Util.requestData(strURL);
				for(String line : getData(receivedData)) {
					if(line != null && !line.isEmpty()) {
						String stCoord = getCoordinates(code, name, line);
						// The contains check keeps lines distinct in first-seen order.
						if(!allSMHIstationMetadata.contains(stCoord)) {
							allSMHIstationMetadata.add(stCoord);			
						}
					}
				}
			}
			for(String line : allSMHIstationMetadata) {
				System.out.println(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Splits each line on commas into code and name; a repeated code overwrites the earlier one,
	 * and on error the map read so far is returned.
	 */
	private Map<String,String> getAllSMHIstations(String filename) {
		Map<String,String> res = new HashMap<String,String>();
		try {
			BufferedReader in = new BufferedReader(new FileReader(filename));
			String str;
			while ((str = in.readLine()) != null) {
				String[] terms = str.split(",");
				res.put(terms[0].trim(), terms[1].trim());
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	private String getCoordinates(String stCode, String stName, String dataRow) {
		String[] words = splitDataRow(dataRow);
		double latDegree = Double.valueOf(words[codeToIndex.get("Latitude (D)")]) + Double.valueOf(words[codeToIndex.get("Latitude (M)")].trim()) / 60;
		double lonDegree = Double.valueOf(words[codeToIndex.get("Longitude (D)")]) + Double.valueOf(words[codeToIndex.get("Longitude (M)")].trim()) / 60;
		// Coordinates are decimal degrees with five decimals.
		return String.format("%s, %s, %.5f, %.5f", stCode, stName, latDegree, lonDegree);
	}

}
