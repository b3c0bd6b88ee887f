/*
 * Copies every row of the SQLite table data into the PostgreSQL table data, one row at a time.
 * Each row is read column by column by name into locals, then bound in a fixed order to one reused
 * positional insert. NULL numbers pass through getDoubleOrNull and setFloatOrNull so they stay
 * NULL instead of becoming zero. Any exception stops the copy and is only printed, and "done." is
 * printed either way.
 */
package portal.smhi2;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;

public class convert_db {

	/**
	 * getDouble returns 0 for SQL NULL, so wasNull, checked right after and before any other
	 * column is read, is what tells a NULL (returned as null) from a stored zero (returned as
	 * 0.0).
	 */
	private static Double getDoubleOrNull(ResultSet rs, String column) throws SQLException {
		double v = rs.getDouble(column);
		return rs.wasNull() ? null : v;
	}

	/**
	 * Binds the value as REAL by narrowing double to float, which keeps only about seven
	 * significant digits, e.g. 12.3456789012 is stored as roughly 12.345679; a null binds an SQL
	 * NULL typed REAL instead.
	 */
	private static void setFloatOrNull(PreparedStatement st, int index, Double v) throws SQLException {
		if (v == null) {
			st.setNull(index, Types.REAL);
		} else {
			st.setFloat(index, v.floatValue());
		}
	}

	public static void main(String[] args) {
		
		// The first command-line argument, if given, is the SQLite file path; otherwise a built-in
		// path is used.
		String sqlite_url = "jdbc:sqlite:" + (args.length > 0 ? args[0] : "/Users/jdoe/MyFiles/data_portal/smhi/sharkPhysChem.sqlite");
		String sqlite_driver = "org.sqlite.JDBC";
		
		String pg_driver="org.postgresql.Driver";
		String pg_url="jdbc:postgresql://localhost:5432/smhi_shark_old";
		String pg_username="jdoe";
		String pg_password="";
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		try {
			
			// Loading both driver classes registers them with DriverManager before any connection
			// is requested; a missing driver raises ClassNotFoundException and ends the run at the
			// outer catch.
			Class.forName(sqlite_driver);
			Class.forName(pg_driver);
			
			// Both connections are closed by try-with-resources whether the loop finishes or
			// throws.
			try (Connection sqlite_con = DriverManager.getConnection(sqlite_url);
					Connection pg_con = DriverManager.getConnection(pg_url, pg_username, pg_password);
				){
				
				Statement sqlite_stmt = sqlite_con.createStatement();
				String sqlite_sql = "select * from data;";
				
				// The insert names no columns, so values land purely by position and must follow
				// the PostgreSQL table's column order; there is one placeholder for each setter
				// call below.
				String pg_sql = "insert into data "
						+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				// Prepared once and reused for every row; each iteration overwrites all parameters
				// before executing.
				PreparedStatement pg_stmt = pg_con.prepareStatement(pg_sql);
				
				// Columns are read by name, so SQLite column order does not matter, but every name
				// read below must exist in the source table or the getter throws.
				ResultSet rs = sqlite_stmt.executeQuery(sqlite_sql);
				
				int count = 0;
				while(rs.next()){
					count++;
					// Prints a running row count as progress output.
					System.out.println(count);

					String delivery_datatype = rs.getString("delivery_datatype");
					// getInt returns 0 for SQL NULL, so a missing year is written as 0 rather than
					// NULL.
					int visit_year = rs.getInt("visit_year");
					String station_name = rs.getString("station_name");
					String reported_station_name = rs.getString("reported_station_name");
					String sample_project_name_sv = rs.getString("sample_project_name_sv");
					String sample_orderer_name_sv = rs.getString("sample_orderer_name_sv");
					String platform_code = rs.getString("platform_code");
					String visit_id = rs.getString("visit_id");
					String expedition_id = rs.getString("expedition_id");
					String str_visit_date = rs.getString("visit_date");
					// Date.valueOf accepts only yyyy-[m]m-[d]d text such as 2010-06-15; any other
					// format throws IllegalArgumentException, which ends the whole copy at the
					// outer catch, while NULL stays NULL.
					Date visit_date = str_visit_date != null ? Date.valueOf(str_visit_date) : null;
					String shark_sample_id = rs.getString("shark_sample_id");
					String sample_time = rs.getString("sample_time");
					String str_sample_enddate = rs.getString("sample_enddate");
					Date sample_enddate = str_sample_enddate != null ? Date.valueOf(str_sample_enddate) : null;
					String sample_endtime = rs.getString("sample_endtime");
					String sample_latitude_dm = rs.getString("sample_latitude_dm");
					String sample_longitude_dm = rs.getString("sample_longitude_dm");
					// A NULL decimal number stays NULL when written to PostgreSQL. Text columns
					// keep their NULLs.
					Double sample_latitude_dd = getDoubleOrNull(rs, "sample_latitude_dd");
					Double sample_longitude_dd = getDoubleOrNull(rs, "sample_longitude_dd");
					String positioning_system_code = rs.getString("positioning_system_code");
					Double water_depth_m = getDoubleOrNull(rs, "water_depth_m");
					String wind_direction_code = rs.getString("wind_direction_code");
					Double wind_speed_ms = getDoubleOrNull(rs, "wind_speed_ms");
					Double air_temperature_degc = getDoubleOrNull(rs, "air_temperature_degc");
					Double air_temperature_wet_degc = getDoubleOrNull(rs, "air_temperature_wet_degc");
					Double air_pressure_hpa = getDoubleOrNull(rs, "air_pressure_hpa");
					String weather_observation_code = rs.getString("weather_observation_code");
					String cloud_observation_code = rs.getString("cloud_observation_code");
					String wave_observation_code = rs.getString("wave_observation_code");
					String ice_observation_code = rs.getString("ice_observation_code");
					Double secchi_depth_m = getDoubleOrNull(rs, "secchi_depth_m");
					String secchi_depth_quality_flag = rs.getString("secchi_depth_quality_flag");
					String additional_sampling = rs.getString("additional_sampling");
					String visit_comment = rs.getString("visit_comment");
					String sample_id = rs.getString("sample_id");
					Double sample_depth_m = getDoubleOrNull(rs, "sample_depth_m");
					String sample_comment = rs.getString("sample_comment");
					String parameter = rs.getString("parameter");
					Double value = getDoubleOrNull(rs, "value");
					String unit = rs.getString("unit");
					String quality_flag = rs.getString("quality_flag");
					String analysis_method_code = rs.getString("analysis_method_code");
					String method_reference_code = rs.getString("method_reference_code");
					String variable_comment = rs.getString("variable_comment");
					String estimation_uncertainty = rs.getString("estimation_uncertainty");
					String method_calculation_uncertainty = rs.getString("method_calculation_uncertainty");
					String quantification_limit = rs.getString("quantification_limit");
					String detection_limit = rs.getString("detection_limit");
					String analysis_range = rs.getString("analysis_range");
					String analytical_laboratory_name_sv = rs.getString("analytical_laboratory_name_sv");
					String analytical_laboratory_accreditated = rs.getString("analytical_laboratory_accreditated");
					String sampler_type_code_phyche = rs.getString("sampler_type_code_phyche");
					String sampling_method_reference_code_phyche = rs.getString("sampling_method_reference_code_phyche");
					String sampling_method_comment_phyche = rs.getString("sampling_method_comment_phyche");
					String sampling_laboratory_code_phyche = rs.getString("sampling_laboratory_code_phyche");
					String sampling_laboratory_accreditated_phyche = rs.getString("sampling_laboratory_accreditated_phyche");
					String station_viss_eu_id = rs.getString("station_viss_eu_id");
					String reporting_institute_name_sv = rs.getString("reporting_institute_name_sv");
					String data_holding_centre = rs.getString("data_holding_centre");
					String check_status_sv = rs.getString("check_status_sv");
					String data_checked_by_sv = rs.getString("data_checked_by_sv");
					String internet_access = rs.getString("internet_access");
					String dataset_name = rs.getString("dataset_name");
					String dataset_file_name = rs.getString("dataset_file_name");
					
					// Parameter indexes start at 1 and each call takes the next one, so adding or
					// removing a setter shifts every later column out of place.
					int col = 1;
					pg_stmt.setString(col++, delivery_datatype);
					pg_stmt.setInt(col++, visit_year);
					pg_stmt.setString(col++, station_name);
					pg_stmt.setString(col++, reported_station_name);
					pg_stmt.setString(col++, sample_project_name_sv);
					pg_stmt.setString(col++, sample_orderer_name_sv);
					pg_stmt.setString(col++, platform_code);
					pg_stmt.setString(col++, visit_id);
					pg_stmt.setString(col++, expedition_id);
					pg_stmt.setDate(col++, visit_date);
					pg_stmt.setString(col++, shark_sample_id);
					pg_stmt.setString(col++, sample_time);
					pg_stmt.setDate(col++, sample_enddate);
					pg_stmt.setString(col++, sample_endtime);
					pg_stmt.setString(col++, sample_latitude_dm);
					pg_stmt.setString(col++, sample_longitude_dm);
					setFloatOrNull(pg_stmt, col++, sample_latitude_dd);
					setFloatOrNull(pg_stmt, col++, sample_longitude_dd);
					pg_stmt.setString(col++, positioning_system_code);
					setFloatOrNull(pg_stmt, col++, water_depth_m);
					pg_stmt.setString(col++, wind_direction_code);
					setFloatOrNull(pg_stmt, col++, wind_speed_ms);
					setFloatOrNull(pg_stmt, col++, air_temperature_degc);
					setFloatOrNull(pg_stmt, col++, air_temperature_wet_degc);
					setFloatOrNull(pg_stmt, col++, air_pressure_hpa);
					pg_stmt.setString(col++, weather_observation_code);
					pg_stmt.setString(col++, cloud_observation_code);
					pg_stmt.setString(col++, wave_observation_code);
					pg_stmt.setString(col++, ice_observation_code);
					setFloatOrNull(pg_stmt, col++, secchi_depth_m);
					pg_stmt.setString(col++, secchi_depth_quality_flag);
					pg_stmt.setString(col++, additional_sampling);
					pg_stmt.setString(col++, visit_comment);
					pg_stmt.setString(col++, sample_id);
					setFloatOrNull(pg_stmt, col++, sample_depth_m);
					pg_stmt.setString(col++, sample_comment);
					pg_stmt.setString(col++, parameter);
					setFloatOrNull(pg_stmt, col++, value);
					pg_stmt.setString(col++, unit);
					pg_stmt.setString(col++, quality_flag);
					pg_stmt.setString(col++, analysis_method_code);
					pg_stmt.setString(col++, method_reference_code);
					pg_stmt.setString(col++, variable_comment);
					pg_stmt.setString(col++, estimation_uncertainty);
					pg_stmt.setString(col++, method_calculation_uncertainty);
					pg_stmt.setString(col++, quantification_limit);
					pg_stmt.setString(col++, detection_limit);
					pg_stmt.setString(col++, analysis_range);
					pg_stmt.setString(col++, analytical_laboratory_name_sv);
					pg_stmt.setString(col++, analytical_laboratory_accreditated);
					pg_stmt.setString(col++, sampler_type_code_phyche);
					pg_stmt.setString(col++, sampling_method_reference_code_phyche);
					pg_stmt.setString(col++, sampling_method_comment_phyche);
					pg_stmt.setString(col++, sampling_laboratory_code_phyche);
					pg_stmt.setString(col++, sampling_laboratory_accreditated_phyche);
					pg_stmt.setString(col++, station_viss_eu_id);
					pg_stmt.setString(col++, reporting_institute_name_sv);
					pg_stmt.setString(col++, data_holding_centre);
					pg_stmt.setString(col++, check_status_sv);
					pg_stmt.setString(col++, data_checked_by_sv);
					pg_stmt.setString(col++, internet_access);
					pg_stmt.setString(col++, dataset_name);
					pg_stmt.setString(col++, dataset_file_name);
					// One round trip per row; with JDBC's default auto-commit each row is
					// committed as it is inserted, so rows copied before a failure stay in
					// PostgreSQL.
					pg_stmt.executeUpdate();
				}
			}		
			
			
		} catch (Exception e) {
			
			// Failures of any kind, from driver loading to date parsing to inserts, are only
			// printed; the "done." line below still appears, so it does not mean every row was
			// copied.
			e.printStackTrace();			
		}
		
		System.out.println("done.");

	}

}
