/*
 * Serves the getStations endpoint: it queries several remote station databases in parallel for one
 * area and time period, merges their answers in a private in-memory H2 database, cleans them and
 * prints one CSV table. At startup, init loads the server list from servers.csv into allDatabases.
 * Each request then picks databases, starts one RequestData thread per database and joins all of
 * them. After the joins, populateTables builds the stations and hydrochem tables, optional
 * duplicate removal and the oxygen check edit them, and printAllData writes the joined rows. The
 * connection lives only for one request, so nothing is shared between calls except allDatabases.
 */
package portal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(urlPatterns = {"/getStations"})
public class GetStations extends HttpServlet {
	private static final long serialVersionUID = 1L;

	final double maxSize = 2.699784017278618;
	final int maxNumberOfDays = 730; //two years
	// Server list keyed by the numeric id in the first CSV column. It is filled once in init and
	// afterwards only read; requests work on copies of its entries.
	HashMap<Integer,Database> allDatabases = new HashMap<>();
	DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			// Loads the H2 JDBC driver so that the in-memory connection opened in service can be
			// created.
			Class.forName("org.h2.Driver");

			// servers.csv is found through the context class loader and read as a plain file, so
			// it must exist as a file on the classpath.
			File file = new File(Thread.currentThread().getContextClassLoader().getResource("servers.csv").toURI());       
			String str = null;
			try (BufferedReader bufReader = new BufferedReader(new FileReader(file))) {
			bufReader.readLine(); // skip title line
			while ((str = bufReader.readLine()) != null) { // Read the file
				if (!str.trim().startsWith("#")) { // Remove the commented line and read the values
					// The lookahead matches a comma only when an even number of double quotes
					// follows it, so commas inside a quoted field stay in that field. Expected
					// order: id, colorName, isPublic, name, url, alias, username, password.
					String[] token = str.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)"); //splits by "," excluding ones in quotes
					for (int i=0; i<token.length; i++) {
						token[i]=token[i].replace("\"","").trim(); //removes quotes
					}
					int id = Integer.valueOf(token[0]);
					// isPublic is true only for the text "true" in any letter case; any other
					// value makes the server private.
					allDatabases.put(id,new Database(id, token[1], token[2].equalsIgnoreCase("true"), token[3], token[4], token[5], token[6], token[7]));
				}
			}
			}
		} catch(Exception e) {
			// Any failure stops loading, and the servlet keeps whatever servers were read before
			// the failing line.
			e.printStackTrace();
		}
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	@Override
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		res.setContentType("text/plain; charset=UTF-8");
		PrintWriter out = null;
		boolean verbose=false;
		boolean printTypes = false;
		boolean noRestriction = false;
		boolean noTimeRestriction = false;
		boolean disableOxygenCheck = false;
		
		//Check if client supports gzip
		String header = req.getHeader("Accept-Encoding");
		if (header != null && header.contains("gzip")) {
			res.setHeader("Content-Encoding", "gzip");
			// With autoflush on, println and printf flush through the gzip stream. The close at
			// the end of service finishes the gzip data.
			out = new PrintWriter(new OutputStreamWriter(new GZIPOutputStream(res.getOutputStream()), "UTF-8"),true);
		} else
			out = new PrintWriter(new OutputStreamWriter(res.getOutputStream(), "UTF-8"),true);

		try {
			//print help
			if (req.getParameterMap().size() == 0) {
				// A request with no parameters at all gets the usage text followed by the server
				// list.
				printHelp(out);
				out.println("    Databases:");
				printListOfDatabases(out);
			}
			//print list of databases
			else if (req.getParameter("listOfDatabases")!=null) {
				printListOfDatabases(out);
			}
			else {
				//read parameters
				double latBegin = Util.getDoubleValue(req, "latBegin", -999.9);
				double latEnd = Util.getDoubleValue(req, "latEnd",-999.9);
				double lonBegin = Util.getDoubleValue(req, "lonBegin", -999.9);
				double lonEnd = Util.getDoubleValue(req, "lonEnd", -999.9);
				LocalDate dateBegin = Util.getDateValue(req, "dateBegin", "2000-01-01");
				LocalDate dateEnd = Util.getDateValue(req, "dateEnd", "2000-01-01");
				int timeWindow = Util.getIntValue(req, "timeWindow", 366);
				int connectTimeout = Util.getIntValue(req, "connectTimeout",-1);
				int readTimeout = Util.getIntValue(req,"readTimeout",-1);
				boolean includeCoastal = req.getParameter("excludeCoastal") == null;
				verbose = req.getParameter("verbose") !=null;
				printTypes = req.getParameter("printTypes")!=null;
				disableOxygenCheck = req.getParameter("disableOxygenCheck")!=null; 
				noRestriction = req.getParameter("noRestriction")!=null;
				noTimeRestriction = req.getParameter("noTimeRestriction")!=null;
				String removeDuplicates = req.getParameter("removeDuplicates");
				String[] dbIDs = req.getParameterValues("database");
				// Unknown ids are dropped here, and private servers need credentials in the
				// parameter. The list can therefore be empty, and then the tables are built with
				// no rows.
				List<Database> reqDatabases = getReqDatabases(dbIDs);

				//check that request does not exceed limits
				if (noRestriction && !noTimeRestriction && Util.requestedNumberOfDays(dateBegin, dateEnd, timeWindow)>maxNumberOfDays) {
					if (verbose)
						out.println("Time period is too big");
				}
				else if (!noRestriction && Util.distanceDegree(latBegin, lonBegin, latEnd, lonEnd)>maxSize) {
					if (verbose)
						out.println("Area is too big");
				}
				//check that request geometry, time period are correct
				else if (latEnd>-90 && latEnd<90 && latBegin>-90 && latBegin<latEnd && 
						lonEnd>-180 && lonEnd<180 && lonBegin>-180 && lonBegin<lonEnd &&
						!dateBegin.isAfter(dateEnd)) {

					//create list of requests
					List<RequestData> reqResults = new ArrayList<RequestData>();
					//fill in one request for each database
					for (Database db:reqDatabases) {
						// The RequestData constructor starts its fetch thread at once, so all
						// databases are queried at the same time. Progress lines go to out only in
						// verbose mode.
						reqResults.add(new RequestData(db, latBegin, latEnd, lonBegin, lonEnd, dateBegin, dateEnd, timeWindow, includeCoastal, connectTimeout, readTimeout,
								verbose?out:null));
					}

					// Wait for ending each request
					for (RequestData request:reqResults) {
						// join makes each thread's receivedData visible to this thread before
						// populateTables reads it.
						request.t.join();
					}

					//print request parameters
					if (verbose) {
						out.printf("%n lat [%.4f, %.4f]%n lon [%.4f, %.4f]%n date [%s, %s]%n timeWindow=%d%n excludeCoastal=%b%n disableOxygenCheck=%b%n removeDuplicates=%s%n connectionTimeout=%d%n readTimeout=%d%n",
								latBegin, latEnd, lonBegin, lonEnd, dateBegin, dateEnd, timeWindow, !includeCoastal, disableOxygenCheck, removeDuplicates, connectTimeout, readTimeout);
					}

					//create h2 database conn
					try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:", "sa", "")) {
					conn.setAutoCommit(true);
					//populate tables from received data
					populateTables(conn, reqResults);

					if (removeDuplicates != null) {
						// Expected as "minutes,miles", for example "30,6". A missing or
						// non-numeric part throws, and the exception is caught below, so the
						// request goes on without removing duplicates.
						String[] token = removeDuplicates.replace("\"","").trim().split(",");
						try {
							removeDupicates(conn, Double.valueOf(token[0]), Double.valueOf(token[1]), verbose?out:null);
						} catch (Exception e) {
							if(verbose)
								out.printf("Wrong parameters for remove duplicates: %s%n", removeDuplicates);
						}
					}
					// Runs after duplicate removal, so only the surviving stations are checked.
					if (!disableOxygenCheck)
						checkTotOxy(conn, verbose?out:null);
					if (verbose) {
						//check number of records
						printNumberOfRecords(conn, out);
						out.println("\nUnits:");
						// Starts at index 2, so the first two hydrochem columns get no unit line.
						for(int i=2; i<Util.hydrochemColUnit.length; i++)
							out.printf("   %-7s %-7s%n",Util.hydrochemColName[i],Util.hydrochemColUnit[i]);
						out.println("*** The end ***");
					}
					// print all stations, points
					printAllData(conn, printTypes, out);
					}
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure in processing reaches the client as one generic IOException; details
			// go only to the server's error output.
			throw new IOException("portal.GetStations: error");
		}
		if (verbose)
			out.println("*** The end ***");
		out.close();
	}

	// One line per server: id, quoted colorName, isPublic and quoted name. The url and credentials
	// are left out.
	private void printListOfDatabases(PrintWriter out) {
		for (Database db:allDatabases.values())
			out.printf("%d,\"%s\",%b,\"%s\"%n", db.id,db.colorName,db.isPublic, db.name);
	}
	
	// Lists the accepted query parameters. A database entry may carry a username and password
	// after its id, separated by commas.
	private void printHelp(PrintWriter out) {
		out.println("https://data.example/dataPortal/getStations[?             ");
		out.println("  listOfDatabases |                                       ");
		out.println("  latBegin=<degree>&latEnd=<degree>&                      ");
		out.println("  lonBegin=<degree>&lonEnd=<degree>&                      ");
		out.println("  dateBegin=<yyyy-MM-dd>&dateEnd=<yyyy-MM-dd>             ");
		out.println("  [&timeWindow=<days>]                                    ");
		out.println("  [&disableOxygenCheck]                                   ");
		out.println("  [&verbose]                                              ");
		out.println("  [&printTypes]                                           ");
		out.println("  [&connectTimeout=<seconds>]                             ");
		out.println("  [&readTimeout=<seconds>]                                ");
		out.println("  [&removeDuplicates=<timeDiff_minutes>,<distance_miles>] ");
		out.println("  [&database=<id>[,<username>[,<password>]]               ");
		out.println("                   ...                                    ");
		out.println("  [&database=<id>[,<username>[,<password>]]               ");
		out.println("]                                                         ");
	}

	// Each value has the form "id[,username[,password]]" and its quotes are removed. A public
	// server is taken with the given or stored credentials. A private one is taken only when a
	// password is given, and its copy is marked public. Without any database parameter, every
	// public server is taken with its stored credentials. Copies are returned, so credentials sent
	// with a request never change allDatabases. An id that is not a number throws
	// NumberFormatException.
	private List<Database> getReqDatabases(String[] dbIDs) {
		List<Database> reqDatabases = new ArrayList<Database>();
		if (dbIDs!=null && dbIDs.length>0) {
			for (int i=0; i<dbIDs.length; i++) {
				String str = dbIDs[i];
				String[] token = str.split(",");
				for (int j=0; j<token.length; j++)
					token[j] = token[j].replace("\"", "").trim();
				int server_id = Integer.valueOf(token[0]);
				Database db = allDatabases.get(server_id);
				if (db!=null) {
					String username = token.length>1?token[1]:db.username;
					String password = token.length>2?token[2]:db.password;
					if (db.isPublic || (token.length>2))
						reqDatabases.add(new Database(db.id, db.colorName, true, db.name,db.url, db.alias, username, password));
				}
			}
		}
		else {
			Iterator<Database> iter = allDatabases.values().iterator();
			while (iter.hasNext()) {
				Database db = iter.next();
				if (db.isPublic)
					reqDatabases.add(new Database(db.id, db.colorName, db.isPublic, db.name, db.url, db.alias, db.username, db.password));
			}			
		}
		return reqDatabases;
	}

	String getRequestLine(Database db,
			double latBegin, double latEnd,
			double lonBegin, double lonEnd,
			LocalDate dateBegin, LocalDate dateEnd,
			int timeWindow, boolean includeCoastal) {
		// Locale.ROOT keeps the decimal point a dot in any server locale. Coordinates go through
		// Util.degreeToDDMM and are printed with three decimals. Only the username and password
		// are URL-encoded. timeWindow is sent as gapDay, and includeCoastal is sent as 1 or -1.
		String res = String.format(Locale.ROOT, "%s?alias=%s&userName=%s&password=%s&latBegin=%.3f&latEnd=%.3f&lonBegin=%.3f&lonEnd=%.3f&dateBegin=%s&dateEnd=%s&gapDay=%d&includeCoastal=%d",
				db.url, db.alias, URLEncoder.encode(db.username, StandardCharsets.UTF_8), URLEncoder.encode(db.password, StandardCharsets.UTF_8),
				Util.degreeToDDMM(latBegin), Util.degreeToDDMM(latEnd), 
				Util.degreeToDDMM(lonBegin), Util.degreeToDDMM(lonEnd), 
				dateBegin.toString(), dateEnd.toString(),
				timeWindow,
				includeCoastal?1:-1
				);
		return res;
	}

	// Creates both tables from the column arrays in Util and loads every answer into them, then
	// adds the indexes after the inserts. On the fresh connection the drop statements find nothing
	// to drop.
	void populateTables(Connection conn, List<RequestData> reqResults) throws SQLException {
		Statement st = conn.createStatement();
		st.execute("drop index if exists stationsIndices");
		st.execute("drop table if exists stations");
		StringBuffer sql = new StringBuffer();
		sql.append("create table stations(");
		for(int i=0; i<Util.stationColName.length; i++) {
			if (i>0)
				sql.append(",");
			sql.append(String.format(" %s %s", Util.stationColName[i], Util.stationColType[i]));
		}
		sql.append(");");
		st.execute(sql.toString());

		st.execute("drop index if exists hydrochemIndices");
		st.execute("drop table if exists hydrochem");
		sql.setLength(0);
		sql.append("create table hydrochem(");
		for(int i=0; i<Util.hydrochemColName.length; i++) {
			if (i>0)
				sql.append(", ");
			sql.append(String.format(" %s %s", Util.hydrochemColName[i], Util.hydrochemColType[i]));
			// Every column from index 3 on gets an integer quality column named q plus the column
			// name. checkTotOxy and printAllData rely on these names.
			if (i>2)
				sql.append(String.format(", q%s integer", Util.hydrochemColName[i]));
		}
		sql.append(");");
		st.execute(sql.toString());

		//fill in stations and hydrochem tables 
		PreparedStatement insertStation = conn.prepareStatement("insert into stations values(?,?,?,?,?,?,?)");
		for (RequestData request:reqResults) {
			int server_id = request.db.id;
			List<String> reqStations = Util.getMetaData(request.receivedData);
			// The first two lines of each answer are skipped; an answer with two lines or fewer
			// adds no stations and no observations.
			if (reqStations.size()>2) {
				reqStations = reqStations.subList(2, reqStations.size());
				//add stations to h2
				for (String str:reqStations) {
					// A plain split on commas; field 3 holds the date, and only its first 10
					// characters are kept.
					String[] token = str.split(",");
					for (int i=0; i<token.length; i++)
						token[i]=token[i].replace("'","").replace("\"","").trim();
					String obsTime = Util.obsTime(token[4]);
					// The date and the normalised time are joined into a timestamp string with
					// seconds added, for example "2001-05-14" and "08:30" give "2001-05-14
					// 08:30:00.0".
					String obsDate = token[3].substring(0,10)+" "+obsTime+":00.0";
					//id, latitude, longitude, obsDate, obsTime, ship.
					insertStation.setInt(1, server_id);
					insertStation.setString(2, token[0]);
					// Util.ddmmToDegree turns the DDMM form used by the remote service back into
					// degrees, the reverse of getRequestLine.
					insertStation.setObject(3, Util.ddmmToDegree(token[1]));
					insertStation.setObject(4, Util.ddmmToDegree(token[2]));
					insertStation.setString(5, obsDate);
					insertStation.setString(6, obsTime);
					insertStation.setString(7, token[5]);
					insertStation.executeUpdate();
				}
				// add observations to h2
				List<String> reqHydroChem = Util.getData(request.receivedData);
				if (reqHydroChem.size()>2) {
					reqHydroChem = reqHydroChem.subList(2, reqHydroChem.size());
					for (String str:reqHydroChem) {
						insertHydrochemRow(conn, server_id, str);
					}
				}				
			}			
		}
		insertStation.close();
		//create indices
		st.execute("create index stationsIndices on stations(id, server_id, obsDate, latitude, longitude)");
		st.execute("create index hydrochemIndices on hydrochem(id, server_id)");
		st.close();
	}


	private void insertHydrochemRow(Connection conn, int server_id, String row) throws SQLException {
		// The limit -1 keeps trailing empty fields, so the count of placeholders always matches
		// the count of fields.
		String[] values = row.split(",", -1);
		// The first placeholder is server_id and the row's fields follow in order, so each row
		// must list the hydrochem columns in table order, quality columns included.
		StringBuilder sql = new StringBuilder("insert into hydrochem values(?");
		for (int i=0; i<values.length; i++)
			sql.append(",?");
		sql.append(")");
		try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
			ps.setInt(1, server_id);
			for (int i=0; i<values.length; i++) {
				String v = values[i].trim();
				// A single-quoted SQL literal loses its outer quotes and gets its doubled quotes
				// undone, for example 'O''Neil' becomes O'Neil.
				if (v.length()>1 && v.startsWith("'") && v.endsWith("'"))
					v = v.substring(1, v.length()-1).replace("''", "'");
				// The literal word null, in any letter case, is stored as SQL NULL and not as
				// text.
				if (v.equalsIgnoreCase("null"))
					ps.setObject(i+2, null);
				else
					ps.setString(i+2, v);
			}
			ps.executeUpdate();
		}
	}

	// Stations sorted by obsDate are scanned in a window. The minutes become milliseconds and the
	// miles are divided by 60 before comparing with Util.distanceDegree. Example: "30,6" gives
	// 1,800,000 ms and 0.1.
	private void removeDupicates(Connection conn, double diffTimeMinutes, double distanceMiles, PrintWriter out) throws SQLException {
		Statement st = conn.createStatement();
		int nRemoved = 0;
		int maxDiffTime = (int)(diffTimeMinutes*60*1000);
		double maxDistance = distanceMiles/60;
		List<Station> allStations = new ArrayList<>();
		ResultSet rs = st.executeQuery("select * from stations order by obsDate");
		while (rs.next()) {
			allStations.add(new Station(rs.getInt("id"), rs.getInt("server_id"), rs.getFloat("latitude"), rs.getFloat("longitude"), rs.getTimestamp("obsDate")));
		}
		List<Station> similarStations = new ArrayList<>();
		int iCurrent=0, i;
		while (iCurrent<allStations.size()) {
			Station currentStation = allStations.get(iCurrent);
			similarStations.clear();
			for (i=iCurrent+1; i<allStations.size(); i++) {
				Station suspectedStation = allStations.get(i);
				// The list is in time order, so the first station at or beyond the time limit ends
				// the window.
				if (suspectedStation.obsDate.getTime()-currentStation.obsDate.getTime()>=maxDiffTime)
					break;
				if (Util.distanceDegree(currentStation.lat, currentStation.lon, suspectedStation.lat, suspectedStation.lon)<maxDistance)
					similarStations.add(suspectedStation);
			}
			if (similarStations.size()>0) {//there is duplicate
				for (Station station: similarStations) {
					Station suspectedStation = station;
					// The station with more hydrochem rows survives; on a tie the earlier one is
					// kept. The loser's rows are deleted from both tables and from the list.
					if (currentStation.getNumberOfHorizons(conn)<suspectedStation.getNumberOfHorizons(conn)) {
						Station tempStation = currentStation;
						currentStation = suspectedStation;
						suspectedStation = tempStation;
					}
					deleteStation(conn, suspectedStation);
					allStations.remove(suspectedStation);
					nRemoved++;
				}
				// Scanning restarts from the survivor's new position, so its new neighbours are
				// checked again. When nothing matches, the scan moves to the next station.
				iCurrent = allStations.indexOf(currentStation);
			}
			else
				iCurrent++;
		}
		if (out!=null)
			out.printf("%nRemoved %d duplicated stations%n", nRemoved);
	}

	// For each station, depths are read from the top down. The first value below -0.001 counts as
	// hydrogen sulfide. Every deeper row whose oxygen is not negative then gets quality flag 9.
	// The count is the number of updated rows.
	private void checkTotOxy(Connection conn, PrintWriter out) throws SQLException {

		int count = 0;
		ResultSet rs = conn.createStatement().executeQuery("select * from stations");
		while (rs.next()) {
			int id = rs.getInt("id");
			int server_id = rs.getInt("server_id");
			ResultSet rs2 = conn.createStatement().executeQuery(String.format("select * from hydrochem where id=%d and server_id=%d order by OBSDEP",id, server_id));
			while (rs2.next()) {
				double o2 = rs2.getDouble("TOTOXY");
				if (o2<-0.001) {
					double hypoxicDepth = rs2.getDouble("OBSDEP");
					count += conn.createStatement().executeUpdate(String.format(Locale.ROOT, "update hydrochem set QTOTOXY=%d where id=%d and server_id=%d and TOTOXY > -0.000001 and OBSDEP > %f",9, id, server_id, hypoxicDepth));
					// Only the shallowest negative value sets the depth limit, so further rows of
					// this station are not needed.
					break;
				}
			}
			rs2.close();
		}
		rs.close();
		if (out!=null)
			out.printf("%n%d positive values of total oxygen below positive hydrogen sulfide are marked as questionable%n",count);
	}


	// Prints row counts of both tables; each count query returns exactly one row.
	private void printNumberOfRecords(Connection conn, PrintWriter out) throws SQLException {
		//check number of records
		ResultSet rs = conn.createStatement().executeQuery("select count(*) as n from stations");
		rs.first();
		out.printf("%nTable stations contains %d stations %n", rs.getInt("n"));
		rs = conn.createStatement().executeQuery("select count(*) as n from hydrochem");
		rs.first();
		out.printf("Table hydrochem contains %d horizons %n", rs.getInt("n"));
	}

	// A left join, so a station without hydrochem rows still appears, once, with empty depth and
	// value columns. Rows are sorted by server, station, depth and date.
	private void printAllData(Connection conn, boolean printTypes, PrintWriter out) throws SQLException {
		// cycle through stations and find info about horizons
		StringBuffer sql = new StringBuffer();
		for(int i=3; i<Util.hydrochemColName.length; i++) {
			// Columns from index 3 on are selected together with their quality columns. The first
			// three come from the explicit h.obsDep and the station columns.
			sql.append(String.format(",h.%1$s,h.q%1$s",Util.hydrochemColName[i]));
		}
		ResultSet rs = conn.createStatement().executeQuery(String.format(
				"select s.*, h.obsDep%s " +
						"from stations as s left join hydrochem as h on s.id = h.id and s.server_id = h.server_id " +
						"order by server_id, id, obsDep, obsDate",sql.toString()));
		ResultSetMetaData md = rs.getMetaData();
		StringBuffer names = new StringBuffer();
		StringBuffer types = new StringBuffer();
		// The header comes from the result metadata. VARCHAR types also show their precision, for
		// example VARCHAR(32).
		for(int col =1; col<=md.getColumnCount(); col++) {
			if (col>1) {
				names.append(",");
				types.append(",");
			}
			names.append(md.getColumnName(col));
			types.append(md.getColumnTypeName(col));
			if (md.getColumnType(col)==java.sql.Types.VARCHAR)
				types.append("(").append(md.getPrecision(col)).append(")");
		}
		out.println(names);
		if (printTypes)
			out.println(types);
		while (rs.next()) {
			// The row is printed with fixed formats and not by metadata order. JDBC getters return
			// 0 for SQL NULL, so missing values and flags are printed as 0.
			out.printf(Locale.ROOT, "%d,%d,%.4f,%.4f,\"%s\",\"%s\",\"%s\",%.2f",
					rs.getInt("server_id"), rs.getInt("id"), 
					rs.getFloat("latitude"), rs.getFloat("longitude"),
					rs.getDate("obsDate"), rs.getTime("obsDate"), rs.getString("ship"), rs.getFloat("obsDep"));
			for(int i=3; i<Util.hydrochemColName.length; i++) {
				out.printf(Locale.ROOT, ",%.3f,%d",rs.getFloat(Util.hydrochemColName[i]),rs.getInt("q"+Util.hydrochemColName[i]));
			}
			out.println();
		}
	}

	// Both the station row and its hydrochem rows are removed by id and server_id, since an id is
	// unique only within one server.
	private void deleteStation(Connection conn, Station station) throws SQLException {
		conn.createStatement().execute(String.format("delete from stations where id=%d and server_id=%d", station.id, station.server_id));
		conn.createStatement().execute(String.format("delete from hydrochem where id=%d and server_id=%d", station.id, station.server_id));
	}

	// A light copy of a station row, used only by duplicate removal; identity is by object, so
	// indexOf finds this exact instance.
	class Station {
		long id; int server_id; double lat, lon; Date obsDate;
		Station(long id, int server_id, double lat, double lon, Date obsDate) {
			this.id=id; this.server_id=server_id; this.lat=lat; this.lon=lon; this.obsDate = obsDate;
		}
		/**
		 * Counts this station's hydrochem rows, which decides which of two duplicates is kept.
		 */
		public int getNumberOfHorizons(Connection conn) throws SQLException {
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(String.format("select count(*) as n from hydrochem where id=%d and server_id=%d", id, server_id));
			return rs.next()?rs.getInt("n"):0;
		}
		@Override
		public String toString() {
			return String.format("%d,%d,%.4f,%.4f,%s", server_id, id, lat, lon, obsDate.toString());
		}
	}

	// One row of servers.csv, or a per-request copy with credentials replaced.
	class Database {
		int id;
		String colorName;
		boolean isPublic;
		String name;
		String url;
		String alias;
		String username;
		String password;

		Database(int id, String colorName, boolean isPublic, String name, String url, String alias, String username, String password) {
			this.id=id; this.colorName=colorName; this.isPublic=isPublic; 
			this.name = name; this.url = url; this.alias=alias; this.username=username; this.password=password;
		}
		@Override
		public String toString() {
			return String.format("%d,\"%s\",%b,\"%s\",\"%s\",%s,%s,%s",id, colorName, isPublic, name, url, alias, username, password);
		}
	}

	// One fetch from one server: the request URL is built in the constructor and the answer is
	// stored in receivedData by the thread.
	class RequestData implements Runnable {
		Database db;
		String requestLine;
		int conTimeout;
		int readTimeout;
		Thread t;
		List<String> receivedData;
		PrintWriter out;

		public RequestData(Database db, double latBegin, double latEnd, double lonBegin, double lonEnd, LocalDate dateBegin, LocalDate dateEnd, int timeWindow, boolean includeCoastal, 
				int conTimeout, int readTimeout, PrintWriter out) {
			this.db = db;
			requestLine = getRequestLine(db, latBegin, latEnd, lonBegin, lonEnd, dateBegin, dateEnd, timeWindow, includeCoastal);
			this.conTimeout = conTimeout;
			this.readTimeout = readTimeout;
			this.out = out;
			// The thread starts last, after every field it reads has been set.
			t = new Thread(this);
			t.start();
		}

		/**
		 *The method makes the actual request to get station data, logs number of stations and observations, time, server_id and name 
		 */
		@Override
		public void run() {
			long startTime = System.currentTimeMillis();
			receivedData = Util.requestData(requestLine, conTimeout, readTimeout);
			long endTime = System.currentTimeMillis();
			if (out!=null) {
				// Prints station and observation counts with the same two skipped lines as
				// populateTables, together with elapsed milliseconds, server id and name; Math.max
				// keeps an empty answer at 0.
				out.printf("%6d/%-8d %5dms, %d, \"%s\" %n",
						Math.max(0,Util.getMetaData(receivedData).size()-2),
						Math.max(0,Util.getData(receivedData).size()-2), 
						endTime-startTime, db.id, db.name);
			}
		}
	}

}
