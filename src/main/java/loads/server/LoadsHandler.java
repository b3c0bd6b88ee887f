/*
 * Runs the queries behind the loads servlets against a PostgreSQL database. Every query method
 * opens its own JDBC connection with the fixed service login in pg_username and pg_password,
 * gathers rows into a Vector and returns it. On an exception it prints the message and returns
 * whatever rows were gathered so far, possibly none. The account name and password are checked
 * only by getMinMaxYears, and the year bounds it yields narrow monthly getLoads queries, so
 * setAccount has to run before getLoads.
 */
package loads.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class LoadsHandler {

	private String dbLoadsUserName = "guest", dbLoadsPassword = "guest";
	/**
	 * The account's first and last permitted years; these defaults stay in force until setAccount
	 * replaces them.
	 */
	private int user_yearBegin = 1970, user_yearEnd = 2000;
	
	@SuppressWarnings("unused")
	private boolean user_isAnnual = true;
	
	String pg_driver = "org.postgresql.Driver";
	String pg_url = "jdbc:postgresql://localhost:5432/loads";	
	String pg_username = "loads_user";
	String pg_password = "DB_PASSWORD";	
	
	@SuppressWarnings("unused")
	double emptyCode = -98.0;
		
	private final String[] loadsTableName = new String[] {"river_m", "coast_nm"};
	
	/**
	 * Sets the JVM-wide default locale and time zone, which affects the whole server process. It
	 * then loads the PostgreSQL driver class, throwing ClassNotFoundException if the driver is not
	 * on the classpath.
	 */
	public LoadsHandler() throws ClassNotFoundException {
		Locale.setDefault(java.util.Locale.UK);
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		Class.forName(pg_driver);
	}
	
		
	/**
	 * The account fields are updated before the lookup. If getMinMaxYears returns an empty Vector,
	 * get(0) throws ArrayIndexOutOfBoundsException out of this method and the year bounds keep
	 * their previous values.
	 */
	public void setAccount(String username, String password) {
		dbLoadsUserName = username;
		dbLoadsPassword = password;
		Vector<Integer> years = getMinMaxYears();
		user_yearBegin = years.get(0);		
		user_yearEnd = years.get(1);		
	}
	
	/**
	 *	
	 * @return Vector of HashPair objects [KeyID][areaCode, sourceName], e.g. river_2 | master_table.areaCode, master_table.local_rivers
	 **/
	public Vector<HashPair> getSources() {
		Vector<HashPair> result = new Vector<HashPair> (100);
		try (Connection con = DriverManager.getConnection(pg_url, pg_username, pg_password);
             Statement stmt = con.createStatement()) {
            // Keys are a "river_" or "coast_" prefix plus the row id, the same keys getLoads
            // builds, so river id 7 gives "river_7". A coast row without a local river name
            // becomes "unmon. area " plus its coast code; otherwise the river name is followed by
            // the coast code in parentheses.
            String sql =
            		"select distinct 'river_'||cast(r.id as text) as keyID, m.areaCode, m.local_rivers as name " +
            		"from master_table m " +
            		"inner join river_m r on m.id = r.id " +            		
            		"union all " +
            		"select distinct 'coast_'||cast(c.id as text) as keyID, m.areaCode, " +
            		"   case when m.local_rivers is null then 'unmon. area '||m.coastCode else " +
            				"m.local_rivers||' (unmon. part '||m.coastCode||')' end as name " +
            		"from master_table m " +
            		"inner join coast_nm c on m.id = c.id;";
            		
          	ResultSet rs = stmt.executeQuery(sql);

			while(rs.next()) {
				String keyID = rs.getString ("keyID");
				// The value is a two-element array: the Integer area code, then the String name.
				Object[] value = new Object[] {rs.getInt("areaCode"), rs.getString("name")};				
				result.add(new HashPair (keyID, value));
			}
			stmt.close();
            con.close();
		} catch (Exception ex) {
			System.out.println("LoadsHandler error: "+ex.getMessage());
		}
		return result;
	}
	
	/**
	 *	
	 * @return Vector of HashPair objects [areaCode][DAC regionName, DACcountry], e.g. 31015401 | Vistula, PL
	 **/
	public Vector<HashPair> getRegions() {
		Vector<HashPair> result = new Vector<HashPair> (100);
		try (Connection con = DriverManager.getConnection(pg_url, pg_username, pg_password);
             Statement stmt = con.createStatement()) {
            // DISTINCT applies to all three columns together, so one area code can appear in
            // several pairs if it has more than one region or country.
            String sql = 
            		"select distinct areaCode, sub_basins as regionName, country " +
            		"from master_table";
            		
          	ResultSet rs = stmt.executeQuery(sql);
			while(rs.next()) {
				int areaCode = rs.getInt("areaCode");
				String[] names = new String[] {rs.getString("regionName"), rs.getString("country")};				
				result.add(new HashPair (areaCode, names));
			}
            stmt.close();        		
			con.close();
		} catch (Exception ex) {
			System.out.println("LoadsHandler: "+ex.getMessage());
		}
		return result;
	}
	
	/**
	 *	
	 * @return Vector of HahsPair objects [shpID][areacode], e.g. 1 | 31000001
	 * shpID is from environmental map (DataPortal servlet)
	 */
    public Vector<HashPair> getIDandArea () {
		Vector<HashPair> result = new Vector<HashPair>(100);
		try (Connection con = DriverManager.getConnection(pg_url, pg_username, pg_password);
             Statement stmt = con.createStatement()) {
            String sql =
                "select shpID, areaCode from shp_areacode";
            ResultSet rs = stmt.executeQuery(sql);
            while(rs.next()) {
                int shpID = rs.getInt("shpID");
                int areaCode = rs.getInt("areaCode");
                result.add(new HashPair(shpID, areaCode));
            }
            stmt.close();
            con.close();
        } catch (Exception ex) {
			System.out.println("LoadsHandler: "+ex.getMessage());
        }
        return result;
	}
	
	/**
	 * @return river or coast loads time series as specified in {@link LoadsRecord}
	 * <BR> From living table (river_m, coast_nm)
	 */
	public Vector<LoadsRecord> getLoads(int fromYear, int toYear, boolean isAnnuallySummed) {			
		Vector<LoadsRecord> res = new Vector<LoadsRecord> (100);
		
		try (Connection con = DriverManager.getConnection(pg_url, pg_username, pg_password);
             Statement stmt = con.createStatement()) {
            String sql = null;
            String sql_select = null;
            int year_begin, year_end;
            
            // Annual mode sums each measure per id and year, sets obsMonth to -1 and uses the
            // requested years unclipped. Monthly mode clips the range to the account's bounds, so
            // a request for 1960 to 2010 from an account allowed 1970 to 2000 queries 1970 to
            // 2000. If the two ranges do not overlap, BETWEEN matches nothing and the result is
            // empty.
            if (isAnnuallySummed) {
            	year_begin = fromYear;
            	year_end = toYear;            	            	
            	sql_select =
        			"select '%s'||cast(id as text) as keyID, obsYear, -1 as obsMonth, " +
        			"sum(RUNOFF) as RUNOFF, sum(NH4N) as NH4N, sum(NO23N) as NO23N, sum(TOTN) as TOTN, " +
        			"sum(PO4P) as PO4P, sum(TOTP) as TOTP, sum(SI) as SI " +
        			"from %s " +
        			"where obsYear between %d and %d " +
        			"group by id, obsYear";                    
            } else {
            	year_begin = Math.max(fromYear, user_yearBegin);
            	year_end = Math.min(toYear, user_yearEnd);
            	sql_select =
        			"select '%s'||cast(id as text) as keyID, obsYear, obsMonth, RUNOFF, NH4N, NO23N, TOTN, PO4P, TOTP, SI " +
        			"from %s " +
        			"where obsYear between %d and %d";
            }		
			
            // The same template is filled twice, once per table with its key prefix, and the two
            // parts are joined with UNION ALL; the years enter the SQL as formatted integers.
            sql = 
            	String.format (sql_select, "river_", "river_m", year_begin, year_end) +
            	" union all " +
            	String.format (sql_select, "coast_", "coast_nm", year_begin, year_end) +
            	";";            	
        	
            ResultSet rs = stmt.executeQuery(sql);

            // Values are read by the names in LoadsRecord.loadsColumnName, which are also the SQL
            // column names, so each record's list follows that array's order; a SQL NULL is read
            // as 0.0.
            int nCol = LoadsRecord.loadsColumnName.length;
            while(rs.next()) {
            	String keyID = rs.getString ("keyID");
            	int year = rs.getInt("obsYear");
            	int month = rs.getInt ("obsMonth");
            	
            	ArrayList<Double> loadsRecord = new ArrayList<Double> (nCol);
            	for (int col=0; col<nCol; col++) {
            		loadsRecord.add (rs.getDouble(LoadsRecord.loadsColumnName[col]));
            	}
                res.add (new LoadsRecord (keyID, year, month, loadsRecord));             	
			}
            stmt.close();        		
			con.close();
		} catch (Exception ex) {
			System.out.println("LoadsHandler: "+ex.getMessage());					
		}
		return res;			
	}	

	public Vector<Integer> getMinMaxYears() {
		Vector<Integer> res = new Vector<Integer> ();
		// crypt(?, PASSWD) hashes the given password with the stored hash as salt, so a row
		// matches only for the right password. The aggregate always returns exactly one row, which
		// is why next() is not checked.
		String strSQL = "select min(YearBegin), max(YearEnd) from user_rights where ACCOUNT = ? and PASSWD = crypt(?, PASSWD)";
		try (Connection con = DriverManager.getConnection (pg_url, pg_username, pg_password);
			PreparedStatement st = con.prepareStatement (strSQL)) {
			st.setString (1, dbLoadsUserName);
			st.setString (2, dbLoadsPassword);
			ResultSet rs = st.executeQuery ();
			rs.next ();
			int yearBegin = rs.getInt (1);
			int yearEnd = rs.getInt (2);
			// When no row matches, both aggregates are NULL and getInt gives 0. wasNull on the
			// second column then raises this exception, and the catch leaves the Vector empty.
			if (rs.wasNull ()) throw new SQLException ("unknown account " + dbLoadsUserName);
			res.add (yearBegin);
			res.add (yearEnd);

		} catch (SQLException e) {
			System.out.println("DatabaseServer error: "+e.getMessage());			
		}		
		return res;
	}
}
