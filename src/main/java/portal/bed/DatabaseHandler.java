/*
 * Queries a PostgreSQL database for stations inside a latitude, longitude and date box and returns
 * them, with their hydrochem rows, as lines of comma-separated text. A caller must call setAccount
 * before getDasStations, because the stored user name and password decide the access level that
 * filters the station query. getDasStations runs one where clause twice, first on station and then
 * on hydrochem. It hands each result set to ResultSetToList, which turns it into a line of names,
 * a line of types, the data rows and an end marker.
 */
package portal.bed;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DatabaseHandler {

	/**
	 * Checked against the userrights table to pick the access level; the connection itself is
	 * opened with pg_username and pg_password.
	 */
	private String dbUserName;
	private String dbPassword;

	String pg_driver = "org.postgresql.Driver";
	String pg_url = "jdbc:postgresql://localhost:5432/";
	String pg_username = "portal_user";
	String pg_password = "DB_PASSWORD_PLACEHOLDER";

	/**
	 * Changes the default locale and time zone for the whole JVM, not just for this object, so all
	 * later formatting in the process is affected.
	 */
	public DatabaseHandler() throws ClassNotFoundException {
		// Use the UK locale. Otherwise numbers can be separated with comma e.g. 10,2
		Locale.setDefault(Locale.UK);
		// Set the time zone
		TimeZone timeZone = TimeZone.getTimeZone("GMT");
		TimeZone.setDefault(timeZone);
		// Registers the PostgreSQL driver; if it is not on the classpath, the
		// ClassNotFoundException reaches the caller.
		Class.forName(pg_driver);
	}

	public void setAccount(String username, String password) {
		dbUserName = username;
		dbPassword = password;
	}

	/**
	 * Returns the station block followed by the hydrochem block; if a SQLException occurs,
	 * whatever was collected before it is returned, which may be an empty list.
	 */
	public List<String> getDasStations(String db_name, String latBegin, String latEnd, String lonBegin, String lonEnd,
			String dateBegin, String dateEnd, String timeWindow) {
		List<String> stations = new ArrayList<>();
		// The standard security level
		int access_level = 1;

		// db_name is appended to the base URL, so it selects which database on the local server is
		// opened.
		try (Connection con = DriverManager.getConnection(pg_url + db_name, pg_username, pg_password)) {

			// What is the user's access level
			PreparedStatement st = con.prepareStatement(
					"select access_level from userrights where username=? and passwd = crypt(?, passwd);");
			st.setString(1, dbUserName);
			st.setString(2, dbPassword);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				int cur_access_level = rs.getInt("access_level");
				// Keeps the highest non-null level over all matching rows; with no matching row
				// the level stays 1.
				if (!rs.wasNull() & (cur_access_level > access_level))
					access_level = cur_access_level;
			}
			rs.close();
			st.close();

			// access_level is an int and is formatted into the text, while the other eight values
			// are bound as parameters in the order of whereParams, with dateBegin used twice. The
			// last condition keeps stations whose day offset from dateBegin, taken modulo 365.25,
			// is below timeWindow: with dateBegin 1985-08-01 and timeWindow 31, an observation on
			// 1986-08-10 is 374 days later, 374 % 365.25 = 8.75, so it is kept.
			String where_clause = String.format(
					"where excludelevel <= %d "
							+ "and (lat between ? and ?) and (lon between ? and ?) and (obsdate between ? and ?) "
							+ "and ((date(obsdate) - cast(? as date)) %% 365.25) < ?",
					access_level);
			// Bound as untyped values so the server infers the types like for plain literals
			String[] whereParams = { latBegin, latEnd, lonBegin, lonEnd, dateBegin, dateEnd, dateBegin, timeWindow };
			String sqlStations = String
					.format("select id, lat, lon, obsDate, obsTime, ship, ExcludeLevel, SentBy from station %s;",
							where_clause);
			// Reuses the station filter as a subquery, so hydrochem rows come back only for the
			// stations selected by the first query.
			String sqlData = String.format("select * from hydrochem where id in (select id from station %s);",
					where_clause);

			PreparedStatement psStations = con.prepareStatement(sqlStations);
			for (int i = 0; i < whereParams.length; i++)
				psStations.setObject(i + 1, whereParams[i], Types.OTHER);
			rs = psStations.executeQuery();
			// Both blocks go into one list, each with its own two header lines and end marker, so
			// callers find two blocks one after the other.
			stations.addAll(ResultSetToList(rs));
			rs.close();
			psStations.close();

			PreparedStatement psData = con.prepareStatement(sqlData);
			for (int i = 0; i < whereParams.length; i++)
				psData.setObject(i + 1, whereParams[i], Types.OTHER);
			rs = psData.executeQuery();
			stations.addAll(ResultSetToList(rs));
			rs.close();
			psData.close();

			con.close();

		} catch (SQLException e) {

			System.out.println("DatabaseServer error: " + e.getMessage());
			e.printStackTrace();
		}
		return stations;
	}

	private void setUnitConversion() {
	}

	/**
	 * The first line holds the column names and the second the type names, with varchar types
	 * given their precision, e.g. varchar(20); then comes one line per row and finally the end
	 * marker.
	 */
	private List<String> ResultSetToList(ResultSet rs) throws SQLException {

		List<String> rows = new ArrayList<>();

		ResultSetMetaData rsMetaData = rs.getMetaData();
		int numberOfColumns = rsMetaData.getColumnCount();
		String[] prefix = new String[numberOfColumns + 1];
		String[] suffix = new String[numberOfColumns + 1];
		StringBuilder sbNames = new StringBuilder();
		StringBuilder sbTypes = new StringBuilder();

		// set column names and types
		for (int i = 1; i <= numberOfColumns; i++) {
			String columnName = rsMetaData.getColumnName(i);
			String columnType = rsMetaData.getColumnTypeName(i);
			if (columnType.toLowerCase().contains("varchar")) {
				columnType = columnType + "(" + rsMetaData.getPrecision(i) + ")";
			}

			// Varchar and timestamp values are wrapped in single quotes, and the comma after every
			// column but the last is folded into that column's suffix.
			if (columnType.toLowerCase().contains("varchar") | columnType.toLowerCase().contains("timestamp")) {
				prefix[i] = "'";
				suffix[i] = "'";
			} else {
				prefix[i] = "";
				suffix[i] = "";
			}

			String delimiter = i < numberOfColumns ? "," : "";
			suffix[i] = suffix[i] + delimiter;

			sbNames.append(columnName + delimiter);
			sbTypes.append(columnType + delimiter);
		}
		rows.add(sbNames.toString());
		rows.add(sbTypes.toString());

		// get data
		StringBuilder sb = new StringBuilder();
		String str = null;
		while (rs.next()) {
			sb.setLength(0);
			for (int i = 1; i <= numberOfColumns; i++) {
				// A SQL NULL comes back as null and is written as the text null, or as 'null' in a
				// quoted column.
				str = rs.getString(i);
				// replace potential double apostrophes with a double quote
				if (str != null) {
					str = str.replace("''", "\"");
				}
				sb.append(prefix[i] + str + suffix[i]);
			}
			rows.add(sb.toString());
		}
		// Readers of the output split the blocks on this exact text.
		rows.add("*** The end ***");
		return rows;
	}

	private List<String> ResultSetToList(ResultSet rs, boolean isArchipelago) throws SQLException {

		List<String> rows = new ArrayList<>();

		ResultSetMetaData rsMetaData = rs.getMetaData();
		int numberOfColumns = rsMetaData.getColumnCount();
		String[] prefix = new String[numberOfColumns + 1];
		String[] suffix = new String[numberOfColumns + 1];
		StringBuilder sbNames = new StringBuilder();
		StringBuilder sbTypes = new StringBuilder();

		// set column names and types
		for (int i = 1; i <= numberOfColumns; i++) {
			String columnName = rsMetaData.getColumnName(i);
			String columnType = rsMetaData.getColumnTypeName(i);
			if (columnType.toLowerCase().contains("varchar")) {
				columnType = columnType + "(" + rsMetaData.getPrecision(i) + ")";
			}

			if (columnType.toLowerCase().contains("varchar") | columnType.toLowerCase().contains("timestamp")) {
				prefix[i] = "'";
				suffix[i] = "'";
			} else {
				prefix[i] = "";
				suffix[i] = "";
			}

			String delimiter = i < numberOfColumns ? "," : "";
			suffix[i] = suffix[i] + delimiter;

			sbNames.append(columnName + delimiter);
			sbTypes.append(columnType + delimiter);
		}
		rows.add(sbNames.toString());
		rows.add(sbTypes.toString());

		// get data
		StringBuilder sb = new StringBuilder();
		String str = null;

		while (rs.next()) {
			sb.setLength(0);
			for (int i = 1; i <= numberOfColumns; i++) {
				str = rs.getString(i);
				// replace potential double apostrophes with a double quote
				if (str != null) {
					str = str.replace("''", "\"");
				}
				sb.append(prefix[i] + str + suffix[i]);
			}
			rows.add(sb.toString());
		}
		rows.add("*** The end ***");
		return rows;

	}

}
